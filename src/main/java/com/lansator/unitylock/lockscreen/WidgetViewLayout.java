/*
 * Shows one lock-screen app widget at a time inside an inflated sheet, lets the user change its
 * height by dragging an edge or the bottom strip, change its width after a long press, and move
 * between enabled widgets with a horizontal swipe. The widget list is stored in shared preferences
 * as comma-separated "id:height:width:enabled" records; loadWidgetList turns it into entries, and
 * visibleIndices lists the positions of the enabled ones. focusedIndex is a position in
 * visibleIndices, so every lookup goes through visibleIndices before entries. No widget is shown
 * until reloadWidgets creates the AppWidgetHost and calls setWidgetView, which builds the host
 * view. onInterceptTouchEvent and onTouch share the gesture flags, and both reset them on up or
 * cancel. Screen on and off broadcasts save the list and start or stop the host's listening.
 */
package com.lansator.unitylock.lockscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.LinearLayout;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.BackGroundScreenLockActivity;
import com.lansator.unitylock.lockcontroller.MainService;
import com.lansator.unitylock.settings.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The view, its sheet and its bottom strip all use this class as their touch listener, so onTouch
 * tells them apart by view id, while onInterceptTouchEvent sees every event before any child.
 */
public class WidgetViewLayout extends LinearLayout implements View.OnTouchListener {

	/**
	 * sheetLayout holds the widget host view as its first child; bottomLayout is a strip whose
	 * height is switched between 50 and 0; bottomLineLayout is only tinted to show that a height
	 * drag is active.
	 */
	LinearLayout sheetLayout;
	LinearLayout bottomLayout;
	LinearLayout bottomLineLayout;
	
	/**
	 * Null until reloadWidgets runs, and setWidgetView hides the view while it is null.
	 */
	AppWidgetHost widgetHost;
	AppWidgetHostView hostView;
	
	private int currentWidgetId;
	private int widgetMinWidth;
	private int widgetMinHeight;
	/**
	 * Set in setWidgetView to the screen width in portrait and the screen height in landscape; it
	 * caps the widget width.
	 */
	private int maxSpan;
	/**
	 * Accumulated horizontal movement during a swipe, applied as left and right padding to slide
	 * the sheet; both start at 0, change by the same delta and reset together, so the right offset
	 * is always the negative of the left.
	 */
	private int swipeLeftOffset = 0;
	private int swipeRightOffset= 0;
	private float lastInterceptX;
	private float lastInterceptY;
	private float lastTouchX;
	private float lastTouchY;
	private boolean longPressTriggered = false;
	private boolean resizing = false;
	private int screenWidth = 0;
	private int screenHeight =0;
	private DisplayMetrics displayMetrics = null;
	
	/**
	 * Overwritten in the constructor with the stored value plus 30, e.g. a stored 70 gives 100.
	 */
	private int swipeThreshold = 100; 	// スワイプと判定するしきい値(pixel)
	
	/**
	 * When enabled, uniformHeight replaces every entry's own height; -1 means use the widget's
	 * minimum height and 0 means collapsed to a 50px strip.
	 */
	private boolean uniformHeightEnabled = false;
	private int uniformHeight;
	
	/**
	 * focusedEntry is the entry currently shown, and setWidgetView replaces it on each call.
	 */
	private WidgetEntry focusedEntry = null;
	/**
	 * entries keeps all registered widgets in stored order, disabled ones included, so saving
	 * preserves them. Example: enabled flags [1,0,1] give visibleIndices [0,2], and focusedIndex 1
	 * selects entries.get(2).
	 */
	private List<WidgetEntry> entries = new ArrayList<WidgetEntry>();
	private List<Integer> visibleIndices = new ArrayList<Integer>();
	private int focusedIndex = 0;
	
	private boolean portrait = true;
	
	private Activity activity;
	
	/**
	 * Both screen broadcasts re-arm screenOffTimerCancelPending so the next touch sends the cancel
	 * again; any other action returns before reaching that flag.
	 */
	BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null)
				return;
			
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				// Saving on screen off keeps sizes and focus that were changed by dragging even if
				// the view is never detached.
				saveWidgetList();
				if (widgetHost != null) {
    				widgetHost.stopListening();
    			}
			} else if (action.equals(Intent.ACTION_SCREEN_ON)){
				if (widgetHost != null) {
    				widgetHost.startListening();
    			}
			} else {
				return;
			}
			screenOffTimerCancelPending = true;
		}
	};

	/**
	 * Created on the constructing thread and used only for the long-press timer.
	 */
	private Handler handler = new Handler();
	// 長押しタイマー
	public final Runnable longPressRunnable = new Runnable() {
		public void run() {
			longPressTriggered = true;
			// バイブ
			Vibrator vibe = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			vibe.vibrate(100);
			resizing = true;
			sheetLayout.setBackgroundResource( R.drawable.frameline2 );
		}
	};
	
	/**
	 * heightDragEnabled selects the height-drag branch of onInterceptTouchEvent and is set to
	 * false on each down, up and cancel.
	 */
	private boolean heightDragEnabled = false;
	private boolean touchInWidget = false;
	/**
	 * Set by onTouch when a down lands within 30px of a side of the sheet; cleared when the finger
	 * moves more than 50px inside or on up.
	 */
	private boolean edgeTouched = false;
	private boolean horizontalSwiping = false;
	/**
	 * True when the down was on the left half, which flips the sign of the width change so
	 * dragging outward widens the widget from either side.
	 */
	private boolean reverseDirection = false;
	/**
	 * While true, onInterceptTouchEvent feeds events to the gesture detector first so an upward
	 * fling can collapse the sheet.
	 */
	private boolean gestureActive = false;
	private boolean bottomTouched = false;
	
	public WidgetViewLayout(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflates into this view, so the sheet and bottom views exist before the findViewById
		// calls that follow.
		inflater.inflate(R.layout.widget_sheet, this, true);

		sheetLayout = (LinearLayout)findViewById(R.id.layoutWidgetSheet);
		sheetLayout.setBackgroundColor(Color.TRANSPARENT);

		bottomLayout = (LinearLayout)findViewById(R.id.layoutWidgetBottom);
		bottomLineLayout = (LinearLayout)findViewById(R.id.layoutWidgetBottomLine);
		bottomLineLayout.setBackgroundColor(Color.TRANSPARENT);
		
		sheetLayout.setOnTouchListener(this);
		bottomLayout.setOnTouchListener(this);
		this.setOnTouchListener(this);
		
	
		// スクリーンオン・オフで登録・解除を行うため
		context.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		context.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

		SharedPreferences pref = AppConfig.getPrefs(getContext());
		// Minimum swipe distance: stored pixels plus 30, e.g. the default 70 gives 100.
		swipeThreshold = pref.getInt("lock_widget_swipe_pixels", 70)+30;
		uniformHeightEnabled = pref.getBoolean("lock_widget_uniformed_height_enabled", false);
		uniformHeight = pref.getInt("lock_widget_uniformed_height", -1);
		
		gestureDetector = new GestureDetector(context, new SwipeGestureListener());
		
		// Fills entries and visibleIndices only; the widget view is built later by reloadWidgets.
		loadWidgetList();
		
	}

	private GestureDetector gestureDetector;
	/**
	 * Only onFling acts; the other callbacks return false or do nothing, so the detector consumes
	 * nothing else.
	 */
	public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		public boolean onDown(MotionEvent e)
		{
			return false;
		}

		public void onShowPress(MotionEvent e) {
			return;
		}
		
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
	    }
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}
		
		public boolean onFling(MotionEvent e1, MotionEvent e2,
	            float velocityX, float velocityY) {
			boolean result=false;
			// Negative velocityY means an upward fling faster than 1000 px/s.
			if (velocityY < -1000) { // up
				int fixWidth = sheetLayout.getWidth();
				int fixHeight = sheetLayout.getHeight();
				// Collapses the sheet and the bottom strip to 50px and records height 0, the
				// marker that setWidgetView turns back into a 50px sheet.
				if (fixHeight >= 50) {
					LinearLayout.LayoutParams sheetLayoutParams= (LinearLayout.LayoutParams)sheetLayout.getLayoutParams();
					
					sheetLayoutParams.height = 50;
					sheetLayout.setLayoutParams(sheetLayoutParams);
		
					LinearLayout.LayoutParams layoutprm= new LinearLayout.LayoutParams( 
					             fixWidth, 50, 1.0f );
					// Applies the sheet's parameters again with a fixed width, height 50 and
					// weight 1.
					updateViewLayout(sheetLayout, layoutprm);
		
					LinearLayout.LayoutParams bottomLayoutParams= (LinearLayout.LayoutParams)bottomLayout.getLayoutParams();
					bottomLayoutParams.height = 50;
					bottomLayout.setLayoutParams(bottomLayoutParams);
		
					if (focusedEntry != null) {
						if (uniformHeightEnabled) {
							uniformHeight = 0;
						} else {
							focusedEntry.height = 0;
							if (entries != null) {
								// Translates the visible position into the entries index before
								// writing back.
								int idx = visibleIndices.get(focusedIndex);
								entries.set(idx, focusedEntry);
							}
						}
					}

					(new Handler()).post(new Runnable() {
				        public void run() {
				            bottomLineLayout.setBackgroundColor(0x77FFFFFF);
				    		sheetLayout.setBackgroundResource( R.drawable.frameline1 );
				    		(new Handler()).postDelayed(new Runnable() {
				    			public void run() {
				    				sheetLayout.setBackgroundColor(Color.TRANSPARENT);
				    				bottomLineLayout.setBackgroundColor(Color.TRANSPARENT);
				    			}
				    		}, 1000);
				        }
				    });

					result = true;
				}
			}
			return result;

		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return super.onDoubleTap(e);
		}
	}
	
	
	// 登録済リストを読み込む
	private void loadWidgetList() {
		entries.clear();
		
		SharedPreferences pref = AppConfig.getPrefs(getContext());
		String prefstr = pref.getString("lock_widget_registered_list", null);
		String[] strs = null;
		if (prefstr != null && !prefstr.isEmpty())
			strs = prefstr.trim().split(",", 0);
		if (strs != null) {
			for (int i = 0; i < strs.length; i++) {
				if (strs[i] == null)
					continue;
				String strs2[] = strs[i].split(":", 0);
				if (strs2 != null && strs2[0] != null) {
					if (strs2.length >= 1) {
						int id = Integer.parseInt(strs2[0]);
						int h = -1, w = -1;
						boolean enabled = false;
						if (strs2.length >= 2)
							h = Integer.parseInt(strs2[1]);
						if (strs2.length >= 3)
							w = Integer.parseInt(strs2[2]);
						if (strs2.length >= 4) {
							int enabledFlag = Integer.parseInt(strs2[3]);
							if (enabledFlag == 1)
								enabled = true;
						}
			    		WidgetEntry entry = new WidgetEntry(entries.size(), id, h, w, enabled);
			    		entries.add(entry);
					}
				}
			}
		}
				
		// Rebuilt from scratch so the positions always match the entries just loaded.
		visibleIndices.clear();
		if (entries != null && visibleIndices != null) {
			for (int i = 0; i < entries.size(); i++) {
				WidgetEntry e = entries.get(i);
				if (e != null && e.enabled) {
					visibleIndices.add(i);
				}
			}
		}
		
		// 保存されていたフォーカス位置が範囲内なら使う
		int size = visibleIndices.size();
		// With no enabled entries, focusedIndex keeps its previous value.
		if (size > 0) {
			int idx = pref.getInt("lock_widget_focused_index", 0);
			if ( idx < size)
				focusedIndex = idx;
			else
				focusedIndex = 0;
		}
		
	}

	// WidgetEntry			
	private class WidgetEntry extends Object {
		protected int widgetId;
		protected int height;
		protected int width;
		protected boolean enabled = false;
		
		private WidgetEntry(int index, int widget, int h, int w, boolean enabled) {
			widgetId = widget;
			height = h;
			width = w;
			this.enabled = enabled;
		}
	}
	
	// 登録済リストを保存する
	private void saveWidgetList() {
		if (entries != null) {
			SharedPreferences pref = AppConfig.getPrefs(getContext());
			SharedPreferences.Editor editor = pref.edit();
			// The uniform height is stored only while that mode is on, so turning it off keeps the
			// last stored value.
			if (uniformHeightEnabled) {
				editor.putInt("lock_widget_uniformed_height", uniformHeight);
				editor.putInt("lock_widget_focused_index", focusedIndex);
			}
	
			String prefstr = "";
			for (int i = 0; i < entries.size(); i++) {
				WidgetEntry e = entries.get(i);
				int id = e.widgetId, h = e.height, w = e.width;
				int ien = e.enabled ? 1 : 0;
		        if (!prefstr.equals(""))
		        	prefstr += ",";
		        prefstr += String.valueOf(id) + ":" +
		        		   String.valueOf(h) + ":" +
		        		   String.valueOf(w) + ":" +
		        		   String.valueOf(ien); 
			}	
			editor.putString("lock_widget_registered_list", prefstr);
			editor.putInt("lock_widget_focused_index", focusedIndex);
			editor.commit();
		}
	}
	
	@SuppressLint("InlinedApi")
	private void setWidgetView(int idx) {
		if (visibleIndices.size() > 0 && widgetHost != null) {
			int id = visibleIndices.get(idx);
			focusedEntry = entries.get(id);
			if (focusedEntry == null) {
				this.setVisibility(View.GONE);
				return;
			}
			
			currentWidgetId = focusedEntry.widgetId;
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(activity);
			
			AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(currentWidgetId);

			// id is an int, so entries.remove drops the entry by position; loadWidgetList then
			// reads back the saved focus, falling back to 0 when it is out of range, and the
			// posted reloadWidgets runs after this call returns.
			if (info == null) {
				// ウィジェット情報が取得できない場合はリストから外して読み込み直す
				entries.remove(id);
				saveWidgetList();
				loadWidgetList();
				(new Handler()).post(new Runnable() {
			        public void run() {
			        	reloadWidgets();
			        }
			    });
				return;
			}
			
			// Minimum sizes from the provider info act as the default height and as the lower
			// bound for width dragging.
			widgetMinWidth = info.minWidth;
			widgetMinHeight = info.minHeight;
			
			// ウィジェットの最小サイズをオプションに設定する
			if(Build.VERSION.SDK_INT >= 16) {
				AppWidgetManager manager = AppWidgetManager.getInstance(getContext());
                Bundle opts = manager.getAppWidgetOptions(currentWidgetId);
                if (opts != null) {
                	opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widgetMinWidth);
                	opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, widgetMinHeight);
                    manager.updateAppWidgetOptions(currentWidgetId, opts);
                }
			}
			
			displayMetrics = activity.getResources().getDisplayMetrics();
			screenWidth = displayMetrics == null ? 0 : displayMetrics.widthPixels;
			screenHeight = displayMetrics == null ? 0 : displayMetrics.heightPixels;
			
			// An unset width defaults to 75% of the screen width but never below the minimum, e.g.
			// screen 1080 and minWidth 250 give 810.
			int fixWidth = focusedEntry.width;
			if (fixWidth == -1) {
				float ratio = 0.75f;
				fixWidth = Math.max(widgetMinWidth, (int)(screenWidth * ratio));
			}
			
			int fixHeight = focusedEntry.height;
			if (fixHeight == -1) {
				fixHeight = widgetMinHeight;
			}
			int orientation = this.getResources().getConfiguration().orientation;
			// In landscape the span is heightPixels, the shorter side, e.g. 1080 on a 1920x1080
			// screen, so the width is capped at 1076; any other orientation value leaves portrait
			// and maxSpan as they were.
			switch(orientation) {
			case Configuration.ORIENTATION_PORTRAIT: //縦画面
				portrait = true;
				maxSpan = screenWidth;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:	//横画面
				portrait = false;
				maxSpan = screenHeight;
				break;
			}
			fixWidth = Math.min(fixWidth, maxSpan-4);
			if (uniformHeightEnabled) {
				fixHeight = uniformHeight;
				if (fixHeight == -1)
					fixHeight = widgetMinHeight;
			}
			
			LinearLayout.LayoutParams sheetLayoutParams= (LinearLayout.LayoutParams)sheetLayout.getLayoutParams();
			// The sheet wraps its content except for height 0, where it becomes a fixed 50px
			// strip.
			sheetLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			if (fixHeight == 0) {
				sheetLayoutParams.height = 50;
			}
			
			sheetLayout.setLayoutParams(sheetLayoutParams); 
			
			// The old host view is removed first, so the sheet only ever holds one host view.
			if (hostView != null) {
				hostView.removeAllViews();
				sheetLayout.removeView(hostView);
				hostView = null;
			}

			hostView = widgetHost.createView(activity, currentWidgetId, info);
			if (hostView != null ) {
				
				// The host view gets exact pixel sizes; with height 0 it has no height inside the
				// 50px sheet.
				LinearLayout.LayoutParams hostViewLayoutParams = new LinearLayout.LayoutParams(fixWidth, fixHeight, 1);
				hostViewLayoutParams.gravity = Gravity.CENTER;
				hostView.setLayoutParams(hostViewLayoutParams);
				hostView.setAppWidget(currentWidgetId, info);
				
				// The bottom strip is hidden only above 50px; otherwise it keeps its current
				// height.
				if (fixHeight > 50) {
					LinearLayout.LayoutParams bottomLayoutParams= (LinearLayout.LayoutParams)bottomLayout.getLayoutParams();
					bottomLayoutParams.height = 0;
					bottomLayout.setLayoutParams(bottomLayoutParams);
				}
				
				sheetLayout.addView(hostView, 0);
				// Touches on the host view reach onTouch's last branch, which cancels the
				// long-press timer and returns false, leaving the event to the widget.
				hostView.setOnTouchListener(this);
			} else {
				entries.remove(id);
				saveWidgetList();
				loadWidgetList();
				(new Handler()).post(new Runnable() {
			        public void run() {
			        	reloadWidgets();
			        }
			    });
				return;
			}
		} else {
	        this.setVisibility(View.GONE);
		}
	}

	// タッチ時にスクリーンオフタイマーのキャンセルを送るかどうかのフラグ
	private boolean screenOffTimerCancelPending = true;
	
	// ウィジェットがあるか
	public boolean hasWidgets() {
		// True only when at least one enabled widget was loaded.
		return visibleIndices != null && visibleIndices.size() > 0;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Saves before unregistering, since the receiver no longer saves after that.
		saveWidgetList();
		getContext().unregisterReceiver(screenReceiver);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		
		// タッチしたらスクリーンオフのタイマーをキャンセルするイベントを投げる
		if (screenOffTimerCancelPending) {
			Intent service = new Intent(getContext(), MainService.class);
			service.setAction( "com.lansator.unitylock.lockcontroller.MainService.screen_lock_cancel_screen_off_timer" );
			// From API 26 on, the service is started with startForegroundService.
			if (Build.VERSION.SDK_INT < 26)
				getContext().startService(service);
			else
				getContext().startForegroundService(service);
			screenOffTimerCancelPending = false;
		}

		if (gestureActive && gestureDetector != null) {
			if (gestureDetector.onTouchEvent(event)) {
				return true;
			}
		}
		
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Raw screen coordinates keep the deltas correct while the padding slides the
				// content during a swipe.
				lastInterceptX = event.getRawX();
				lastInterceptY = event.getRawY();
	
				handler.removeCallbacks(longPressRunnable);
				handler.postDelayed(longPressRunnable, 1500);
		
				// In portrait the raw x is compared with half the screen width, e.g. a touch at x
				// 300 on a 1080-wide screen sets reverseDirection; in landscape the local x is
				// compared with half of maxSpan.
				int startX = screenWidth / 2;
				int endX = maxSpan / 2;
				if (hostView != null) {
					// Only a down above the bottom of the host view counts as in the widget; the
					// flag is cleared only on up or cancel.
					if (event.getY() < hostView.getHeight()) {
						touchInWidget = true;
					}
					
					if (portrait) {
						if (lastInterceptX < (float)startX) {
							reverseDirection = true;
						} else {
							reverseDirection = false;
						}
					} else {
						if (event.getX() < (float)endX) {
							reverseDirection = true;
						} else {
							reverseDirection = false;
						}
					}
					heightDragEnabled = false;
					resizing = false;
					horizontalSwiping = false;
					gestureActive = false;
				}
				break;
			
			case MotionEvent.ACTION_MOVE:
				
				// Moves are ignored unless the down was in the widget and no edge drag is running,
				// since onTouch handles edge drags.
				if (touchInWidget == false || edgeTouched == true)
					return false;
				
				float xi = event.getRawX();
				float yi = event.getRawY();
				
				float xd = lastInterceptX - xi;
				float yd = lastInterceptY - yi;
				if ( (xd*xd)+(yd*yd) > 20 ) {
					handler.removeCallbacks(longPressRunnable);
				} 
				
				if (sheetLayout == null)
					return false;
				
				int fixWidth = sheetLayout.getWidth();
				int fixHeight = sheetLayout.getHeight();
				
				lastInterceptX = xi;
				lastInterceptY = yi;
				
				// Dragging down makes yd negative and grows the height 1.5 times the movement,
				// e.g. a sheet of 400 and a 10px drag down give 415.
				int height = (int)(fixHeight - yd * 1.5f);
				
				if (resizing == true) {
					if (hostView == null)
						return false;
					
					fixWidth = hostView.getWidth();
					float mult = 1.5f;
					int width = fixWidth - (int)(xd * (reverseDirection ? -1 : 1) * mult);		
					
					// The minimum is applied first and the two caps after it, so when the minimum
					// exceeds a cap the cap wins.
					width = Math.max(width, widgetMinWidth);
					
					width = Math.min(width, screenWidth - 4);
					width = Math.min(width, maxSpan);
					
					// Only the width changes; the height follows the current sheet height.
					LinearLayout.LayoutParams hostViewLayoutParams = new LinearLayout.LayoutParams(width, sheetLayout.getHeight(), 1);
					hostViewLayoutParams.gravity = Gravity.CENTER;
					hostView.setLayoutParams(hostViewLayoutParams);
					if (focusedEntry != null) {
						focusedEntry.width = width;
						if (entries != null && visibleIndices != null) {
							int id = visibleIndices.get(focusedIndex);
							entries.set(id, focusedEntry);
						}
					}
				
					this.invalidate();
				} 
				else if (heightDragEnabled && horizontalSwiping == false) {
					bottomLineLayout.setBackgroundColor(0x77FFFFFF);
		    		sheetLayout.setBackgroundResource( R.drawable.frameline1 );
		    		gestureActive = true;
					if (height >= 50 && height < screenHeight) {
						
						LinearLayout.LayoutParams layoutprm= new LinearLayout.LayoutParams( 
					             fixWidth, height, 1.0f );

						updateViewLayout(sheetLayout, layoutprm);

						// At exactly 50 the bottom strip is set to 50, above 100 it is hidden, and
						// between 51 and 100 it is left as it was.
						if (height <= 50) {
							LinearLayout.LayoutParams bottomLayoutParams= (LinearLayout.LayoutParams)bottomLayout.getLayoutParams();
							bottomLayoutParams.height = 50;
							bottomLayout.setLayoutParams(bottomLayoutParams);
						}
						
						if (height > 100) {
							LinearLayout.LayoutParams bottomLayoutParams= (LinearLayout.LayoutParams)bottomLayout.getLayoutParams();
							bottomLayoutParams.height = 0;
							bottomLayout.setLayoutParams(bottomLayoutParams);
						}

						if (focusedEntry != null) {
							if (uniformHeightEnabled) {
								// A height of exactly 50 is stored as 0, so setWidgetView rebuilds
								// it as a 50px sheet rather than a 50px widget.
								if (height == 50) {
									uniformHeight = 0;
								} else {
									uniformHeight = height;
								}
							} else {
								if (height == 50) {
									focusedEntry.height = 0;
								} else {
									focusedEntry.height = height;
								}
								if (entries != null && visibleIndices != null) {
									int id = visibleIndices.get(focusedIndex);
									entries.set(id, focusedEntry);
								}
							}
			        	}
					}
				} 
				else if (visibleIndices != null && sheetLayout != null && visibleIndices.size() > 1) {
					// Moving right makes xd negative, so swipeLeftOffset grows and the left
					// padding pushes the content to the right.
					swipeLeftOffset -= xd;
					swipeRightOffset += xd;
					if (horizontalSwiping == false) {
						// A 30px dead zone must pass before sliding starts; the offsets are reset
						// so the slide begins from 0.
						if (Math.abs(swipeLeftOffset) > 30) {
							horizontalSwiping = true;
							sheetLayout.setBackgroundResource( R.drawable.frameline1 );
							swipeLeftOffset = 0;
							swipeRightOffset = 0;
						}
					}
					if (horizontalSwiping) {
						setPadding(swipeLeftOffset, 0, swipeRightOffset, 0);
						// Past the threshold a rightward swipe moves forward, e.g. with threshold
						// 100 a drag of 120px to the right shows the next widget.
						if (Math.abs(swipeLeftOffset) > swipeThreshold) {
							final boolean isForward = (swipeLeftOffset > 0);
						
							horizontalSwiping = false;
							swipeLeftOffset = 0;
							swipeRightOffset = 0;

							// Fades the sheet out over 200ms, and the new widget is set up when
							// the fade ends.
							AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
							anim.setInterpolator(new AccelerateInterpolator());
							anim.setDuration(200);
							
							AnimationSet animSet = new AnimationSet(true);
							animSet.addAnimation(anim);
							sheetLayout.setAnimation(animSet);

							animSet.setAnimationListener(new Animation.AnimationListener() {
								public void onAnimationEnd(Animation an) {
									if (isForward)
										focusedIndex++;
									else
										focusedIndex--;
									// The index wraps around: with 3 visible widgets, forward from
									// 2 goes to 0 and backward from 0 goes to 2.
									if (focusedIndex >= visibleIndices.size()) {
										focusedIndex = 0;
									}
									if (focusedIndex < 0) {
										focusedIndex = visibleIndices.size()-1;
									}
									setWidgetView(focusedIndex);
									setPadding(0, 0, 0, 0);
									sheetLayout.setBackgroundColor(Color.TRANSPARENT);
								}
								public void onAnimationRepeat(Animation an) {}
								public void onAnimationStart(Animation an) {}
					       });
							// Intercepts the rest of the gesture once the swipe is done.
							return true;
						}
					}
				}	
				break;
				
			case MotionEvent.ACTION_UP:
				// Clears every per-gesture flag and the padding so the next down starts from a
				// neutral state.
				if (sheetLayout != null && bottomLineLayout != null) {
					sheetLayout.setBackgroundColor(Color.TRANSPARENT);
					bottomLineLayout.setBackgroundColor(Color.TRANSPARENT);
					handler.removeCallbacks(longPressRunnable);
						
					touchInWidget = false;
					heightDragEnabled = false;
					edgeTouched = false;
					resizing = false;
					swipeLeftOffset = 0;
					swipeRightOffset = 0;
					horizontalSwiping = false;
					gestureActive = false;
					bottomTouched = false;
					setPadding(0, 0, 0, 0);
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				if (sheetLayout != null && bottomLineLayout != null) {
					sheetLayout.setBackgroundColor(Color.TRANSPARENT);
					bottomLineLayout.setBackgroundColor(Color.TRANSPARENT);
					handler.removeCallbacks(longPressRunnable);
					touchInWidget = false;
					heightDragEnabled = false;
					edgeTouched = false;
					resizing = false;
					swipeLeftOffset = 0;
					swipeRightOffset = 0;
					horizontalSwiping = false;
					gestureActive = false;
					bottomTouched = false;
					setPadding(0, 0, 0, 0);
				}
				break;
				
		}
		return false;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// タッチしたらスクリーンオフのタイマーをキャンセルするイベントを投げる
		if (screenOffTimerCancelPending) {
			Intent service = new Intent(getContext(), MainService.class);
			service.setAction( "com.lansator.unitylock.lockcontroller.MainService.screen_lock_cancel_screen_off_timer" );
			if (Build.VERSION.SDK_INT < 26)
				getContext().startService(service);
			else
				getContext().startForegroundService(service);
			screenOffTimerCancelPending = false;
		}
		if (v.getId() == bottomLayout.getId() || v.getId() == sheetLayout.getId() ) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				{
					gestureActive = false;
					lastTouchX = event.getRawX();
					lastTouchY = event.getRawY();

					handler.removeCallbacks(longPressRunnable);
					handler.postDelayed(longPressRunnable, 1500);

					if (v.getId() == bottomLayout.getId()) {
						bottomLineLayout.setBackgroundColor(0x77FFFFFF);
			    		sheetLayout.setBackgroundResource( R.drawable.frameline1 );
					}
					if (v.getId() == sheetLayout.getId()) {
						// A down within about 30px of either side of the sheet starts a height
						// drag and turns on fling detection.
						if (event.getX() < 31 || (event.getX()+30) > sheetLayout.getWidth()) {
							edgeTouched = true;
							bottomLineLayout.setBackgroundColor(0x77FFFFFF);
				    		sheetLayout.setBackgroundResource( R.drawable.frameline1 );
				    		gestureActive = true;
						}
					}
					if (v.getId() == bottomLayout.getId()) {
						bottomTouched = true;
					}
					resizing = false;
					break;
				}

				case MotionEvent.ACTION_MOVE:
				{
					float xi = event.getRawX();
					float yi = event.getRawY();
					float xd = lastTouchX - xi;
					float yd = lastTouchY - yi;
					if ( (xd*xd)+(yd*yd) > 20 ) {
						handler.removeCallbacks(longPressRunnable);
					} 
					
					int fixWidth = sheetLayout.getWidth();
					int fixHeight = sheetLayout.getHeight();

					lastTouchX = xi;
					lastTouchY = yi;
		
					// The edge drag ends once the finger is more than 50px inside both sides, a
					// wider band than the 30px that starts it.
					if (event.getX() > 50 && event.getX() < fixWidth-50) {
						if (edgeTouched == true) {
							edgeTouched = false;
						}
					}
					
					// Same 1.5 times height scaling as in onInterceptTouchEvent, e.g. a sheet of
					// 400 and a 10px drag down give 415.
					int height = (int)(fixHeight - yd * 1.5f);
					
					if (resizing == true) {
						int width = hostView.getWidth();
						float mult = 1.5f;
						width = width - (int)(xd * (reverseDirection ? -1 : 1) * mult);		
						width = Math.max(width, widgetMinWidth);
						width = Math.min(width, screenWidth - 4);
						width = Math.min(width, maxSpan);
						
						LinearLayout.LayoutParams hostViewLayoutParams = new LinearLayout.LayoutParams(width, sheetLayout.getHeight(), 1);
						hostViewLayoutParams.gravity = Gravity.CENTER;
						hostView.setLayoutParams(hostViewLayoutParams);
						if (focusedEntry != null) {
							focusedEntry.width = width;
							if (entries != null) {
								int id = visibleIndices.get(focusedIndex);
								entries.set(id, focusedEntry);
							}
						}
					
						this.invalidate();
					} 
					else if ((edgeTouched == true || bottomTouched) && horizontalSwiping == false) {
						if (height >= 50 && height < screenHeight) {
							LinearLayout.LayoutParams layoutprm= new LinearLayout.LayoutParams( 
						             fixWidth, height, 1.0f );
	
							updateViewLayout(sheetLayout, layoutprm);

							if (height <= 50) {
								LinearLayout.LayoutParams bottomLayoutParams= (LinearLayout.LayoutParams)bottomLayout.getLayoutParams();
								bottomLayoutParams.height = 50;
								bottomLayout.setLayoutParams(bottomLayoutParams);
							}
							
							if (height > 100) {
								LinearLayout.LayoutParams bottomLayoutParams= (LinearLayout.LayoutParams)bottomLayout.getLayoutParams();
								bottomLayoutParams.height = 0;
								bottomLayout.setLayoutParams(bottomLayoutParams);
							}

							if (focusedEntry != null) {
								if (uniformHeightEnabled) {
									if (height == 50) {
										uniformHeight = 0;
									} else {
										uniformHeight = height;
									}
								} else {
									// As in the intercepted drag, exactly 50 is stored as the
									// collapsed marker 0.
									if (height == 50) {
										focusedEntry.height = 0;
									} else {
										focusedEntry.height = height;
									}
									if (entries != null) {
										int id = visibleIndices.get(focusedIndex);
										entries.set(id, focusedEntry);
									}
								}
				        	}
						}
					}	
					break;
				}
					
				case MotionEvent.ACTION_UP:
				{
					sheetLayout.setBackgroundColor(Color.TRANSPARENT);
					bottomLineLayout.setBackgroundColor(Color.TRANSPARENT);
					handler.removeCallbacks(longPressRunnable);
					// The long-press flag is cleared on up, along with the resize and gesture
					// modes.
					if (longPressTriggered == true) {
						longPressTriggered = false;
					}
					resizing = false;
					gestureActive = false;
					bottomTouched = false;
					break;
				}
				
				case MotionEvent.ACTION_CANCEL:
				{
					sheetLayout.setBackgroundColor(Color.TRANSPARENT);
					bottomLineLayout.setBackgroundColor(Color.TRANSPARENT);
					handler.removeCallbacks(longPressRunnable);
					resizing = false;
					gestureActive = false;
					bottomTouched = false;
					break;
				}

				default:
					return false;
			}
		} else {
			handler.removeCallbacks(longPressRunnable);
			return false;
		}
		return true;
	}

	public void reloadWidgets() {
		// Needs the activity returned by BackGroundScreenLockActivity; with no activity or no
		// enabled widget the view is hidden.
		activity = BackGroundScreenLockActivity.getActivity();
		if (visibleIndices.size() <= 0 || activity == null) {
	        this.setVisibility(View.GONE);
			return;
		}
		
		// A new host is created on each call and becomes the one setWidgetView uses.
		widgetHost = new AppWidgetHost(activity, 300816);
		if (widgetHost == null) {
	        this.setVisibility(View.GONE);
			return;
		}
		setWidgetView(focusedIndex);
		
		PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
		// Listening is set to match the current screen state, as the screen receiver does later.
		boolean isScreenOn = powerManager.isScreenOn();
		if (isScreenOn)
			widgetHost.startListening();
		else
			widgetHost.stopListening();
	}

}
