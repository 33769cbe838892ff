/*
 * Shows a full-screen lock view over other apps through WindowManager, and removes it on unlock.
 * There is one instance, reached through getInstance. startLock reads "lock_screen_type" and
 * builds either a LockScreenView with a PatternLockUtils ("0") or a LockScreenView2 with a
 * PinLockUtils ("1"). It then applies a background and adds the view as an overlay window; calling
 * it again while locked only refreshes the view already shown. The views call back into
 * onOrientationChanged, onUnlocked and onUnlocked3, and both unlock callbacks end in stopLock.
 * countUnlock keeps a saved unlock count and every Nth unlock runs a memory cleaner.
 */
package com.lansator.unitylock.lockcontroller;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.Context;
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
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lansator.unitylock.R;
import com.lansator.unitylock.settings.AppConfig;
import com.lansator.unitylock.lockscreen.LockScreenView;
import com.lansator.unitylock.lockscreen.LockScreenView2;
import com.lansator.unitylock.patternlock.PatternLockUtils;
import com.lansator.unitylock.patternlock.PinLockUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class LockController implements View.OnClickListener, View.OnKeyListener,
		LockScreenView.ConfigListener, LockScreenView2.UnlockCallback {

    // singleton
    private static LockController instance = new LockController();

    private LockController() {
    }

    public static LockController getInstance() {
	return instance;
    }

    /**
     * Set only by startLock. countUnlock, applyBackground and onUnlocked read it without a null
     * check, so startLock must have run first.
     */
    private Context context;

    /**
     * Rotation cursor for background mode 3: values 0 to 4 point at preference slots
     * "lock_background_user_file_1" to "_5". It keeps its value between applyBackground calls.
     */
    private int userFileIndex = 0;

    /**
     * After startLock or onOrientationChanged, at most one of the two views is non-null, chosen by
     * lock_screen_type; any other value leaves both null, and no window is added.
     */
    private LockScreenView lockScreenLayout = null;
    private PatternLockUtils patternLock = null;

    private LockScreenView2 alternateLockScreenLayout = null;

    private PinLockUtils alternatePatternLock = null;

    /**
     * Refreshed in startLock and onOrientationChanged, then handed to the view constructors.
     */
    private Configuration configuration = null;

    /**
     * Decoded by applyBackground and recycled before each replacement and in stopLock.
     */
    private Bitmap backgroundBitmap = null;

    private WindowManager windowManager = null;
    /**
     * True from startLock until stopLock. It makes a repeated startLock only refresh the current
     * view, and it makes stopLock do nothing when not locked.
     */
    private boolean locked = false;

    /**
     * Built by startLock and reused by onOrientationChanged when it adds the rebuilt view.
     */
    private WindowManager.LayoutParams layoutParams = null;

    private LinearLayout overlayLayout = null;

    /**
     * Set through setNeedRefresh, cleared by both unlock callbacks, and read through needsRefresh.
     */
    private boolean needRefresh = false;

    /**
     * Created lazily in disableKeyguard. The same KeyguardLock is kept so that enableKeyguard
     * re-enables the lock that was disabled.
     */
    private KeyguardManager keyguardManager = null;
    private KeyguardManager.KeyguardLock keyguardLock = null;

    @Override
    public void onClick(View v) {
    }

    /**
     * Returning false leaves every key event unconsumed.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
	return false;
    }
    
    /**
     * Reads available memory and asks the system to kill background processes for every running
     * app process. One second later it reads memory again and shows a toast. Example: 512 MB
     * before and 640 MB after gives "512MB --> 640MB" and 128 MB released; an after value of 500
     * shows 0 released.
     */
    private void cleanMemory() {
	final ActivityManager am = (ActivityManager) context
			.getSystemService(Context.ACTIVITY_SERVICE);
	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	am.getMemoryInfo(mi);
	// Bytes are truncated to whole megabytes, e.g. 1,610,612,736 / 1024 / 1024 = 1536.
	int freeMemBefore = (int) (mi.availMem / 1024 / 1024);
	// Final copy so the delayed Runnable below can capture it.
	final int freeMemBefore_f = freeMemBefore;
	Iterator<ActivityManager.RunningAppProcessInfo> iter = am.getRunningAppProcesses().iterator();
	if (iter != null) {
	    while (iter.hasNext()) {
		ActivityManager.RunningAppProcessInfo appInfo = iter.next();
		am.killBackgroundProcesses(appInfo.processName);
	    }
	    
	    // new Handler() binds to the calling thread's Looper, so this must run on a thread that
	    // has one, such as the main thread.
	    new android.os.Handler().postDelayed(new Runnable() {
		@Override
		public void run() {
		    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		    am.getMemoryInfo(mi);
		    int freeMemAfter = (int) (mi.availMem / 1024 / 1024);
		    int freeMemReleased = freeMemAfter - freeMemBefore_f;
		    // Available memory can fall during the delay, so a negative difference is shown as
		    // zero.
		    if(freeMemReleased < 0){
			freeMemReleased = 0;
		    }

		    String str = context
		    		.getString(R.string.memory_cleaner_free_mem);
		    str += ": " + freeMemBefore_f + "MB --> " + freeMemAfter
		    		+ "MB";

		    String str2 = context
		    		.getString(R.string.memory_cleaner_released_mem);
		    str2 += ": " + freeMemReleased + "MB";

		    Toast.makeText(context, str + "\n" + str2, Toast.LENGTH_SHORT).show();
		}
	    }, 1000);

	}
    }

    /**
     * Rebuilds the lock view for the new configuration. It removes the current views, creates a
     * view of the configured type and reapplies the background, then re-adds the view with the
     * saved layoutParams. It reuses the existing PatternLockUtils or PinLockUtils instead of
     * creating new ones as startLock does. Nothing happens until windowManager has been obtained.
     */
    @Override
    public void onOrientationChanged() {
	if (windowManager != null) {

	    if (lockScreenLayout != null) {
		// The background is cleared before the view is removed and released, so the view stops
		// referring to a drawable whose bitmap may later be recycled.
		lockScreenLayout.setBackground(null, false);
		windowManager.removeView(lockScreenLayout);
		lockScreenLayout.release();
		lockScreenLayout = null;
	    }

	    if (alternateLockScreenLayout != null) {
		alternateLockScreenLayout.setBackgroundImage(null, false);
		windowManager.removeView(alternateLockScreenLayout);
		alternateLockScreenLayout.detach();
		alternateLockScreenLayout = null;
	    }

	    if (windowManager != null && overlayLayout != null) {
		windowManager.removeView(overlayLayout);
		if (overlayLayout != null) {
		    overlayLayout.removeAllViews();
		}
		overlayLayout = null;
	    }

	    // Read again here because the orientation has just changed.
	    configuration = context.getResources().getConfiguration();

	    final String lock_screen_type = AppConfig.getPrefs(context)
		    .getString("lock_screen_type", "0");
	    if (lock_screen_type.equals("0")) {
		lockScreenLayout = new LockScreenView(context, configuration,
			patternLock, 0);
		lockScreenLayout.setConfigListener(this);
	    } else if (lock_screen_type.equals("1")) {
		alternateLockScreenLayout = new LockScreenView2(
			context, configuration, alternatePatternLock, 0);
		alternateLockScreenLayout.setUnlockListener(this);
	    }

	    applyBackground();

	    if (lockScreenLayout != null) {
		windowManager.addView(lockScreenLayout, layoutParams);
	    }

	    if (alternateLockScreenLayout != null) {
		windowManager.addView(alternateLockScreenLayout, layoutParams);
	    }

	    BackGroundScreenLockActivity.startLock(context);

	}
    }

    /**
     * Same steps as onUnlocked, except that it ends with BackGroundScreenLockActivity.pauseLock
     * instead of resumeLock. Like onUnlocked, it increments the counter directly and never reaches
     * the memory cleaner that countUnlock can trigger.
     */
    @Override
    public void onUnlocked3() {
	BackGroundScreenLockActivity.cancelLock();
	stopLock();

	final SharedPreferences pref = AppConfig.getPrefs(context);
	int counter = pref.getInt("unlock_counter", 0);
	counter++;
	SharedPreferences.Editor editor = pref.edit();
	// commit writes synchronously, so the new count is stored before the lock activity is paused.
	editor.putInt("unlock_counter", counter);
	editor.commit();

	BackGroundScreenLockActivity.pauseLock();

	needRefresh = false;

    }

    @Override
    public void onUnlocked() {
	BackGroundScreenLockActivity.cancelLock();
	stopLock();

	final SharedPreferences pref = AppConfig.getPrefs(context);
	int counter = pref.getInt("unlock_counter", 0);
	counter++;
	SharedPreferences.Editor editor = pref.edit();
	editor.putInt("unlock_counter", counter);
	editor.commit();

	BackGroundScreenLockActivity.resumeLock();

	needRefresh = false;
    }

    /**
     * キーガードを解除する処理
     *
     * */
    public void disableKeyguard(Context context) {
	// Uses the context passed in, not the field. The manager and the "LockLayer" lock are created
	// only on the first call.
	if (keyguardManager == null) {
	    // キーガードを取得
	    keyguardManager = (KeyguardManager) context
		    .getSystemService(context.KEYGUARD_SERVICE);
	    keyguardLock = keyguardManager.newKeyguardLock("LockLayer");
	}

	keyguardLock.disableKeyguard();
	LockLogger.logWithCaller(Log.ERROR, "LockLayer disableKeyguard!");
    }

    /**
     * Does nothing until disableKeyguard has created the lock; a NullPointerException is
     * swallowed.
     */
    public void enableKeyguard() {
	try {
	    if (keyguardLock != null) {
		keyguardLock.reenableKeyguard();
		LockLogger.logWithCaller(Log.ERROR, "LockLayer enableKeyguard!");
	    }
	} catch (NullPointerException e) {

	}
    }

    public boolean needsRefresh() {
	return needRefresh;
    }

    /**
     * Increments the saved counter, then reads "unlock_memory_cleaner" as an integer N. If N > 0,
     * cleanMemory runs whenever the counter is a multiple of N; with N = 5 that is unlocks 5, 10,
     * 15 and so on. The default "-1" and "0" both skip the modulo, and a non-numeric value makes
     * parseInt throw.
     */
    public void countUnlock() {
	final SharedPreferences pref = AppConfig.getPrefs(context);
	int counter = pref.getInt("unlock_counter", 0);
	counter++;
	SharedPreferences.Editor editor = pref.edit();
	editor.putInt("unlock_counter", counter);
	editor.commit();
	
	final int unlock_memory_cleaner = Integer.parseInt(pref.getString(
		"unlock_memory_cleaner", "-1"));
	if (unlock_memory_cleaner > 0) {
	    // Reads back the count committed just above.
	    int unlock_counter = pref.getInt("unlock_counter", 0);

	    if (unlock_counter % unlock_memory_cleaner == 0) {
		cleanMemory();
	    }
	}
    }
    
    /**
     * A null context is ignored. Otherwise the context and configuration are stored before either
     * branch runs.
     */
    public void startLock(Context context){
	
	if(context == null){
	    return;
	}
	
	this.context = context;

	configuration = context.getResources().getConfiguration();
	
	// Already locked: the shown view is kept, and only its position, settings and status text are
	// refreshed, with no new window.
	if(locked == true){
	    
	    if(lockScreenLayout != null){
		lockScreenLayout.applyRandomPosition(lockScreenLayout.getRandomPositionMode());
		lockScreenLayout.reloadState();
		lockScreenLayout.updateStatusText();
	    }
	    
	    if(alternateLockScreenLayout != null){
		alternateLockScreenLayout.randomizePinPosition(alternateLockScreenLayout.getRandomPositionMode());
		alternateLockScreenLayout.reloadSettings();
		alternateLockScreenLayout.updateStatusText();
	    }
	    
	    return;
	}

	// Detaches any view still attached before building a new one, so two lock windows are never
	// stacked.
	if (windowManager != null) {

	    if (lockScreenLayout != null) {
		lockScreenLayout.setBackground(null, false);
		windowManager.removeView(lockScreenLayout);
		lockScreenLayout.release();
		lockScreenLayout = null;
	    }

	}

	if (windowManager != null) {
	    if (alternateLockScreenLayout != null) {
		alternateLockScreenLayout.setBackgroundImage(null, false);
		windowManager.removeView(alternateLockScreenLayout);
		alternateLockScreenLayout.detach();
		alternateLockScreenLayout = null;
	    }

	}

	if (windowManager != null && overlayLayout != null) {
	    windowManager.removeView(overlayLayout);
	    if (overlayLayout != null) {
		overlayLayout.removeAllViews();
	    }
	    overlayLayout = null;
	}

	
	// Set before the views are built, so a repeated call during setup takes the refresh branch.
	locked = true;
	LockLogger.logWithCaller(Log.ERROR, "LockLayer lock start!");
	
	final String lock_screen_type = AppConfig.getPrefs(this.context)
		.getString("lock_screen_type", "0");
	if (lock_screen_type.equals("0")) {
	    // A fresh lock helper is built on each start, unlike in onOrientationChanged.
	    patternLock = new PatternLockUtils(this.context);
	    lockScreenLayout = new LockScreenView(this.context,
		    configuration, patternLock, 0);
	    lockScreenLayout.setConfigListener(this);
	} else if (lock_screen_type.equals("1")) {
	    alternatePatternLock = new PinLockUtils(this.context);
	    alternateLockScreenLayout = new LockScreenView2(
		    this.context, configuration, alternatePatternLock, 0);
	    alternateLockScreenLayout.setUnlockListener(this);
	}

	// Runs before windowManager is fetched below; background mode 99 fetches it for itself when it
	// needs the display size.
	applyBackground();

	layoutParams = new WindowManager.LayoutParams();
	layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
	layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
	// API 26 and later require TYPE_APPLICATION_OVERLAY for app-drawn overlay windows; older
	// releases get TYPE_SYSTEM_ERROR.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
	} else {
	    layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
	}
	// A transparent pixel format lets the alpha-blended backgrounds show what lies beneath.
	layoutParams.format = PixelFormat.TRANSPARENT;

	layoutParams.flags = layoutParams.flags
		| WindowManager.LayoutParams.FLAG_FULLSCREEN;

	// Fetched once and cached; stopLock and onOrientationChanged depend on it being set.
	if (windowManager == null) {
	    windowManager = (WindowManager) context
		    .getSystemService(Context.WINDOW_SERVICE);
	}

	if (lockScreenLayout != null) {
	    windowManager.addView(lockScreenLayout, layoutParams);
	}

	if (alternateLockScreenLayout != null) {
	    windowManager.addView(alternateLockScreenLayout, layoutParams);
	}

    }
    
    public void removeOverlay(){
	if (windowManager != null && overlayLayout != null) {
	    windowManager.removeView(overlayLayout);
	    if (overlayLayout != null) {
		overlayLayout.removeAllViews();
	    }
	    overlayLayout = null;
	}
    }
    
    /**
     * Sets the background from preferences in stages: a black tint, then an image file for modes
     * 2, 3 and 99, or the system wallpaper for mode 0. Each stage first clears the view's
     * background and then sets its own drawable.
     */
    public void applyBackground(){
	final SharedPreferences pref = AppConfig.getPrefs(context);
	final String lock_background = pref.getString("lock_background", "0");
	// parseInt throws if the preference holds a non-numeric string.
	int lock_background_int = Integer.parseInt(lock_background);


	// Transparency percent to alpha: 0 gives 255, 40 gives 153, and 100 gives 0, which skips the
	// tint.
	int alpha = 255 * (100 - pref.getInt("background_transparency", 0)) / 100;

	if (alpha != 0) {
	    int tintAlpha = alpha;
	    // For wallpaper mode the tint alpha is inverted: transparency 40 gives 255 - 153 = 102.
	    if (lock_background_int == 0) {
		tintAlpha = 255 - alpha;
	    }
	    PaintDrawable rect = new PaintDrawable(
		    Color.argb(tintAlpha, 0, 0, 0));

	    if (lockScreenLayout != null)
		lockScreenLayout.setBackground(null, false);

	    if (alternateLockScreenLayout != null) {
		alternateLockScreenLayout.setBackgroundImage(null, false);
	    }

	    if (lockScreenLayout != null)
		lockScreenLayout
			.setBackground(rect, false);

	    if (alternateLockScreenLayout != null) {
		alternateLockScreenLayout.setBackgroundImage(rect, false);
	    }
	}

	InputStream is = null;

	// Mode 2 is a single user file, mode 3 rotates through five user slots, and mode 99 is a
	// sample file chosen by orientation.
	if ((lock_background_int == 2 || lock_background_int == 3
		|| lock_background_int == 99)) {
	    if (lock_background_int == 2) {
		String lockbgfilename_app = pref.getString(
			"lock_background_user_file", "");
		try {
		    is = context.openFileInput(lockbgfilename_app);
		} catch (FileNotFoundException e) {

		    e.printStackTrace();
		}
	    } else if (lock_background_int == 3) {
		String lockbgfilename_rnd = null;

		// Starting at userFileIndex, each empty slot moves the cursor to the next one. If slot 5
		// is also empty, the fallback below takes the lowest filled slot. With only slots 1 and 3
		// filled, successive calls show 1, 3, 1, 1, 3, 1.
		if (userFileIndex == 0) {
		    lockbgfilename_rnd = pref.getString(
			    "lock_background_user_file_1", "");
		    if (lockbgfilename_rnd == null
			    || lockbgfilename_rnd.equals("")) {
			userFileIndex++;
		    }
		}

		if (userFileIndex == 1) {
		    lockbgfilename_rnd = pref.getString(
			    "lock_background_user_file_2", "");
		    if (lockbgfilename_rnd == null
			    || lockbgfilename_rnd.equals("")) {
			userFileIndex++;
		    }
		}

		if (userFileIndex == 2) {
		    lockbgfilename_rnd = pref.getString(
			    "lock_background_user_file_3", "");
		    if (lockbgfilename_rnd == null
			    || lockbgfilename_rnd.equals("")) {
			userFileIndex++;
		    }
		}

		if (userFileIndex == 3) {
		    lockbgfilename_rnd = pref.getString(
			    "lock_background_user_file_4", "");
		    if (lockbgfilename_rnd == null
			    || lockbgfilename_rnd.equals("")) {
			userFileIndex++;
		    }
		}

		if (userFileIndex == 4) {
		    lockbgfilename_rnd = pref.getString(
			    "lock_background_user_file_5", "");
		    if (lockbgfilename_rnd == null
			    || lockbgfilename_rnd.equals("")) {
			// Once any slot is found filled, each later check sees the same non-empty name, so
			// maxUserFile ends at 4 and the increment below wraps the cursor to 0.
			int maxUserFile = -1;

			lockbgfilename_rnd = pref.getString(
				"lock_background_user_file_1", "");
			if (!(lockbgfilename_rnd == null || lockbgfilename_rnd
				.equals(""))) {
			    maxUserFile = 1;
			} else {
			    lockbgfilename_rnd = pref.getString(
				    "lock_background_user_file_2", "");
			}
			if (!(lockbgfilename_rnd == null || lockbgfilename_rnd
				.equals(""))) {
			    maxUserFile = 2;
			} else {
			    lockbgfilename_rnd = pref.getString(
				    "lock_background_user_file_3", "");
			}
			if (!(lockbgfilename_rnd == null || lockbgfilename_rnd
				.equals(""))) {
			    maxUserFile = 3;
			} else {
			    lockbgfilename_rnd = pref.getString(
				    "lock_background_user_file_4", "");
			}
			if (!(lockbgfilename_rnd == null || lockbgfilename_rnd
				.equals(""))) {
			    maxUserFile = 4;
			} else {
			    lockbgfilename_rnd = pref.getString(
				    "lock_background_user_file_5", "");
			}
			if (maxUserFile > 0) {
			    userFileIndex = maxUserFile;
			}
		    }
		}

		// Moves past the slot just used; 5 wraps to 0.
		userFileIndex++;
		if (userFileIndex > 4) {
		    userFileIndex = 0;
		}

		// When every slot is empty no stream is opened, and the tint stays as the only background.
		if (!(lockbgfilename_rnd == null
			|| lockbgfilename_rnd.equals(""))) {
		    try {
			is = context.openFileInput(lockbgfilename_rnd);
		    } catch (FileNotFoundException e) {

			e.printStackTrace();
		    }
		}

	    } else if (lock_background_int == 99) {
		final String lock_background_net_file_v_key = "lock_background_net_sample_file_v";
		final String lock_background_net_file_h_key = "lock_background_net_sample_file_h";
		String lockbg_net_key = lock_background_net_file_v_key;

		if (windowManager == null) {
		    windowManager = (WindowManager) context
			    .getSystemService(Context.WINDOW_SERVICE);
		}

		if (windowManager != null) {

		    final Display d = windowManager
			    .getDefaultDisplay();

		    // Width equal to height counts as landscape.
		    final boolean isLandscape = d.getWidth() >= d.getHeight();

		    if (isLandscape) {
			lockbg_net_key = lock_background_net_file_h_key;
		    }

		}
		String lockbg_net_filename = pref.getString(lockbg_net_key, "");
		try {
		    is = context
			    .openFileInput(lockbg_net_filename);
		} catch (FileNotFoundException e) {

		    e.printStackTrace();
		}
	    }

	    if (is != null) {

		if (lockScreenLayout != null)
		    lockScreenLayout
			    .setBackground(null, false);
		if (alternateLockScreenLayout != null) {
		    alternateLockScreenLayout
			    .setBackgroundImage(null, false);
		}

		// The old bitmap is recycled only after the views have dropped it above.
		if (backgroundBitmap != null) {
		    if (!backgroundBitmap.isRecycled()) {
			backgroundBitmap.recycle();
		    }
		}

		try {
		    backgroundBitmap = BitmapFactory.decodeStream(is);
		    BitmapDrawable bi = new BitmapDrawable(backgroundBitmap);
		    // The image gets the same alpha as the tint, so it fades with the transparency
		    // setting.
		    bi.setAlpha(alpha);
		    bi.setAntiAlias(true);
		    bi.setFilterBitmap(true);

		    if (lockScreenLayout != null)
			lockScreenLayout
				.setBackground(bi,
					true);
		    if (alternateLockScreenLayout != null) {
			alternateLockScreenLayout
				.setBackgroundImage(bi,
					true);
		    }

		    is.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}

	    }

	    if (lock_background_int == 99) {
		final String lock_background_net_dl_date_key = "lock_background_net_sample_dl_date";

		pref.getInt(lock_background_net_dl_date_key, 0);
		final TimeZone tz = TimeZone.getDefault();
		final Date date = new Date();
		Time.getJulianDay(date.getTime(), tz.getOffset(date.getTime()));
	    }

	}

	// The wallpaper drawable replaces the tint, gets the same alpha, and is applied with the flag
	// true.
	if (Integer.parseInt(lock_background) == 0) {
	    WallpaperManager wallmanager = WallpaperManager.getInstance(context);
	    Drawable d = wallmanager.getDrawable();

	    if (lockScreenLayout != null)
		lockScreenLayout.setBackground(null, false);

	    if (alternateLockScreenLayout != null) {
		alternateLockScreenLayout.setBackgroundImage(null, false);
	    }

	    if (backgroundBitmap != null) {
		if (!backgroundBitmap.isRecycled()) {
		    backgroundBitmap.recycle();
		}
	    }

	    d.setAlpha(alpha);
	    d.setFilterBitmap(true);

	    if (lockScreenLayout != null)
		lockScreenLayout.setBackground(d, true);

	    if (alternateLockScreenLayout != null) {
		alternateLockScreenLayout.setBackgroundImage(d, true);
	    }
	}
    }
    
    public void setNeedRefresh(boolean refresh){
        needRefresh = refresh;
        LockLogger.logWithCaller(Log.ERROR, "needRefreshForBootLock!");
    }

    /**
     * Runs only while locked, but always leaves locked false. It removes the views, recycles the
     * bitmap and calls System.gc.
     */
    public void stopLock() {
	if (locked == true) {
	    LockLogger.logWithCaller(Log.ERROR, "LockLayer unlock!");

	    if (windowManager != null) {
		if (lockScreenLayout != null) {
		    lockScreenLayout.setBackground(null, false);
		    windowManager.removeView(lockScreenLayout);
		    lockScreenLayout.release();
		    lockScreenLayout = null;
		}
	    }

	    if (windowManager != null) {
		if (alternateLockScreenLayout != null) {
		    alternateLockScreenLayout.setBackgroundImage(null, false);
		    windowManager.removeView(alternateLockScreenLayout);
		    alternateLockScreenLayout.detach();
		    alternateLockScreenLayout = null;
		}
	    }

	    if (windowManager != null && overlayLayout != null) {
		windowManager.removeView(overlayLayout);
		if (overlayLayout != null) {
		    overlayLayout.removeAllViews();
		}
		overlayLayout = null;
	    }

	    if (backgroundBitmap != null) {
		if (!backgroundBitmap.isRecycled()) {
		    backgroundBitmap.recycle();
		    backgroundBitmap = null;
		}
	    }

	    System.gc();

	    // With "set_boot_lock_home" on and the SIM in a network-locked, PIN or PUK state, the
	    // keyguard is disabled and re-enabled at once, then re-enabled again after 1000 ms.
	    if (context != null
		    && AppConfig.getPrefs(context).getBoolean("set_boot_lock_home",
			    false)) {
		TelephonyManager telephonyManager = (TelephonyManager) context
			.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {

		    final int simstate = telephonyManager.getSimState();

		    switch (simstate) {
		    case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
		    case TelephonyManager.SIM_STATE_PIN_REQUIRED:
		    case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			disableKeyguard(context);
			enableKeyguard();
			new android.os.Handler().postDelayed(new Runnable() {
			    @Override
			    public void run() {
				enableKeyguard();
			    }
			}, 1000);
			break;
		    }
		}

	    }

	}
	locked = false;
    }

    
}
