/*
 * Shows a PIN unlock screen for a locked app and reports the outcome through Callback. The
 * constructor inflates a portrait or landscape layout and styles it from shared preferences, and
 * PINs are checked by PinLockUtils. Wrong PINs of three or more digits count toward a limit of
 * eleven; reaching it sets a lockout deadline and disables the pad until a CountDownTimer ends. A
 * screen on/off receiver starts and stops a slow zoom on the background image. Volume keys drive a
 * two-stage emergency path that can clear the lock settings and stop the service. resetLayout
 * restores the pad whenever the window gains focus.
 */
package com.lansator.unitylock.lockscreen;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.AdIntervalChecker;
import com.lansator.unitylock.lockcontroller.BackGroundAppLockActivity;
import com.lansator.unitylock.lockcontroller.BlowfishCipher;
import com.lansator.unitylock.lockcontroller.BootHomeActivity;
import com.lansator.unitylock.lockcontroller.LockLayer;
import com.lansator.unitylock.lockcontroller.LockLogger;
import com.lansator.unitylock.patternlock.LockPinView;
import com.lansator.unitylock.patternlock.PinLockUtils;
import com.lansator.unitylock.settings.AppConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class AppLockLayout2 extends LinearLayoutWithDefaultTouchRecepient  {
    /**
     * Returned by loadVibratePattern when the resource array cannot be read.
     */
    private final static long[] defaultVibratePattern = {
            0, 1, 40, 41
    };

    // used to verify pin.
    private PinLockUtils patternVerifier;

    // true once the emergency key sequence was entered
    private boolean emergencyMode = false;

    // index of the next key in the emergency sequence
    private int emergencyStep = 0;

    // true: volume up, false: volume down
    private boolean[] emergencyKeys = new boolean[AppConfig.defaultFlags.length];

    /**
     * Decoded emergency code, most significant bit first: resetState fills index i from bit 15 - i
     * of the decrypted number, so index 0 holds bit 15 and index 15 holds bit 0.
     */
    private final boolean[] codeBits = new boolean[16];

    // true once codeBits holds a decoded emergency code
    private boolean codeLoaded = false;

    /**
     * Volume keys pressed during the second emergency stage, one per press, in the same order as
     * codeBits; true means volume up.
     */
    private boolean[] enteredBits = new boolean[codeBits.length];

    // index of the next key in the emergency code
    private int codeStep = 0;

    /**
     * Context given to the constructor; used for preferences, receiver registration, starting
     * activities and broadcasts.
     */
    private Context context;

    /**
     * failureCount drives the lockout and is zeroed when a countdown ends, while totalFailures
     * keeps growing. The constructor seeds failureCount with totalFailures % 11, so 25 earlier
     * failures give 3, and eight more counted failures trigger a lockout.
     */
    private int failureCount = 0;
    private int totalFailures = 0;

    /**
     * null makes updateStatus show the instructions or the owner memo. Any non-null value, even an
     * empty one, replaces them with this text.
     */
    private String statusMessage = null;


    private LockPinView pinView;
    private TextView primaryStatusView;
    private TextView separatorView;
    private TextView secondaryStatusView;
    private TextView appNameView;
    private ImageView appIconView;

    /**
     * Receives onUnlocked and onRotated; stays null until setCallback, and both call sites check
     * for null.
     */
    private Callback callback = null;

    // position mode 0: none, 1: random, 2 and 3: random on one side
    private int positionMode = 1;

    /**
     * ARGB color for the app name and status texts, read from preferences in the constructor.
     */
    private int textColor = 0xffffffff;

    /**
     * Starts at -7000 so that now - lastTouchTime is above 6900 on the very first consumed touch,
     * which is therefore always recorded.
     */
    private long lastTouchTime = -7000;


    /**
     * Non-null only while registered; registerScreenReceiver checks it so the constructor and
     * onAttachedToWindow do not register twice.
     */
    private BroadcastReceiver screenReceiver = null;

    private ImageView backgroundView = null;
    /**
     * Chosen from preferences by enum index; NoAnimation until a valid index is read.
     */
    private AnimationPivot animationPivot = AnimationPivot.NoAnimation;
    /**
     * Zoom duration in ms, set by the constructor to 20200 - speed * 200: the default speed 50
     * gives 10200 ms, speed 100 gives 200 ms and speed 0 gives 20200 ms.
     */
    private int animationDuration = 10000;
    /**
     * Wall-clock time of the last zoom start; startBackgroundAnimation uses it to start at most
     * one zoom per 5 seconds.
     */
    private long lastAnimationTime = 0;
    /**
     * Set by ScreenStateReceiver; while true, setBackgroundImage and onMeasure do not start the
     * zoom.
     */
    private boolean screenOff = false;
    /**
     * Becomes true once a zoom has really started, so onMeasure stops retrying; it stays false
     * while the background has no size.
     */
    private boolean animationStarted = false;

    /**
     * Added to the red, green and blue channels by the color filter in setBackgroundImage: the
     * default preference 255 gives 0, and 155 gives -100.
     */
    private float brightnessOffset = 0.0f;


    /**
     * Holds the layout only through a WeakReference, so the registered receiver does not keep the
     * view reachable by itself.
     */
    private static class ScreenStateReceiver extends BroadcastReceiver {
        private WeakReference<AppLockLayout2> ownerRef;

        public ScreenStateReceiver(AppLockLayout2 owner){
            ownerRef = new WeakReference<AppLockLayout2>(owner);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen on clears screenOff and tries a new zoom. Screen off stops the zoom and drops
            // any drag in progress on the PIN pad.
            if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                AppLockLayout2 alpv = new WeakReference<AppLockLayout2>(ownerRef.get()).get();
                if (alpv != null){
                    alpv.screenOff = false;
                    alpv.startBackgroundAnimation();

                }
            } else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                AppLockLayout2 alpv = new WeakReference<AppLockLayout2>(ownerRef.get()).get();
                if (alpv != null) {
                    alpv.screenOff = true;
                    alpv.stopBackgroundAnimation();
                    alpv.pausePinInput();
                }
            }

        }
    }

    // アニメーションの基準点
    private enum AnimationPivot {
        /**
         * Order matters: the constructor maps the preference integer to values()[n], so "0" is
         * NoAnimation, "1" is Center and "10" is Random.
         */
        NoAnimation, Center, LeftTop, TopCenter, RightTop, LeftCenter, RightCenter, LeftBottom, BottomCenter, RightBottom, Random
    }

    /**
     * Orientation at construction; onConfigurationChanged compares against it and never updates
     * it.
     */
    private int orientation;

    /**
     * @param context       The context.
     * @param patternVerifier Used to lookup pin state, and ask for unlock
     */
    public AppLockLayout2(Context context, Configuration configuration, PinLockUtils patternVerifier, int totalFailures) {
        super(context);
        this.context = context;
        this.patternVerifier = patternVerifier;

        this.totalFailures = totalFailures;
        // Keeps only the failures since the last multiple of eleven, the lockout threshold used in
        // onPatternComplete.
        failureCount = totalFailures % 11;

        final SharedPreferences prefs = AppConfig.getPrefs(context);
        // 言語変更
        if (prefs.getBoolean("change_to_english", false)) {
            // Changes the default locale and the resource configuration before inflation, so the
            // inflated layout and later getString calls resolve English strings.
            Locale locale = Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration config2 = new Configuration();
            config2.locale = locale;
            this.context.getResources().updateConfiguration(config2, this.context.getResources().getDisplayMetrics());
        }

        // 文字色
        textColor = prefs.getInt("app_lock_text_color", 0xffffffff);
        // 背景の動き
        int pivotType = Integer.parseInt(prefs.getString("app_lock_bg_animation_pivot_type", "0"));
        // Only indexes below the enum size are taken; any other value leaves animationPivot at
        // NoAnimation.
        if (pivotType < AnimationPivot.values().length)
            animationPivot = AnimationPivot.values()[pivotType];
        // アニメーション速度
        animationDuration = 20200 - prefs.getInt("app_lock_bg_animation_speed", 50) * 200;
        // 明るさ
        brightnessOffset = (float)(prefs.getInt("app_lock_bg_brightness", 255) - 255);

        // Stored so that onConfigurationChanged can detect a rotation later.
        orientation = configuration.orientation;

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is attached directly to this view, so every findViewById below searches it.
        inflater.inflate(orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.app_lock_unlock_pin_landscape : R.layout.app_lock_unlock_pin_portrait, this, true);

        appNameView = (TextView) findViewById(R.id.app_name);
        appIconView = (ImageView) findViewById(R.id.app_icon);
        // Default icon and name, shown until setPackageName finds the locked app's label and icon.
        appIconView.setImageResource(R.drawable.ic_unitylock_icon);
        appNameView.setText(R.string.app_name_main);

        primaryStatusView = (TextView) findViewById(R.id.status1);
        separatorView = (TextView) findViewById(R.id.statusSep);
        secondaryStatusView = (TextView) findViewById(R.id.status2);

        primaryStatusView.setSelected(true);
        secondaryStatusView.setSelected(true);

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        long[] vibePattern = loadVibratePattern(R.array.config_virtualKeyVibePattern);
        // Must run after the status views are found, because resetState ends in updateStatus.
        // emergencyMode is still false here, so no code is decrypted.
        resetState();

        pinView = (LockPinView) findViewById(R.id.lockPin);
        // Registers pinView as the default touch recipient of the base layout.
        setDefaultTouchRecepient(pinView);
        // With saving disabled, the pad's entered digits are not stored in saved view state.
        pinView.setSaveEnabled(false);
        pinView.setFocusable(false);
        pinView.setOnPinListener(new PinInputListener());
        // Stealth is the inverse of the visible-PIN preference; onPatternChanged then shows
        // asterisks instead of digits.
        pinView.setInStealthMode(!prefs.getBoolean("app_lock_visible_pattern_pin", true));
        pinView.setTactileFeedbackEnabled(prefs.getBoolean("app_lock_tactile_feedback", false));
        pinView.setColors(prefs.getInt("app_lock_pin_text_color", 0x64ffffff)
                , prefs.getInt("app_lock_pin_pressed_color", 0xa4ff3fff)
                , prefs.getInt("app_lock_tile_color", 0)
                , prefs.getInt("app_lock_tile_edge_color", 0));
        // 座標と大きさの変更モード
        pinView.setDisablePosSizeChangeMode(prefs.getBoolean("app_lock_disable_pos_size_edit",false));

        // Lets this layout take focus in touch mode, so key events can reach dispatchKeyEvent.
        setFocusableInTouchMode(true);

        // The preference default "0" replaces the field's initial 1, so without a stored setting
        // the pad is not moved.
        positionMode = Integer.parseInt(prefs.getString("app_lock_position_mode", "0"));

        backgroundView = (ImageView) findViewById(R.id.imageViewBackground);

        // Registered here and again on attach; the null check makes the second call a no-op.
        registerScreenReceiver();

        // Cleared so that the first onMeasure with a laid-out background starts the zoom.
        animationStarted = false;
    }

    /**
     * Returns the memo only when the memo preference is on; otherwise it returns an empty string,
     * and updateStatus keeps the instruction text.
     */
    private String getOwnerInfo() {
        SharedPreferences prefs = AppConfig.getPrefs(context);
        if (prefs.getBoolean("app_lock_memo_enabled", false))
            return prefs.getString("app_lock_memo", "");
        else
            return "";
    }


    /**
     * attemptDeadline is an elapsedRealtime timestamp. The pad is cleared and disabled, the
     * message is refreshed every second, and on finish input is re-enabled and failureCount reset.
     * With 30500 ms left, the first tick shows 30 because of integer division. If the deadline has
     * already passed, CountDownTimer goes straight to onFinish.
     */
    private void startCountdown(long attemptDeadline){
        pinView.clearPattern();
        // disable input while the timer counts down
        pinView.setEnabled(false);
        long nowElapsedRealtime = SystemClock.elapsedRealtime();

        new CountDownTimer(attemptDeadline - nowElapsedRealtime, 1000){

            @Override
            public void onTick(long millisUntilFinished){
                int secondsCountdown = (int) (millisUntilFinished/1000);
                statusMessage = getContext().getString(R.string.lockscreen_too_many_failed_attempts_countdown, secondsCountdown);
                updateStatus();
            }

            @Override
            public void onFinish(){
                pinView.setEnabled(true);
                statusMessage = getContext().getString(R.string.lockscreen_pin_instructions_again);
                updateStatus();
                failureCount = 0;
            }
        }.start();
    }

    /**
     * Copies the int array resource into a long array, element by element, for use as a vibration
     * pattern.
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

        long[] tmp = new long[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            tmp[i] = pattern[i];
        }
        return tmp;
    }

    /** Also scales the icon of AppLockLayout, the pattern twin of this view. */
    static Drawable scaleIcon(Resources resource, Drawable drawable){
        // アイコンが大きすぎるのでリサイズする
        int maxWidth = (int)(resource.getDimension(android.R.dimen.app_icon_size) * 1.55);
        // Bounding box of 1.55 times the platform app icon size, in pixels, for both sides.
        int maxHeight = (int)(resource.getDimension(android.R.dimen.app_icon_size) * 1.55);

        int iw = drawable.getIntrinsicWidth();
        int ih = drawable.getIntrinsicHeight();

        // 新しいサイズを設定
        if (maxWidth > 0 && maxHeight > 0) {
            // Fits the icon's aspect ratio inside the box. With a 100x100 box and a 200x100 icon,
            // the ratio is 2, so the height becomes 50 and the result is 100x50. Square icons fill
            // the whole box.
            float ratio = (float) iw / ih;
            if (iw > ih) {
                maxHeight = (int) (maxWidth / ratio);
            } else if (ih > iw) {
                maxWidth = (int) (maxHeight * ratio);
            }

            // ARGB_8888 keeps transparency for non-opaque drawables; opaque ones use the smaller
            // RGB_565.
            final Bitmap.Config bitmapConfig =
                    drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            Bitmap bitmap = null;
            // One retry after a GC request. If both allocations fail, bitmap stays null and the
            // original drawable is returned unscaled.
            try {
                bitmap = Bitmap.createBitmap(maxWidth, maxHeight, bitmapConfig);
            } catch (OutOfMemoryError e) {
                // ガベージコレクションして再挑戦
                System.gc();
                try {
                    bitmap = Bitmap.createBitmap(maxWidth, maxHeight, bitmapConfig);
                } catch (OutOfMemoryError e2) {
                    // どうしようもないのでそのまま
                }
            }
            if (bitmap != null) {
                Canvas canvas = new Canvas(bitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
                // The drawable's own bounds are saved and restored around the draw, so the
                // caller's drawable keeps its bounds.
                Rect rect = new Rect();
                rect.set(drawable.getBounds());
                drawable.setBounds(0, 0, maxWidth, maxHeight);
                drawable.draw(canvas);
                drawable.setBounds(rect);
                // The returned drawable is backed by the new bitmap, sized to the fitted box.
                drawable = new BitmapDrawable(bitmap);
            }
        }
        return drawable;
    }

    /**
     * Does nothing when there is no background view, the pivot resolves to NoAnimation, the view
     * has no size yet, or a zoom started less than 5 seconds ago.
     */
    public void startBackgroundAnimation() {
        if (backgroundView != null) {
            float pivotx, pivoty;
            int w = backgroundView.getWidth();
            int h = backgroundView.getHeight();

            // AnimationPivotを設定
            AnimationPivot pivot = animationPivot;
            if (pivot == AnimationPivot.Random) {
                int pivotNum = AnimationPivot.values().length;
                // Math.random() * 11 - 3 lies in [-3, 8). Truncation toward zero gives -2 to 7,
                // and +1 gives -1 to 8. -1 and 0 both end as NoAnimation, and 1 to 8 select Center
                // through BottomCenter.
                int pivotRandom = (int) (Math.random() * pivotNum - 3) + 1;
                if (pivotRandom < pivotNum && pivotRandom >= 0)
                    pivot = AnimationPivot.values()[pivotRandom];
                else
                    pivot = AnimationPivot.NoAnimation;
            }

            // With both sides zero, animationStarted stays false, so onMeasure calls again once
            // layout has produced a size.
            if (pivot != AnimationPivot.NoAnimation && (w != 0 || h != 0)) {
                if (pivot == AnimationPivot.Center) {
                    pivotx = w / 2;
                    pivoty = h / 2;
                } else if (pivot == AnimationPivot.LeftTop) {
                    pivotx = 0;
                    pivoty = 0;
                } else if (pivot == AnimationPivot.TopCenter) {
                    pivotx = w / 2;
                    pivoty = 0;
                } else if (pivot == AnimationPivot.RightTop) {
                    pivotx = w;
                    pivoty = 0;
                } else if (pivot == AnimationPivot.LeftCenter) {
                    pivotx = 0;
                    pivoty = h / 2;
                } else if (pivot == AnimationPivot.RightCenter) {
                    pivotx = w;
                    pivoty = h / 2;
                } else if (pivot == AnimationPivot.LeftBottom) {
                    pivotx = 0;
                    pivoty = h;
                } else if (pivot == AnimationPivot.BottomCenter) {
                    pivotx = w / 2;
                    pivoty = h;
                } else if (pivot == AnimationPivot.RightBottom) {
                    pivotx = w;
                    pivoty = h;
                } else {
                    pivotx = 0;
                    pivoty = 0;
                }

                // 5秒に1回動く
                if (System.currentTimeMillis() - lastAnimationTime > 5000) {
                    lastAnimationTime = System.currentTimeMillis();
                    backgroundView.clearAnimation();
                    // Scales from 100% to 120% on both axes around the pivot, given in the view's
                    // own pixels; for Center on a 1080x1920 view that is (540, 960).
                    ScaleAnimation animation = new ScaleAnimation(
                            1,
                            1.2f,
                            1,
                            1.2f,
                            pivotx, pivoty
                    );
                    // Fill-after keeps the zoomed frame after the single run ends, instead of
                    // snapping back.
                    animation.setFillAfter(true);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setDuration(animationDuration);
                    animation.setRepeatCount(0);
                    animation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                    });
                    setAnimationCacheEnabled(false);
                    backgroundView.startAnimation(animation);
                    // Set only when a zoom is really started, which ends the onMeasure retries.
                    animationStarted = true;
                }
            }
        }
    }

    public void updateStatus() {
        // In emergency mode the views are left untouched, so the code shown by dispatchKeyEvent
        // stays visible.
        if (emergencyMode) {
            return;
        }

        // A non-null message shows only the primary line, with the lock icon unless the message is
        // empty. The separator and the second line are hidden.
        if (statusMessage != null) {
            appNameView.setTextColor(textColor);
            primaryStatusView.setTextColor(textColor);
            primaryStatusView.setText(statusMessage);
            if (TextUtils.isEmpty(statusMessage)) {
                primaryStatusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                primaryStatusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_idle_lock, 0, 0, 0);
            }
            primaryStatusView.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.GONE);
            secondaryStatusView.setVisibility(View.GONE);
        } else {
            // No message: the instructions are shown, replaced by a green tutorial when
            // app_lock_counter is exactly 1, or otherwise by the owner memo without an icon when
            // one is set.
            primaryStatusView.setHorizontallyScrolling(true);
            primaryStatusView.setFocusable(true);

            appNameView.setTextColor(textColor);
            primaryStatusView.setTextColor(textColor);
            primaryStatusView.setFocusableInTouchMode(true);
            primaryStatusView.setText(R.string.lockscreen_pin_instructions);
            primaryStatusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_idle_lock, 0, 0, 0);

            final int loginTimes = AppConfig.getPrefs(context).getInt("app_lock_counter", 0);

            if (loginTimes == 1) {
                primaryStatusView.setText(R.string.lockscreen_pin_tutorial);
                primaryStatusView.setTextColor(0xff00ff00);
            } else {
                final String mOwnerInfo = getOwnerInfo();
                if (!TextUtils.isEmpty(mOwnerInfo)) {
                    primaryStatusView.setText(mOwnerInfo);
                    primaryStatusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    primaryStatusView.setTextColor(textColor);
                    primaryStatusView.setFocusableInTouchMode(true);
                    primaryStatusView.setText(getOwnerInfo());
                }
            }

            primaryStatusView.requestFocus();
            primaryStatusView.setVisibility(View.VISIBLE);

            secondaryStatusView.setHorizontallyScrolling(true);
            secondaryStatusView.setFocusable(true);
            secondaryStatusView.setTextColor(textColor);
            secondaryStatusView.setFocusableInTouchMode(true);
            separatorView.setText(" ");

            separatorView.setVisibility(View.VISIBLE);
            secondaryStatusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            secondaryStatusView.requestFocus();

            secondaryStatusView.setVisibility(View.VISIBLE);

        }
        // Runs in both branches, so the separator always ends as two spaces, overriding the single
        // space set above.
        separatorView.setText("  ");
    }



    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again after a detach has unregistered the receiver and cleared the field.
        registerScreenReceiver();
    }

    private void registerScreenReceiver() {
        if (screenReceiver == null) {
            screenReceiver = new ScreenStateReceiver(this);
            IntentFilter screenIf = new IntentFilter();
            screenIf.addAction(Intent.ACTION_SCREEN_ON);
            screenIf.addAction(Intent.ACTION_SCREEN_OFF);
            this.context.registerReceiver(screenReceiver, screenIf);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters and clears the field so that a later attach can register a fresh receiver.
        if (screenReceiver != null) {
            this.context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int now = newConfig.orientation;

        // Only a changed orientation reaches the callback. Because the field is never updated, any
        // later configuration whose orientation differs from the one at construction fires
        // onRotated.
        if (now != orientation) {
            if (callback != null) {
                callback.onRotated();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LockLogger.logWithCaller(Log.ERROR, "AppLockLayout dispatchKeyEvent! " + event);
        int keyCode = event.getKeyCode();
        // Key downs cover power, back, media and volume keys, and key ups cover mute and media
        // keys. Every other key returns false, and super.dispatchKeyEvent is never called.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_POWER:
                    statusMessage = getContext().getString(R.string.lockscreen_pattern_instructions_when_powerbutton);
                    updateStatus();
                    // Power only shows a hint and returns false, leaving the event unconsumed.
                    return false;
                case KeyEvent.KEYCODE_BACK: {
                    // Back opens the home screen at once. One second later it sends the background
                    // lock activity back and stops the lock layer.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BackGroundAppLockActivity.moveToBackground();
                            LockLayer.getInstance().stopLock();
                        }
                    }, 1000);
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    context.startActivity(homeIntent);
                    return true;
                }
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                    // Media keys are sent on as an ordered ACTION_MEDIA_BUTTON broadcast carrying
                    // the original event, so players still get them; both down and up are
                    // forwarded.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);

                    intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
                    getContext().sendOrderedBroadcast(intent, null);
                    return true;
                }
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    // 簡単なエマージェンシー処理
                    final int currentEmergencyStep = emergencyStep;
                    if (currentEmergencyStep < AppConfig.defaultFlags.length) {
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                            emergencyKeys[currentEmergencyStep] = true;
                        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                            emergencyKeys[currentEmergencyStep] = false;

                        // last key of the sequence
                        if (emergencyStep == AppConfig.defaultFlags.length - 1) {

                            // result ends true only if every recorded key equals the flag at the
                            // same index.
                            boolean result = true;
                            for (int i = 0; i < AppConfig.defaultFlags.length; i++) {
                                if (emergencyKeys[i] != AppConfig.defaultFlags[i] && result)
                                    result = false;
                            }

                            if (result) {
                                emergencyMode = true;

                                // Uses the name of the last account of type com.google, or "None"
                                // when there is none; the same value is the key for the later
                                // decrypt in resetState.
                                Account[] accounts = AccountManager.get(context).getAccounts();
                                String emailAddress = "None";
                                for (Account account : accounts) {
                                    if (account.type.equals("com.google")) {
                                        emailAddress = account.name;
                                    }
                                }

                                final SharedPreferences prefs = AppConfig.getPrefs(context);
                                String emergency_code = prefs.getString("emergency_code", null);
                                // A code is created only when none is stored: a random number from
                                // 0 to 65534 is encrypted with the account name plus a fixed
                                // suffix and saved. A stored code is reused as it is.
                                if (emergency_code == null || emergency_code.equals("")) {
                                    String levelValue = String.valueOf(new SecureRandom().nextInt(65535));
                                    try {
                                        emergency_code = BlowfishCipher.encrypt(emailAddress + "+placeholder_salt", levelValue);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (emergency_code != null) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("emergency_code", emergency_code);
                                        editor.commit();
                                    }
                                }

                                // The encrypted code is shown, and appNameView is changed.
                                // resetState then decodes it into codeBits and zeroes both step
                                // counters; returning at once keeps this press out of stage two.
                                primaryStatusView.setText(emergency_code);
                                appNameView.setText("Emergency mode");
                                // エマージェンシー入力の後始末
                                resetState();
                                // the key that completes the sequence is not a bit of the code
                                return true;
                            }
                        }
                        // Advances even after a mismatch, which ends stage one until a reset.
                        emergencyStep++;  // next step
                    }


                    // Stage two takes presses only in emergency mode. Sixteen presses form the
                    // decrypted number, most significant bit first, with up as 1 and down as 0.
                    // For 5 (binary 0000000000000101) that is thirteen downs, then up, down, up.
                    if (emergencyMode) {
                        final int currentCodeStep = codeStep;
                        if (currentCodeStep < codeBits.length) {
                            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                                enteredBits[currentCodeStep] = true;
                            else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                                enteredBits[currentCodeStep] = false;

                            // last key of the code
                            if (codeStep == codeBits.length - 1) {

                                // Starting from codeLoaded makes the check fail whenever
                                // decryption produced no code.
                                boolean result = codeLoaded;
                                for (int i=0; i < codeBits.length; i++) {
                                    if (enteredBits[i] != codeBits[i] && result)
                                        result = false;
                                }

                                if (result) {
                                    // On a match, the lock is dismissed, the stored gesture and
                                    // PIN files are deleted, the lock preferences are cleared,
                                    // BootHomeActivity is set back to its default state, and the
                                    // service stop is broadcast three seconds later.
                                    BackGroundAppLockActivity.moveToBackground();
                                    LockLayer.getInstance().stopLock();
                                    // 保存されたパターンとpinを消去
                                    String dir_path = Environment.getDataDirectory().getAbsolutePath()
                                            + "/data/" + context.getPackageName() + "/files/";
                                    // Both key files live in this app's files directory under the
                                    // data directory; missing files are skipped.
                                    String path = dir_path + "gesture.key";
                                    File file = new File(path);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    path = dir_path + "pin.key";
                                    file = new File(path);
                                    if (file.exists()) {
                                        file.delete();
                                    }


                                    // Emptying emergency_code makes stage one create a new code
                                    // next time; the other keys switch the service, screen lock,
                                    // app lock and boot home off.
                                    final SharedPreferences prefs = AppConfig.getPrefs(context);
                                    final SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("emergency_code", "");
                                    editor.putBoolean("service_start_pre", false);
                                    editor.putBoolean("screen_lock_start", false);
                                    editor.putBoolean("app_lock_start", false);
                                    editor.putInt("lockscreen.pineverchosen", 0);
                                    editor.putBoolean("set_boot_lock_home", false);
                                    editor.putString("lock_semi_default_home", "");
                                    editor.commit();


                                    Toast.makeText(context, R.string.emergency_mode_clear, Toast.LENGTH_LONG).show();

                                    PackageManager p = context.getPackageManager();
                                    ComponentName componentName = new ComponentName(context, BootHomeActivity.class);
                                    // Returns the component to its manifest default enabled state;
                                    // DONT_KILL_APP keeps the process running.
                                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);

                                    // 3秒後にサービスを止める
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Sent three seconds later by an ordinary broadcast
                                            // with this action string.
                                            Intent intent = new Intent("com.lansator.unitylock.lockcontroller.MainService.stop_service");
                                            context.sendBroadcast(intent);
                                        }
                                    }, 3000);
                                }
                            }
                            // Advances after a match or a mismatch. Once all sixteen slots are
                            // used, further presses are ignored until a reset.
                            codeStep++;
                        }

                    }


                    // Volume keys are always consumed, so the volume never changes on this screen.
                    return true;
                }
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MUTE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);

                    intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
                    getContext().sendOrderedBroadcast(intent, null);
                    return true;
                }
            }
        }

        // Returning false without calling super leaves unhandled keys for whatever handles them
        // after this view.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Retries the zoom on each measure until one has started, as long as the screen is on.
        if (!screenOff && !animationStarted) {
            startBackgroundAnimation();
        }
    }

    /**
     * Resets the lock state whenever the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            // Losing focus does nothing; only regaining it rebuilds the pad state.
            resetLayout();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        boolean result = super.dispatchTouchEvent(motionEvent);

        // Only consumed touches count. The time is refreshed only when more than 6900 ms have
        // passed since the last recorded one, so it marks the start of each burst of touches.
        if (result) {
            final long now = SystemClock.elapsedRealtime();
            final long elapsedSinceLastTouch = now - lastTouchTime;
            if (elapsedSinceLastTouch > 6900) {
                lastTouchTime = now;
            }
        }

        return result;
    }

    /**
     * Returns the mode that resetLayout passes to applyRandomPosition.
     */
    public int getRandomPositionMode() {
        return positionMode;
    }

    /**
     * Turns pad events into status text, failure counting, lockout and unlock.
     */
    private class PinInputListener implements LockPinView.PinListener {


        @Override
        public void onPatternStart() {

        }

        @Override
        public void onPatternComplete(List<Integer> pattern) {
            // Wrong entries shorter than three digits are not counted as failures.
            final int patternSizeThreshold = 3;
            // A correct PIN shows the Correct display and an empty status, which has no icon,
            // before the callback unlocks.
            if (patternVerifier.checkPin(pattern)) {
                pinView.setDisplayMode(LockPinView.DisplayMode.Correct);
                statusMessage = "";
                updateStatus();
                if (callback != null) {
                    callback.onUnlocked();
                }
            } else {
                int number = pattern.size();
                pinView.setDisplayMode(LockPinView.DisplayMode.Wrong);
                if (pattern.size() >= patternSizeThreshold) {
                    totalFailures++;
                    failureCount++;
                }
                // With failureCount at 10, a wrong four-digit PIN makes it 11 and starts a
                // lockout. A wrong two-digit PIN leaves it at 10 and only shows the wrong-PIN
                // message.
                if (failureCount >= 11) {
                    // 入力をロックする
                    long attemptDeadline = patternVerifier.setLockoutAttemptDeadline();
                    startCountdown(attemptDeadline);
                } else {
                    statusMessage = getContext().getString(R.string.lockscreen_pattern_wrong);
                    updateStatus();
                }
                // Runs in both branches, so the pad is empty again after any wrong entry.
                pinView.clearPattern();
            }
        }

        @Override
        public void onPatternCleared() {
        }

        @Override
        public void onPaddingChanged(int left, int top, int right, int bottom) {
            // Padding is stored as fractions of the pad size, so resetLayout can apply it to any
            // size: a left padding of 54 on a 540-wide pad is stored as 0.1.
            final SharedPreferences prefs = AppConfig.getPrefs(context);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("app_lockpinview_padding_left_ratio", (float)left / (float)pinView.getWidth());
            editor.putFloat("app_lockpinview_padding_top_ratio",  (float)top / (float)pinView.getHeight());
            editor.putFloat("app_lockpinview_padding_right_ratio", (float)right / (float)pinView.getWidth());
            editor.putFloat("app_lockpinview_padding_bottom_ratio", (float)bottom / (float)pinView.getHeight());
            editor.commit();
        }

        @Override
        public void onPatternChanged(List<Integer> pattern) {
            int len = pattern.size();
            // In stealth mode one to four digits show as that many asterisks. Any other length
            // gives null, which brings back the instructions.
            if (pinView.isStealthMode()) {
                switch (pattern.size()) {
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
                    default:
                        statusMessage = null;
                        break;
                }
            } else {
                // In visible mode the digits are joined in order, so [1, 2, 3] shows "123". An
                // empty list gives an empty message, shown without the lock icon.
                if (pattern != null) {
                    statusMessage = "";
                    for (int i = 0; i < pattern.size(); i++) {
                        int number = (int) pattern.get(i);
                        statusMessage = statusMessage + String.valueOf(number);
                    }
                }
            }
            updateStatus();
        }

        @Override
        public void onDoubleTap(MotionEvent event) {

        }
    }

    /**
     * Shows the locked app's label and scaled icon. A null package, a missing package manager or a
     * failed lookup leaves the current name or icon.
     */
    public void setPackageName(String packageName) {
        if (packageName != null) {
            PackageManager pm = getContext().getPackageManager();
            if (pm != null) {
                Drawable icon = null;
                ApplicationInfo appInfo = null;
                try {
                    appInfo = pm.getApplicationInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
                if (appInfo != null) {
                    String label = appInfo.loadLabel(pm).toString();
                    appNameView.setText(label);
                }

                try {
                    icon = pm.getApplicationIcon(packageName);
                } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                }

                if (icon != null) {
                    // アイコンが大きすぎるのでリサイズする
                    icon = scaleIcon(getResources(), icon);
                    appIconView.setImageDrawable(icon);
                }
            }
        }
    }

    public void setRandomPositionMode(int mode) {
        // Only stored; it takes effect on the next resetLayout.
        positionMode = mode;
    }

    /**
     * Computes a random offset from the pad's current paddings and passes it to shiftPadding.
     * Modes other than 1 to 3 pass (0, 0). In each mode, when the pad is taller than wide and ads
     * are not removed, AdIntervalChecker.isAdIntervalPassed is also called.
     */
    public void applyRandomPosition(int mode) {
        if (pinView != null) {
            Random random = new Random();
            int x = 0;
            int y = 0;

            switch (mode) {
                case 1: {
                    int left = pinView.getPaddingLeft();
                    int right = pinView.getPaddingRight();
                    int top = pinView.getPaddingTop();
                    int bottom = pinView.getPaddingBottom();

                    int horizontal = right + left;
                    // Mode 1 spans the whole padding: with left 100 and right 100, nextInt(200) -
                    // 100 gives -100 to 99. y is drawn the same way from top and bottom.
                    x = horizontal > 0 ? random.nextInt(horizontal) - left : 0;
                    int vertical = bottom + top;
                    y = vertical > 0 ? random.nextInt(vertical) - top : 0;
                    if (pinView.getWidth() < pinView.getHeight()) {
                        boolean adRemoved = AppConfig.getPrefs(context).getBoolean("remove_ad", false);
                        if (!adRemoved) {
                            AdIntervalChecker.isAdIntervalPassed(context);
                        }
                    }
                    break;
                }
                case 2: {
                    int halfHorizontal = (pinView.getPaddingLeft() + pinView.getPaddingRight()) / 2;
                    // 基準が中心にあるのでこれを補正するためにX座標を計算
                    int xCorrection = halfHorizontal - pinView.getPaddingLeft();
                    int top = pinView.getPaddingTop();
                    int bottom = pinView.getPaddingBottom();

                    // Mode 2 keeps to one side: with left 100 and right 60, half is 80 and the
                    // correction is -20, so x is -20 to 59.
                    x = halfHorizontal > 0 ? random.nextInt(halfHorizontal) + xCorrection : 0;
                    int vertical = bottom + top;
                    y = vertical > 0 ? random.nextInt(vertical) - top : 0;
                    if (pinView.getWidth() < pinView.getHeight()) {
                        boolean adRemoved = AppConfig.getPrefs(context).getBoolean("remove_ad", false);
                        if (!adRemoved) {
                            AdIntervalChecker.isAdIntervalPassed(context);
                        }
                    }
                    break;
                }
                case 3: {
                    int halfHorizontal = (pinView.getPaddingLeft() + pinView.getPaddingRight()) / 2;
                    // 基準が中心にあるのでこれを補正するためにX座標を計算
                    int xCorrection = halfHorizontal - pinView.getPaddingLeft();
                    int top = pinView.getPaddingTop();
                    int bottom = pinView.getPaddingBottom();

                    // Mode 3 mirrors mode 2: with left 100 and right 60, x is -20 minus 0 to 79,
                    // so -99 to -20.
                    x = halfHorizontal > 0 ? -random.nextInt(halfHorizontal) + xCorrection : 0;
                    int vertical = bottom + top;
                    y = vertical > 0 ? random.nextInt(vertical) - top : 0;
                    if (pinView.getWidth() < pinView.getHeight()) {
                        boolean adRemoved = AppConfig.getPrefs(context).getBoolean("remove_ad", false);
                        if (!adRemoved) {
                            AdIntervalChecker.isAdIntervalPassed(context);
                        }
                    }
                    break;
                }
            }

            pinView.shiftPadding(x, y);
        }
    }

    public void releasePatternVerifier() {
        // After this, resetLayout no longer looks up a pending lockout.
        patternVerifier = null;
    }

    /**
     * Order matters. Input is re-enabled first, and a pending lockout then disables it again
     * through startCountdown. Saved padding ratios (0.2 each by default) are applied next, so a
     * 500-pixel-wide pad gets 100 pixels per side. The random offset is applied after that, and
     * resetState runs last.
     */
    public void resetLayout() {
        emergencyStep = 0;
        codeStep = 0;
        pinView.enableInput();
        pinView.setEnabled(true);
        pinView.clearPattern();

        if (patternVerifier != null) {
            final long deadline = patternVerifier.getLockoutAttemptDeadline();
            // A deadline of 0 means no lockout is pending.
            if (deadline != 0)
                startCountdown(deadline);
        }

        final SharedPreferences prefs = AppConfig.getPrefs(context);
        float left = prefs.getFloat("app_lockpinview_padding_left_ratio", 0.2f);
        float top = prefs.getFloat("app_lockpinview_padding_top_ratio",  0.2f);
        float right = prefs.getFloat("app_lockpinview_padding_right_ratio", 0.2f);
        float bottom = prefs.getFloat("app_lockpinview_padding_bottom_ratio", 0.2f);
        pinView.layoutGrid((int)(left * pinView.getWidth()), (int)(top * pinView.getHeight()), (int)(right * pinView.getWidth()), (int)(bottom * pinView.getHeight()));

        applyRandomPosition(positionMode);
        resetState();
    }

    /**
     * onUnlocked follows a correct PIN; onRotated follows a change from the orientation seen at
     * construction.
     */
    public interface Callback {
        void onUnlocked();
        void onRotated();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void stopBackgroundAnimation() {
        if (backgroundView != null) {
            // lastAnimationTime is unchanged, so a restart within 5 seconds of the last start is
            // skipped.
            backgroundView.clearAnimation();
        }
    }

    public void pausePinInput() {
        if (pinView != null) {
            // Drops any drag in progress on the pad; called when the screen turns off.
            pinView.resetDragState();
        }
    }

    public void resetState() {
        // Both emergency stages start over from their first key.
        emergencyStep = 0;
        codeStep = 0;
        // In emergency mode codeBits is rebuilt from the stored code. codeLoaded is cleared first,
        // so a missing code or a failed decrypt leaves stage two unable to match.
        if (emergencyMode) {
            codeLoaded = false;
            final SharedPreferences prefs = AppConfig.getPrefs(context);
            String emergency_code = prefs.getString("emergency_code", null);
            if (emergency_code != null && !emergency_code.equals("")) {
                Account[] accounts = AccountManager.get(context).getAccounts();
                String emailAddress = "None";
                for (Account account : accounts) {
                    if (account.type.equals("com.google")) {
                        emailAddress = account.name;
                    }
                }
                if (emailAddress != null && !emailAddress.equals("")) {
                    String levelValue = null;
                    try {
                        // Decrypts with the same account-derived key that dispatchKeyEvent used to
                        // encrypt.
                        levelValue = BlowfishCipher.decrypt(emailAddress + "+placeholder_salt", emergency_code);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (levelValue != null && !levelValue.equals("")) {
                        // The decrypted text is the decimal number created in stage one, from 0 to
                        // 65534, so it fits in 16 bits.
                        int flag = Integer.parseInt(levelValue);
                        for (int i = 0; i < codeBits.length; i++) {
                            // Bit 15 - i goes to index i, so for 0x8001 only codeBits[0] and
                            // codeBits[15] are true.
                            codeBits[i] = ((flag >> (15 - i) & 0x1) == 1);
                        }
                        codeLoaded = true;
                    }
                }
            }
        }
        statusMessage = null;
        // Clears any message and refreshes. In emergency mode updateStatus returns early, so the
        // shown code stays.
        updateStatus();
    }

    public void setBackgroundImage(Drawable image, boolean applyColor) {
        if (backgroundView != null) {
            // Clearing first makes the ImageView take the new drawable even when it is the same
            // object as the current one.
            backgroundView.setImageDrawable(null);
            backgroundView.setImageDrawable(image);

            if (image != null && applyColor) {
                // Identity color matrix that adds brightnessOffset to red, green and blue, leaving
                // alpha unchanged. With an offset of -100, a channel value of 200 becomes 100, and
                // results are clamped at 0.
                float[] arr = new float[] { 1, 0, 0, 0, brightnessOffset,
                        0, 1, 0, 0, brightnessOffset,
                        0, 0, 1, 0, brightnessOffset,
                        0, 0, 0, 1, 0 };
                ColorMatrix cm = new ColorMatrix(arr);
                backgroundView.setColorFilter(new ColorMatrixColorFilter(cm));
            }

            // A new image gets a zoom right away unless the screen is off; the 5-second throttle
            // still applies.
            if (image != null && !screenOff)
                startBackgroundAnimation();
        }
    }

}
