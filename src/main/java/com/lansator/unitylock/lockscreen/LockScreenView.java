/*
 * Builds and runs a pattern lock screen: it inflates a portrait or landscape layout, styles the
 * clock, date, status, battery and counter texts from shared preferences, and hands touches to a
 * LockPatternView whose PatternListener checks each pattern through PatternLockUtils. Battery,
 * ringer and time changes arrive as LockUpdateMonitor callbacks, and nearly every path ends in
 * updateStatusText, which rebuilds the status area from the shared fields transientMessage,
 * charging, plugged, alarmText and batteryLevel. A ScreenStateReceiver starts and stops a
 * background scale animation as the screen turns on and off. Volume keys feed a two-stage key
 * sequence that can enter an emergency mode and then clear the lock. Callers must call release()
 * when finished so the monitor callback and the screen receiver are removed.
 */
package com.lansator.unitylock.lockscreen;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.AdIntervalChecker;
import com.lansator.unitylock.lockcontroller.BackGroundScreenLockActivity;
import com.lansator.unitylock.lockcontroller.BlowfishCipher;
import com.lansator.unitylock.lockcontroller.BootHomeActivity;
import com.lansator.unitylock.lockcontroller.LockController;
import com.lansator.unitylock.lockcontroller.LockLogger;
import com.lansator.unitylock.lockcontroller.MainService;
import com.lansator.unitylock.patternlock.LockPatternView;
import com.lansator.unitylock.patternlock.PatternLockUtils;
import com.lansator.unitylock.settings.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Pattern lock screen layout showing the clock, date, status messages,
 * battery state, the ringer button and an animated background.
 */
public class LockScreenView extends LinearLayoutWithDefaultTouchRecepient implements LockUpdateMonitor.LockUpdateCallback, View.OnClickListener {
    /**
     * Fallback vibration timings used by loadVibratePattern when the resource array is missing; it
     * is always passed to Vibrator.vibrate with repeat index -1, so it plays once.
     */
    private static final long[] defaultVibratePattern = { 0, 1, 40, 41 };
    /**
     * Wrong attempts counted toward the next lockout: reaching 11 starts the countdown and
     * onFinish sets it back to 0. The constructor seeds it with the prior count modulo 11, so 23
     * earlier failures leave 1.
     */
    private int failedAttempts = 0;
    private Context context;
    private PatternLockUtils patternController;
    /**
     * Running total of counted failures; nothing in this class lowers it.
     */
    private int totalFailedAttempts = 0;
    /**
     * Failures since the last resetPattern call; the constructor and resetPattern zero it and
     * onPatternDetected raises it.
     */
    private int wrongAttemptsSinceReset = 0;
    /**
     * Set from isChargingOrLowBattery, so it is true for low battery as well; plugged tells the
     * two apart when updateStatusText picks its text.
     */
    private boolean charging = false;
    private boolean plugged = false;
    private int batteryLevel = 100;
    private String alarmText = null;
    /**
     * When non-null this text replaces the normal charging, alarm and memo status; an empty string
     * shows a blank line with no icon. reloadState sets it back to null.
     */
    private String transientMessage = null;
    private boolean hideBatteryIcon = false;
    private boolean hideCounter = false;
    /**
     * Orientation at construction time; it picks the layout and onConfigurationChanged compares
     * new configurations against it.
     */
    private int orientation;
    private ConfigListener configListener = null;
    private LinearLayout dateBatteryLayout;
    private AudioManager audioManager;
    private ImageButton soundButton;
    private LinearLayout soundSettingsLayout;
    private LinearLayout statusLayout;
    private TextView primaryStatus;
    private TextView secondaryStatus;
    private TextView statusSeparator;
    private TextView batteryText;
    private TextView batterySeparator;

    private TextView dateText;
    private DateFormat dateFormat;
    private String weekdayFormat;
    private TextView analysisText;
    private DigitalClock clockView;
    private TelephonyManager telephonyManager = null;
    /**
     * Passed to applyRandomPosition on every refresh; the constructor overwrites this default from
     * the "lock_position_mode" preference.
     */
    private int randomPositionMode = 1;
    /**
     * Selects the ringer cycle in toggleRingerMode and the sound button's visibility: 0 hides the
     * button and never changes the mode, 1 to 3 pick a cycle. refresh reloads it from
     * "lock_ringer_mode".
     */
    private int ringerModeSetting = 3;
    /**
     * Which gesture on the sound button toggles the ringer: 0 single tap, 1 double tap, 2 long
     * press; any other value toggles on none.
     */
    private int gestureMode = 0;
    private int textColor = Color.WHITE;
    /**
     * Updated by dispatchTouchEvent at most once every 6900 ms; starting at -7000 makes the very
     * first handled touch pass that check.
     */
    private long lastTouchTime = -7000;
    /**
     * Clears a wrong pattern from the grid. It is posted 2000 ms after a failure and removed in
     * onPatternStart, so a queued reset cannot wipe a pattern the user has begun drawing.
     */
    private Runnable resetPatternRunnable = new Runnable() {
        @Override
        public void run() {
            patternView.reset();
        }
    };
    private LockPatternView patternView;
    private WidgetViewLayout widgetLayout;
    private boolean emergencyMode = false;
    /**
     * Position in the first volume-key sequence, compared against AppConfig.defaultFlags;
     * reloadState and refresh set it back to 0.
     */
    private int emergencyKeyIndex = 0;
    private boolean[] volumeKeyPressed = new boolean[AppConfig.defaultFlags.length];
    /**
     * Sixteen keys decoded from the stored emergency code by reloadState; true stands for volume
     * up, false for volume down.
     */
    private final boolean[] emergencyKeySequence = new boolean[16];
    /**
     * Keys pressed after emergency mode began, compared slot by slot with emergencyKeySequence
     * once all sixteen are in.
     */
    private boolean[] enteredEmergencyKeys = new boolean[emergencyKeySequence.length];
    private int emergencyKeyCount = 0;
    /**
     * True only after reloadState decoded a stored code; without it a complete second sequence
     * never clears the lock.
     */
    private boolean emergencySequenceLoaded = false;
    private Vibrator vibrator;
    private long[] vibratePattern;
    private BroadcastReceiver screenReceiver = null;
    private ImageView backgroundImage = null;
    /**
     * The constructor indexes values() with the integer from "lock_bg_animation_pivot_type", so
     * the order of these constants is part of the stored setting.
     */
    private enum AnimationPivot
    {
    	NoAnimation,
    	Center,
    	LeftTop,
    	TopCenter,
    	RightTop,
    	LeftCenter,
    	RightCenter,
    	LeftBottom,
    	BottomCenter,
    	RightBottom,
    	Random,
    };
    
    private AnimationPivot animationPivot = AnimationPivot.NoAnimation;
    /**
     * Scale animation length in ms; the constructor sets it to 20200 minus 200 per speed step, so
     * speed 50 gives 10200 ms and speed 100 gives 200 ms.
     */
    private int animationDuration = 10000;
    /**
     * Wall-clock time of the last started background animation; startBackgroundAnimation ignores
     * calls within 5000 ms of it.
     */
    private long lastAnimationTime = 0;
    /**
     * Written by ScreenStateReceiver; while true, setBackground installs the image without
     * starting the animation.
     */
    private boolean screenOff = false;
    /**
     * Stored brightness minus 255, added to each RGB channel by setBackground; 255 gives 0 and 155
     * gives -100.
     */
    private float backgroundBrightnessOffset = 0;
    /**
     * Fed from the sound button's touch listener; its GestureListener decides, by gestureMode,
     * which gesture toggles the ringer.
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());

    /**
     * Receives pattern input, padding edits and double taps from the pattern view.
     */
    private class PatternListener implements LockPatternView.OnPatternListener {

        @Override
        public void onPatternAbort() {

        }

        @Override
        public void onPatternStart() {
            // Cancels a reset queued by the previous wrong attempt so it cannot clear the pattern
            // now being drawn.
            patternView.removeCallbacks(resetPatternRunnable);

        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        	pattern.size();
        }

        /**
         * Stores each padding as a fraction of the pattern view's current size so refresh can
         * reapply it at any size; a left padding of 108 on a 540-pixel-wide view stores 0.2, and
         * refresh multiplies it back by the width.
         */
        @Override
        public void onPaddingChanged(int left,int top,int right,int bottom)
        {
        	SharedPreferences prefs = AppConfig.getPrefs(context);
        	Editor editor = prefs.edit();
        	editor.putFloat("lockpatternview_padding_left_ratio",(float)left / patternView.getWidth());
        	editor.putFloat("lockpatternview_padding_top_ratio",(float)top / patternView.getHeight());
        	editor.putFloat("lockpatternview_padding_right_ratio",(float)right / patternView.getWidth());
        	editor.putFloat("lockpatternview_padding_bottom_ratio",(float)bottom / patternView.getHeight());
			editor.commit();
        }
        
        /**
         * A pattern passes if it matches the main pattern or, when "enabled_another_pattern" is
         * on, the second pattern. A failure shows the wrong state and may start a lockout; a
         * success clears the status, notifies configListener, may run the memory cleaner and tells
         * MainService to record the unlock.
         */
        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            if (patternController == null)
                return;

            SharedPreferences prefs = AppConfig.getPrefs(context);
            boolean isallow = false;
            if(prefs.getBoolean("enabled_another_pattern",  false))
            {
            	isallow = patternController.matchesAnotherPattern(pattern);
            }
            
            if (!patternController.checkPattern(pattern) && !isallow) {

                final int numPatternDots = pattern.size();
                patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                // Patterns of fewer than three dots still show as wrong but add nothing to any
                // counter, so they never lead to a lockout.
                if (numPatternDots >= 3) {
                    totalFailedAttempts++;
                    failedAttempts++;
                    wrongAttemptsSinceReset++;
                }
                // On the eleventh counted failure the controller stores a deadline and the
                // countdown disables input; below that the wrong-pattern text shows and the grid
                // clears after 2000 ms.
                if (failedAttempts >= 11) {
                    long deadline = patternController.setLockoutAttemptDeadline();
                    startLockoutCountdown(deadline);
                } else {
                    transientMessage = getContext().getString(R.string.lockscreen_pattern_wrong);
                    updateStatusText();
                    patternView.postDelayed(resetPatternRunnable, 2000);

                }
            } else {
                // An empty transientMessage blanks the status line without its icon instead of
                // returning to the normal charging, alarm or memo text.
                patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
                transientMessage = "";
                updateStatusText();
                if (configListener != null)
                    configListener.onUnlocked3();

                // The preference holds an integer as a string; values of 0 or below, including the
                // default -1, turn cleaning off. With 5, cleaning runs when "unlock_counter" is 0,
                // 5, 10 and so on; the counter is only read here.
                int clean = Integer.parseInt(prefs.getString("unlock_memory_cleaner", "-1"));
                if (clean > 0) {
                    int cnt = prefs.getInt("unlock_counter", 0);
                    if (cnt % clean == 0) {
                        cleanMemory();

                    }
                }

                {

                    // API 26 and later needs startForegroundService for this start; older versions
                    // use startService.
                    Intent intent = new Intent(context, MainService.class);
                    intent.setAction("com.lansator.unitylock.lockcontroller.MainService.screen_unlock_record_analysis");
                    if(Build.VERSION.SDK_INT < 26)
                    {
                    	context.startService(intent);
                    }
                    else
                    {
                    	context.startForegroundService(intent);
                    }
                }
            }
        }
        /**
         * Runs the activity stored as an intent URI in "double_click_start_app_intent". An empty
         * value or a URI that fails to parse does nothing; a target with no matching activity is
         * ignored after the vibration has already played.
         */
        @Override
        public void onDoubleTap(MotionEvent me) {
            SharedPreferences prefs = AppConfig.getPrefs(context);
            String doubleTapIntent = prefs.getString("double_click_start_app_intent", "");
            if (doubleTapIntent != null && !doubleTapIntent.equals("")) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(doubleTapIntent, 0);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (intent != null) {
                    // NEW_TASK lets startActivity work when the context is not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                    	vibrator.vibrate(vibratePattern,-1);
                        getContext().startActivity(intent);
                        // Sends the lock's background activity back only after startActivity
                        // returned without an exception.
                        BackGroundScreenLockActivity.moveToBackground();
                    } catch (ActivityNotFoundException e) {
                    }

                }
            }
        }

    }

    public int getRandomPositionMode() {
        return randomPositionMode;
    }

    /**
     * Create new LockScreenView.
     * 
     * @param context the context
     * @param configuration the current configuration, used for the orientation
     * @param controller the controller for the pattern lock.
     * @param numWrongConfirmationAttempts the number of failed attempts so far.
     */
    public LockScreenView(Context context, Configuration configuration, PatternLockUtils controller, int numWrongConfirmationAttempts) {
        // Nearly every step below reads the same shared preferences, and all view lookups must
        // come after the inflate call further down.
        super(context);
        this.context = context;

        this.patternController = controller;

        this.totalFailedAttempts = numWrongConfirmationAttempts;
        // Only the remainder counts toward the next lockout; 11 or 22 earlier failures start this
        // view at 0.
        this.failedAttempts = numWrongConfirmationAttempts % 11;
        this.wrongAttemptsSinceReset = 0;
        SharedPreferences prefs = AppConfig.getPrefs(context);
        // Forces English for the whole process and updates the resource configuration before the
        // layout is inflated, so strings and layouts load in English.
        if (prefs.getBoolean("change_to_english", false)) {
            Locale lc = Locale.ENGLISH;
            Locale.setDefault(lc);
            Configuration config = new Configuration();
            config.locale = lc;
            this.context.getResources().updateConfiguration(config, this.context.getResources().getDisplayMetrics());
        }
        // Creates the monitor that later calls onStateChanged, onRingerModeChanged and
        // onTimeChanged; this view registers with it via addCallback near the end of the
        // constructor.
        if (batteryMonitor == null) {
            batteryMonitor = new LockUpdateMonitor(context);
        }

        {
            textColor = prefs.getInt("lock_text_color", Color.WHITE);
            // An index at or past the number of pivot constants keeps NoAnimation.
            int type = Integer.parseInt(prefs.getString("lock_bg_animation_pivot_type", "0"));
            if(type < AnimationPivot.values().length)
            {
            	animationPivot = AnimationPivot.values()[type];
            }
            // Higher speed values mean shorter animations: 0 gives 20200 ms, 50 gives 10200 ms,
            // 100 gives 200 ms.
            animationDuration = 20200 - prefs.getInt("lock_bg_animation_speed", 50) * 200;
            // A value of 200 gives -55, which setBackground later adds to each colour channel.
            backgroundBrightnessOffset = prefs.getInt("lock_bg_brightness", 255) - 255;
            orientation = configuration.orientation;

            {
                // Picks the layout by orientation; any orientation other than landscape, including
                // undefined, gets the portrait layout.
                LayoutInflater.from(context).inflate(
                        (orientation != Configuration.ORIENTATION_LANDSCAPE) ? R.layout.screen_lock_unlock_pattern_portrait : R.layout.screen_lock_unlock_pattern_landscape,
                        this, true);
            }

            // The value is an asset path; an empty string keeps the layout's own typeface.
            String datefont = prefs.getString("lock_text_font_date", "fonts/DroidSans.ttf");
            Typeface dateTypeface = null;
            if (datefont != null && !datefont.equals("")) {
                dateTypeface = Typeface.createFromAsset(getContext().getAssets(), datefont);
            }
            // Sizes are in scaled pixels: the stored factor plus 10, so the default 5 gives 15.
            int dateTypefaceSize = prefs.getInt("lock_text_size_factor_date", 5) + 10;
            dateText = (TextView) findViewById(R.id.date);
            if (dateTypeface != null) {
                dateText.setTypeface(dateTypeface);
            }
            dateText.setTextSize(dateTypefaceSize);

            // The locale's medium date format, paired with the weekday pattern from R.string.wday,
            // is what updateDate prints.
            dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
            weekdayFormat = getContext().getString(R.string.wday);

            hideBatteryIcon = prefs.getBoolean("lock_hide_battery_icon", false);
            hideCounter = prefs.getBoolean("lock_counter_hide", false);

            // dateText, dateFormat and weekdayFormat must all be set before this call, since
            // updateDate uses each of them.
            updateDate();

            String messagefont = prefs.getString("lock_text_font_message", "fonts/DroidSans.ttf");
            Typeface messageTypeface = null;
            if (messagefont != null && !messagefont.equals("")) {
                messageTypeface = Typeface.createFromAsset(getContext().getAssets(), messagefont);
            }
            int messageTypefaceSize = prefs.getInt("lock_text_size_factor_message", 5) + 10;
            // Stored as a string; 0, 1 and 2 map to single tap, double tap and long press in
            // GestureListener.
            gestureMode = Integer.parseInt(prefs.getString("lock_ringer_button_press_type", "0"));
            primaryStatus = (TextView) findViewById(R.id.status1);
            // A selected TextView is what lets a marquee ellipsize scroll, if the layout sets one.
            primaryStatus.setSelected(true);
            if (messageTypeface != null) {
                primaryStatus.setTypeface(messageTypeface);
            }
            primaryStatus.setTextSize(messageTypefaceSize);
            statusSeparator = (TextView) findViewById(R.id.statusSep);
            if (messageTypeface != null) {
                statusSeparator.setTypeface(messageTypeface);
            }
            statusSeparator.setTextSize(messageTypefaceSize);

            secondaryStatus = (TextView) findViewById(R.id.status2);
            secondaryStatus.setSelected(true);
            if (messageTypeface != null) {
                secondaryStatus.setTypeface(messageTypeface);
            }
            secondaryStatus.setTextSize(messageTypefaceSize);

            batteryText = (TextView) findViewById(R.id.battery_info);
            if (dateTypeface != null) {
                batteryText.setTypeface(dateTypeface);
            }
            batteryText.setTextSize(dateTypefaceSize);
            batterySeparator = (TextView) findViewById(R.id.batterySep);

            if (dateTypeface != null) {
                batterySeparator.setTypeface(dateTypeface);
            }
            batterySeparator.setTextSize(dateTypefaceSize);

            analysisText = (TextView) findViewById(R.id.lock_analysis);
            if (dateTypeface != null) {
                analysisText.setTypeface(dateTypeface);
            }
            // The counter text is drawn at 80 percent of the date size, so the default 15 gives
            // 12.
            analysisText.setTextSize(dateTypefaceSize * 0.8F);
            boolean hidedatebat = prefs.getBoolean("lock_hide_date", false);
            LinearLayout datebatlayout = (LinearLayout) findViewById(R.id.date_bat_info);
            datebatlayout.setVisibility(hidedatebat ? View.GONE : View.VISIBLE);
            boolean hidemessage = prefs.getBoolean("lock_hide_message", false);
            LinearLayout statuslayout = (LinearLayout) findViewById(R.id.layout_status);
            statuslayout.setVisibility(hidemessage ? View.GONE : View.VISIBLE);
            soundButton = (ImageButton) findViewById(R.id.imagebutton_sound_setting);
            soundSettingsLayout = (LinearLayout)findViewById(R.id.sounde_settings);
            
            dateBatteryLayout = (LinearLayout)findViewById(R.id.date_bat_info);
            statusLayout = (LinearLayout)findViewById(R.id.layout_status);
            clockView = (DigitalClock) findViewById(R.id.time);
            // Every touch on the sound button goes to the gesture detector, and returning true
            // consumes it so the button's own click handling never runs.
            soundButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });

            vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

            // Falls back to defaultVibratePattern when the resource array is missing.
            vibratePattern = loadVibratePattern(R.array.config_virtualKeyVibePattern);

            // The views that updateStatusText touches are all looked up above, so this call must
            // stay after them; patternView is not needed by it.
            reloadState();

            patternView = (LockPatternView) findViewById(R.id.lockPattern);
            widgetLayout = (WidgetViewLayout) findViewById(R.id.widgetLayout);
            // Hands the pattern view to the base layout as its default touch recipient.
            setDefaultTouchRecepient(patternView);

            patternView.setSaveEnabled(false);
            patternView.setFocusable(false);
            patternView.setOnPatternListener(new PatternListener());
            // Stealth mode hides the drawn path while the user enters it; it is on when
            // "visible_pattern_pin" is false.
            patternView.setInStealthMode(!prefs.getBoolean("visible_pattern_pin", true));
            patternView.setTactileFeedbackEnabled(prefs.getBoolean("tactile_feedback", false));
            // Both tile colours default to fully transparent black.
            patternView.setColors(prefs.getInt("lock_tile_color", 0x00000000), prefs.getInt("lock_tile_edge_color", 0x00000000));
            patternView.setPatternColorType(1);
            patternView.setDisablePosSizeChangeMode(prefs.getBoolean("lock_disable_pos_size_edit", false));
            if(Build.VERSION.SDK_INT >= 16)
            {
	            // SYSTEM_UI_FLAG_FULLSCREEN exists from API 16, so older versions keep the status
	            // bar regardless of the preference.
	            if (prefs.getBoolean("background_no_status_bar", false)) {
	                setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
	            }
            }

        }
        setFocusableInTouchMode(true);
        // From here on the monitor can call back into this view; release removes the callback.
        batteryMonitor.addCallback(this);
        // Overrides the field's default of 1 with the stored mode, 0 when none is stored.
        randomPositionMode = Integer.parseInt(prefs.getString("lock_position_mode", "0"));

        backgroundImage = (ImageView) findViewById(R.id.imageViewBackground);
        // The receiver holds this view only weakly, so the registration alone does not keep the
        // view alive; release unregisters it.
        if (screenReceiver == null) {
            screenReceiver = new ScreenStateReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            this.context.registerReceiver(screenReceiver, filter);
        }
        
    }
    /**
     * Each gesture toggles the ringer only when gestureMode selects it; single tap and double tap
     * report whether they consumed the event.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            if (gestureMode == 0) {
                toggleRingerMode();

                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            if (gestureMode == 1) {
                toggleRingerMode();
                return true;
            }
            return false;
        }

        /**
         * Long press has no return value, so it simply skips the toggle unless gestureMode is 2.
         */
        @Override
        public void onLongPress(MotionEvent ev) {
            if (gestureMode != 2) {
                return;
            }
            toggleRingerMode();
            return;
        }
    }

    /**
     * Reads a file by name from the app's private files directory, decodes it and fits it into the
     * icon-sized box from resizeDrawable. An empty name, a missing file or a decode failure,
     * including OutOfMemoryError, all return null.
     */
    private BitmapDrawable loadBackground(Context mLockscreenContext, String mFileName) {
        BitmapDrawable originalBackgroundDrawable = null;
        if (!mFileName.isEmpty()) {
            try {
                FileInputStream imgStream = new FileInputStream(mLockscreenContext.getFileStreamPath(mFileName).getPath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap backgroundBitmap = null;
                try {

                    backgroundBitmap = BitmapFactory.decodeStream(imgStream, null, options);
                } catch (OutOfMemoryError e) {

                }
                if (backgroundBitmap != null) {
                    originalBackgroundDrawable = new BitmapDrawable(backgroundBitmap);
                    originalBackgroundDrawable.setBounds(0, 0, originalBackgroundDrawable.getBitmap().getWidth(), originalBackgroundDrawable.getBitmap().getHeight());
                    // Bounds are set to the full bitmap first because resizeDrawable saves and
                    // later restores them.
                    originalBackgroundDrawable = (BitmapDrawable) resizeDrawable(originalBackgroundDrawable);
                }
                imgStream.close();

            } catch (Exception ex) {

            }
        }
        return originalBackgroundDrawable;

    }
    /**
     * Maps a percentage to an icon in steps of five, each step covering up to two above its value:
     * 42 gives the 40 icon, 43 the 45 icon. Levels of 2 or below, negatives included, give the
     * empty icon; above 100 gives the unknown icon.
     */
    private int getBatteryIcon(int mLevel) {
        if (mLevel <= 2)
            return R.drawable.stat_sys_battery_0;
        if (mLevel <= 7) {
            return R.drawable.stat_sys_battery_5;
        }
        if (mLevel <= 12) {
            return R.drawable.stat_sys_battery_10;
        }
        if (mLevel <= 17) {
            return R.drawable.stat_sys_battery_15;
        }
        if (mLevel <= 22) {
            return R.drawable.stat_sys_battery_20;
        }
        if (mLevel <= 27) {
            return R.drawable.stat_sys_battery_25;
        }
        if (mLevel <= 32) {
            return R.drawable.stat_sys_battery_30;
        }
        if (mLevel <= 37) {
            return R.drawable.stat_sys_battery_35;
        }
        if (mLevel <= 42) {
            return R.drawable.stat_sys_battery_40;
        }
        if (mLevel <= 47) {
            return R.drawable.stat_sys_battery_45;
        }
        if (mLevel <= 52) {
            return R.drawable.stat_sys_battery_50;
        }
        if (mLevel <= 57) {
            return R.drawable.stat_sys_battery_55;
        }
        if (mLevel <= 62) {
            return R.drawable.stat_sys_battery_60;
        }
        if (mLevel <= 67) {
            return R.drawable.stat_sys_battery_65;
        }
        if (mLevel <= 72) {
            return R.drawable.stat_sys_battery_70;
        }
        if (mLevel <= 77) {
            return R.drawable.stat_sys_battery_75;
        }
        if (mLevel <= 82) {
            return R.drawable.stat_sys_battery_80;
        }
        if (mLevel <= 87) {
            return R.drawable.stat_sys_battery_85;
        }
        if (mLevel <= 92) {
            return R.drawable.stat_sys_battery_90;
        }
        if (mLevel <= 97) {
            return R.drawable.stat_sys_battery_95;
        }
        if (mLevel <= 100) {
            return R.drawable.stat_sys_battery_100;
        }

        return R.drawable.stat_sys_battery_unknown;
    }

    /**
     * Vibrator.vibrate takes a long array, so the resource's int values are copied across one by
     * one; a missing resource logs and returns the shared default array.
     */
    private long[] loadVibratePattern(int id) {
        int[] pattern;
        try {
            pattern = getResources().getIntArray(id);
        } catch (Resources.NotFoundException e) {
            Log.e("LockPatternView", "Vibrate pattern missing, using default", e);
            pattern = null;
        }
        if (pattern == null) {
            return defaultVibratePattern;
        }
        long[] tmpPattern = new long[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            tmpPattern[i] = pattern[i];
        }
        return tmpPattern;
    }

    /**
     * Returning true consumes a key; false lets the window go on handling it. Handled media keys
     * are rebroadcast as MEDIA_BUTTON intents at the end of the method.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LockLogger.logWithCaller(Log.ERROR, "LockLayout dispatchKeyEvent! " + event);

        int eventKeyCode = event.getKeyCode();
        final int action = event.getAction();

        if (action == KeyEvent.ACTION_DOWN) {
            switch (eventKeyCode) {
            // Volume keys change the music volume while music plays and are
            // also read as the emergency key sequences (up = true, down = false).
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // audioManager is created lazily; the volume keys change the music volume only
                // while music plays and otherwise act only as sequence keys.
                synchronized (this) {
                    if (audioManager == null) {
                        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

                    }
                    boolean active = audioManager.isMusicActive();
                    if (active)
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, eventKeyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
                }
                // First stage: each press records up or down at the next slot until the last slot
                // of AppConfig.defaultFlags, where the whole array is compared. Once the index
                // passes the end, this stage records nothing until reloadState or refresh sets it
                // back to 0.
                int index = emergencyKeyIndex;
                if (index < AppConfig.defaultFlags.length) {
                    if (eventKeyCode == KeyEvent.KEYCODE_VOLUME_UP)
                        volumeKeyPressed[index] = true;
                    else if (eventKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                        volumeKeyPressed[index] = false;
                    // The check runs only on the press that fills the last slot, so a wrong
                    // sequence simply runs out and stops recording.
                    if (emergencyKeyIndex == (AppConfig.defaultFlags.length - 1)) {
                        boolean ok = true;
                        for (int i = 0; i < AppConfig.defaultFlags.length; i++) {
                            if (volumeKeyPressed[i] != AppConfig.defaultFlags[i]) {
                                if (ok)
                                    ok = false;
                            }
                        }

                        // Entering emergency mode shows the name of the last Google account found,
                        // or "None", and the stored emergency code, and styles both in yellow on
                        // black.
                        if (ok) {
                            analysisText.setVisibility(View.GONE);
                            emergencyMode = true;
                            AccountManager mgr = AccountManager.get(context);
                            String accountname = "None";
                            for (Account acc : mgr.getAccounts()) {
                                if (acc.type.equals("com.google")) {
                                    accountname = acc.name;
                                }
                            }
                            dateText.setTypeface(Typeface.DEFAULT);
                            dateText.setBackgroundColor(Color.BLACK);
                            dateText.setTextColor(Color.YELLOW);
                            dateText.setText(accountname);
                            dateText.setTextSize(15);
                            SharedPreferences prefs = AppConfig.getPrefs(context);

                            // When no code is stored yet, a random number below 65535 is generated
                            // and passed as decimal text, with a string built from the account
                            // name, to BlowfishCipher.encrypt; reloadState later decrypts with the
                            // same account string to recover the number. A failed encryption
                            // leaves the key null and nothing is saved.
                            String key = prefs.getString("emergency_code", null);
                            if (key == null || key.equals("")) {
                                int rndvalue = new SecureRandom().nextInt(65535);

                                String rndSecret = String.valueOf(rndvalue);
                                try {
                                    key = BlowfishCipher.encrypt(accountname + "+placeholder_salt", rndSecret);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (key != null) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("emergency_code", key);
                                    editor.commit();

                                }
                            }
                            primaryStatus.setTypeface(Typeface.DEFAULT);
                            primaryStatus.setBackgroundColor(Color.BLACK);
                            primaryStatus.setTextColor(Color.YELLOW);
                            // The displayed code is the stored encrypted text, not the number
                            // behind it.
                            primaryStatus.setText(key);
                            batteryText.setText("Emergency mode");

                            batteryText.setTextSize(15);
                            primaryStatus.setTextSize(15);
                            // With emergencyMode now true, reloadState zeroes both sequence
                            // positions and decodes the code into emergencyKeySequence; its
                            // updateStatusText call returns at once, so the yellow texts stay.
                            reloadState();
                            statusLayout.setVisibility(View.VISIBLE);
                            dateBatteryLayout.setVisibility(View.VISIBLE);
                            // the key that completes the sequence is not a bit of the code
                            return true;
                        }

                    }
                    emergencyKeyIndex++;
                }
                // Second stage, active only in emergency mode: presses fill enteredEmergencyKeys
                // until all sixteen are in. The same press also passed through the first stage
                // above, whose index was reset by reloadState.
                if (emergencyMode) {
                    index = emergencyKeyCount;
                    if (index < emergencyKeySequence.length) {
                        if (eventKeyCode == KeyEvent.KEYCODE_VOLUME_UP)
                            enteredEmergencyKeys[index] = true;
                        else if (eventKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                            enteredEmergencyKeys[index] = false;
                        // The sixteenth press triggers the comparison; every slot must match the
                        // decoded sequence.
                        if (emergencyKeyCount == emergencyKeySequence.length - 1) {
                            boolean ok = true;
                            for (int i = 0; i < emergencyKeySequence.length; i++) {
                                if (enteredEmergencyKeys[i] != emergencyKeySequence[i]) {
                                    if (ok)
                                        ok = false;
                                }
                            }
                            // The matching sequence removes the lock and resets the lock settings.
                            if (ok && emergencySequenceLoaded) {
                                // A matching sequence cancels the lock, stops the controller,
                                // deletes gesture.key and pin.key from the app's files directory,
                                // clears the lock preferences and returns BootHomeActivity to its
                                // default enabled state.
                                BackGroundScreenLockActivity.cancelLock();
                                LockController.getInstance().stopLock();
                                // Builds the app's files directory path under the data directory
                                // by package name; both key files are looked up there.
                                String dirname = Environment.getDataDirectory().getAbsolutePath() + "/data/" + context.getPackageName() + "/files";
                                dirname += "/";
                                String filename = dirname + "gesture.key";

                                File file = new File(filename);
                                if (file.exists()) {
                                    file.delete();
                                }
                                filename = dirname + "pin.key";

                                file = new File(filename);
                                if (file.exists()) {
                                    file.delete();
                                }
                                SharedPreferences prefs = AppConfig.getPrefs(context);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("emergency_code", "");
                                editor.putBoolean("service_start_pre", false);
                                editor.putBoolean("screen_lock_start", false);
                                editor.putBoolean("app_lock_start", false);
                                editor.putInt("lockscreen.patterneverchosen", 0);
                                editor.putBoolean("set_boot_lock_home", false);
                                editor.putString("lock_semi_default_home", "");
                                editor.commit();
                                Toast.makeText(context, R.string.emergency_mode_clear, Toast.LENGTH_LONG).show();

                                context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, BootHomeActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                                        PackageManager.DONT_KILL_APP);

                                // The stop broadcast goes out 3000 ms later on this thread's
                                // looper, after the preferences above have been committed.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent("com.lansator.unitylock.lockcontroller.MainService.stop_service");
                                        context.sendBroadcast(intent);

                                    }

                                }, 3000);

                            }
                        }
                        // After sixteen presses the count stays past the end and further presses
                        // are ignored until reloadState or refresh resets it.
                        emergencyKeyCount++;
                    }

                }
                // Volume keys are always consumed, so the system volume panel never opens while
                // this view handles keys.
                return true;
            // The power key shows a hint but returns false, so the system still handles the press.
            case KeyEvent.KEYCODE_POWER:
                transientMessage = getContext().getString(R.string.lockscreen_pattern_instructions_when_powerbutton);
                updateStatusText();
                return false;
            // During a ringing or active call the play/pause key is consumed without being
            // forwarded; when idle it is forwarded like the other media keys.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (telephonyManager == null) {
                    telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                }
                if (telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
                    return true;
                break;
            // These media keys break out of the switch to be forwarded below; any other key
            // returns false.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                break;
            default:
                return false;
            }
        } else if (action == KeyEvent.ACTION_UP) {
            // Key-up events are forwarded for the same media keys plus mute; a mute key-down is
            // not handled above.
            switch (eventKeyCode) {
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                break;
            default:
                return false;
            }
        } else {
            return false;
        }
        // Forward the media key as an ordered MEDIA_BUTTON broadcast.
        Intent keyIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        // The original KeyEvent travels as EXTRA_KEY_EVENT, so receivers get the same key code and
        // action that arrived here.
        keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, event);
        getContext().sendOrderedBroadcast(keyIntent, null);
        return true;
    }
    /**
     * The deadline is on the elapsedRealtime clock, so the timer runs for the time still left; a
     * deadline 30 s ahead ticks about thirty times with the remaining seconds. A deadline already
     * passed gives a zero or negative length, and the timer then finishes at once and re-enables
     * input.
     */
    private void startLockoutCountdown(long deadline) {
        patternView.reset();
        patternView.setEnabled(false);

        final long deadUp = SystemClock.elapsedRealtime();
        new CountDownTimer(deadline - deadUp, 1000) {
            @Override
            public void onTick(long mils) {
                final int secondsRemaining = (int) (mils / 1000);

                transientMessage = getContext().getString(R.string.lockscreen_too_many_failed_attempts_countdown, secondsRemaining);
                updateStatusText();
            }

            @Override
            public void onFinish() {
                patternView.setEnabled(true);
                transientMessage = getContext().getString(R.string.lockscreen_pattern_instructions_again);
                updateStatusText();
                // Starting the counter over means the next lockout again needs eleven counted
                // failures.
                failedAttempts = 0;
            }

        }.start();
    }

    /**
     * Created in the constructor and set to null by release; reloadState skips the battery fields
     * once it is null.
     */
    private LockUpdateMonitor batteryMonitor;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }



    public void setEnableFallback(boolean state) {

    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Resets both volume-key sequence positions, decodes the emergency code when in emergency
     * mode, clears transientMessage, reads battery and alarm state and redraws the status. refresh
     * and the emergency entry both rely on this reset.
     */
    public void reloadState() {

        emergencyKeyIndex = 0;
        emergencyKeyCount = 0;
        emergencySequenceLoaded = false;
        // Decoding needs the same account name used when the code was created; an empty code or a
        // failed decryption leaves emergencySequenceLoaded false.
        if (emergencyMode) {
            SharedPreferences pref = AppConfig.getPrefs(context);
            String filestring = pref.getString("emergency_code", null);
            if (filestring == null || filestring.equals("")) {

            } else {

                AccountManager mgr = AccountManager.get(context);
                String accountname = "None";
                for (Account acc : mgr.getAccounts()) {
                    if (acc.type.equals("com.google")) {
                        accountname = acc.name;
                    }
                }

                if (accountname != null && !accountname.equals("")) {
                    String orig = null;
                    try {
                        orig = BlowfishCipher.decrypt(accountname + "+placeholder_salt", filestring);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (orig != null && !orig.equals("")) {
                        // The decrypted text is the decimal number created in dispatchKeyEvent, so
                        // it fits in 16 bits.
                        int seed = Integer.parseInt(orig);
                        // Each of the 16 low bits of the seed is one key of the clear sequence.
                        for (int i = 0; i < 16; i++) {
                            // Bit 15 maps to the first key: seed 32769 has bits 15 and 0 set,
                            // giving volume up, fourteen volume downs, then volume up.
                            emergencyKeySequence[i] = (((seed >> (15 - i)) & 1) == 1);
                        }
                        emergencySequenceLoaded = true;

                    }
                }

            }

        }
        // Clearing the message drops any wrong-pattern or lockout text; during a running countdown
        // the next tick sets it again.
        transientMessage = null;
        if (batteryMonitor != null) {
            // charging also covers low battery; plugged says whether a charger is connected.
            charging = batteryMonitor.isChargingOrLowBattery();
            plugged = batteryMonitor.isCharging();
            batteryLevel = batteryMonitor.getBatteryLevel();
        }

        if (patternController != null) {
            // A null alarm text means no alarm line in updateStatusText.
            alarmText = patternController.getNextAlarmFormatted();
        }
        updateStatusText();
    }

    /**
     * The memo text is returned only while "lock_memo_enabled" is on; otherwise an empty string,
     * which the status branches treat as no memo.
     */
    private String getOwnerInfo() {
        SharedPreferences prefs = AppConfig.getPrefs(context);

        return prefs.getBoolean("lock_memo_enabled", false) ? prefs.getString("lock_memo", "") : "";
    }

    /**
     * Shows status.
     */
    public void updateStatusText() {
        // Emergency mode returns before anything is drawn, so the account name, code and
        // "Emergency mode" texts stay untouched by battery and ringer callbacks.
        if (emergencyMode) {
            return;
        } else if (transientMessage != null) {
            primaryStatus.setTextColor(textColor);
            primaryStatus.setText(transientMessage);
            if (TextUtils.isEmpty(transientMessage)) {
                primaryStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                primaryStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_idle_lock, 0, 0, 0);
            }
            primaryStatus.setVisibility(View.VISIBLE);
            statusSeparator.setVisibility(View.GONE);
            secondaryStatus.setVisibility(View.GONE);

        } else {
            if (charging && alarmText == null) {
                // charging: show charging info
                primaryStatus.setTextColor(textColor);
                // Plugged and full shows the charged text, plugged but not full shows plugged in,
                // and charging without a plug, which is the low-battery case, shows the
                // low-battery text.
                primaryStatus.setText(plugged ? (batteryMonitor != null && batteryMonitor.isFullyCharged() ? getContext().getString(R.string.lockscreen_charged) : getContext().getString(R.string.lockscreen_plugged_in)) : getContext().getString(
                        R.string.lockscreen_low_battery));
                primaryStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_idle_charging, 0, 0, 0);
                primaryStatus.setVisibility(View.VISIBLE);
                statusSeparator.setVisibility(View.GONE);
                if (TextUtils.isEmpty(getOwnerInfo()))

                {
                    secondaryStatus.setVisibility(View.GONE);
                } else {
                    secondaryStatus.setHorizontallyScrolling(true);
                    secondaryStatus.setFocusable(true);
                    secondaryStatus.setTextColor(textColor);
                    secondaryStatus.setFocusableInTouchMode(true);
                    secondaryStatus.setText(getOwnerInfo());

                    secondaryStatus.setVisibility(View.VISIBLE);
                    statusSeparator.setText(" ");
                    statusSeparator.setVisibility(View.VISIBLE);
                }

            } else if (alarmText != null && !charging) {
                // alarm set and not charging: show alarm
                primaryStatus.setTextColor(textColor);
                primaryStatus.setText(alarmText);
                primaryStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_idle_alarm, 0, 0, 0);
                primaryStatus.setVisibility(View.VISIBLE);
                secondaryStatus.setHorizontallyScrolling(true);
                secondaryStatus.setFocusable(true);
                secondaryStatus.setTextColor(textColor);
                secondaryStatus.setFocusableInTouchMode(true);
                secondaryStatus.setText(getOwnerInfo());
                statusSeparator.setText(" ");
                statusSeparator.setVisibility(View.VISIBLE);
                secondaryStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                // Focus on the second line lets its horizontally scrolling memo text move.
                secondaryStatus.requestFocus();
                secondaryStatus.setVisibility(View.VISIBLE);

            } else if (alarmText != null && charging) {
                // charging and alarm both: show both
                primaryStatus.setTextColor(textColor);
                primaryStatus.setText(alarmText);
                statusSeparator.setTextColor(textColor);
                statusSeparator.setText("|");
                primaryStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_idle_alarm, 0, 0, 0);
                if (plugged) {
                    secondaryStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_idle_charging, 0, 0, 0);

                } else {
                    secondaryStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                primaryStatus.setVisibility(View.VISIBLE);
                statusSeparator.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(getOwnerInfo())) {
                    secondaryStatus.setHorizontallyScrolling(true);
                    secondaryStatus.setFocusable(true);
                    secondaryStatus.setTextColor(textColor);
                    secondaryStatus.setFocusableInTouchMode(true);
                    secondaryStatus.setText(getOwnerInfo());

                }

                secondaryStatus.setVisibility(View.VISIBLE);

            } else {
                primaryStatus.setHorizontallyScrolling(true);
                primaryStatus.setFocusable(true);
                primaryStatus.setTextColor(textColor);
                primaryStatus.setFocusableInTouchMode(true);
                String info = getOwnerInfo();
                if (TextUtils.isEmpty(info)) {
                    primaryStatus.setText(R.string.lockscreen_pattern_instructions);
                    primaryStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_idle_lock, 0, 0, 0);
                } else {
                    primaryStatus.setText(info);
                    primaryStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                SharedPreferences prefs = AppConfig.getPrefs(context);
                // A "lock_counter" of exactly 1 replaces the instructions or memo with the
                // tutorial text in green.
                if (prefs.getInt("lock_counter", 0) == 1) {
                    primaryStatus.setText(R.string.lockscreen_pattern_tutorial);
                    primaryStatus.setTextColor(Color.GREEN);
                }

                primaryStatus.requestFocus();
                primaryStatus.setVisibility(View.VISIBLE);
                statusSeparator.setVisibility(View.GONE);
                secondaryStatus.setVisibility(View.GONE);
            }
        }
        SharedPreferences pref = AppConfig.getPrefs(context);
        // The kids lock text is applied after all branches, so it replaces whatever status they
        // chose.
        if (pref.getBoolean("kids_lock_start", false)) {

            primaryStatus.setText(R.string.kids_lock_incoming_call);
            primaryStatus.setTextColor(Color.GREEN);
            primaryStatus.requestFocus();
            primaryStatus.setVisibility(View.VISIBLE);
            statusSeparator.setVisibility(View.GONE);
            secondaryStatus.setVisibility(View.GONE);
        }
        // The separator text is set to two spaces after whichever branch ran.
        statusSeparator.setText("  ");
        batterySeparator.setVisibility(View.VISIBLE);
        batteryText.setTextColor(textColor);
        // The shown percentage is capped at 100, so a reported 104 reads as 100; the icon is
        // chosen from the uncapped level.
        batteryText.setText(getContext().getString(R.string.lockscreen_battery_short, Math.min(100, batteryLevel)));
        if (!hideBatteryIcon) {
            batteryText.setCompoundDrawablesWithIntrinsicBounds(getBatteryIcon(batteryLevel), 0, 0, 0);
        }

        batteryText.setVisibility(View.VISIBLE);

        analysisText.setTextColor(textColor);
        // Shows the day's unlock count from "lock_unlock_counter_day0" between dashes, so 7 reads
        // "  -7-".
        int counter = pref.getInt("lock_unlock_counter_day0", 0);
        String text = "  -" + String.valueOf(counter) + "-";
        analysisText.setText(text);
        analysisText.setVisibility(hideCounter?View.GONE:View.VISIBLE);
        
        // Setting 0 hides both the button and its container; any other value shows them.
        if(ringerModeSetting == 0)
        {
        	soundButton.setVisibility(View.GONE);
        	soundSettingsLayout.setVisibility(View.GONE);
        	
        }
        else
        {
        	soundButton.setVisibility(View.VISIBLE);
        	soundSettingsLayout.setVisibility(View.VISIBLE);
        	
        }
        
        if(pref.getBoolean("lock_hide_clock", false))
        {
        	clockView.setVisibility(View.GONE);
        }
        else
        {
        	clockView.setVisibility(View.VISIBLE);
        }
        if(pref.getBoolean("lock_hide_date", false))
        {
        	dateBatteryLayout.setVisibility(View.GONE);
        	findViewById(R.id.divider1).setVisibility(View.GONE);
        }
        else
        {
        	dateBatteryLayout.setVisibility(View.VISIBLE);
        	findViewById(R.id.divider1).setVisibility(View.VISIBLE);
        }
        if(pref.getBoolean("lock_hide_message", false))
        {
        	statusLayout.setVisibility(View.GONE);
        	findViewById(R.id.divider2).setVisibility(View.GONE);
        }
        else
        {
        	statusLayout.setVisibility(View.VISIBLE);
        	// The second divider is shown only in portrait; in landscape it keeps the visibility
        	// set by the layout or an earlier call.
        	if(orientation != Configuration.ORIENTATION_LANDSCAPE)
        	{
        		findViewById(R.id.divider2).setVisibility(View.VISIBLE);
        	}
        }
        
        {
            if (audioManager == null) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            }
            // Each ringer mode shows a built-in icon unless its matching preference is set, in
            // which case the user image saved under the same name is loaded; a failed load leaves
            // the button without an image.
            switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
            {
            	boolean isnotsetimage = !pref.getBoolean("switch_icon_ringer_sound_off", false);
            	if(isnotsetimage)
            	{
            		soundButton.setImageResource(R.drawable.ic_jog_dial_sound_off);
            	}
            	else
            	{
            		soundButton.setImageDrawable(loadBackground(context, "switch_icon_ringer_sound_off"));
            	}
            }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
            {
            	boolean isnotsetimage = !pref.getBoolean("switch_icon_ringer_sound_vibrate", false);
            	if(isnotsetimage)
            	{
            		soundButton.setImageResource(R.drawable.ic_jog_dial_vibrate_on);
            	}
            	else
            	{
            		soundButton.setImageDrawable(loadBackground(context, "switch_icon_ringer_sound_vibrate"));
            	}
            }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
            {
            	boolean isnotsetimage = !pref.getBoolean("switch_icon_ringer_sound_on", false);
            	if(isnotsetimage)
            	{
            		soundButton.setImageResource(R.drawable.ic_jog_dial_sound_on);
            	}
            	else
            	{
            		soundButton.setImageDrawable(loadBackground(context, "switch_icon_ringer_sound_on"));
            	}
            }
                break;
            }
        }

    }

    /**
     * Every time the window regains focus the whole state is rebuilt through refresh.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {

            refresh();

        }
    }

    /**
     * Static with a weak reference so a registered receiver cannot keep the view alive; once the
     * view is collected, broadcasts are ignored.
     */
    private static class ScreenStateReceiver extends BroadcastReceiver {
    	private WeakReference<LockScreenView> ownerRef;
    	public ScreenStateReceiver(LockScreenView owner)
    	{
    		ownerRef = new WeakReference<LockScreenView>(owner);	
    	}
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen on clears screenOff, restarts the background animation, ends pattern padding
            // edit mode and asks MainService to record the screen-on event.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) && ownerRef != null) {
            	LockScreenView owner = ownerRef.get();
            	if(owner != null)
            	{
		            owner.screenOff = false;
		            owner.startBackgroundAnimation();
		            owner.resetPattern();
		            if (owner.context != null) {
		                Intent intent2 = new Intent(owner.context, MainService.class);
		                intent2.setAction("com.lansator.unitylock.lockcontroller.MainService.screen_on_record_analysis");
		                if(Build.VERSION.SDK_INT < 26)
		            	{
		                    owner.context.startService(intent2);
		            	}
		            	else
		            	{
		                    owner.context.startForegroundService(intent2);
		            	}
		                
		            }
            	}
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && ownerRef != null) {
            	// Screen off sets screenOff so setBackground will not start an animation, and
            	// stops the current one.
            	LockScreenView owner = ownerRef.get();
            	if(owner != null)
            	{
	            	owner.screenOff = true;
                    owner.stopBackgroundAnimation();
		            
		        }
        	}

        }
    }

    /**
     * Clearing the animation also drops the scale kept by setFillAfter, so the image returns to
     * normal size.
     */
    public void stopBackgroundAnimation() {

        if (backgroundImage != null) {
            backgroundImage.clearAnimation();
        }

    }

    /**
     * Replaces the background image and, when fitBrightness is set, adds
     * backgroundBrightnessOffset to each colour channel; without it any filter from an earlier
     * call stays. The animation starts only while the screen is on.
     */
    public void setBackground(Drawable drawable, boolean fitBrightness) {
        if (backgroundImage != null) {
        	// Setting null first makes the view drop its current drawable even when the same
        	// drawable is set again.
        	backgroundImage.setImageDrawable(null);
            backgroundImage.setImageDrawable(drawable);
            if(drawable != null && fitBrightness)
            {
	            // Each RGB row adds the offset and alpha is unchanged: with an offset of -100, a
	            // red value of 200 becomes 100.
	            ColorMatrix cm = new ColorMatrix(new float[] {
	            1,0,0,0,backgroundBrightnessOffset,//red
	            0,1,0,0,backgroundBrightnessOffset,//green
	            0,0,1,0,backgroundBrightnessOffset,//blue
	            0,0,0,1,0//alpha
	            });
	            ColorMatrixColorFilter brightnessFilter = new ColorMatrixColorFilter(cm);
	            backgroundImage.setColorFilter(brightnessFilter);
            }
            // A null drawable leaves whatever animation is running; a new one starts only with the
            // screen on.
            if (drawable != null && !screenOff) {
                startBackgroundAnimation();
            }
        }
    }

    

    /**
     * Chooses a pivot point from the view size and scales the background from 1 to 1.2 around it;
     * a random pivot is picked per call when the setting is Random.
     */
    public void startBackgroundAnimation() {
        if (backgroundImage != null) {
            int width = backgroundImage.getWidth();
            int height = backgroundImage.getHeight();
            float X = 0, Y = 0;
            AnimationPivot aniType = AnimationPivot.NoAnimation;
            if(animationPivot == AnimationPivot.Random)
            {
            	int numElem = AnimationPivot.values().length;
            	// With eleven constants this yields indices -1 to 8: -1 falls back to NoAnimation,
            	// 0 is NoAnimation, and 1 to 8 run from Center to BottomCenter.
            	int num = (int)(Math.random() * numElem - 3) + 1;
            	aniType = num < numElem && num >= 0 ? AnimationPivot.values()[num] : AnimationPivot.NoAnimation;
            }
            else
            {
            	aniType = animationPivot;
            }
            
            // An unmeasured view, with width and height both 0, gets no animation; so does
            // NoAnimation.
            if(aniType != AnimationPivot.NoAnimation && (width != 0 || height != 0))
            {
	            switch (aniType) {
	            case LeftTop:
	                break;
	            case TopCenter:
	                // Integer division: a width of 1081 puts the pivot at 540.
	                X = width / 2;
	                break;
	            case RightTop:
	                X = width;
	                break;
	            case LeftCenter:
	                Y = height / 2;
	               
	                break;
	            case Center:
	                X = width / 2;
	                Y = height / 2;
	                break;
	            case RightCenter:
	                X = width;
	                Y = height / 2;
	                break;
	            case LeftBottom:
	                Y = height;
	               
	                break;
	            case BottomCenter:
	                X = width / 2;
	                Y = height;
	                break;
	            case RightBottom:
	                X = width;
	                Y = height;
	                break;
	            default:
	            	break;
	            }
	            long curTime = System.currentTimeMillis();
	            // Calls within 5000 ms of the last start leave the running animation alone, which
	            // stops the screen-on broadcast and setBackground from restarting it together.
	            if (curTime - lastAnimationTime > 5000) {
	                lastAnimationTime = curTime;
	                backgroundImage.clearAnimation();
	                // Pivot coordinates are absolute pixels inside the view; fill-after keeps the
	                // image at 1.2 after the animation ends.
	                Animation ani = new ScaleAnimation(1, (float) 1.2, 1, (float) 1.2, X, Y);
	                ani.setFillAfter(true);
	                ani.setInterpolator(new LinearInterpolator());
	                ani.setDuration(animationDuration);
	                ani.setRepeatCount(0);
	                ani.setAnimationListener(new Animation.AnimationListener() {
	
	                    @Override
	                    public void onAnimationStart(Animation arg0) {
	
	                    }
	
	                    @Override
	                    public void onAnimationRepeat(Animation arg0) {
	
	                    }
	
	                    @Override
	                    public void onAnimationEnd(Animation arg0) {
	
	                    }
	                });
	                // Turns off this layout's animation drawing cache before the background
	                // animation starts.
	                setAnimationCacheEnabled(false);
	                backgroundImage.startAnimation(ani);
	            }
            }
        }

    }

    /**
     * onOrientationChanged fires when a new configuration's orientation differs from the one this
     * view was built for; onUnlocked3 fires after a correct pattern.
     */
    public interface ConfigListener {
        public void onOrientationChanged();

        void onUnlocked3();
    }

    /**
     * The view only notifies the listener and keeps its inflated layout and stored orientation, so
     * every later rotation away from it notifies again.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != orientation && configListener != null)
            configListener.onOrientationChanged();
    }

    /**
     * Battery callbacks overwrite the cached values and redraw, unlike reloadState, which reads
     * them from the monitor.
     */
    @Override
    public void onStateChanged(boolean charging, boolean plugged, int batteryLevel) {
        this.charging = charging;
        this.plugged = plugged;
        this.batteryLevel = batteryLevel;
        updateStatusText();
    }

    @Override
    public void onRingerModeChanged() {
        updateStatusText();
    }

    /**
     * Fits the drawable into a square of 2.45 app-icon sizes while keeping its aspect ratio,
     * drawing it into a new bitmap. If the box is empty or the bitmap cannot be allocated even
     * after a retry, the original drawable is returned.
     */
    private Drawable resizeDrawable(Drawable origDraw) {

        Resources res = getResources();

        // With a 48-pixel icon size both sides start at 117, since 48 times 2.45 is 117.6,
        // truncated.
        int dstWidth = (int) (res.getDimension(android.R.dimen.app_icon_size) * 2.45);
        int dstHeight = (int) (res.getDimension(android.R.dimen.app_icon_size) * 2.45);
        float ratio = 0;
        int originalWidth = origDraw.getIntrinsicWidth();
        int originalHeight = origDraw.getIntrinsicHeight();

        // For a 400 by 200 image the ratio is 2, so the box becomes 117 by 58; square images keep
        // 117 by 117.
        if (dstWidth > 0 && dstHeight > 0) {
            ratio = (float) originalWidth / (float) originalHeight;

            if (originalWidth > originalHeight) {
                dstHeight = (int) ((float) dstWidth / ratio);
            } else if (originalHeight > originalWidth) {
                dstWidth = (int) ((float) dstHeight * ratio);
            }

            // Images that report opaque use the smaller RGB_565 format; all others keep alpha with
            // ARGB_8888.
            Bitmap.Config config = (origDraw.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            Bitmap scaledBitmap = null;
            try {
                scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, config);
            } catch (OutOfMemoryError e) {
                // One retry after a garbage collection request; a second failure leaves the bitmap
                // null and the original drawable is returned.
                System.gc();
                try {
                    scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, config);
                } catch (OutOfMemoryError outError) {

                }
            }
            if (scaledBitmap != null) {
                Canvas canvas = new Canvas(scaledBitmap);
                // drawing without dithering
                PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0);
                canvas.setDrawFilter(drawFilter);

                Rect dstRect = new Rect();
                // The original bounds are saved and restored around the draw, so the caller's
                // drawable is left as it was.
                dstRect.set(origDraw.getBounds());
                origDraw.setBounds(0, 0, dstWidth, dstHeight);
                origDraw.draw(canvas);
                origDraw.setBounds(dstRect);
                return new BitmapDrawable(scaledBitmap);
            }
        }
        return origDraw;
    }

    /**
     * Emergency mode keeps the account name in the date field, so the date is not redrawn then.
     */
    private void updateDate() {
        if (emergencyMode)
            return;
        Date currentTime = new Date();
        String myDateString = dateFormat.format(currentTime);
        // The weekday comes from the pattern in R.string.wday, appended after a space to the
        // medium date.
        String wdayString = (String) android.text.format.DateFormat.format(weekdayFormat, currentTime);
        dateText.setTextColor(textColor);
        dateText.setText(myDateString + " " + wdayString);
    }

    /**
     * Time callbacks from the monitor only redraw the date; the clock view is left to itself.
     */
    @Override
    public void onTimeChanged() {
        updateDate();
    }

    /**
     * Records free memory in MB, asks the system to kill background processes for every running
     * process, then after 1000 ms measures again and shows a toast with before, after and freed
     * amounts.
     */
    private void cleanMemory() {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        android.app.ActivityManager.MemoryInfo memoryInfo = new android.app.ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Bytes to whole megabytes, truncated: 838860800 bytes gives 800.
        final int availMegs = (int) (memoryInfo.availMem / 1024 / 1024);
        List<ActivityManager.RunningAppProcessInfo> appIterator = activityManager.getRunningAppProcesses();

        if (appIterator != null) {
            for (ActivityManager.RunningAppProcessInfo iterator : appIterator) {
                // A null process list skips both the kills and the toast.
                activityManager.killBackgroundProcesses(iterator.processName);
            }
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.app.ActivityManager.MemoryInfo memoryInfo = new android.app.ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memoryInfo);
                    final int availMegs2 = (int) (memoryInfo.availMem / 1024 / 1024);
                    // A drop in free memory is shown as 0 freed: 800 before and 950 after shows
                    // 150, while 800 before and 780 after shows 0.
                    final int freedMegs = (((availMegs2 - availMegs) < 0) ? 0 : (availMegs2 - availMegs));
                    String showText = String.valueOf(availMegs) + "MB --> " + String.valueOf(availMegs2) + "MB";
                    showText = context.getString(R.string.memory_cleaner_free_mem) + ": " + showText;
                    String freedText = "\n" + context.getString(R.string.memory_cleaner_released_mem) + ": " + String.valueOf(freedMegs) + "MB";

                    Toast.makeText(context, showText + freedText, Toast.LENGTH_SHORT).show();

                }

            }, 1000);
        }

    }

    /**
     * Only touches that some child handled update lastTouchTime.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean res = super.dispatchTouchEvent(ev);
        // The timestamp moves at most once every 6900 ms, so touches in between leave it
        // unchanged.
        if (res && SystemClock.elapsedRealtime() - lastTouchTime > 6900) {
            lastTouchTime = SystemClock.elapsedRealtime();

        }
        return res;
    }

    /**
     * Rebuilds state whenever the window gains focus: widgets, pattern input, any lockout still
     * running, saved pattern padding, random position, ringer setting and status text. It also
     * clears "lock_background_during_powerdlg".
     */
    public void refresh() {
        SharedPreferences sharedPreferences = AppConfig.getPrefs(context);
        // Widgets are reloaded in a posted runnable, after the visibility change, rather than
        // inside this call.
        if (widgetLayout != null) {
            boolean hasWidget = widgetLayout.hasWidgets();
            if (hasWidget) {
                widgetLayout.setVisibility(View.VISIBLE);
                Handler hdl = new Handler();
                hdl.post(new Runnable() {
                    @Override
                    public void run() {
                        widgetLayout.reloadWidgets();

                    }
                });

            } else
                widgetLayout.setVisibility(View.GONE);
        }
        // Sequence positions are reset here as well as in reloadState below.
        emergencyKeyIndex = 0;
        emergencyKeyCount = 0;
        patternView.enableInput();
        patternView.setEnabled(true);
        patternView.reset();
        // A nonzero deadline stored by the controller restarts the countdown with whatever time is
        // left.
        if (patternController != null) {
            long deadline = patternController.getLockoutAttemptDeadline();
            if (deadline != 0) {
                startLockoutCountdown(deadline);
            }
        }

        // Ratios saved by onPaddingChanged; 0.2 on each side when none are stored.
        float left = sharedPreferences.getFloat("lockpatternview_padding_left_ratio",0.2f);
        float top = sharedPreferences.getFloat("lockpatternview_padding_top_ratio",0.2f);
        float right = sharedPreferences.getFloat("lockpatternview_padding_right_ratio",0.2f);
        float bottom = sharedPreferences.getFloat("lockpatternview_padding_bottom_ratio",0.2f);
        
        // Ratios are multiplied by the current size: 0.2 on a 600-pixel-wide view gives 120
        // pixels. Before the view has been laid out its size is 0, so every padding becomes 0.
        patternView.updateLayout((int)(patternView.getWidth() * left), (int)(patternView.getHeight() * top), (int)(patternView.getWidth() * right), (int)(patternView.getHeight() * bottom));
        applyRandomPosition(randomPositionMode);
        // Read before reloadState because updateStatusText uses it to show or hide the sound
        // button.
        ringerModeSetting = Integer.parseInt(sharedPreferences.getString("lock_ringer_mode", "1"));
        reloadState();
        Editor editor = sharedPreferences.edit();
        // Committed synchronously so the flag is already false when this method returns.
        editor.putBoolean("lock_background_during_powerdlg", false);
        editor.commit();

    }

    /**
     * The new mode takes effect on the next refresh, which passes it to applyRandomPosition.
     */
    public void setRandomPositionMode(int mode) {
        randomPositionMode = mode;

    }

    /**
     * Moves the pattern view by a random offset within its padding.
     * Modes other than 1, 2 and 3 leave it unshifted.
     *
     * @param positionMode the random position mode
     */
    public void applyRandomPosition(int positionMode) {
        // Computes a random horizontal and vertical shift within the current paddings and hands it
        // to movePadding; modes other than 1, 2 and 3 pass 0 and 0.
        if (patternView == null) {
            return;
        }
        Random rand = new Random();
        int paddingX = 0;
        int paddingY = 0;
        switch (positionMode) {
        // Mode 1 shifts anywhere inside the paddings: with left and right at 100, x is
        // nextInt(200) - 100, so -100 to 99; y is chosen the same way from top and bottom.
        case 1:
            paddingX = patternView.getPaddingLeft();
            int paddingXr = patternView.getPaddingRight();
            int paddingYt = patternView.getPaddingTop();
            int paddingYb = patternView.getPaddingBottom();
            paddingX = (paddingX + paddingXr) > 0 ? rand.nextInt(paddingX + paddingXr) - paddingX : 0;
            paddingY = paddingYt + paddingYb;
            paddingY = paddingY > 0 ? rand.nextInt(paddingY) - paddingYt : 0;

            if (patternView.getWidth() < patternView.getHeight()) {
                if (!AppConfig.getPrefs(context).getBoolean("remove_ad", false) && AdIntervalChecker.isAdIntervalPassed(context)) {
                    float density = getContext().getResources().getDisplayMetrics().density;
                }
            }
            break;
        // Mode 2 uses half the total horizontal padding as its range: with left and right at 100,
        // half is 100 and the base is 0, so x is 0 to 99, a shift to the right.
        case 2:
            paddingYt = patternView.getPaddingTop();
            paddingYb = patternView.getPaddingBottom();
            paddingXr = patternView.getPaddingLeft() + patternView.getPaddingRight();

            paddingY = paddingYt + paddingYb;
            paddingXr /= 2;
            paddingX = paddingXr - (patternView.getPaddingLeft());
            // A total horizontal padding of 0 or 1 makes the half 0, which gives no horizontal
            // shift.
            paddingX = paddingXr > 0 ? (rand.nextInt(paddingXr) + paddingX) : 0;
            paddingY = paddingY > 0 ? (rand.nextInt(paddingY) - paddingYt) : 0;
            if (patternView.getWidth() < patternView.getHeight()) {
                if (!AppConfig.getPrefs(context).getBoolean("remove_ad", false)) {
                    AdIntervalChecker.isAdIntervalPassed(context);
                }
            }

            break;
        // Mode 3 mirrors mode 2: with left and right at 100, x is 0 minus 0 to 99, so -99 to 0, a
        // shift to the left.
        case 3:
            paddingYt = patternView.getPaddingTop();
            paddingYb = patternView.getPaddingBottom();
            paddingXr = patternView.getPaddingLeft() + patternView.getPaddingRight();

            paddingY = paddingYt + paddingYb;
            paddingXr /= 2;
            paddingX = paddingXr - (patternView.getPaddingLeft());
            paddingX = paddingXr > 0 ? -rand.nextInt(paddingXr) + paddingX : 0;
            paddingY = paddingY > 0 ? (rand.nextInt(paddingY) - paddingYt) : 0;

            if (patternView.getWidth() < patternView.getHeight()) {
                if (!AppConfig.getPrefs(context).getBoolean("remove_ad", false)) {
                    AdIntervalChecker.isAdIntervalPassed(context);
                }
            }

            break;
        }
        // Vertical shifts in all three modes range from minus the top padding to one less than the
        // bottom padding.
        patternView.movePadding(paddingX, paddingY);

    }

    /**
     * Called on screen on: ends padding edit mode on the pattern view and zeroes
     * wrongAttemptsSinceReset, while failedAttempts and any lockout continue.
     */
    public void resetPattern() {
        if (patternView != null) {
            patternView.endChangeMode();
        }
        wrongAttemptsSinceReset = 0;
    }
    /**
     * Removes the monitor callback, drops the controller and monitor and unregisters the screen
     * receiver; the receiver field is nulled so a second call does not unregister twice.
     */
    public void release()
    {
    	if(batteryMonitor != null)
    	{
    		batteryMonitor.removeCallback(this);
    	}
    	patternController = null;
    	batteryMonitor = null;
    	if(soundButton != null)
    	{
    		soundButton.setImageDrawable(null);
    	}
    	// After release, reloadState no longer reads battery or alarm state, since both references
    	// are null.
    	if(screenReceiver != null)
    	{
    		context.unregisterReceiver(screenReceiver);
    		screenReceiver = null;
    	}
    }
    public void setConfigListener(ConfigListener configListener) {
        this.configListener = configListener;
    }

    /**
     * Steps the ringer mode by ringerModeSetting: 1 switches between normal and vibrate, 2 between
     * normal and silent, 3 cycles normal, vibrate, silent; from silent, 1 goes to vibrate. Setting
     * 0 changes nothing, but the vibration still plays.
     */
    private void toggleRingerMode()

    {    
    	
    	NotificationManager nm= (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// On API 23 and later, without notification policy access, the method returns before
    	// vibrating or changing anything.
    	if(Build.VERSION.SDK_INT >= 23 && !nm.isNotificationPolicyAccessGranted())
    	{
    		return;
    	}
        SharedPreferences sharedPreferences = AppConfig.getPrefs(context);
            // The feedback vibration plays before the mode changes, for every setting including 0.
            vibrator.vibrate(vibratePattern,-1);
            if (audioManager != null) {
                switch (audioManager.getRingerMode()) {

                // Each case sets the new mode and then its icon; the built-in icon returns at
                // once, while a custom one is loaded from the file saved under the preference's
                // name.
                case AudioManager.RINGER_MODE_SILENT:

                    if (ringerModeSetting == 0) {

                    } else {
                        if (ringerModeSetting == 1) {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            if(!sharedPreferences.getBoolean("switch_icon_ringer_sound_vibrate", false))
                        	{
	                            soundButton.setImageResource(R.drawable.ic_jog_dial_vibrate_on);
	                            return;
                        	}
                            soundButton.setImageDrawable(loadBackground(context, "switch_icon_ringer_sound_vibrate"));
                        } else if (ringerModeSetting == 2) {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            if(!sharedPreferences.getBoolean("switch_icon_ringer_sound_on", false))
                        	{
	                            soundButton.setImageResource(R.drawable.ic_jog_dial_sound_on);
	                            return;
                        	}
                            soundButton.setImageDrawable(loadBackground(context, "switch_icon_ringer_sound_on"));
                        } else if (ringerModeSetting == 3) {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            if(!sharedPreferences.getBoolean("switch_icon_ringer_sound_on", false))
                        	{
	                            soundButton.setImageResource(R.drawable.ic_jog_dial_sound_on);
	                            return;
                        	}
                            soundButton.setImageDrawable(loadBackground(context, "switch_icon_ringer_sound_on"));
                        }
                    }
                    break;
                // From normal, settings 1 and 3 go to vibrate and setting 2 goes to silent.
                case AudioManager.RINGER_MODE_NORMAL:
                    if (ringerModeSetting == 3) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        if(!sharedPreferences.getBoolean("switch_icon_ringer_sound_vibrate", false))
                    	{
                        	soundButton.setImageResource(R.drawable.ic_jog_dial_vibrate_on);
                        	return;
                    	}
                        soundButton.setImageDrawable(loadBackground(context, "switch_icon_ringer_sound_vibrate"));
                    } else if (ringerModeSetting == 1) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        if(!sharedPreferences.getBoolean("switch_icon_ringer_sound_vibrate", false))
                    	{
                        	soundButton.setImageResource(R.drawable.ic_jog_dial_vibrate_on);
                        	return;
                    	}
                        soundButton.setImageDrawable(loadBackground(context, "switch_icon_ringer_sound_vibrate"));
                    } else if (ringerModeSetting == 2) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        if(!sharedPreferences.getBoolean("switch_icon_ringer_sound_off", false))
                    	{
                        	soundButton.setImageResource(R.drawable.ic_jog_dial_sound_off);
                        	return;
                    	}
                        soundButton.setImageDrawable(loadBackground(context, "switch_icon_ringer_sound_off"));
                    }
                    break;

                // From vibrate, setting 1 returns to normal while settings 2 and 3 go to silent.
                case AudioManager.RINGER_MODE_VIBRATE:
                    if (ringerModeSetting == 1) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        if(!sharedPreferences.getBoolean("switch_icon_ringer_sound_on", false))
                    	{
	                        soundButton.setImageResource(R.drawable.ic_jog_dial_sound_on);
	                        return;
                    	}
                        soundButton.setImageDrawable(loadBackground(context, "switch_icon_ringer_sound_on"));
                    } else if (ringerModeSetting == 2) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        if(!sharedPreferences.getBoolean("switch_icon_ringer_sound_off", false))
                    	{
	                        soundButton.setImageResource(R.drawable.ic_jog_dial_sound_off);
	                        return;
                    	}
                        soundButton.setImageDrawable(loadBackground(context, "switch_icon_ringer_sound_off"));
                    } else if (ringerModeSetting == 3) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        if(!sharedPreferences.getBoolean("switch_icon_ringer_sound_off", false))
                    	{
                        	soundButton.setImageResource(R.drawable.ic_jog_dial_sound_off);
                        	return;
                    	}
                        soundButton.setImageDrawable(loadBackground(context, "switch_icon_ringer_sound_off"));
                    }
                    break;
                }
            }
        

    }
	
}
