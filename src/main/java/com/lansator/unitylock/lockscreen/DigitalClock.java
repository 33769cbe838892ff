/*
 * A lock-screen clock view that shows hours and minutes, an AM/PM label in 12-hour mode and, when
 * lock_show_second is set, a seconds field that updates every second. onFinishInflate loads the
 * font and child views and picks the format. onAttachedToWindow registers a receiver for time,
 * timezone and screen events and a settings observer, starts the seconds ticker and sizes the
 * text; onDetachedFromWindow unregisters them. The context the receiver captures, the pause flag,
 * the text color and the ticker are static and shared by every instance. Taps and long presses
 * read preferences to open LockNowActivity or toggle automatic brightness.
 */
package com.lansator.unitylock.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansator.unitylock.R;
import com.lansator.unitylock.locknow.LockNowActivity;
import com.lansator.unitylock.settings.AppConfig;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Simple digital clock widget that displays the time and optionally the seconds as well.
 * 
 */
public class DigitalClock extends LinearLayout {
	/**
	 * Goes up on attach and down on detach; nothing in this class reads it.
	 */
	private int attachedCount = 0;
	/**
	 * One instance is reused for every update; a timezone change replaces it so it picks up the
	 * new default zone.
	 */
	private Calendar calendar;
	private final Handler handler = new Handler();
	private ContentObserver contentObserver;

	private TextView timeView;
	private TextView secondView;
	private BroadcastReceiver timeReceiver = null;
	
	private AmPmController amPmController;
	private String timeFormat;
	/**
	 * Set by TimeTickReceiver's constructor, so it stays null until the first attach; used to
	 * register, unregister and start LockNowActivity.
	 */
	private static Context appContext = null;
	/**
	 * True after screen off or detach, false after screen on or attach; while it is true the
	 * ticker returns without rescheduling, so something must run it again to resume, as
	 * ACTION_SCREEN_ON does.
	 */
	private static boolean tickPaused = false;
	/**
	 * Each constructor reloads it from preferences, so the clock built last sets the color for all
	 * instances.
	 */
	private static int textColor = Color.WHITE;
	/**
	 * Static so the receiver can restart it on screen on; each attach replaces it, and it is null
	 * when seconds are hidden.
	 */
	private static Runnable secondTicker = null;
	

	/**
	 * Wraps the am_pm TextView in the clock layout and switches its text between the locale's AM
	 * and PM strings.
	 */
	static class AmPmController {
		private TextView amPmView;
		private String amText;
		private String pmText;

		/**
		 * @param surroundingView
		 *            A view containing the AM/PM TextView
		 */
		AmPmController(View surroundingView, Typeface typeface) {
			amPmView = (TextView) surroundingView.findViewById(R.id.am_pm);
			if(typeface != null)
				amPmView.setTypeface(typeface);
			
			// Index 0 holds the AM string and index 1 the PM string for the default locale.
			String[] ampm = new DateFormatSymbols().getAmPmStrings();
			amText = ampm[0];
			pmText = ampm[1];
		}

		void setAmPmText(boolean show_am) {
			amPmView.setTextColor(textColor);
			amPmView.setText(show_am ? amText : pmText);
		}

		/**
		 * Show the AM/PM TextView or make it gone.
		 * 
		 * @param visibility
		 *            true to show the AM/PM TextView, false to make it gone
		 */
		void setVisible(boolean visibility) {
			amPmView.setVisibility(visibility ? View.VISIBLE : View.GONE);
		}
		
		void setTextSize(float size) {
			amPmView.setTextSize(size);
		}
	}
	
	/**
	 * Watches all of Settings.System, which includes the 12/24-hour choice, and reformats the
	 * clock on any change; the weak reference lets the view be collected, after which the next
	 * change unregisters this observer.
	 */
	private static class ClockObserver extends ContentObserver {
		private Context context;
		private WeakReference<DigitalClock> clockRef;
		
		public ClockObserver(DigitalClock clock) {
			super(new Handler());
			clockRef = new WeakReference<DigitalClock>(clock);
			this.context = clock.getContext();
		}

		@Override
		public void onChange(boolean selfChange) {
			DigitalClock clock = clockRef.get();
			if(clock != null) {
				clock.updateTimeFormat();
				clock.updateTime();
			}
			else {
				try {
					this.context.getContentResolver().unregisterContentObserver(this);
				}
				catch(RuntimeException ex) {};
			}
		}
	}
	
	public DigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		textColor = AppConfig.getPrefs(getContext()).getInt("lock_clock_text_color", Color.WHITE);
		// Tap: starts LockNowActivity in a new task through the static context only when
		// screenoff_on_lockscreen and change_auto_brightness_on_lockscreen are both true.
		setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				SharedPreferences prefs = AppConfig.getPrefs(getContext());
				if (prefs.getBoolean("screenoff_on_lockscreen", false)) {
					if (prefs.getBoolean("change_auto_brightness_on_lockscreen", false)) {
						// lockNow()使う場合 (ユーザがSettingsで許可した場合のみlockNow()が実行可能)
						Intent lockIntent = new Intent(appContext.getApplicationContext(), LockNowActivity.class);
						lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
							Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						appContext.startActivity(lockIntent);
					}
				}				
			}
		});
		// Long press flips the system brightness mode between automatic and manual when
		// change_auto_brightness_on_lockscreen is set; it returns true, consuming the press, only
		// when the new mode was written.
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SharedPreferences prefs = AppConfig.getPrefs(getContext());
				if (prefs.getBoolean("change_auto_brightness_on_lockscreen", false)) {
					try {
						boolean isAuto = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
						boolean changeTo = isAuto ? false : true;
						Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, changeTo ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
					}
					catch(SettingNotFoundException ex) {
						return false;
					}
					return true;
				}
				return false;
			}
		});
	}
	
	private void updateTimeFormat() {
		// "kk" gives 24-hour hours and "h" gives 12-hour hours with no leading zero; for example
		// 13:05 shows as "13:05" or as "1:05" with a PM label.
		timeFormat = DateFormat.is24HourFormat(getContext()) ? "kk:mm" : "h:mm";		
		amPmController.setVisible(timeFormat.equals("h:mm"));
	}

	private void updateTime() {
		calendar.setTimeInMillis(System.currentTimeMillis());
		CharSequence newTime = DateFormat.format(timeFormat, calendar);
		timeView.setTextColor(textColor);
		timeView.setText(newTime);		
		// The label text is updated even when it is hidden.
		amPmController.setAmPmText(calendar.get(Calendar.AM_PM) == Calendar.AM);
	}
	
	/**
	 * Handles tick, time, timezone and screen events; its constructor stores the clock's context
	 * in the static appContext that registration then uses.
	 */
	private static class TimeTickReceiver extends BroadcastReceiver {
		private WeakReference<DigitalClock> clockRef;
		
		public TimeTickReceiver(DigitalClock clock) {
			clockRef = new WeakReference<DigitalClock>(clock);
			DigitalClock.appContext = clock.getContext();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen on clears the pause and runs the ticker at once; screen off sets the pause so
			// the pending tick stops rescheduling.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				tickPaused = false;
				if (secondTicker != null) {
					secondTicker.run();
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				tickPaused = true;
			}			
			final boolean timezoneChanged = intent.getAction().equals(
					Intent.ACTION_TIMEZONE_CHANGED);			
			DigitalClock clock = clockRef.get();
			if(clock != null) {
				// The update is posted to the clock's handler; on a timezone change it first
				// replaces the calendar.
				clock.handler.post(new Runnable() {
					public void run() {
						if (timezoneChanged) {
							clock.calendar = Calendar.getInstance();
						}
						clock.updateTime();
					}
				});
			}
			else {
				try {
					appContext.unregisterReceiver(this);
				}
				catch(RuntimeException ex) {};				
			}
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attachedCount++;
		// Registers once per attach; detach clears both fields, so the next attach registers
		// again.
		if (timeReceiver == null) {
			timeReceiver = new TimeTickReceiver(this);			
			IntentFilter ifilter = new IntentFilter();
			ifilter.addAction(Intent.ACTION_TIME_TICK);
			ifilter.addAction(Intent.ACTION_TIME_CHANGED);
			ifilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			ifilter.addAction(Intent.ACTION_SCREEN_ON);
			ifilter.addAction(Intent.ACTION_SCREEN_OFF);
			appContext.registerReceiver(timeReceiver, ifilter);
		}

		if (contentObserver == null) {
			contentObserver = new ClockObserver(this);
			// Passing true also delivers changes to URIs under Settings.System.
			appContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, contentObserver);
		}
		
		tickPaused = false;			
		
		SharedPreferences prefs = AppConfig.getPrefs(getContext());
		boolean showSecond = prefs.getBoolean("lock_show_second", false);
		if (showSecond) {
			secondView.setVisibility(View.VISIBLE);
			// Each run shows the seconds and then schedules itself for the next whole second: with
			// 300 ms past the second on the wall clock, next is uptime now plus 700 ms.
			secondTicker = new Runnable() {
				public void run() {
					if (tickPaused) {
						return;						
					}
					calendar.setTimeInMillis(System.currentTimeMillis());
					secondView.setTextColor(textColor);
					secondView.setText( DateFormat.format("ss", calendar) );
					invalidate();
					long now = SystemClock.uptimeMillis();
					long next = now + (1000 - calendar.getTimeInMillis() % 1000);
					handler.postAtTime(secondTicker, next);
				}
			};

			PowerManager pm = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE); 
			// If the screen is already off, the first run below returns at once and the ticker
			// waits for ACTION_SCREEN_ON.
			if (!pm.isScreenOn()) {
				tickPaused = true;
			}
			
			secondTicker.run();
		}
		else {
			// Null so that a screen-on broadcast does not restart a ticker when seconds are
			// hidden.
			secondTicker = null;			
			secondView.setVisibility(View.GONE);
		}
			
		int sizeFactor = AppConfig.getPrefs(getContext()).getInt("lock_clock_text_size_factor", 50);
		// The default factor 50 gives scale 1.0; 0 gives 0.5 and 100 gives 1.5, so the landscape
		// time size ranges from 36 to 108.
		float sizeFloat = (50 + sizeFactor) / 100.0f;
		
        // Orientations other than landscape and portrait keep their current sizes.
        switch (getResources().getConfiguration().orientation) {
	        case Configuration.ORIENTATION_LANDSCAPE:
	        	timeView.setTextSize(72.0f * sizeFloat);
	        	secondView.setTextSize(36.0f * sizeFloat);
	        	amPmController.setTextSize(22.0f * sizeFloat);
	    		break;
	        case Configuration.ORIENTATION_PORTRAIT:
	        	timeView.setTextSize(56.0f  * sizeFloat);
	        	secondView.setTextSize(28.0f * sizeFloat);
	        	amPmController.setTextSize(18.0f * sizeFloat);
	    		break;
        }		
		
		// Refreshes at once instead of waiting for the first minute tick.
		updateTime();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attachedCount--;
		if (timeReceiver != null) {
			getContext().unregisterReceiver(timeReceiver);
		}
		if (contentObserver != null) {
			appContext.getContentResolver().unregisterContentObserver(contentObserver);
		}
		
		contentObserver = null;
		timeReceiver = null;
		// The ticker sees this flag on its next run and stops rescheduling.
		tickPaused = true;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		SharedPreferences prefs = AppConfig.getPrefs(getContext());
		String fontPath = prefs.getString("lock_clock_font", "fonts/Clockopia.ttf");
		
		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), fontPath);
		
		timeView = (TextView) findViewById(R.id.timeDisplay);		
		timeView.setTypeface(typeface);
		
		// Must exist before updateTimeFormat below, which sets its visibility.
		amPmController = new AmPmController(this, typeface);		
		calendar = Calendar.getInstance();
        
		secondView = (TextView) findViewById(R.id.second_info);
		secondView.setTypeface(typeface);
        secondView.setVisibility(VISIBLE);
        updateTimeFormat();		
	}
	
	/**
	 * On ACTION_DOWN, when screenoff_on_lockscreen is true and
	 * change_auto_brightness_on_lockscreen is false, starts LockNowActivity; the event still goes
	 * to super so click and long-click handling run.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN :
		    	SharedPreferences prefs = AppConfig.getPrefs(appContext);
				boolean screenOn = prefs.getBoolean("screenoff_on_lockscreen", false);
				if (screenOn) {
					boolean isAuto = prefs.getBoolean("change_auto_brightness_on_lockscreen", false);
					// isAuto == false の場合
					if (!isAuto) {
						// lockNow()使う場合 (ユーザがSettingsで許可した場合のみlockNow()が実行可能)
						Intent lockIntent = new Intent(appContext.getApplicationContext(), LockNowActivity.class);
						lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
							Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						appContext.startActivity(lockIntent);
					}	
				}
				break;
		}		
		return super.onTouchEvent(event);				
	}	
}
