/*
 * Builds and drives a PIN lock screen view: the constructor inflates a layout for the current
 * orientation, styles the date, status, battery and counter texts from preferences, and registers
 * for battery/time callbacks and screen on/off broadcasts. PIN input arrives through PinListener,
 * which checks it with PinLockUtils, counts failures toward a timed lockout and notifies an
 * UnlockCallback on success. updateStatusText is the one place that redraws the status line,
 * battery text and ringer icon from shared fields such as statusMessage, batteryAlert and
 * alarmText, so most handlers change a field and then call it. Volume keys also feed an emergency
 * sequence that, with a stored code, removes the lock. detach must be called to undo the
 * constructor's registrations.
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
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
import com.lansator.unitylock.lockcontroller.LockLogger;
import com.lansator.unitylock.lockcontroller.BackGroundScreenLockActivity;
import com.lansator.unitylock.lockcontroller.BlowfishCipher;
import com.lansator.unitylock.lockcontroller.BootHomeActivity;
import com.lansator.unitylock.lockcontroller.LockController;
import com.lansator.unitylock.lockcontroller.MainService;
import com.lansator.unitylock.patternlock.LockPinView;
import com.lansator.unitylock.patternlock.PinLockUtils;
import com.lansator.unitylock.settings.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Serves as the LockUpdateMonitor callback target, so battery, ringer and time changes reach it
 * after the constructor registers it and stop after detach removes it.
 */
public class LockScreenView2 extends LinearLayoutWithDefaultTouchRecepient implements LockUpdateMonitor.LockUpdateCallback,
        View.OnClickListener {

    /**
     * Fallback for loadVibratePattern when the resource array cannot be read; entries are
     * millisecond durations handed to Vibrator.vibrate.
     */
    private static final long[] defaultVibratePattern = {0, 1, 40, 41};

    private Context context;

    // background animation
    private enum AnimationPivot {
        NoAnimation, Center, LeftTop, TopCenter, RightTop, LeftCenter, RightCenter, LeftBottom, BottomCenter, RightBottom,
        Random
    }

    /**
     * Set through setUnlockListener and may be null, so every call site checks it before
     * notifying.
     */
    private UnlockCallback unlockListener;
    /**
     * Created in the constructor and set to null by detach; the methods that read battery state
     * skip that work when it is null.
     */
    private LockUpdateMonitor batteryMonitor;
    private TextView batteryText;
    private TextView batterySeparator;
    private TextView dateText;
    /**
     * Medium date format of the context's locale, combined with weekdayFormat in updateDateTime.
     */
    private DateFormat dateFormat;
    private String weekdayFormat;
    private TextView messageText;
    private TextView messageSeparator;
    private TextView ownerText;
    private TextView analysisText;
    private LockPinView pinView;    // unity lock
    private WidgetViewLayout widgetLayout;
    /**
     * Source of PIN checks, lockout deadlines and alarm text; detach sets it to null, and refresh
     * and reloadSettings skip their use of it then.
     */
    private PinLockUtils patternStore;
    private ImageButton soundButton;
    private LinearLayout soundSettings;
    private LinearLayout dateBatteryLayout;
    private LinearLayout statusLayout;
    private DigitalClock clockView;
    private AudioManager audioManager;
    /**
     * Fetched lazily on the first play/pause key press.
     */
    private TelephonyManager telephonyManager = null;

    /**
     * Failures since the last lockout, starting at dlcount % 11; reaching 11 starts a lockout, and
     * the lockout timer's onFinish sets it back to 0.
     */
    private int failCount = 0;
    /**
     * Running total of failures including the dlcount passed in; within this class it is only ever
     * incremented.
     */
    private int failedAttempts = 0;
    /**
     * Failures in the current screen session; reset by resetPinInput on screen off and by the end
     * of a lockout.
     */
    private int sessionFailures = 0;
    /**
     * Latest battery state, filled by reloadSettings from batteryMonitor and by onStateChanged;
     * batteryLevel reads 100 until the first update.
     */
    private boolean batteryAlert = false;
    private boolean plugged = false;
    private int batteryLevel = 100;
    /**
     * Next alarm text from patternStore; null means no alarm and steers the branch choice in
     * updateStatusText.
     */
    private String alarmText = null;
    /**
     * Override text for the status line: null restores the battery/alarm/owner selection, while an
     * empty string shows blank text with no icon.
     */
    private String statusMessage = null;
    /**
     * Orientation at construction; the layout was inflated for this one only, so
     * onConfigurationChanged compares against it.
     */
    private int orientation;
    private boolean hideBatteryIcon = false;
    private boolean hideCounter = false;

    /**
     * Strategy for randomizePinPosition; the constructor replaces this default with the
     * lock_position_mode preference.
     */
    private int randomPositionMode = 1;
    /**
     * How cycleRingerMode steps through ringer modes, 0 hiding the button; it stays 3 until
     * refresh reads lock_ringer_mode.
     */
    private int ringerButtonMode = 3;
    /**
     * Which gesture on the sound button changes the ringer: 0 single tap, 1 double tap, 2 long
     * press.
     */
    private int gestureMode = 0;
    private int textColor = 0xffffffff;
    /**
     * Starts at -7000 so the very first handled touch already passes the 6900 ms gap checked in
     * dispatchTouchEvent.
     */
    private long lastTouchTime = -7000;

    // Emergency mode: entered by pressing the volume keys in the AppConfig.defaultFlags order
    private boolean emergencyMode = false;
    /**
     * Index of the next volume key in the entry sequence; it stops advancing once it equals
     * volumePressed.length, until reloadSettings or refresh set it back to 0.
     */
    private int emergencyStep = 0;
    // Bits of the decrypted emergency code, entered with the volume keys to reset the lock
    private final boolean[] emergencyCodePattern = new boolean[16];
    /**
     * True only after reloadSettings has decrypted and parsed the stored code; the reset path in
     * dispatchKeyEvent requires it, so matching the array before it is filled has no effect.
     */
    private boolean emergencyCodeLoaded = false;
    /**
     * Volume keys pressed so far, true for up and false for down, compared index by index with
     * AppConfig.defaultFlags.
     */
    private boolean[] volumePressed = new boolean[AppConfig.defaultFlags.length];
    /**
     * Bits entered after emergency mode starts, with the same up/down encoding, compared with
     * emergencyCodePattern.
     */
    private boolean[] enteredPattern = new boolean[emergencyCodePattern.length];
    /**
     * Index into enteredPattern; like emergencyStep it stops at the array length until something
     * resets it.
     */
    private int gestureStep = 0;
    /**
     * Registered on the context in the constructor and unregistered in detach, which finds it
     * through this field.
     */
    private BroadcastReceiver screenReceiver = null;

    private ImageView backgroundView = null;
    private AnimationPivot animationPivot = AnimationPivot.NoAnimation;
    /**
     * Derived in the constructor from the speed preference.
     */
    private int animationDuration = 10000;    // ms
    /**
     * Wall-clock time of the last started zoom; startBackgroundAnimation ignores calls within 5000
     * ms of it.
     */
    private long lastAnimationTime = 0;

    /**
     * Set by ScreenStateReceiver; while true, setBackgroundImage does not start the zoom.
     */
    private boolean screenOff = false;

    /**
     * Offset added to each RGB channel of the default background, zero or negative as derived in
     * the constructor.
     */
    private float backgroundBrightness = 0;

    /**
     * dlcount is the failure count carried in from before. Step order matters: reloadSettings,
     * called midway, redraws every text view and the sound button, so those must already be looked
     * up in the inflated layout.
     */
    public LockScreenView2(Context context, Configuration configuration, PinLockUtils patternStore, int dlcount) {

        super(context);

        this.context  = context;

        this.patternStore = patternStore;

        this.failedAttempts = dlcount;
        // Keeps only the remainder toward the next lockout: for dlcount 25, failCount is 3 and
        // eight more counted failures reach 11.
        failCount = dlcount % 11;
        sessionFailures = 0;
        SharedPreferences prefs = AppConfig.getPrefs(context);
        boolean forceChangeFlag = prefs.getBoolean("change_to_english", false);
        // Switches the process default locale and this context's resources to English before
        // inflation, so the inflated views get English strings.
        if (forceChangeFlag) {
            Locale locale = Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            this.context.getResources().updateConfiguration(config, this.context.getResources().getDisplayMetrics());
        }

        if (batteryMonitor == null) {
            batteryMonitor = new LockUpdateMonitor(context);
        }
        this.textColor = prefs.getInt("lock_text_color", 0xffffffff);

        // Stored as a string; an index at or beyond the enum size leaves NoAnimation in place.
        int pivotType = Integer.parseInt(prefs.getString("lock_bg_animation_pivot_type", "0"));
        if (pivotType < AnimationPivot.values().length) {
            animationPivot = AnimationPivot.values()[pivotType];
        }
        int animationSpeed = prefs.getInt("lock_bg_animation_speed", 50);
        // Maps speed linearly to duration: 50 gives 20200 - 10000 = 10200 ms, 100 gives 200 ms and
        // 0 gives 20200 ms.
        animationDuration = 20200 - animationSpeed * 200;
        // Brightness 255 gives offset 0; 128 gives -127, which the color matrix in
        // setBackgroundImage adds to each RGB channel.
        this.backgroundBrightness = prefs.getInt("lock_bg_brightness", 255) - 255;

        orientation = configuration.orientation;
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the inflated views become children of this layout and the
        // findViewById calls below search them.
        View layout = inflater.inflate(
                (orientation == Configuration.ORIENTATION_LANDSCAPE)
                        ? R.layout.screen_lock_unlock_pin_landscape
                        : R.layout.screen_lock_unlock_pin_portrait, this, true
        );

        String fontpath = prefs.getString("lock_text_font_date", "fonts/DroidSans.ttf");
        Typeface font = null;
        // An empty path keeps each TextView's default typeface.
        if (fontpath != null && !fontpath.equals("")){
            font = Typeface.createFromAsset(getContext().getAssets(), fontpath);
        }
        // Size is 10 plus the factor, so the default factor 5 gives 15; setTextSize(float) uses sp
        // units.
        int font_size_f = 10 + prefs.getInt("lock_text_size_factor_date", 5);
        // Reads lock_ringer_button_press_type, a different key from lock_ringer_mode, which
        // refresh later reads into ringerButtonMode.
        this.gestureMode = Integer.parseInt(prefs.getString("lock_ringer_button_press_type", "0"));
        this.dateText = (TextView) findViewById(R.id.date);
        if (font != null) {
            this.dateText.setTypeface(font);
        }
        this.dateText.setTextSize(font_size_f);
        this.dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        this.weekdayFormat = getContext().getString(R.string.wday);
        this.hideBatteryIcon = prefs.getBoolean("lock_hide_battery_icon", false);
        this.hideCounter = prefs.getBoolean("lock_counter_hide", false);
        // Needs dateText, dateFormat and weekdayFormat, all assigned above.
        updateDateTime();

        String messageFontPath = prefs.getString("lock_text_font_message", "fonts/DroidSans.ttf");
        Typeface messageFont = null;
        if (messageFontPath != null && !messageFontPath.equals("")) {
            messageFont = Typeface.createFromAsset(getContext().getAssets(), messageFontPath);
        }
        int messageFontSize = 10 + prefs.getInt("lock_text_size_factor_message", 5);
        messageText = (TextView) findViewById(R.id.status1);
        messageText.setSelected(true); // force focus for the TextView so that scrolling works
        if (messageFont != null) {
            this.messageText.setTypeface(messageFont);
        }
        this.messageText.setTextSize(messageFontSize);
        this.messageSeparator = (TextView) findViewById(R.id.statusSep);
        if (messageFont != null) {
            this.messageSeparator.setTypeface(messageFont);
        }
        this.messageSeparator.setTextSize(messageFontSize);
        ownerText = (TextView) findViewById(R.id.status2);
        ownerText.setSelected(true); // force focus for the TextView so that scrolling works
        if (messageFont != null) {
            this.ownerText.setTypeface(messageFont);
        }
        this.ownerText.setTextSize(messageFontSize);
        // battery and counter texts use the date font
        batteryText = (TextView) findViewById(R.id.battery_info);
        if (font != null) {
            this.batteryText.setTypeface(font);
        }
        this.batteryText.setTextSize(font_size_f);
        batterySeparator = (TextView) findViewById(R.id.batterySep);
        if (font != null) {
            this.batterySeparator.setTypeface(font);
        }
        this.batterySeparator.setTextSize(font_size_f);
        analysisText = (TextView) findViewById(R.id.lock_analysis);
        if (font != null) {
            this.analysisText.setTypeface(font);
        }
        // The counter uses 80% of the date size, so 15 becomes 12.
        this.analysisText.setTextSize(font_size_f * 0.8f);
        soundButton = (ImageButton)findViewById(R.id.imagebutton_sound_setting);
        soundSettings = (LinearLayout) findViewById(R.id.sounde_settings);
        dateBatteryLayout = (LinearLayout) findViewById(R.id.date_bat_info);
        statusLayout = (LinearLayout) findViewById(R.id.layout_status);
        clockView = (DigitalClock)findViewById(R.id.time);
        // Routes every touch on the sound button to gestureDetector, a field initializer that
        // already exists here; returning true consumes the touch so the button's own click
        // handling never runs.
        soundButton.setOnTouchListener(new ImageView.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
            
        });
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // Converted once here and reused by cycleRingerMode and the double-tap handler.
        this.vibratePattern = this.loadVibratePattern(R.array.config_virtualKeyVibePattern);

        // Runs with ringerButtonMode still at its field default of 3; refresh replaces it later
        // from preferences.
        reloadSettings();

        pinView = (LockPinView) findViewById(R.id.lockPin);
        widgetLayout = (WidgetViewLayout) findViewById(R.id.widgetLayout);

        setDefaultTouchRecepient(pinView);
        pinView.setSaveEnabled(false);
        pinView.setFocusable(false);
        pinView.setOnPinListener(new PinListener());
        // Stealth mode is the inverse of visible_pattern_pin; in it PinListener shows stars
        // instead of digits.
        pinView.setInStealthMode(!prefs.getBoolean("visible_pattern_pin", true));
        pinView.setTactileFeedbackEnabled(prefs.getBoolean("tactile_feedback", false));
        pinView.setColors(
                prefs.getInt("lock_pin_text_color", 0x64ffffff),
                prefs.getInt("lock_pin_pressed_color", 0xa4ff3fff),
                prefs.getInt("lock_tile_color", 0x00000000),
                prefs.getInt("lock_tile_edge_color", 0x00000000)
        );
        pinView.setDisablePosSizeChangeMode(prefs.getBoolean("lock_disable_pos_size_edit", false));

        // SYSTEM_UI_FLAG_FULLSCREEN exists only from Jelly Bean on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (prefs.getBoolean("background_no_status_bar", false)) {
                this.setSystemUiVisibility(SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }

        this.setFocusableInTouchMode(true);
        // From here on onStateChanged, onRingerModeChanged and onTimeChanged can arrive; detach
        // removes the callback.
        batteryMonitor.addCallback(this);

        randomPositionMode = Integer.parseInt(prefs.getString("lock_position_mode", "0"));

        backgroundView = (ImageView)findViewById(R.id.imageViewBackground);
        // Screen on/off broadcasts reach only receivers registered at runtime; the receiver holds
        // this view weakly.
        if(screenReceiver == null){
            screenReceiver = new ScreenStateReceiver(this);
            IntentFilter screenfilter = new IntentFilter();
            screenfilter.addAction(Intent.ACTION_SCREEN_ON);
            screenfilter.addAction(Intent.ACTION_SCREEN_OFF);
            this.context.registerReceiver(screenReceiver, screenfilter);
        }
    }

    /**
     * Undoes the constructor's registrations; afterwards patternStore and batteryMonitor are null
     * and the methods using them skip that work. The receiver field is nulled so a second call
     * does not unregister again, which would throw IllegalArgumentException.
     */
    public void detach() {
        if(batteryMonitor != null) {
            batteryMonitor.removeCallback(this);
        }
        patternStore = null;
        batteryMonitor = null;
        if(soundButton != null) {
            // Drops the button's drawable, which may be a bitmap loaded by loadCustomIcon.
            soundButton.setImageDrawable(null);
        }
        if(screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    /**
     * Runs whenever the window gains focus: resets the entry sequences, resumes a pending lockout,
     * lays out and shifts the pin grid, and reloads settings.
     */
    public void refresh() {
        SharedPreferences prefs = AppConfig.getPrefs(context);
        if (widgetLayout != null) {
            if (widgetLayout.hasWidgets()) {
                widgetLayout.setVisibility(VISIBLE);
                // Posted to this thread's message queue, so reloadWidgets runs after refresh has
                // returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        widgetLayout.reloadWidgets();
                    }
                });
            } else {
                widgetLayout.setVisibility(GONE);
            }
        }
        // Both volume-key sequences restart from the beginning each time the window regains focus.
        this.emergencyStep = 0;
        this.gestureStep = 0;
        pinView.enableInput();
        pinView.setEnabled(true);
        pinView.clearPattern();
        if (patternStore != null) {
            // A non-zero deadline means a lockout set earlier is still pending; a deadline already
            // passed makes the CountDownTimer finish at once.
            long deadline = patternStore.getLockoutAttemptDeadline();
            if (deadline != 0) {
                startLockoutTimer(deadline);
            }
        }
        // restore the pin grid padding saved as ratios of the view size
        float ratio_l = prefs.getFloat("lockpinview_padding_left_ratio", 0.2f);
        float ratio_t = prefs.getFloat("lockpinview_padding_top_ratio", 0.2f);
        float ratio_r = prefs.getFloat("lockpinview_padding_right_ratio", 0.2f);
        float ratio_b = prefs.getFloat("lockpinview_padding_bottom_ratio", 0.2f);
        // Ratios become pixels: width 1000 with ratio 0.2 gives 200 px. Before layout getWidth is
        // 0, so every padding comes out 0.
        pinView.layoutGrid((int) (pinView.getWidth() * ratio_l), (int) (pinView.getHeight() * ratio_t),
                (int) (pinView.getWidth() * ratio_r), (int) (pinView.getHeight() * ratio_b));
        if (pinView != null) {
            // Runs after layoutGrid, so the random shift works within the padding just applied.
            randomizePinPosition(randomPositionMode);
        }
        // lock_ringer_mode defaults to "1" here, replacing the field default of 3.
        ringerButtonMode = Integer.parseInt(prefs.getString("lock_ringer_mode", "1"));
        reloadSettings();
        SharedPreferences.Editor editor = prefs.edit();
        // Reset to false every time the lock regains focus.
        editor.putBoolean("lock_background_during_powerdlg", false);
        editor.commit();
    }

    public void setUnlockListener(UnlockCallback callback) {
        unlockListener = callback;
    }

    /**
     * Called on screen off; clears a half-drawn drag and the session count but leaves failCount,
     * so progress toward a lockout survives screen cycles.
     */
    public void resetPinInput() {
        if (pinView != null) {
            pinView.resetDragState();
        }
        sessionFailures = 0;
    }

    /**
     * Resets both key sequences, decodes the emergency code when emergency mode is on, re-reads
     * battery and alarm state, then redraws through updateStatusText. Clearing statusMessage drops
     * any override text.
     */
    public void reloadSettings() {
        String emcodekey = null;
        String emcode = null;
        Account[] accounts = null;
        AccountManager manager = null;
        emergencyStep = 0;
        gestureStep = 0;
        emergencyCodeLoaded = false;
        // The code is decoded only in emergency mode, so emergencyCodeLoaded stays false until
        // dispatchKeyEvent enters that mode and calls this method.
        if (emergencyMode) {
            emcodekey = AppConfig.getPrefs(context).getString("emergency_code", null);
            if (emcodekey != null && !emcodekey.equals("")) {
                manager = AccountManager.get(context);
                accounts = manager.getAccounts();
                String possibleEmail = "None";
                // The last account of type com.google wins; with none, the string "None" is used,
                // the same fallback dispatchKeyEvent uses when storing the code.
                for (Account account : accounts) {
                    if (account.type.equals("com.google")) {
                        possibleEmail = account.name;
                    }
                }
                if (possibleEmail != null && !possibleEmail.equals("")) {
                    try {
                        // The key text is built exactly as for encryption in dispatchKeyEvent; any
                        // exception is printed and leaves emcode null, so the code stays unloaded.
                        emcode = BlowfishCipher.decrypt(possibleEmail + "+placeholder_salt", emcodekey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (emcode != null && !emcode.equals("")) {
                        // Stored codes come from nextInt(65535), so they fit in the 16 bits read
                        // below.
                        int emint = Integer.parseInt(emcode);
                        for (int i = 0; i < 16; i++) {    // 16 bits, most significant first
                            // Example: code 5 sets indexes 13 and 15 to true and every other index
                            // to false.
                            emergencyCodePattern[i] = ((emint >> (15 - i)) & 1) == 1;
                        }
                        emergencyCodeLoaded = true;
                    }
                }
            }
        }
        // With no override, updateStatusText picks the normal battery, alarm or owner text.
        statusMessage = null;
        if (batteryMonitor != null) {
            // Read here as well as in onStateChanged so a reload shows current state without
            // waiting for a callback.
            batteryAlert = batteryMonitor.isChargingOrLowBattery();
            plugged = batteryMonitor.isCharging();
            batteryLevel = batteryMonitor.getBatteryLevel();
        }
        if (patternStore != null) {
            alarmText = patternStore.getNextAlarmFormatted();
        }
        updateStatusText();
    }

    /**
     * Only default backgrounds get the brightness filter; a custom image keeps whatever color
     * filter the view already had. A null drawable clears the image and starts no zoom.
     */
    public void setBackgroundImage(Drawable imgDrawable, boolean isDefaultBackground) {
        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView.setImageDrawable(imgDrawable);
            if (imgDrawable != null) {
                if (isDefaultBackground) {    // apply the brightness setting
                    // 4x5 matrix: R, G and B each keep their own value plus backgroundBrightness
                    // and alpha is unchanged; with offset -127 a channel value of 128 becomes 1.
                    ColorMatrix matrix = new ColorMatrix(new float[]{
                            1, 0, 0, 0, backgroundBrightness,
                            0, 1, 0, 0, backgroundBrightness,
                            0, 0, 1, 0, backgroundBrightness,
                            0, 0, 0, 1, 0
                    });
                    backgroundView.setColorFilter(new ColorMatrixColorFilter(matrix));
                }
            }
            // Skipped while the screen is off; ScreenStateReceiver starts the zoom again on screen
            // on.
            if (imgDrawable != null && !screenOff) {
                startBackgroundAnimation();
            }
        }
    }

    // Slowly zooms the background around the configured pivot
    public void startBackgroundAnimation() {
        if (backgroundView == null) {
            return;
        }
        int width = backgroundView.getWidth();
        int height = backgroundView.getHeight();
        AnimationPivot pivot = animationPivot;
        // Random draws i = 1 + (int)(r * 11 - 3) for r in [0, 1); the cast truncates toward zero,
        // so i runs from -1 to 8, giving Center through BottomCenter, or NoAnimation for 0 and -1.
        if (pivot == AnimationPivot.Random) {
            int len = AnimationPivot.values().length;
            int i = 1 + (int) (Math.random() * len - 3);
            pivot = (0 <= i && i < len) ? AnimationPivot.values()[i] : AnimationPivot.NoAnimation;
        }
        // Both sizes 0 means the view has not been laid out, so there is nothing to pivot on.
        if (pivot == AnimationPivot.NoAnimation || (width == 0 && height == 0)) {
            return;
        }
        float pivotX;
        float pivotY;
        if (pivot == AnimationPivot.Center) {
            // Integer division: width 1081 gives pivot 540.
            pivotX = width / 2;
            pivotY = height / 2;
        } else if (pivot == AnimationPivot.LeftTop) {
            pivotX = 0;
            pivotY = 0;
        } else if (pivot == AnimationPivot.TopCenter) {
            pivotX = width / 2;
            pivotY = 0;
        } else if (pivot == AnimationPivot.RightTop) {
            pivotX = width;
            pivotY = 0;
        } else if (pivot == AnimationPivot.LeftCenter) {
            pivotX = 0;
            pivotY = height / 2;
        } else if (pivot == AnimationPivot.RightCenter) {
            pivotX = width;
            pivotY = height / 2;
        } else if (pivot == AnimationPivot.LeftBottom) {
            pivotX = 0;
            pivotY = height;
        } else if (pivot == AnimationPivot.BottomCenter) {
            pivotX = width / 2;
            pivotY = height;
        } else if (pivot == AnimationPivot.RightBottom) {
            pivotX = width;
            pivotY = height;
        } else {
            pivotX = 0;
            pivotY = 0;
        }
        // Calls under 5000 ms apart are ignored, so a screen-on and a new background arriving
        // together start only one zoom.
        if ((System.currentTimeMillis() - lastAnimationTime) > 5000) {
            lastAnimationTime = System.currentTimeMillis();
            backgroundView.clearAnimation();
            // Grows from 100% to 120% around the pivot in pixels; fillAfter keeps the 120% scale
            // after it ends instead of snapping back.
            ScaleAnimation animation = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, pivotX, pivotY);
            animation.setFillAfter(true);
            animation.setInterpolator(new LinearInterpolator());
            animation.setDuration(animationDuration);
            animation.setRepeatCount(0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            setAnimationCacheEnabled(false);
            backgroundView.startAnimation(animation);
        }
    }

    /**
     * Chooses the status line from statusMessage, battery alert and alarm text, then always
     * redraws the battery text, counter, visibility switches and ringer icon. It returns at once
     * in emergency mode so the account and code shown there stay on screen.
     */
    public void updateStatusText() {
        String email;

        if (emergencyMode) {
            return;
        }

        // With no override there are four cases: battery alert only, alarm only, both, or neither.
        if (statusMessage == null) {
            // Battery alert without alarm: plugged shows charged or plugged in, otherwise low
            // battery; the owner memo follows when present.
            if (batteryAlert && alarmText == null) {
                this.messageText.setTextColor(textColor);
                this.messageText.setText((plugged)?
                        (batteryMonitor != null && batteryMonitor.isFullyCharged()) ?
                                getContext().getString(R.string.lockscreen_charged):
                                getContext().getString(R.string.lockscreen_plugged_in) :
                        getContext().getString(R.string.lockscreen_low_battery));
                this.messageText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_lock_idle_charging, 0, 0, 0);
                this.messageText.setVisibility(VISIBLE);
                this.messageSeparator.setVisibility(GONE);
                // getOwnerInfo is empty unless the memo preference is on, which hides the owner
                // text.
                email = getOwnerInfo();
                if (TextUtils.isEmpty(email)) {
                    ownerText.setVisibility(GONE);
                } else {

                    this.ownerText.setHorizontallyScrolling(true);
                    this.ownerText.setFocusable(true);

                    this.ownerText.setTextColor(textColor);
                    this.ownerText.setFocusableInTouchMode(true);
                    this.ownerText.setText(getOwnerInfo());
                    this.ownerText.setVisibility(VISIBLE);
                    this.messageSeparator.setText(" ");
                    this.messageSeparator.setVisibility(VISIBLE);
                }
            } else if(alarmText != null && !batteryAlert) {
                this.messageText.setTextColor(textColor);
                this.messageText.setText(alarmText);
                this.messageText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_lock_idle_alarm, 0, 0, 0);
                this.messageText.setVisibility(VISIBLE);
                this.ownerText.setHorizontallyScrolling(true);
                this.ownerText.setFocusable(true);
                this.ownerText.setTextColor(textColor);
                this.ownerText.setFocusableInTouchMode(true);
                this.ownerText.setText(getOwnerInfo());
                this.messageSeparator.setText(" ");
                this.messageSeparator.setVisibility(VISIBLE);
                this.ownerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                this.ownerText.requestFocus();
                this.ownerText.setVisibility(VISIBLE);
            } else if(alarmText != null && batteryAlert) {
                this.messageText.setTextColor(textColor);
                this.messageText.setText(alarmText);
                this.messageSeparator.setTextColor(textColor);
                this.messageSeparator.setText("|");
                this.messageText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_lock_idle_alarm, 0, 0, 0);
                if (plugged) {
                    this.ownerText.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_lock_idle_charging, 0, 0, 0);
                }
                else {
                    this.ownerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                this.messageText.setVisibility(VISIBLE);
                this.messageSeparator.setVisibility(VISIBLE);
                email = getOwnerInfo();
                if (!TextUtils.isEmpty(email)) {
                    this.ownerText.setHorizontallyScrolling(true);
                    this.ownerText.setFocusable(true);
                    this.ownerText.setTextColor(textColor);
                    this.ownerText.setFocusableInTouchMode(true);
                    this.ownerText.setText(getOwnerInfo());
                }
                this.ownerText.setVisibility(VISIBLE);
            } else {
                // Neither: the memo replaces the default instructions when present.
                this.messageText.setHorizontallyScrolling(true);
                this.messageText.setFocusable(true);

                this.messageText.setTextColor(textColor);
                this.messageText.setFocusableInTouchMode(true);
                String ownerinfo = getOwnerInfo();
                if (TextUtils.isEmpty(ownerinfo)) {
                    this.messageText.setText(R.string.lockscreen_pin_instructions);
                    this.messageText.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_lock_idle_lock, 0, 0, 0);
                } else {
                    this.messageText.setText(ownerinfo);
                    this.messageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                SharedPreferences prefs = AppConfig.getPrefs(context);
                int unlockcounter = prefs.getInt("lock_counter", 0);
                if (unlockcounter == 1) {    // first use: show the tutorial text
                    this.messageText.setText(R.string.lockscreen_pin_tutorial);
                    this.messageText.setTextColor(0xff00ff00);
                }
                this.messageText.requestFocus();
                this.messageText.setVisibility(VISIBLE);
                this.messageSeparator.setVisibility(GONE);
                this.ownerText.setVisibility(GONE);
            }
        } else {
            // Override text: an empty string shows nothing and no icon, any other text gets the
            // lock icon.
            this.messageText.setTextColor(textColor);
            this.messageText.setText(statusMessage);
            if (TextUtils.isEmpty(statusMessage)) {
                this.messageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            else {
                this.messageText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_lock_idle_lock, 0, 0, 0);
            }
            this.messageText.setVisibility(VISIBLE);
            this.messageSeparator.setVisibility(GONE);
            this.ownerText.setVisibility(GONE);
        }
        SharedPreferences prefs = AppConfig.getPrefs(context);
        // kids_lock_start overrides whichever status was chosen above.
        if (prefs.getBoolean("kids_lock_start", false)) {
            this.messageText.setText(R.string.kids_lock_incoming_call);
            this.messageText.setTextColor(0xff00ff00);
            this.messageText.requestFocus();
            this.messageText.setVisibility(VISIBLE);
            this.messageSeparator.setVisibility(GONE);
            this.ownerText.setVisibility(GONE);
        }

        // Runs after every branch above, so the separator always ends up as two spaces.
        this.messageSeparator.setText("  ");
        this.batterySeparator.setVisibility(VISIBLE);
        this.batteryText.setTextColor(textColor);
        // The text caps the level at 100, while getBatteryIcon gets the raw value and shows the
        // unknown icon above 100.
        this.batteryText.setText(getContext().getString(
                R.string.lockscreen_battery_short,
                Math.min(100, batteryLevel)));
        if (!hideBatteryIcon) {
            this.batteryText.setCompoundDrawablesWithIntrinsicBounds(getBatteryIcon(batteryLevel),
                    0, 0, 0);
        }
        this.batteryText.setVisibility(VISIBLE);
        analysisText.setTextColor(textColor);
        // Shows the stored counter as "  -N-", so 7 becomes "  -7-".
        String analysisstr = "  -" + String.valueOf(prefs.getInt("lock_unlock_counter_day0", 0)) + "-";
        analysisText.setText(analysisstr);
        this.analysisText.setVisibility((this.hideCounter) ? GONE : VISIBLE);
        // Mode 0 hides the ringer button and its settings row; any other mode shows them.
        if (ringerButtonMode == 0) {
            this.soundButton.setVisibility(GONE);
            this.soundSettings.setVisibility(GONE);
        } else {
            this.soundButton.setVisibility(VISIBLE);
            this.soundSettings.setVisibility(VISIBLE);
        }
        if (prefs.getBoolean("lock_hide_clock", false)) {
            this.clockView.setVisibility(GONE);
        } else {
            this.clockView.setVisibility(VISIBLE);
        }
        if (prefs.getBoolean("lock_hide_date", false)) {
            this.dateBatteryLayout.setVisibility(GONE);
            this.findViewById(R.id.divider1).setVisibility(GONE);
        } else {
            this.dateBatteryLayout.setVisibility(VISIBLE);
            this.findViewById(R.id.divider1).setVisibility(VISIBLE);
        }
        if (prefs.getBoolean("lock_hide_message", false)) {
            this.statusLayout.setVisibility(GONE);
            this.findViewById(R.id.divider2).setVisibility(GONE);
        } else {
            this.statusLayout.setVisibility(VISIBLE);
            // In landscape the second divider is left as the layout has it.
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                this.findViewById(R.id.divider2).setVisibility(VISIBLE);
            }
        }

        // show the icon of the current ringer mode
        if (audioManager == null) {
            // Assigned lazily here; the constructor's reloadSettings call makes it non-null before
            // cycleRingerMode can run.
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        switch (audioManager.getRingerMode()) {
            case (AudioManager.RINGER_MODE_NORMAL):
                // A custom icon is used when its preference is true; loadCustomIcon reads a file
                // named after the same key, and a missing file yields null, leaving the button
                // without an image.
                if (prefs.getBoolean("switch_icon_ringer_sound_on", false)) {
                    this.soundButton.setImageDrawable(loadCustomIcon(context, "switch_icon_ringer_sound_on"));
                } else {
                    this.soundButton.setImageResource(R.drawable.ic_jog_dial_sound_on);
                }
                break;
            case (AudioManager.RINGER_MODE_SILENT):
                if (prefs.getBoolean("switch_icon_ringer_sound_off", false)) {
                    this.soundButton.setImageDrawable(loadCustomIcon(context, "switch_icon_ringer_sound_off"));
                } else {
                    this.soundButton.setImageResource(R.drawable.ic_jog_dial_sound_off);
                }
                break;
            case (AudioManager.RINGER_MODE_VIBRATE):
                if (prefs.getBoolean("switch_icon_ringer_sound_vibrate", false)) {
                    this.soundButton.setImageDrawable(loadCustomIcon(context, "switch_icon_ringer_sound_vibrate"));
                } else {
                    this.soundButton.setImageResource(R.drawable.ic_jog_dial_vibrate_on);
                }
                break;
        }
    }

    /**
     * Writes the medium date followed by the weekday formatted with R.string.wday; skipped in
     * emergency mode, where dateText shows the account name.
     */
    private void updateDateTime() {
        if (emergencyMode) {
            return;
        }
        String date = dateFormat.format(new Date());
        String weekday = (String) android.text.format.DateFormat.format(weekdayFormat, new Date());
        dateText.setTextColor(textColor);
        dateText.setText(date + " " + weekday);
    }

    // Loads a user icon stored in the app's files directory
    private BitmapDrawable loadCustomIcon(Context context, String icon) {
        BitmapDrawable result = null;
        if (!icon.isEmpty()) {
            try {
                // The icon name is the file name inside the app's files directory.
                String resourcePath = context.getFileStreamPath(icon).getPath();
                FileInputStream fis;
                fis = new FileInputStream(resourcePath);
                BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
                Bitmap bm = null;
                try {
                    // Running out of memory while decoding leaves bm null, so the method returns
                    // null rather than crashing.
                    bm = BitmapFactory.decodeStream(fis, null, factoryOptions);
                } catch (OutOfMemoryError err) {
                }
                if (bm != null) {
                    BitmapDrawable icon2 = new BitmapDrawable(bm);
                    icon2.setBounds(0, 0, icon2.getBitmap().getWidth(), icon2.getBitmap().getHeight());
                    // scaleDrawable returns a BitmapDrawable when it could allocate a bitmap and
                    // icon2 itself otherwise, so the cast holds either way.
                    result = (BitmapDrawable) scaleDrawable(icon2);
                }
                fis.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Rounds to the nearest 5% icon: up to 2 shows 0, 3 to 7 shows 5, and so on up to 98 to 100
     * showing 100; for example 45 falls in 43 to 47 and gets the 45 icon. Above 100 gets the
     * unknown icon and negative values get the 0 icon.
     */
    private int getBatteryIcon(int batteryLevel2) {
        int id;
        if (batteryLevel2 <= 2) {
            id = R.drawable.stat_sys_battery_0;
        } else if (batteryLevel2 <= 7) {
            id = R.drawable.stat_sys_battery_5;
        } else if (batteryLevel2 <= 12) {
            id = R.drawable.stat_sys_battery_10;
        } else if (batteryLevel2 <= 17) {
            id = R.drawable.stat_sys_battery_15;
        } else if (batteryLevel2 <= 22) {
            id = R.drawable.stat_sys_battery_20;
        } else if (batteryLevel2 <= 27) {
            id = R.drawable.stat_sys_battery_25;
        } else if (batteryLevel2 <= 32) {
            id = R.drawable.stat_sys_battery_30;
        } else if (batteryLevel2 <= 37) {
            id = R.drawable.stat_sys_battery_35;
        } else if (batteryLevel2 <= 42) {
            id = R.drawable.stat_sys_battery_40;
        } else if (batteryLevel2 <= 47) {
            id = R.drawable.stat_sys_battery_45;
        } else if (batteryLevel2 <= 52) {
            id = R.drawable.stat_sys_battery_50;
        } else if (batteryLevel2 <= 57) {
            id = R.drawable.stat_sys_battery_55;
        } else if (batteryLevel2 <= 62) {
            id = R.drawable.stat_sys_battery_60;
        } else if (batteryLevel2 <= 67) {
            id = R.drawable.stat_sys_battery_65;
        } else if (batteryLevel2 <= 72) {
            id = R.drawable.stat_sys_battery_70;
        } else if (batteryLevel2 <= 77) {
            id = R.drawable.stat_sys_battery_75;
        } else if (batteryLevel2 <= 82) {
            id = R.drawable.stat_sys_battery_80;
        } else if (batteryLevel2 <= 87) {
            id = R.drawable.stat_sys_battery_85;
        } else if (batteryLevel2 <= 92) {
            id = R.drawable.stat_sys_battery_90;
        } else if (batteryLevel2 <= 97) {
            id = R.drawable.stat_sys_battery_95;
        } else if (batteryLevel2 <= 100) {
            id = R.drawable.stat_sys_battery_100;
        } else {
            id = R.drawable.stat_sys_battery_unknown;
        }
        return id;
    }

    /**
     * Stores the values updateStatusText reads, then redraws.
     */
    @Override
    public void onStateChanged(boolean alert, boolean plugmode, int level) {
        batteryAlert = alert;
        this.plugged = plugmode;
        this.batteryLevel = level;
        updateStatusText();
    }

    /**
     * Redraws so the sound button icon follows a ringer change made elsewhere.
     */
    @Override
    public void onRingerModeChanged() {
        updateStatusText();
    }

    @Override
    public void onTimeChanged() {
        // Only the date line is redrawn.
        updateDateTime();
    }

    /**
     * Handles hardware keys: volume keys feed the emergency sequences and are always consumed,
     * power updates the hint without consuming, and media keys are rebroadcast as
     * ACTION_MEDIA_BUTTON. Keys not listed return false and are left to other handlers.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LockLogger.logWithCaller(Log.ERROR, "LockLayout dispatchKeyEvent! " + event);
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    synchronized (this) {
                        if (audioManager == null) {
                            audioManager = (AudioManager) getContext().getSystemService(
                                    Context.AUDIO_SERVICE);
                        }
                    }
                    // While music plays, volume keys still change music volume, since the event is
                    // consumed here.
                    if (audioManager.isMusicActive()) {
                        audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                (keyCode == KeyEvent.KEYCODE_VOLUME_UP) ? AudioManager.ADJUST_RAISE
                                        : AudioManager.ADJUST_LOWER,
                                0);
                    }
                    // Records the key only while the sequence is shorter than
                    // AppConfig.defaultFlags; after a wrong full sequence emergencyStep equals the
                    // length and further presses are ignored until refresh or reloadSettings.
                    if (emergencyStep < volumePressed.length) {
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                            volumePressed[emergencyStep] = true;
                        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                            volumePressed[emergencyStep] = false;
                        }
                        // Checked on the last key only: every recorded entry must equal the flag
                        // at the same index.
                        if (emergencyStep == volumePressed.length - 1) {
                            boolean emergencyFlag = true;
                            for (int i = 0; i < AppConfig.defaultFlags.length; i++) {
                                if (volumePressed[i] != AppConfig.defaultFlags[i] && emergencyFlag) {
                                    emergencyFlag = false;
                                }
                            }
                            if (emergencyFlag) {
                                // show the account and the emergency code
                                analysisText.setVisibility(View.GONE);
                                // Set before reloadSettings so that call decodes the stored code;
                                // updateStatusText and updateDateTime then return early, leaving
                                // the emergency texts set here in place.
                                emergencyMode = true;
                                AccountManager manager = AccountManager.get(context);
                                String possibleEmail = "None";
                                Account[] accounts = manager.getAccounts();
                                for (Account account : accounts) {
                                    if (account.type.equals("com.google")) {
                                        possibleEmail = account.name;
                                    }
                                }
                                dateText.setTypeface(Typeface.DEFAULT);
                                dateText.setBackgroundColor(0xff000000);
                                dateText.setTextColor(0xffffff00);
                                dateText.setText(possibleEmail);
                                dateText.setTextSize(15);
                                SharedPreferences prefs = AppConfig.getPrefs(context);
                                String emcodekey = prefs.getString("emergency_code", null);
                                // The first entry generates a code in 0..65534, stores only its
                                // encrypted form and shows that form below; reloadSettings
                                // decrypts it back into emergencyCodePattern.
                                if (emcodekey == null || emcodekey.equals("")) {
                                    int emercode = new SecureRandom().nextInt(65535);
                                    try {
                                        emcodekey = BlowfishCipher.encrypt(possibleEmail + "+placeholder_salt", String.valueOf(emercode));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (emcodekey != null) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("emergency_code", emcodekey);
                                        editor.commit();
                                    }
                                }
                                messageText.setTypeface(Typeface.DEFAULT);
                                messageText.setBackgroundColor(0xff000000);
                                messageText.setTextColor(0xffffff00);
                                messageText.setText(emcodekey);
                                batteryText.setText("Emergency mode");
                                batteryText.setTextSize(15);
                                messageText.setTextSize(15);
                                // reloadSettings also sets emergencyStep and gestureStep to 0, so
                                // the next presses start the 16-key code.
                                reloadSettings();
                                statusLayout.setVisibility(VISIBLE);
                                dateBatteryLayout.setVisibility(View.VISIBLE);
                                // the key that completes the sequence is not a bit of the code
                                return true;
                            }
                        }
                        emergencyStep++;
                    }
                    // Each volume press in emergency mode is one code bit, up for 1 and down for
                    // 0, most significant first; code 5 is thirteen downs, then up, down, up.
                    if (emergencyMode && gestureStep < emergencyCodePattern.length) {
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                            enteredPattern[gestureStep] = true;
                        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                            enteredPattern[gestureStep] = false;
                        }

                        // All 16 bits must match and the code must be decoded; otherwise
                        // gestureStep runs past the end and no more bits are taken until a reset.
                        if (gestureStep == emergencyCodePattern.length - 1) {
                            boolean gestureFlag = true;
                            for (int i = 0; i < emergencyCodePattern.length; i++) {
                                if (enteredPattern[i] != emergencyCodePattern[i] && gestureFlag) {
                                    gestureFlag = false;
                                }
                            }
                            if (gestureFlag && emergencyCodeLoaded) {
                                // correct emergency code: remove the lock and reset the settings
                                BackGroundScreenLockActivity.cancelLock();
                                LockController.getInstance().stopLock();
                                // The path is the data directory plus the package name, the app's
                                // own files directory where gesture.key and pin.key are kept.
                                String rootpath = Environment.getDataDirectory().getAbsolutePath()
                                        + "/data/" + context.getPackageName() + "/files/";
                                String gesture_key = rootpath + "gesture.key";
                                File f1 = new File(gesture_key);
                                if (f1.exists()) f1.delete();
                                String pin_key = rootpath + "pin.key";
                                File f2 = new File(pin_key);
                                if (f2.exists()) f2.delete();
                                SharedPreferences decriptPref = AppConfig.getPrefs(context);
                                SharedPreferences.Editor editor = decriptPref.edit();
                                editor.putString("emergency_code", "");
                                editor.putBoolean("service_start_pre", false);
                                editor.putBoolean("screen_lock_start", false);
                                editor.putBoolean("app_lock_start", false);
                                editor.putInt("lockscreen.pineverchosen", 0);
                                editor.putBoolean("set_boot_lock_home", false);
                                editor.putString("lock_semi_default_home", "");
                                editor.commit();
                                Toast.makeText(context, R.string.emergency_mode_clear, Toast.LENGTH_LONG).show();
                                // Returns BootHomeActivity to the enabled state declared in the
                                // manifest without killing the app.
                                context.getPackageManager().setComponentEnabledSetting(
                                        new ComponentName(context, BootHomeActivity.class),
                                        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                                        PackageManager.DONT_KILL_APP
                                );
                                // The stop broadcast is sent 3000 ms later through a handler on
                                // this thread.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent("com.lansator.unitylock.lockcontroller.MainService.stop_service");
                                        context.sendBroadcast(intent);
                                    }
                                }, 3000);
                            }
                        }
                        gestureStep++;
                    }
                    // Always consumed, so volume events never go on to default handling.
                    return true;
                }
                case KeyEvent.KEYCODE_POWER:
                    // Power only updates the hint text; returning false leaves the key to the
                    // system.
                    statusMessage = getContext().getString(R.string.lockscreen_pattern_instructions_when_powerbutton);
                    updateStatusText();
                    return false;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                    if (telephonyManager == null) {
                        telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    }
                    // During a ringing or active call play/pause is swallowed; when idle it falls
                    // through to the media broadcast.
                    if (telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                        return true; // suppress key event
                    }
                    break;
                }
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    // These fall through to the media broadcast at the end.
                    break;
                default:
                    return false;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // Up events are forwarded only for media keys; MUTE is forwarded on up but not on
            // down.
            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MUTE:
                    break;
                default:
                    return false;
            }
        } else {
            return false;
        }

        // forward media keys to the media player
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
        // Sent as an ordered broadcast with the original event attached, so receivers see both the
        // down and up events.
        getContext().sendOrderedBroadcast(intent, null);
        return true;
    }

    /**
     * Stamps lastTouchTime only for handled touches and at most once per 6900 ms: touches at 0 s,
     * 3 s and 8 s record 0 s and 8 s.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = super.dispatchTouchEvent(ev);
        if (result && SystemClock.elapsedRealtime() - lastTouchTime > 6900) {
            lastTouchTime = SystemClock.elapsedRealtime();
        }
        return result;
    }

    public int getRandomPositionMode() {
        return randomPositionMode;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    /**
     * The layout fits only the orientation it was inflated for, so a change is reported to
     * unlockListener instead of being handled here; the same orientation does nothing.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != orientation) {
            if (unlockListener != null) unlockListener.onOrientationChanged();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            refresh();
        }
    }

    public void setEnableFallback(boolean state) {
    }

    public void setRandomPositionMode(int value) {
        randomPositionMode = value;
    }

    // Shifts the pin grid randomly inside its padding
    public void randomizePinPosition(int mode) {
        if (pinView != null) {
            int shift_X = 0;
            int shift_Y = 0;
            Random random = new Random();
            // Mode 1 shifts within [-left, right), so 100 px each side gives -100..99. Modes 2 and
            // 3 use half the total horizontal padding, to the right and to the left of centre; any
            // other mode leaves both shifts at 0.
            switch (mode) {
                case 1: {
                    int left = pinView.getPaddingLeft();
                    int right = pinView.getPaddingRight();
                    int top = pinView.getPaddingTop();
                    int bottom = pinView.getPaddingBottom();
                    // nextInt needs a positive bound, hence the checks; no padding on an axis
                    // means no shift on it.
                    if ((right + left) > 0) shift_X = random.nextInt(right + left) - left;
                    if ((top + bottom) > 0) shift_Y = random.nextInt(bottom + top) - top;
                    if (pinView.getWidth() < pinView.getHeight()) {
                        if (!AppConfig.getPrefs(context).getBoolean("remove_ad", false)) {
                            if (AdIntervalChecker.isAdIntervalPassed(context)) {
                                float density = getContext().getResources().getDisplayMetrics().density;
                            }
                        }
                    }
                }
                break;
                case 2: {
                    // With left and right padding 100: half is 100 and upcenter 0, so shift_X is
                    // 0..99; with 50 and 150, upcenter is 50 and shift_X is 50..149.
                    int left = (pinView.getPaddingLeft() + pinView.getPaddingRight()) / 2;
                    int upcenter = left - pinView.getPaddingLeft();
                    int top = pinView.getPaddingTop();
                    int bottom = pinView.getPaddingBottom();
                    if (left > 0) shift_X = upcenter + random.nextInt(left);
                    if ((bottom + top) > 0) shift_Y = random.nextInt(bottom + top) - top;
                    if (pinView.getWidth() < pinView.getHeight()) {
                        if (!AppConfig.getPrefs(context).getBoolean("remove_ad", false)) {
                            AdIntervalChecker.isAdIntervalPassed(context);
                        }
                    }
                }
                break;
                case 3: {
                    int left = (pinView.getPaddingLeft() + pinView.getPaddingRight()) / 2;
                    int upcenter = left - pinView.getPaddingLeft();
                    int top = pinView.getPaddingTop();
                    int bottom = pinView.getPaddingBottom();
                    // Mirror of mode 2 around upcenter: with 100/100 padding shift_X is -99..0.
                    if (left > 0) shift_X = -random.nextInt(left) + upcenter;
                    if ((bottom + top) > 0) shift_Y = random.nextInt(bottom + top) - top;
                    if (pinView.getWidth() < pinView.getHeight()) {
                        if (!AppConfig.getPrefs(context).getBoolean("remove_ad", false)) {
                            AdIntervalChecker.isAdIntervalPassed(context);
                        }
                    }
                }
                break;
            }
            // Called for every mode, with zero shift when none applies.
            pinView.shiftPadding(shift_X, shift_Y);
        }
    }

    /**
     * Receives pin grid events: mirrors input into statusMessage, checks complete input, tracks
     * failures and saves grid padding.
     */
    private class PinListener implements LockPinView.PinListener {
        @Override
        public void onPatternStart() {
        }

        @Override
        public void onPatternCleared() {
        }

        @Override
        public void onPatternChanged(List<Integer> pattern) {
            int patternSize = pattern.size();
            // in stealth mode only the number of entered digits is shown
            if (pinView.isStealthMode()) {
                switch (patternSize) {
                    case 1:
                        statusMessage = "*";
                        break;
                    case 2:
                        statusMessage = "**";
                        break;
                    case 3:
                        statusMessage = "***";
                        break;
                    case 4:
                        statusMessage = "****";
                        break;
                    // Zero or more than four digits clears the override, so the normal status text
                    // returns.
                    default:
                        statusMessage = null;
                        break;
                }
            } else {
                // Shows the digits themselves: [1, 2, 3] becomes "123".
                if (pattern != null) {
                    statusMessage = "";
                    for (int i = 0; i < pattern.size(); i++) {
                        int point = pattern.get(i);
                        statusMessage = statusMessage + String.valueOf(point);
                    }
                }
            }
            updateStatusText();
        }

        @Override
        public void onPatternComplete(List<Integer> completePattern) {
            SharedPreferences prefs = AppConfig.getPrefs(context);
            boolean anotherPinCheck = false;
            // The second PIN is consulted only when enabled_another_pin is set; a match with
            // either unlocks.
            if (prefs.getBoolean("enabled_another_pin", false)) {
                anotherPinCheck = patternStore.matchesAnotherPin(completePattern);
            }
            if (patternStore.checkPin(completePattern) || anotherPinCheck) {
                pinView.setDisplayMode(LockPinView.DisplayMode.Correct);
                // An empty override shows blank status without an icon while unlocking.
                statusMessage = "";
                updateStatusText();
                if (unlockListener != null) {
                    unlockListener.onUnlocked();
                }
                // "-1" disables the memory cleaner, "0" runs it on every unlock
                int doCleanMemory = Integer.parseInt(prefs.getString("unlock_memory_cleaner", "-1"));
                if (doCleanMemory >= 0) {
                    int unlockTimes = prefs.getInt("unlock_counter", 0);
                    // Otherwise it runs on every n-th unlock by the stored unlock_counter: with n
                    // 3 it runs at counts 3, 6 and 9; the count is only read here.
                    if (doCleanMemory == 0 || unlockTimes % doCleanMemory == 0) {
                        cleanMemory();
                    }
                }
                Intent intent = new Intent(context, MainService.class);
                intent.setAction("com.lansator.unitylock.lockcontroller.MainService.screen_unlock_record_analysis");
                // From API 26 a background app starts the service with startForegroundService.
                if (Build.VERSION.SDK_INT < 26) {
                    context.startService(intent);
                } else {
                    context.startForegroundService(intent);
                }
            } else {
                pinView.setDisplayMode(LockPinView.DisplayMode.Wrong);
                if (completePattern.size() >= 3) { // short inputs are not counted as failures
                    failedAttempts++;
                    failCount++;
                    sessionFailures++;
                }
                // The check runs even for short inputs, but only counted failures move failCount:
                // at 10, one more miss of three or more digits reaches 11 and starts the timer.
                if (failCount >= 11) {
                    long lockoutAttemptDeadline = patternStore.setLockoutAttemptDeadline();
                    startLockoutTimer(lockoutAttemptDeadline);
                } else {
                    statusMessage = getContext()
                            .getString(R.string.lockscreen_pattern_wrong);
                    updateStatusText();
                }
                // Cleared in the failure branch so the next attempt starts empty.
                pinView.clearPattern();
            }
        }

        @Override
        public void onPaddingChanged(int padding_L, int padding_T, int padding_R, int padding_B) {
            SharedPreferences prefs = AppConfig.getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            // stored as ratios of the view size
            editor.putFloat("lockpinview_padding_left_ratio", (float) padding_L / pinView.getWidth());
            editor.putFloat("lockpinview_padding_top_ratio", (float) padding_T / pinView.getHeight());
            editor.putFloat("lockpinview_padding_right_ratio", (float) padding_R / pinView.getWidth());
            editor.putFloat("lockpinview_padding_bottom_ratio", (float) padding_B / pinView.getHeight());
            editor.commit();
        }

        // Starts the app configured for a double tap
        @Override
        public void onDoubleTap(MotionEvent ev) {
            String doubleClickAppIntent = AppConfig.getPrefs(context).getString("double_click_start_app_intent", "");
            if (doubleClickAppIntent != null && !doubleClickAppIntent.equals("")) {
                Intent appIntent = null;
                try {
                    // The preference holds an Intent URI; a malformed one is printed and nothing
                    // starts.
                    appIntent = Intent.parseUri(doubleClickAppIntent, 0);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (appIntent != null) {
                    // Lets startActivity work when the context is not an activity.
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        vibrator.vibrate(LockScreenView2.this.vibratePattern, -1);
                        getContext().startActivity(appIntent);
                        // After launching, the lock activity is moved to the background; a missing
                        // target activity is silently ignored.
                        BackGroundScreenLockActivity.moveToBackground();
                    } catch (ActivityNotFoundException ex) {
                    }
                }
            }
        }
    }

    /**
     * Records free memory, asks the system to kill background processes for each running app
     * process listed, then after 1000 ms toasts the before and after values, showing a negative
     * difference as 0 MB: 812 MB before and 790 MB after reports 0 MB released.
     */
    private void cleanMemory() {
        final ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        // Mem in MB
        final int availMB1 = (int) (memInfo.availMem / 1024L / 1024L);
        Iterator processIterator = activityManager.getRunningAppProcesses().iterator();
        if (processIterator != null) {
            while (processIterator.hasNext()) {
                final ActivityManager.RunningAppProcessInfo next = (ActivityManager.RunningAppProcessInfo) processIterator.next();
                activityManager.killBackgroundProcesses(next.processName);
            }
            // report the freed memory a moment later
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityManager.MemoryInfo memInfo2 = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memInfo2);
                    final int availMB2 = (int) (memInfo2.availMem / 1024L / 1024L);
                    int clearedMB = availMB2 - availMB1;
                    String strCleared = context.getString(R.string.memory_cleaner_free_mem) + ": " + String.valueOf(availMB1) + "MB --> " +
                            String.valueOf(availMB2) + "MB";
                    strCleared = strCleared + "\n" + context.getString(R.string.memory_cleaner_released_mem) + ": " + String.valueOf((clearedMB < 0) ? 0 : clearedMB) + "MB";
                    Toast.makeText(context, strCleared, Toast.LENGTH_SHORT).show();
                }
            }, 1000);
        }
    }

    // Gestures on the sound button switch the ringer mode
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent me){
            // Only the gesture chosen by gestureMode changes the ringer; returning true marks the
            // tap as handled.
            if(gestureMode == 0) {
                cycleRingerMode();
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent me){
            if(gestureMode == 2) {
                cycleRingerMode();
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent me){
            if(gestureMode == 1) {
                cycleRingerMode();
                return true;
            }
            return false;
        }
    }

    /**
     * Field initializers run right after super(context), so this exists before the constructor
     * body attaches the touch listener.
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());

    private Vibrator vibrator;
    /**
     * Loaded in the constructor; vibrate(pattern, -1) plays it once with no repeat.
     */
    private long[] vibratePattern;

    /**
     * Converts the int resource array to the long[] Vibrator takes; a missing resource falls back
     * to defaultVibratePattern.
     */
    private long[] loadVibratePattern(int id) {
        int[] pattern = null;
        try {
            pattern = getResources().getIntArray(id);
        } catch (Resources.NotFoundException e) {
            Log.e("LockPinView", "Vibrate pattern missing, using default", e);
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

    private void cycleRingerMode() {
        // changing the ringer mode needs notification policy access on Android M and later
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted()) {
            return;
        }

        SharedPreferences prefs = AppConfig.getPrefs(context);

        // The feedback vibration comes before the mode change and happens even when
        // ringerButtonMode is 0.
        vibrator.vibrate(vibratePattern, -1);
        // audioManager is assigned by updateStatusText, which the constructor already runs.
        if (audioManager != null) {
            int preRingerMode = audioManager.getRingerMode();
            // Mode 1 toggles normal and vibrate, silent going to vibrate; mode 2 toggles silent
            // and sound on, vibrate going to silent; mode 3 cycles normal to vibrate to silent to
            // normal. Each change also sets the matching button icon.
            switch (ringerButtonMode) {
                case (0): {
                }
                break;
                case (1):
                    if (preRingerMode == AudioManager.RINGER_MODE_SILENT) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        if (prefs.getBoolean("switch_icon_ringer_sound_vibrate", false)) {
                            this.soundButton.setImageDrawable(loadCustomIcon(context, "switch_icon_ringer_sound_vibrate"));
                        } else {
                            this.soundButton.setImageResource(R.drawable.ic_jog_dial_vibrate_on);
                        }
                    } else if (preRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        if (prefs.getBoolean("switch_icon_ringer_sound_on", false)) {
                            this.soundButton.setImageDrawable(loadCustomIcon(context, "switch_icon_ringer_sound_on"));
                        } else {
                            this.soundButton.setImageResource(R.drawable.ic_jog_dial_sound_on);
                        }
                    } else if (preRingerMode == AudioManager.RINGER_MODE_NORMAL) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        if (prefs.getBoolean("switch_icon_ringer_sound_vibrate", false)) {
                            this.soundButton.setImageDrawable(loadCustomIcon(context, "switch_icon_ringer_sound_vibrate"));
                        } else {
                            this.soundButton.setImageResource(R.drawable.ic_jog_dial_vibrate_on);
                        }
                    }
                    break;
                case (2):
                    if (preRingerMode == AudioManager.RINGER_MODE_SILENT) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        if (prefs.getBoolean("switch_icon_ringer_sound_on", false)) {
                            this.soundButton.setImageDrawable(loadCustomIcon(context, "switch_icon_ringer_sound_on"));
                        } else {
                            this.soundButton.setImageResource(R.drawable.ic_jog_dial_sound_on);
                        }
                    } else if (preRingerMode == AudioManager.RINGER_MODE_VIBRATE
                            || preRingerMode == AudioManager.RINGER_MODE_NORMAL) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        if (prefs.getBoolean("switch_icon_ringer_sound_off", false)) {
                            this.soundButton.setImageDrawable(loadCustomIcon(context, "switch_icon_ringer_sound_off"));
                        } else {
                            this.soundButton.setImageResource(R.drawable.ic_jog_dial_sound_off);
                        }
                    }
                    break;
                case (3):
                    if (preRingerMode == AudioManager.RINGER_MODE_SILENT) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        if (prefs.getBoolean("switch_icon_ringer_sound_on", false)) {
                            this.soundButton.setImageDrawable(loadCustomIcon(context, "switch_icon_ringer_sound_on"));
                        } else {
                            this.soundButton.setImageResource(R.drawable.ic_jog_dial_sound_on);
                        }
                    } else if (preRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        if (prefs.getBoolean("switch_icon_ringer_sound_off", false)) {
                            this.soundButton.setImageDrawable(loadCustomIcon(context, "switch_icon_ringer_sound_off"));
                        } else {
                            this.soundButton.setImageResource(R.drawable.ic_jog_dial_sound_off);
                        }
                    } else if (preRingerMode == AudioManager.RINGER_MODE_NORMAL) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        if (prefs.getBoolean("switch_icon_ringer_sound_vibrate", false)) {
                            this.soundButton.setImageDrawable(loadCustomIcon(context, "switch_icon_ringer_sound_vibrate"));
                        } else {
                            this.soundButton.setImageResource(R.drawable.ic_jog_dial_vibrate_on);
                        }
                    }
                    break;
            }
        }
    }

    // Disables the pin input and shows a countdown until the lockout deadline
    private void startLockoutTimer(final long lockoutAttemptDeadline) {
        pinView.clearPattern();
        pinView.setEnabled(false);
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        // The deadline is on the elapsedRealtime clock, so the countdown length is deadline minus
        // now; one already past finishes at once.
        new CountDownTimer(lockoutAttemptDeadline - elapsedRealtime, 1000L) {
            @Override
            public void onFinish() {
                // Resets failCount and sessionFailures, so eleven new counted failures are needed
                // for the next lockout; failedAttempts keeps its total.
                pinView.setEnabled(true);
                statusMessage = getContext().getString(R.string.lockscreen_pin_instructions_again);
                updateStatusText();
                LockScreenView2.this.failCount = 0;
                LockScreenView2.this.sessionFailures = 0;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds, truncated: 29999 ms shows 29.
                final int secondsCountdown = (int) (millisUntilFinished / 1000L);
                statusMessage = getContext().getString(R.string.lockscreen_too_many_failed_attempts_countdown, secondsCountdown);
                updateStatusText();
            }
        }.start();
    }

    /**
     * Returns the memo only when lock_memo_enabled is true, otherwise an empty string, which
     * updateStatusText treats as no owner text.
     */
    private String getOwnerInfo() {
        SharedPreferences prefs = AppConfig.getPrefs(context);
        return prefs.getBoolean("lock_memo_enabled", false) ?
                prefs.getString("lock_memo", "") : "";
    }

    // Scales the drawable to 2.45 times the app icon size, keeping its aspect ratio
    private Drawable scaleDrawable(Drawable dRes) {
        // With a 48 px app icon size the target is (int) 117.6 = 117 px square.
        int w = (int) (getResources().getDimension(android.R.dimen.app_icon_size) * 2.45);
        int h = (int) (getResources().getDimension(android.R.dimen.app_icon_size) * 2.45);
        Bitmap bitmap = null;
        int width = dRes.getIntrinsicWidth();
        int height = dRes.getIntrinsicHeight();
        if (w > 0 && h > 0) {
            // Keeps the longer side at the target: a 200 x 100 image gives aspect 2 and height 117
            // / 2 = 58, so 117 x 58.
            float aspect = (float) width / (float) height;
            if (width > height) {
                h = (int) (w / aspect);
            } else if (height > width) {
                w = (int) (h * aspect);
            }
            Bitmap.Config conf_bitmap;
            // Images with transparency need an alpha channel; opaque ones use the smaller RGB_565
            // format.
            if (dRes.getOpacity() != PixelFormat.OPAQUE)
                conf_bitmap = Bitmap.Config.ARGB_8888;
            else
                conf_bitmap = Bitmap.Config.RGB_565;
            try {
                bitmap = Bitmap.createBitmap(w, h, conf_bitmap);
            } catch (OutOfMemoryError ex) {
                // One retry after requesting garbage collection; if that also fails, the unscaled
                // drawable is returned.
                System.gc();
                try {
                    bitmap = Bitmap.createBitmap(w, h, conf_bitmap);
                } catch (OutOfMemoryError t) {
                    bitmap = null;
                }
            }
            if (bitmap != null) {
                Canvas canvas = new Canvas(bitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
                Rect rcBounds = new Rect();
                // The bounds are saved and restored around the draw so the passed drawable keeps
                // its original size.
                rcBounds.set(dRes.getBounds());
                dRes.setBounds(0, 0, w, h);
                dRes.draw(canvas);
                dRes.setBounds(rcBounds);
                dRes = new BitmapDrawable(bitmap);
            }
        }
        return dRes;
    }

    /**
     * Implemented by the owner of this view: onUnlocked after a correct PIN, onOrientationChanged
     * when the orientation differs from the inflated layout.
     */
    public interface UnlockCallback {
        public void onUnlocked();

        public void onOrientationChanged();
    }

    /**
     * Static with a WeakReference so the registered receiver does not keep the view alive; once
     * the view is collected it does nothing.
     */
    private static class ScreenStateReceiver extends BroadcastReceiver {

        private WeakReference<LockScreenView2> owner = null;

        public ScreenStateReceiver(LockScreenView2 view) {
            super();
            owner = new WeakReference<>(view);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                if(owner != null) {
                    LockScreenView2 view = owner.get();
                    if(view != null) {
                        view.screenOff = false;
                        // Restarts the zoom, subject to the 5000 ms throttle in
                        // startBackgroundAnimation.
                        view.startBackgroundAnimation();
                        // record the screen-on event
                        if(view.context != null){
                            // Asks MainService to record the screen-on, using a foreground start
                            // from API 26 as in onPatternComplete.
                            Intent i = new Intent(view.context, MainService.class);
                            i.setAction("com.lansator.unitylock.lockcontroller.MainService.screen_on_record_analysis");
                            if (Build.VERSION.SDK_INT < 26) {
                                view.context.startService(i);
                            } else {
                    			view.context.startForegroundService(i);
                            }
                        }
                    }
                }
            }else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                if(owner != null) {
                    LockScreenView2 view = owner.get();
                    if(view != null) {
                        view.screenOff = true;
                        view.stopBackgroundAnimation();
                        // Screen off also abandons a partial drag and the session failure count.
                        view.resetPinInput();
                    }
                }
            }
        }
    }

    /**
     * clearAnimation drops the fillAfter zoom, so the background returns to 100% scale.
     */
    public void stopBackgroundAnimation() {
        if(backgroundView != null) {
            backgroundView.clearAnimation();
        }
    }
}
