/*
 * Shows a full-screen lock window over a locked app and removes it once the user unlocks.
 * startLock picks one of two lock views from the lock_screen_type preference, gives it a
 * background through applyBackground and adds it to the WindowManager. onRotated rebuilds the same
 * kind of view with the stored context, verifier and layout params. The unlock callbacks tear the
 * window down through stopLock, record the unlock in preferences and notify MainService. All state
 * lives in one eagerly created singleton, and startLock must run first because the other methods
 * read the context it stores.
 */
package com.lansator.unitylock.lockcontroller;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lansator.unitylock.lockscreen.AppLockLayout;
import com.lansator.unitylock.lockscreen.AppLockLayout2;
import com.lansator.unitylock.patternlock.PatternLockUtils;
import com.lansator.unitylock.patternlock.PinLockUtils;
import com.lansator.unitylock.settings.AppConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.TimeZone;

public class LockLayer implements View.OnClickListener, View.OnKeyListener, AppLockLayout.AppLockLayoutListener, AppLockLayout2.Callback
{
	/**
	 * Created when the class loads. Every caller shares this one object and its lock state.
	 */
	private static LockLayer instance = new LockLayer();

	/**
	 * Set by startLock and read by every later call. applyBackground and onRotated need it to be
	 * non-null.
	 */
	private Context context;

	// index of the next user background file to show (rotating mode)
	private int backgroundFileIndex = 0;

	/**
	 * View used when lock_screen_type is "0". startLock and onRotated remove both views before
	 * building one, so at most one of this view and lockScreenAltView exists at a time.
	 */
	private AppLockLayout lockScreenView = null;
	private PatternLockUtils patternLock = null;

	private AppLockLayout2 lockScreenAltView = null;
	private PinLockUtils patternLockAlt = null;

	private Configuration configuration = null;

	/**
	 * Bitmap decoded from a user or downloaded file. It is recycled before a new one replaces it
	 * and when the lock stops.
	 */
	private Bitmap background = null;

	private WindowManager windowManager = null;

	/**
	 * True from startLock until stopLock. A second startLock while it is true only refreshes the
	 * view already shown.
	 */
	private boolean locked = false;

	/**
	 * Built on each real lock in startLock and reused when onRotated adds the rebuilt view.
	 */
	private WindowManager.LayoutParams layoutParams = null;
	private LinearLayout overlayLayout = null;

	private String packageName = "";


	private LockLayer() {
	}

	/**
	 * @return the single LockLayer instance
	 */
	public static LockLayer getInstance() {
		return instance;
	}


	/**
	 * Rebuilds the lock view, e.g. after the screen was rotated.
	 */
	@Override
	public void onRotated()
	{
		// Does nothing before the first real lock, because windowManager is only fetched in
		// startLock or in applyBackground.
		if (windowManager != null) {
			if (lockScreenView != null) {
				lockScreenView.setBackgroundImage(null, false);

				windowManager.removeView(lockScreenView);
				lockScreenView.release();

				lockScreenView = null;
			}

			if (lockScreenAltView != null) {
				lockScreenAltView.setBackgroundImage(null, false);

				windowManager.removeView(lockScreenAltView);
				lockScreenAltView.releasePatternVerifier();

				lockScreenAltView = null;
			}

			if (windowManager != null)
			    {
			      if (overlayLayout != null)
				{
				  windowManager.removeView(overlayLayout);
				  if (overlayLayout != null)
				    {
				      overlayLayout.removeAllViews();
				    }
				  overlayLayout = null;
				}
			    }

			// Reads the configuration again so the new view is laid out for the new orientation.
			configuration = context.getResources().getConfiguration();


			String lockScreenType = AppConfig.getPrefs(context).getString("lock_screen_type", "0");


			if (lockScreenType.equals("0")) {
				// Reuses the PatternLockUtils made in startLock, so this path depends on startLock
				// having run while the same lock_screen_type was set.
				lockScreenView = new AppLockLayout(context, configuration, patternLock, 0);

				lockScreenView.setPackageName(packageName);

				lockScreenView.setListener(this);
			}
			else if (lockScreenType.equals("1")) {
				lockScreenAltView = new AppLockLayout2(context, configuration, patternLockAlt, 0);

				lockScreenAltView.setPackageName(packageName);

				lockScreenAltView.setCallback(this);
			}


			// Runs before addView so the view appears with its background. In mode 3 this also
			// advances to the next rotating file.
			applyBackground();

			if (lockScreenView != null) {
				windowManager.addView(lockScreenView, layoutParams);
			}
			if (lockScreenAltView != null) {
				windowManager.addView(lockScreenAltView, layoutParams);
			}

			BackGroundAppLockActivity.startLock(context);
		}
	}

	/**
	 * Does the same bookkeeping as onUnlocked. The only difference is the last step, which calls
	 * pauseLock instead of resumeLock.
	 */
	@Override
	public void onUnlocked2()
	{
		BackGroundAppLockActivity.moveToBackground();

		// stopLock runs first, so the window is gone before preferences are written and the
		// service is started.
		stopLock();

		SharedPreferences pref = AppConfig.getPrefs(context);
		int unlockCounter = pref.getInt("app_lock_unlock_counter", 0);
		unlockCounter++;

		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("app_lock_unlock_counter", unlockCounter);
		// history entry "package:time" of this unlock, older entries of other packages follow
		String currentHistoryString = packageName + ":" + String.valueOf(System.currentTimeMillis());
		// Rebuilds the history so this package appears once, at the front. For example, stored
		// "a:100,b:200" with packageName b at time 300 becomes "b:300,a:100".
		String unlockHistory = pref.getString("app_unlock_history_list", null);
		String[] histories = null;
		if (unlockHistory != null && !unlockHistory.isEmpty()) {
			histories = unlockHistory.trim().split(",");
		}
		if(histories != null){
			for(int i=0; i<histories.length; i++) {
				if (histories[i] != null) {
					String[] elements = histories[i].split(":");
					if (elements != null && elements[0] != null) {
						String unlockedApp = elements[0];
						// Older entries of the current package are dropped because the new entry
						// replaces them.
						if (unlockedApp != null && !unlockedApp.equals(packageName)) {
							currentHistoryString += "," + histories[i];
						}
					}
				}
			}
		}
		editor.putString("app_unlock_history_list", currentHistoryString);
		// commit writes synchronously, so the counter and the history are stored before
		// MainService is started.
		editor.commit();

		Intent unlockEnded_ = new Intent(context, MainService.class);
		unlockEnded_.setAction("com.lansator.unitylock.lockcontroller.MainService.applock_unlock_done");
		unlockEnded_.putExtra("packagename", packageName);
		// From Android O, a service started while the app may be in the background must be started
		// with startForegroundService.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			context.startService(unlockEnded_);
		} else {
			context.startForegroundService(unlockEnded_);
		}

		BackGroundAppLockActivity.pauseLock();
	}

	/**
	 * Unlock path that ends with BackGroundAppLockActivity.resumeLock. The counter and history
	 * handling match onUnlocked2.
	 */
	@Override
	public void onUnlocked()
	{
		BackGroundAppLockActivity.moveToBackground();

		stopLock();

		SharedPreferences pref = AppConfig.getPrefs(context);
		int unlockCounter = pref.getInt("app_lock_unlock_counter", 0);
		unlockCounter++;

		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("app_lock_unlock_counter", unlockCounter);
		// history entry "package:time" of this unlock, older entries of other packages follow
		String currentHistoryString = packageName + ":" + String.valueOf(System.currentTimeMillis());
		// Same history rebuild as in onUnlocked2: this package moves to the front and its older
		// entries are dropped.
		String unlockHistory = pref.getString("app_unlock_history_list", null);
		String[] histories = null;
		if (unlockHistory != null && !unlockHistory.isEmpty()) {
			histories = unlockHistory.trim().split(",");
		}
		if(histories != null){
			for(int i=0; i<histories.length; i++) {
				if (histories[i] != null) {
					String[] elements = histories[i].split(":");
					if (elements != null && elements[0] != null) {
						String unlockedApp = elements[0];
						if (unlockedApp != null && !unlockedApp.equals(packageName)) {
							currentHistoryString += "," + histories[i];
						}
					}
				}
			}
		}
		editor.putString("app_unlock_history_list", currentHistoryString);
		editor.commit();

		Intent unlockEnded_ = new Intent(context, MainService.class);
		unlockEnded_.setAction("com.lansator.unitylock.lockcontroller.MainService.applock_unlock_done");
		unlockEnded_.putExtra("packagename", packageName);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			context.startService(unlockEnded_);
		} else {
			context.startForegroundService(unlockEnded_);
		}

		BackGroundAppLockActivity.resumeLock();
	}


	public void onClick(View v){

	}


	/**
	 * Returning false leaves every key event to the view's default handling.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event){
		return false;
	}


	/**
	 * @return true while the lock screen is shown
	 */
	public boolean isLocked() {
		return locked;
	}

	/**
	 * Shows the lock screen for the given package.
	 * @param context Context
	 * @param packageName package of the locked app
	 */
	public void startLock(Context context, String packageName) {
		// A null context returns at once and leaves all state unchanged.
		if(context == null) return;

		this.context = context;
		this.packageName  = packageName;

		configuration = context.getResources().getConfiguration();

		// The view is already showing. It is only moved, switched to the new package and reset.
		// The window is not touched and no new verifier is made.
		if (locked) {
			if(lockScreenView != null){
				lockScreenView.applyRandomPosition(lockScreenView.getRandomPositionMode());

				lockScreenView.setPackageName(packageName);

				lockScreenView.reloadEmergencyState();
				lockScreenView.updateStatusText();
			}

			if(lockScreenAltView != null){
				lockScreenAltView.applyRandomPosition(lockScreenAltView.getRandomPositionMode());

				lockScreenAltView.setPackageName(packageName);

				lockScreenAltView.resetState();
				lockScreenAltView.updateStatus();
			}

			return;
		}

		// Removes any view left from an earlier lock before a new one is built. On the first call
		// windowManager is still null, so this is skipped.
		if (windowManager != null) {
			if (lockScreenView != null) {
				lockScreenView.setBackgroundImage(null, false);

				windowManager.removeView(lockScreenView);
				lockScreenView.release();

				lockScreenView = null;
			}
		}

		if (windowManager != null) {
			if (lockScreenAltView != null) {
				lockScreenAltView.setBackgroundImage(null, false);

				windowManager.removeView(lockScreenAltView);
				lockScreenAltView.releasePatternVerifier();

				lockScreenAltView = null;
			}
		}

		if (windowManager != null)
		    {
		      if (overlayLayout != null)
			{
			  windowManager.removeView(overlayLayout);
			  if (overlayLayout != null)
			    {
			      overlayLayout.removeAllViews();
			    }
			  overlayLayout = null;
			}
		    }


		// Set before the view is built. If lock_screen_type is neither "0" nor "1", no view is
		// created or added, yet locked stays true until stopLock.
		locked = true;

		LockLogger.logWithCaller(Log.ERROR, "LockLayer lock start!");


		String lockScreenType = AppConfig.getPrefs(this.context).getString("lock_screen_type", "0");


		if (lockScreenType.equals("0")) {
			// A new verifier is made on each real lock, and onRotated reuses it.
			patternLock = new PatternLockUtils(this.context);
			lockScreenView = new AppLockLayout(this.context, configuration, patternLock, 0);

			lockScreenView.setPackageName(this.packageName);

			lockScreenView.setListener(this);
		}
		else if (lockScreenType.equals("1")) {
			patternLockAlt = new PinLockUtils(this.context);
			lockScreenAltView = new AppLockLayout2(this.context, configuration, patternLockAlt, 0);

			lockScreenAltView.setPackageName(this.packageName);

			lockScreenAltView.setCallback(this);
		}

		// Runs before windowManager is fetched below. Mode 99 fetches windowManager itself because
		// it needs the display size.
		applyBackground();

		layoutParams = new WindowManager.LayoutParams();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		// TYPE_APPLICATION_OVERLAY is the overlay window type for Android O and later; older
		// versions use TYPE_PRIORITY_PHONE.
		layoutParams.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
		// A transparent pixel format lets a partly transparent background show what lies under the
		// window.
		layoutParams.format = PixelFormat.TRANSPARENT;

		layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

		// Fetched once and kept, so later removeView calls go to the same manager that added the
		// views.
		if(windowManager == null){
			windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		}

		if (lockScreenView != null) {
			windowManager.addView(lockScreenView, layoutParams);
		}
		if (lockScreenAltView != null) {
			windowManager.addView(lockScreenAltView, layoutParams);
		}
	}



	public void removeOverlayLayout() {
		if (overlayLayout != null) {
			if (windowManager != null) {
				windowManager.removeView(overlayLayout);
				if (overlayLayout != null) {
					overlayLayout.removeAllViews();
				}
				overlayLayout = null;
			}
		}
	}


	/**
	 * Sets the background of the lock view from the settings.
	 */
	public void applyBackground()
	{
		// Needs the context from startLock. It only sets backgrounds on views that already exist,
		// so callers build the view first.
		SharedPreferences pref = AppConfig.getPrefs(context);
		// Per the branches below: 0 is the wallpaper, 2 one user file, 3 rotating user files and
		// 99 a downloaded file. Any other value keeps only the dim layer. parseInt throws if the
		// stored string is not a number.
		int background = Integer.parseInt(pref.getString("app_lock_background", "0"));
		int transparency = pref.getInt("app_lock_background_transparency", 0);

		// Transparency is a percent. For example, 30 gives 255*70/100 = 178 with integer division,
		// and 100 gives 0, which skips the dim layer.
		int alpha = 255 * (100 - transparency) / 100;

		if (alpha != 0) {
			if (background == 0) {
				// In wallpaper mode the value is inverted, so 178 becomes 77. The wallpaper
				// further down is drawn with this inverted alpha too.
				alpha = 255 - alpha;
			}

			// A black layer is set first. A decoded file or the wallpaper replaces it later, and
			// it stays if no file can be opened.
			Drawable drawable = new PaintDrawable(Color.argb(alpha, 0, 0, 0));
			if (lockScreenView != null) {
				lockScreenView.setBackgroundImage(null, false);
				lockScreenView.setBackgroundImage(drawable, false);
			}

			if (lockScreenAltView != null) {
				lockScreenAltView.setBackgroundImage(null, false);
				lockScreenAltView.setBackgroundImage(drawable, false);
			}
		}

		if (background == 2 || background == 3 || background == 99) {
			InputStream fileStream = null;
			FileInputStream fis;

			if (background == 2) {
				// single user file
				String fileName = pref.getString("app_lock_background_user_file","");
				try {
					fis = context.openFileInput(fileName);
					fileStream = fis;
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}

			} else if (background == 3) {
				// rotate through up to five user files
				String fileName = null;

				// Index 0 to 4 stands for slots 1 to 5, and each empty slot falls through to the
				// next check. For example, with only slots 1 and 3 filled, successive calls show
				// 1, 3, 1: from index 3, slots 4 and 5 are empty, so the rescan below runs.
				if(backgroundFileIndex == 0){
					fileName = pref.getString("app_lock_background_user_file_1","");
					if(fileName == null || fileName.equals("")) backgroundFileIndex++;
				}
				if(backgroundFileIndex == 1){
					fileName = pref.getString("app_lock_background_user_file_2","");
					if(fileName == null || fileName.equals("")) backgroundFileIndex++;
				}
				if(backgroundFileIndex == 2){
					fileName = pref.getString("app_lock_background_user_file_3","");
					if(fileName == null || fileName.equals("")) backgroundFileIndex++;
				}
				if(backgroundFileIndex == 3){
					fileName = pref.getString("app_lock_background_user_file_4","");
					if(fileName == null || fileName.equals("")) backgroundFileIndex++;
				}
				if(backgroundFileIndex == 4){
					fileName = pref.getString("app_lock_background_user_file_5","");
					if(fileName == null || fileName.equals("")){
						// no file left: search again from the first slot
						int latestIndex = -1;
						fileName = pref.getString("app_lock_background_user_file_1","");
						if (fileName != null && ! fileName.equals("")) {
							latestIndex = 1;
						} else {
							fileName = pref.getString("app_lock_background_user_file_2","");
						}
						if (fileName != null && ! fileName.equals("")) {
							latestIndex = 2;
						} else{
							fileName = pref.getString("app_lock_background_user_file_3","");
						}

						if (fileName != null && ! fileName.equals("")) {
							latestIndex = 3;
						} else{
							fileName = pref.getString("app_lock_background_user_file_4","");
						}
						if (fileName != null && ! fileName.equals("")) {
							latestIndex = 4;
						} else{
							fileName = pref.getString("app_lock_background_user_file_5","");
						}

						if (latestIndex > 0) {
							backgroundFileIndex = latestIndex;
						}
					}
				}

				// Moves past the slot just used, and 5 wraps to 0.
				backgroundFileIndex++;
				if(backgroundFileIndex > 4) backgroundFileIndex = 0;


				if(fileName != null && !fileName.equals("")){
					try {
						fis = context.openFileInput(fileName);
						fileStream = fis;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			} else if (background == 99){
				if (windowManager == null) {
					windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				}

				// downloaded file, portrait or landscape version
				String fileNamePrefKey = "app_lock_background_net_example_file_v";
				if (windowManager != null) {
					Display dspl = windowManager.getDefaultDisplay();
					// Width at least equal to height selects the _h file, including a square
					// display. Otherwise the _v file is used.
					if (dspl.getWidth() >= dspl.getHeight()) {
						fileNamePrefKey = "app_lock_background_net_example_file_h";
					}
				}

				String fileName = pref.getString(fileNamePrefKey,"");
				try {
					fis = context.openFileInput(fileName);
					fileStream = fis;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

			// The views drop the old drawable before its bitmap is recycled, so none of them still
			// points at a recycled bitmap.
			if (fileStream != null) {
				if (lockScreenView != null) {
					lockScreenView.setBackgroundImage(null, false);
				}

				if (lockScreenAltView != null) {
					lockScreenAltView.setBackgroundImage(null, false);
				}

				// recycle
				if (this.background != null) {
					if (!this.background.isRecycled()) {
						this.background.recycle();
					}
				}

				try {
					this.background = BitmapFactory.decodeStream(fileStream);
					Drawable drawable = new BitmapDrawable(this.background);
					// The picture gets the same alpha as the dim layer, so it fades by the
					// configured transparency.
					drawable.setAlpha(alpha);
					if (drawable instanceof BitmapDrawable) {
						((BitmapDrawable)drawable).setAntiAlias(true);
						((BitmapDrawable)drawable).setFilterBitmap(true);
					}

					if (lockScreenView != null) {
						lockScreenView.setBackgroundImage(drawable, true);
					}
					if (lockScreenAltView != null) {
						lockScreenAltView.setBackgroundImage(drawable, true);
					}

					fileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (background == 99){
				long lastSaved = pref.getInt("app_lock_background_net_example_dl_date", 0);
				TimeZone tz = TimeZone.getDefault();
				Date date = new Date();
				int julian = Time.getJulianDay(date.getTime(), tz.getOffset(date.getTime()));
			}
		}

		// Wallpaper mode: the system wallpaper replaces the dim layer and is drawn with the
		// inverted alpha from above.
		if (background == 0) {
			Drawable drawable = WallpaperManager.getInstance(context).getDrawable();

			if (lockScreenView != null) {
				lockScreenView.setBackgroundImage(null, false);
			}
			if (lockScreenAltView != null) {
				lockScreenAltView.setBackgroundImage(null, false);
			}

			// recycle
			if (this.background != null) {
				if (!this.background.isRecycled()) {
					this.background.recycle();
				}
			}

			drawable.setAlpha(alpha);
			drawable.setFilterBitmap(true);

			if (lockScreenView != null) {
				lockScreenView.setBackgroundImage(drawable, true);
			}
			if (lockScreenAltView != null) {
				lockScreenAltView.setBackgroundImage(drawable, true);
			}
		}
	}


	/**
	 * Removes the lock screen and frees its background.
	 */
	public void stopLock() {

		// Tears down only while locked. locked is cleared either way, so a second call only sets
		// it false again.
		if (locked) {
			LockLogger.logWithCaller(Log.ERROR, "LockLayer unlock!");

			if (windowManager != null) {
				if (lockScreenView != null) {
					lockScreenView.setBackgroundImage(null, false);

					windowManager.removeView(lockScreenView);
					lockScreenView.release();

					lockScreenView = null;
				}
			}

			if (windowManager != null) {
				if (lockScreenAltView != null) {
					lockScreenAltView.setBackgroundImage(null, false);

					windowManager.removeView(lockScreenAltView);
					lockScreenAltView.releasePatternVerifier();

					lockScreenAltView = null;
				}
			}

			if (windowManager != null)
			    {
			      if (overlayLayout != null)
				{
				  windowManager.removeView(overlayLayout);
				  if (overlayLayout != null)
				    {
				      overlayLayout.removeAllViews();
				    }
				  overlayLayout = null;
				}
			    }


			// recycle
			if (this.background != null) {
				if (!this.background.isRecycled()) {
					this.background.recycle();
					this.background = null;
				}
			}

			// Asks the VM to collect the removed views and the freed bitmap.
			System.gc();
		}

		locked = false;
	}
}
