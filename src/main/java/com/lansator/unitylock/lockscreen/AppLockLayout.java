/*
 * A pattern lock screen shown over a locked app. It inflates a portrait or landscape layout, reads
 * colours, animation and layout settings from AppConfig preferences, and hands each drawn pattern
 * to PatternLockUtils, reporting success through AppLockLayoutListener. Wrong patterns of three or
 * more cells count toward a lockout that disables input behind a countdown. Volume keys drive a
 * two-stage emergency path: a fixed up/down sequence shows the stored emergency code, and entering
 * sixteen code bits clears the lock settings and stops the lock. The constructor registers a
 * screen receiver that release() must unregister.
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
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.BackGroundAppLockActivity;
import com.lansator.unitylock.lockcontroller.BlowfishCipher;
import com.lansator.unitylock.lockcontroller.BootHomeActivity;
import com.lansator.unitylock.lockcontroller.LockLayer;
import com.lansator.unitylock.lockcontroller.LockLogger;
import com.lansator.unitylock.patternlock.LockPatternView;
import com.lansator.unitylock.patternlock.PatternLockUtils;
import com.lansator.unitylock.settings.AppConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * App lock with a pattern: the pattern twin of AppLockLayout2, built by LockLayer when
 * lock_screen_type is "0".
 */
public class AppLockLayout extends LinearLayoutWithDefaultTouchRecepient {

    // used to verify the pattern.
    private PatternLockUtils patternVerifier;

    // true once the emergency key sequence was entered
    private boolean emergencyMode = false;

    // index of the next key in the emergency sequence
    private int emergencyStep = 0;

    // true: volume up, false: volume down
    private boolean[] emergencyKeys = new boolean[AppConfig.defaultFlags.length];

    /**
     * Sixteen bits of the decrypted emergency code, most significant bit first; true means volume
     * up.
     */
    private final boolean[] codeBits = new boolean[16];

    // true once codeBits holds a decoded emergency code
    private boolean codeLoaded = false;

    /**
     * Volume keys pressed in emergency mode, compared against codeBits once all sixteen are in.
     */
    private boolean[] enteredBits = new boolean[codeBits.length];

    // index of the next key in the emergency code
    private int codeStep = 0;

    /**
     * The Context given to the constructor. screenReceiver is registered on it, and release()
     * unregisters it from the same one.
     */
    private Context context;

    /**
     * Counted wrong attempts since the last lockout. Reaching 11 starts a countdown, and the
     * countdown's end sets this back to 0.
     */
    private int failureCount = 0;
    /**
     * Running total of counted wrong attempts, which keeps growing across lockouts.
     */
    private int totalFailures = 0;

    /**
     * A message shown in place of the instructions. null restores the default instruction or memo
     * display, and "" shows an empty line with no lock icon.
     */
    private String statusMessage = null;

    private LockPatternView patternView;
    private TextView primaryStatusView;
    private TextView separatorView;
    private TextView secondaryStatusView;
    private TextView appNameView;
    private ImageView appIconView;

    /**
     * Receives rotation and unlock events. It may be null, so every call site checks it.
     */
    private AppLockLayoutListener listener = null;

    // position mode 0: none, 1: random, 2 and 3: random on one side
    private int positionMode = 1;

    /**
     * ARGB colour applied to the app name and status lines; white unless the preference is set.
     */
    private int textColor = 0xffffffff;

    /**
     * Registered in the constructor and cleared only by release().
     */
    private BroadcastReceiver screenReceiver = null;

    private ImageView backgroundView = null;
    private AnimationPivot animationPivot = AnimationPivot.NoAnimation;
    /**
     * Length of one background zoom in ms. The constructor sets it to 20200 - speed*200, so speed
     * 50 gives 10200 ms and speed 100 gives 200 ms.
     */
    private int animationDuration = 10000;
    /**
     * Wall-clock time the last zoom started, used to start at most one every 5 s.
     */
    private long lastAnimationTime = 0;
    /**
     * True between screen-off and screen-on, so onMeasure and setBackgroundImage don't start the
     * zoom while dark.
     */
    private boolean screenOff = false;
    /**
     * Set once a zoom starts, so onMeasure, which runs on every layout pass, starts it only the
     * first time.
     */
    private boolean animationStarted = false;

    /**
     * Offset added to red, green and blue of the background. It is brightness - 255, so full
     * brightness gives 0 and 55 gives -200.
     */
    private float brightnessOffset = 0.0f;

    /**
     * Clears a wrong pattern 2 s after it's shown. It is removed when a new pattern starts, so it
     * can't wipe the new one.
     */
    private Runnable resetPatternRunnable = new Runnable() {
        @Override
        public void run() {
            patternView.reset();
        }
    };

    /**
     * Holds the layout weakly, so the registered receiver doesn't keep the view alive. Events that
     * arrive after the layout is collected are ignored.
     */
    private static class ScreenStateReceiver extends BroadcastReceiver {
        private WeakReference<AppLockLayout> ownerRef;

        public ScreenStateReceiver(AppLockLayout owner) {
            ownerRef = new WeakReference<AppLockLayout>(owner);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLockLayout alpv = ownerRef.get();
            if (alpv == null) {
                return;
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                alpv.screenOff = false;
                // Screen-on restarts the zoom, subject to the 5 s gate in
                // startBackgroundAnimation.
                alpv.startBackgroundAnimation();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                alpv.screenOff = true;
                alpv.stopBackgroundAnimation();
                // a half-drawn pattern or a position/size edit ends with the screen
                alpv.patternView.endChangeMode();
                alpv.patternView.reset();
            }
        }
    }

    // アニメーションの基準点
    private enum AnimationPivot {
        /**
         * Order matters: the pivot preference is an index into values(), so 0 is NoAnimation and
         * 10 is Random.
         */
        NoAnimation, Center, LeftTop, TopCenter, RightTop, LeftCenter, RightCenter, LeftBottom, BottomCenter, RightBottom, Random
    }

    /**
     * Orientation at construction time. A later change is only reported through onRotated; this
     * layout stays inflated for the old one.
     */
    private int orientation;

    /**
     * @param context         The context.
     * @param patternVerifier Used to lookup pattern state, and ask for unlock
     */
    public AppLockLayout(Context context, Configuration configuration, PatternLockUtils patternVerifier, int totalFailures) {
        super(context);
        this.context = context;
        this.patternVerifier = patternVerifier;

        this.totalFailures = totalFailures;
        // Resumes mid-cycle toward the next lockout. For example, 25 earlier failures leave 25 %
        // 11 = 3 already counted.
        failureCount = totalFailures % 11;

        final SharedPreferences prefs = AppConfig.getPrefs(context);
        // 言語変更
        if (prefs.getBoolean("change_to_english", false)) {
            // Switching the shared resources to English before inflating makes the inflated
            // strings English.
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
        // An index at or past the enum's length keeps the default NoAnimation.
        if (pivotType < AnimationPivot.values().length)
            animationPivot = AnimationPivot.values()[pivotType];
        // アニメーション速度
        animationDuration = 20200 - prefs.getInt("app_lock_bg_animation_speed", 50) * 200;
        // 明るさ
        brightnessOffset = (float) (prefs.getInt("app_lock_bg_brightness", 255) - 255);

        orientation = configuration.orientation;

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout resource is picked once, from the orientation at construction.
        inflater.inflate(orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.app_lock_unlock_pattern_landscape : R.layout.app_lock_unlock_pattern_portrait, this, true);

        appNameView = (TextView) findViewById(R.id.app_name);
        appIconView = (ImageView) findViewById(R.id.app_icon);
        // These default icon and name stay until setPackageName replaces them with the locked
        // app's.
        appIconView.setImageResource(R.drawable.ic_unitylock_icon);
        appNameView.setText(R.string.app_name_main);

        primaryStatusView = (TextView) findViewById(R.id.status1);
        separatorView = (TextView) findViewById(R.id.statusSep);
        secondaryStatusView = (TextView) findViewById(R.id.status2);

        // Selected views let a marquee ellipsize, if the layout sets one, scroll.
        primaryStatusView.setSelected(true);
        secondaryStatusView.setSelected(true);

        // Runs before patternView is looked up, which is fine because it only touches the text
        // views bound above. It also zeroes both volume-key counters.
        reloadEmergencyState();

        patternView = (LockPatternView) findViewById(R.id.lockPattern);
        // Touches on the layout that hit no child are routed to the pattern view.
        setDefaultTouchRecepient(patternView);
        // No saved state, so a recreated view starts with an empty pattern.
        patternView.setSaveEnabled(false);
        patternView.setFocusable(false);
        patternView.setOnPatternListener(new PatternListener());
        // Stealth mode hides the drawn path; it is on when the visible-pattern preference is off.
        patternView.setInStealthMode(!prefs.getBoolean("app_lock_visible_pattern_pin", true));
        patternView.setTactileFeedbackEnabled(prefs.getBoolean("app_lock_tactile_feedback", false));
        patternView.setColors(prefs.getInt("app_lock_tile_color", 0), prefs.getInt("app_lock_tile_edge_color", 0));
        // 2: the app_lock_pattern_color_* colours
        patternView.setPatternColorType(2);
        // 座標と大きさの変更モード
        patternView.setDisablePosSizeChangeMode(prefs.getBoolean("app_lock_disable_pos_size_edit", false));

        // Lets this layout take focus in touch mode so it can receive key events.
        setFocusableInTouchMode(true);

        // Read once here: 0 none, 1 anywhere, 2 and 3 one side. applyRandomPosition applies it on
        // every focus gain.
        positionMode = Integer.parseInt(prefs.getString("app_lock_position_mode", "0"));

        backgroundView = (ImageView) findViewById(R.id.imageViewBackground);

        // Always null at this point. Because registration happens only here, release() is the only
        // matching unregister.
        if (screenReceiver == null) {
            screenReceiver = new ScreenStateReceiver(this);
            IntentFilter screenIf = new IntentFilter();
            screenIf.addAction(Intent.ACTION_SCREEN_ON);
            screenIf.addAction(Intent.ACTION_SCREEN_OFF);
            this.context.registerReceiver(screenReceiver, screenIf);
        }

        animationStarted = false;
    }

    /**
     * Returns the memo only when the memo preference is enabled, otherwise "". updateStatusText
     * shows a non-empty result in place of the instructions.
     */
    private String getOwnerInfo() {
        SharedPreferences prefs = AppConfig.getPrefs(context);
        if (prefs.getBoolean("app_lock_memo_enabled", false))
            return prefs.getString("app_lock_memo", "");
        else
            return "";
    }

    /**
     * Blocks input until attemptDeadline, an elapsedRealtime value in ms. It ticks the remaining
     * seconds into the status every second, then re-enables input and zeroes failureCount so the
     * next 11 counted misses lock again.
     */
    private void startCountdown(long attemptDeadline) {
        patternView.reset();
        // disable input while the timer counts down
        patternView.setEnabled(false);
        long nowElapsedRealtime = SystemClock.elapsedRealtime();

        // With 30000 ms left, the status reads 30, 29 and so on. A deadline already past gives a
        // non-positive duration, so the timer finishes at once and input is re-enabled.
        new CountDownTimer(attemptDeadline - nowElapsedRealtime, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 29999 ms shows as 29.
                int secondsCountdown = (int) (millisUntilFinished / 1000);
                statusMessage = getContext().getString(R.string.lockscreen_too_many_failed_attempts_countdown, secondsCountdown);
                updateStatusText();
            }

            @Override
            public void onFinish() {
                patternView.setEnabled(true);
                statusMessage = getContext().getString(R.string.lockscreen_pattern_instructions_again);
                updateStatusText();
                failureCount = 0;
            }
        }.start();
    }

    /**
     * Zooms the background from 1.0 to 1.2 around a pivot chosen from animationPivot, at most once
     * every 5 s. If width and height are both 0 it does nothing and leaves animationStarted false,
     * so a later onMeasure tries again.
     */
    private void startBackgroundAnimation() {
        if (backgroundView != null) {
            float pivotx, pivoty;
            int w = backgroundView.getWidth();
            int h = backgroundView.getHeight();

            // AnimationPivotを設定
            AnimationPivot pivot = animationPivot;
            if (pivot == AnimationPivot.Random) {
                int pivotNum = AnimationPivot.values().length;
                // Math.random()*11 - 3 lies in [-3, 8); truncating toward zero and adding 1 gives
                // indexes -2 to 8. Negatives and 0 become NoAnimation; 1 to 8 are Center through
                // BottomCenter. For example, 0.5 gives 2.5, then 2, then 3, which is TopCenter.
                // Random itself is never picked.
                int pivotRandom = (int) (Math.random() * pivotNum - 3) + 1;
                if (pivotRandom < pivotNum && pivotRandom >= 0)
                    pivot = AnimationPivot.values()[pivotRandom];
                else
                    pivot = AnimationPivot.NoAnimation;
            }

            // One non-zero side is enough to build a pivot.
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
                    // A call within 5 s of the last start does nothing, even if the zoom was
                    // cleared at screen-off in between.
                    lastAnimationTime = System.currentTimeMillis();
                    backgroundView.clearAnimation();
                    // The pivot values are absolute pixels within the view.
                    ScaleAnimation animation = new ScaleAnimation(1, 1.2f, 1, 1.2f, pivotx, pivoty);
                    // fillAfter keeps the final 1.2 frame after the single run ends.
                    animation.setFillAfter(true);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setDuration(animationDuration);
                    animation.setRepeatCount(0);
                    // Disables the drawing cache for this layout's children while the background
                    // animates.
                    setAnimationCacheEnabled(false);
                    backgroundView.startAnimation(animation);
                    animationStarted = true;
                }
            }
        }
    }

    /**
     * Clears the zoom. animationStarted stays true, so onMeasure won't restart it; only screen-on
     * or setBackgroundImage will.
     */
    private void stopBackgroundAnimation() {
        if (backgroundView != null) {
            backgroundView.clearAnimation();
        }
    }

    /**
     * Two displays. With statusMessage set, it shows only that message in the primary line, with a
     * lock icon unless the message is empty. With null, it shows the instructions plus the
     * separator and secondary line; the instructions give way to the tutorial in green when the
     * counter is 1, or to the memo when one is set. It returns at once in emergency mode, so the
     * shown code isn't overwritten.
     */
    public void updateStatusText() {
        if (emergencyMode) {
            return;
        }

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
            primaryStatusView.setHorizontallyScrolling(true);
            primaryStatusView.setFocusable(true);

            appNameView.setTextColor(textColor);
            primaryStatusView.setTextColor(textColor);
            primaryStatusView.setFocusableInTouchMode(true);
            primaryStatusView.setText(R.string.lockscreen_pattern_instructions);
            primaryStatusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_idle_lock, 0, 0, 0);

            // This counter is only read here; the value 1 selects the tutorial text.
            final int loginTimes = AppConfig.getPrefs(context).getInt("app_lock_counter", 0);

            if (loginTimes == 1) {
                primaryStatusView.setText(R.string.lockscreen_pattern_tutorial);
                primaryStatusView.setTextColor(0xff00ff00);
            } else {
                final String mOwnerInfo = getOwnerInfo();
                if (!TextUtils.isEmpty(mOwnerInfo)) {
                    primaryStatusView.setText(mOwnerInfo);
                    // The memo replaces the instructions and drops the lock icon.
                    primaryStatusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }

            primaryStatusView.requestFocus();
            primaryStatusView.setVisibility(View.VISIBLE);

            secondaryStatusView.setHorizontallyScrolling(true);
            secondaryStatusView.setFocusable(true);
            secondaryStatusView.setTextColor(textColor);
            secondaryStatusView.setFocusableInTouchMode(true);
            separatorView.setVisibility(View.VISIBLE);
            secondaryStatusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // The secondary line requests focus last, so it ends up holding focus.
            secondaryStatusView.requestFocus();

            secondaryStatusView.setVisibility(View.VISIBLE);
        }
        // Runs for both branches.
        separatorView.setText("  ");
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Compared against the construction-time orientation, not the last reported one.
        if (newConfig.orientation != orientation && listener != null) {
            listener.onRotated();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Never calls super, so child views get no key events through this method.
        LockLogger.logWithCaller(Log.ERROR, "AppLockLayout dispatchKeyEvent! " + event);
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_POWER:
                    statusMessage = getContext().getString(R.string.lockscreen_pattern_instructions_when_powerbutton);
                    updateStatusText();
                    // Power shows a hint but returns false, so the event is not consumed here.
                    return false;
                case KeyEvent.KEYCODE_BACK: {
                    // Home is launched now, and 1 s later the lock activity is moved back and
                    // LockLayer stops. The back key is consumed.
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
                    // Media keys are passed on as an ordered ACTION_MEDIA_BUTTON broadcast
                    // carrying the original event.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                    intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
                    getContext().sendOrderedBroadcast(intent, null);
                    return true;
                }
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    // 簡単なエマージェンシー処理
                    if (emergencyStep < AppConfig.defaultFlags.length) {
                        // Each press fills the next slot. The whole sequence is compared only at
                        // the last slot, so a wrong early press isn't noticed until then.
                        emergencyKeys[emergencyStep] = (keyCode == KeyEvent.KEYCODE_VOLUME_UP);

                        // last key of the sequence
                        if (emergencyStep == AppConfig.defaultFlags.length - 1) {
                            boolean result = true;
                            for (int i = 0; i < AppConfig.defaultFlags.length; i++) {
                                if (emergencyKeys[i] != AppConfig.defaultFlags[i])
                                    result = false;
                            }

                            if (result) {
                                // From here on, volume presses feed the code, and updateStatusText
                                // leaves the text alone.
                                emergencyMode = true;

                                String emailAddress = "None";
                                // Takes the last account of that type, or "None" if there is none.
                                // reloadEmergencyState repeats this lookup to build the decryption
                                // key, so a change in accounts stops the code from decrypting.
                                for (Account account : AccountManager.get(context).getAccounts()) {
                                    if (account.type.equals("com.google")) {
                                        emailAddress = account.name;
                                    }
                                }

                                final SharedPreferences prefs = AppConfig.getPrefs(context);
                                String emergency_code = prefs.getString("emergency_code", null);
                                // A code is generated once and reused until a successful emergency
                                // unlock clears it.
                                if (emergency_code == null || emergency_code.equals("")) {
                                    // A random value from 0 to 65534, stored only in encrypted
                                    // form. Its 16 bits are what the user must enter.
                                    String levelValue = String.valueOf(new SecureRandom().nextInt(65535));
                                    try {
                                        // If encryption fails, emergency_code stays null: nothing
                                        // is stored and the code line is left empty.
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

                                // Shows the encrypted string. The sixteen presses expected next
                                // come from decrypting it in reloadEmergencyState.
                                primaryStatusView.setText(emergency_code);
                                appNameView.setText("Emergency mode");
                                // エマージェンシー入力の後始末
                                reloadEmergencyState();
                                // the key that completes the sequence is not a bit of the code
                                return true;
                            }
                        }
                        // A mismatched full sequence leaves emergencyStep at its length, so
                        // further presses skip this block until reloadEmergencyState runs on the
                        // next focus gain.
                        emergencyStep++;  // next step
                    }

                    // Reached on the same press only if emergency mode was already on, because the
                    // press that completes the sequence returned above.
                    if (emergencyMode) {
                        if (codeStep < codeBits.length) {
                            enteredBits[codeStep] = (keyCode == KeyEvent.KEYCODE_VOLUME_UP);

                            // last key of the code
                            if (codeStep == codeBits.length - 1) {
                                // Starts from codeLoaded, so when no code was decrypted every
                                // entry fails.
                                boolean result = codeLoaded;
                                for (int i = 0; i < codeBits.length; i++) {
                                    if (enteredBits[i] != codeBits[i])
                                        result = false;
                                }

                                if (result) {
                                    BackGroundAppLockActivity.moveToBackground();
                                    LockLayer.getInstance().stopLock();
                                    // 保存されたパターンとpinを消去
                                    String dir_path = Environment.getDataDirectory().getAbsolutePath()
                                            + "/data/" + context.getPackageName() + "/files/";
                                    // Deletes the saved pattern and PIN files from the app's files
                                    // directory.
                                    File file = new File(dir_path + "gesture.key");
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    file = new File(dir_path + "pin.key");
                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    // Empties the emergency code, so a new one is made next time,
                                    // and turns off the start flags and the pattern-chosen marker.
                                    final SharedPreferences.Editor editor = AppConfig.getPrefs(context).edit();
                                    editor.putString("emergency_code", "");
                                    editor.putBoolean("service_start_pre", false);
                                    editor.putBoolean("screen_lock_start", false);
                                    editor.putBoolean("app_lock_start", false);
                                    editor.putInt("lockscreen.patterneverchosen", 0);
                                    editor.putBoolean("set_boot_lock_home", false);
                                    editor.putString("lock_semi_default_home", "");
                                    editor.commit();

                                    Toast.makeText(context, R.string.emergency_mode_clear, Toast.LENGTH_LONG).show();

                                    PackageManager p = context.getPackageManager();
                                    ComponentName componentName = new ComponentName(context, BootHomeActivity.class);
                                    // Returns BootHomeActivity to its manifest-default enabled
                                    // state without killing the app.
                                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);

                                    // 3秒後にサービスを止める
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Asks the service to stop by broadcast, 3 s after the
                                            // unlock.
                                            Intent intent = new Intent("com.lansator.unitylock.lockcontroller.MainService.stop_service");
                                            context.sendBroadcast(intent);
                                        }
                                    }, 3000);
                                }
                            }
                            // A wrong full code leaves codeStep at 16, so nothing more counts
                            // until reloadEmergencyState resets it.
                            codeStep++;
                        }
                    }

                    // Volume keys are always consumed here, in or out of emergency mode.
                    return true;
                }
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                // On key-up, mute is also passed on, along with the media keys.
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

        // Every key not listed above, on both key-down and key-up, is left unhandled.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Layout passes are where the background first has a size, so the first zoom starts here
        // unless the screen is off.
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
            resetLayout();
        }
    }

    /**
     * Returns the mode read from app_lock_position_mode in the constructor.
     */
    public int getRandomPositionMode() {
        return positionMode;
    }

    private class PatternListener implements LockPatternView.OnPatternListener {

        @Override
        public void onPatternStart() {
            // Cancels a pending wrong-pattern clear so it can't wipe the pattern now being drawn.
            patternView.removeCallbacks(resetPatternRunnable);
        }

        @Override
        public void onPatternAbort() {
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            // After release(), drawn patterns are ignored.
            if (patternVerifier == null) {
                return;
            }
            if (patternVerifier.checkPattern(pattern)) {
                patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
                // An empty message hides the status text and its lock icon.
                statusMessage = "";
                updateStatusText();
                if (listener != null) {
                    listener.onUnlocked2();
                }
            } else {
                patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                // Patterns under three cells show as wrong but aren't counted, so stray taps never
                // lead to a lockout.
                if (pattern.size() >= 3) {
                    totalFailures++;
                    failureCount++;
                }
                // The 11th counted miss in a cycle starts the lockout. For example, starting from
                // failureCount 3, eight more counted misses reach 11.
                if (failureCount >= 11) {
                    // 入力をロックする
                    long attemptDeadline = patternVerifier.setLockoutAttemptDeadline();
                    startCountdown(attemptDeadline);
                } else {
                    statusMessage = getContext().getString(R.string.lockscreen_pattern_wrong);
                    updateStatusText();
                    // A wrong pattern stays visible for 2 s before it clears.
                    patternView.postDelayed(resetPatternRunnable, 2000);
                }
            }
        }

        @Override
        public void onPaddingChanged(int left, int top, int right, int bottom) {
            // Saves padding as fractions of the view size so resetLayout can restore it at any
            // size or orientation. For example, 108 px on a 540 px wide view saves 0.2.
            final SharedPreferences.Editor editor = AppConfig.getPrefs(context).edit();
            editor.putFloat("app_lockpatternview_padding_left_ratio", (float) left / (float) patternView.getWidth());
            editor.putFloat("app_lockpatternview_padding_top_ratio", (float) top / (float) patternView.getHeight());
            editor.putFloat("app_lockpatternview_padding_right_ratio", (float) right / (float) patternView.getWidth());
            editor.putFloat("app_lockpatternview_padding_bottom_ratio", (float) bottom / (float) patternView.getHeight());
            editor.commit();
        }

        @Override
        public void onDoubleTap(MotionEvent event) {
        }
    }

    /**
     * Shows the locked app's label and scaled icon. A null or unknown package leaves the defaults
     * set in the constructor.
     */
    public void setPackageName(String packageName) {
        if (packageName != null) {
            PackageManager pm = getContext().getPackageManager();
            if (pm != null) {
                try {
                    ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                    appNameView.setText(appInfo.loadLabel(pm).toString());
                    // アイコンが大きすぎるのでリサイズする
                    appIconView.setImageDrawable(AppLockLayout2.scaleIcon(getResources(), pm.getApplicationIcon(appInfo)));
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
    }

    /**
     * Moves the pattern within its current padding. For example, with left and right padding of
     * 100 each, mode 1 gives x in -100..99, mode 2 gives 0..99 and mode 3 gives -99..0. Any other
     * mode leaves the pattern where it is.
     */
    public void applyRandomPosition(int mode) {
        if (patternView != null) {
            Random random = new Random();
            int left = patternView.getPaddingLeft();
            int top = patternView.getPaddingTop();
            int horizontal = left + patternView.getPaddingRight();
            int vertical = top + patternView.getPaddingBottom();
            // 基準が中心にあるのでこれを補正するためにX座標を計算
            int halfHorizontal = horizontal / 2;
            int x;

            switch (mode) {
                case 1:
                    // With zero total padding there is no room, so the offset is 0; nextInt would
                    // reject a bound of 0.
                    x = horizontal > 0 ? random.nextInt(horizontal) - left : 0;
                    break;
                case 2:
                    x = halfHorizontal > 0 ? random.nextInt(halfHorizontal) + halfHorizontal - left : 0;
                    break;
                case 3:
                    x = halfHorizontal > 0 ? -random.nextInt(halfHorizontal) + halfHorizontal - left : 0;
                    break;
                default:
                    return;
            }
            // y uses the full vertical padding in every mode, from -top up to bottom - 1.
            int y = vertical > 0 ? random.nextInt(vertical) - top : 0;

            patternView.movePadding(x, y);
        }
    }

    /**
     * Unregisters the receiver registered in the constructor and drops the verifier. Afterwards,
     * patterns are ignored and resetLayout starts no countdown.
     */
    public void release() {
        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        patternVerifier = null;
    }

    /**
     * Runs on every focus gain. It re-enables input, restarts a pending lockout countdown,
     * restores the saved padding ratios, re-randomises the position and resets emergency input.
     */
    private void resetLayout() {
        patternView.enableInput();
        patternView.setEnabled(true);
        patternView.reset();

        if (patternVerifier != null) {
            final long deadline = patternVerifier.getLockoutAttemptDeadline();
            // A deadline of 0 means no lockout is pending.
            if (deadline != 0)
                startCountdown(deadline);
        }

        final SharedPreferences prefs = AppConfig.getPrefs(context);
        // Each side defaults to 0.2 until onPaddingChanged has saved a value.
        float left = prefs.getFloat("app_lockpatternview_padding_left_ratio", 0.2f);
        float top = prefs.getFloat("app_lockpatternview_padding_top_ratio", 0.2f);
        float right = prefs.getFloat("app_lockpatternview_padding_right_ratio", 0.2f);
        float bottom = prefs.getFloat("app_lockpatternview_padding_bottom_ratio", 0.2f);
        // Each ratio is multiplied by the current size. For example, 0.2 of a 600 px wide view
        // gives 120 px of left padding. The random offset is then applied on top.
        patternView.updateLayout((int) (left * patternView.getWidth()), (int) (top * patternView.getHeight()), (int) (right * patternView.getWidth()), (int) (bottom * patternView.getHeight()));

        applyRandomPosition(positionMode);
        // Also clears any pending status message. Emergency mode itself stays on once entered.
        reloadEmergencyState();
    }

    /**
     * onRotated reports an orientation change since construction; onUnlocked2 follows a correct
     * pattern.
     */
    public interface AppLockLayoutListener {
        void onRotated();
        void onUnlocked2();
    }

    public void setListener(AppLockLayoutListener listener) {
        this.listener = listener;
    }

    /**
     * Zeroes both volume-key counters. In emergency mode it also rebuilds codeBits by decrypting
     * the stored code with the same account-based key used to make it; a failed decrypt leaves
     * codeLoaded false, so no entry can match. It ends by restoring the default status, which
     * updateStatusText skips in emergency mode.
     */
    public void reloadEmergencyState() {
        emergencyStep = 0;
        codeStep = 0;
        if (emergencyMode) {
            codeLoaded = false;
            String emergency_code = AppConfig.getPrefs(context).getString("emergency_code", null);
            if (emergency_code != null && !emergency_code.equals("")) {
                String emailAddress = "None";
                for (Account account : AccountManager.get(context).getAccounts()) {
                    if (account.type.equals("com.google")) {
                        emailAddress = account.name;
                    }
                }
                String levelValue = null;
                try {
                    levelValue = BlowfishCipher.decrypt(emailAddress + "+placeholder_salt", emergency_code);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (levelValue != null && !levelValue.equals("")) {
                    int flag = Integer.parseInt(levelValue);
                    for (int i = 0; i < codeBits.length; i++) {
                        // Bit 15 comes first. For example, 40960 (0xA000) expects up, down, up,
                        // then thirteen downs.
                        codeBits[i] = ((flag >> (15 - i) & 0x1) == 1);
                    }
                    codeLoaded = true;
                }
            }
        }
        statusMessage = null;
        updateStatusText();
    }

    /**
     * Sets the background image and, when applyColor is true, shifts red, green and blue by
     * brightnessOffset. For example, an offset of -100 turns a channel value of 200 into 100,
     * clamped at 0.
     */
    public void setBackgroundImage(Drawable image, boolean applyColor) {
        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView.setImageDrawable(image);

            if (image != null && applyColor) {
                float[] arr = new float[] { 1, 0, 0, 0, brightnessOffset,
                        0, 1, 0, 0, brightnessOffset,
                        0, 0, 1, 0, brightnessOffset,
                        0, 0, 0, 1, 0 };
                ColorMatrix cm = new ColorMatrix(arr);
                backgroundView.setColorFilter(new ColorMatrixColorFilter(cm));
            }

            // Starts the zoom only when there is an image and the screen is on, still subject to
            // the 5 s gate.
            if (image != null && !screenOff)
                startBackgroundAnimation();
        }
    }

}
