/*
 * Keeps one shared child-lock state that covers the screen with a full-screen overlay window and
 * removes it again. lock stores the context, turns off the keyguard, drops any old overlay and ad
 * views, builds a KidsLockLayout that reports back to this object, paints its background from
 * preferences and adds it to the window manager. unlock tears the same views down and frees the
 * background bitmap. Rotation rebuilds the layout with the layout params and window manager saved
 * by lock, so lock must have run first.
 */
package com.lansator.unitylock.lockcontroller;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lansator.unitylock.lockscreen.KidsLockLayout;
import com.lansator.unitylock.settings.AppConfig;
import com.lansator.unitylock.settings.SettingsTabControllerActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Receives the layout's callbacks; the click handler is empty and onKey returns false, so key
 * events are never consumed here.
 */
public class KidsLockManager implements View.OnClickListener, View.OnKeyListener, KidsLockLayout.KidsLockLayoutCallback {
    // シングルトンパターン
    private static KidsLockManager instance = new KidsLockManager();
    /**
     * Set only by lock; applyBackground, onOrientationChanged and onSettingsClicked read it, so
     * they need a prior lock call.
     */
    private Context context;
    private KidsLockLayout lockView = null;
    private Configuration configuration = null;
    /**
     * Keeps the decoded image so it can be recycled when a new image is loaded or on unlock.
     */
    private Bitmap background = null;
    private WindowManager wm = null;
    /**
     * Becomes true in lock before the overlay is added; unlock clears it in every case.
     */
    private boolean locked = false;
    /**
     * Built in lock and reused unchanged when the overlay is re-added after rotation.
     */
    private WindowManager.LayoutParams wmParams = null;
    private LinearLayout adLayout = null;
    private KeyguardManager keyguardManager = null;
    private KeyguardManager.KeyguardLock keyguardLocker = null;

    // シングルトンパターンを実現するためprivateに設定
    private KidsLockManager() {
    }

    // インスタンスを取得するためのメソッド
    public static KidsLockManager getInstance(){
        return instance;
    }

    @Override
    // 画面回転時に呼び出し
    public void onOrientationChanged() {
        // With no window manager, lock never ran, so there is no overlay to rebuild.
        if (wm != null) {
            if (lockView != null) {
                wm.removeView(lockView);
                // The layout's screen receiver is unregistered before its reference is dropped.
                lockView.unregisterScreenReceiver();
                lockView = null;
            }
            if (wm != null && adLayout != null) {
                wm.removeView(adLayout);
                if (adLayout != null) {
                    adLayout.removeAllViews();
                }
                adLayout = null;
            }
            // Re-read so the new layout is built for the rotated screen.
            configuration = context.getResources().getConfiguration();

            AppConfig.getPrefs(context);

            lockView = new KidsLockLayout(context, configuration);
            lockView.setListener(this);
            applyBackground();

            if (lockView != null) {
                wm.addView(lockView, wmParams);
            }

            // 子供ロックのアクティビティを表示
            BackGroundKidsLockActivity.startLock(context);
        }
    }

    @Override
    // 設定ボタンが押された際に呼び出し
    public void onSettingsClicked() {
        // Unlocking first takes the overlay off the screen so it does not cover the settings
        // activity.
        BackGroundKidsLockActivity.moveToBackground();
        unlock();
        Intent intent = new Intent(context, SettingsTabControllerActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the start work when the stored context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * The keyguard manager and lock are created once, from the first context passed in, and reused
     * on later calls.
     */
    public void disableKeyguard(Context context) {
        if (keyguardManager == null) {
            keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            keyguardLocker = keyguardManager.newKeyguardLock("LockLayer");
        }
        keyguardLocker.disableKeyguard();
        LockLogger.logWithCaller(Log.ERROR, "LockLayer disableKeyguard!");
    }

    /**
     * Does nothing until disableKeyguard has created the keyguard lock.
     */
    public void enableKeyguard() {
        try {
            if (keyguardLocker != null) {
                keyguardLocker.reenableKeyguard();
                LockLogger.logWithCaller(Log.ERROR, "LockLayer enableKeyguard!");
            }
        }
        catch (NullPointerException e) {
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public void lock(Context context) {
        // A null context returns before any state changes.
        if (context == null) {
            return;
        }
        // Context and configuration are refreshed even when already locked, but a second call
        // builds no new overlay.
        this.context = context;
        configuration = context.getResources().getConfiguration();

        if (locked == true) {
            return;
        }
        disableKeyguard(context);
        // Leftover overlay and ad views are removed so the window manager never holds two lock
        // layouts.
        if (wm != null && lockView != null) {
            wm.removeView(lockView);
            lockView.unregisterScreenReceiver();
            lockView = null;
        }
        if (wm != null && adLayout != null) {
            wm.removeView(adLayout);
            if (adLayout != null) {
                adLayout.removeAllViews();
            }
            adLayout = null;
        }
        locked = true;
        LockLogger.logWithCaller(Log.ERROR, "LockLayer lock start!");
        SharedPreferences prefs = AppConfig.getPrefs(this.context);

        lockView = new KidsLockLayout(this.context, configuration);
        lockView.setListener(this);
        applyBackground();

        wmParams = new WindowManager.LayoutParams();
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // Defaults to true; on API 26 and later both branches pick TYPE_APPLICATION_OVERLAY, so
        // the setting only chooses between TYPE_PRIORITY_PHONE and TYPE_PHONE on older versions.
        if (prefs.getBoolean("kids_lock_powerkey_overlay", true)) {
            if (Build.VERSION.SDK_INT >= 26) {
                wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                wmParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
            }
        }
        else {
            wmParams.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        }

        wmParams.format = PixelFormat.TRANSPARENT;
        wmParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

        // Fetched once and kept for later unlock, rotation and hideAd calls.
        if (wm == null) {
            wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        }
        if (lockView != null) {
            wm.addView(lockView, wmParams);
        }
    }

    /**
     * Only when an ad view is attached is it removed and the layout's ad area hidden.
     */
    public void hideAd() {
        if (wm != null && adLayout != null) {
            wm.removeView(adLayout);
            if (adLayout != null) {
                adLayout.removeAllViews();
            }
            adLayout = null;
            if (lockView != null) {
                lockView.setAdLayoutVisibility(View.GONE);
            }
        }
    }

    public void applyBackground() {
        SharedPreferences prefs = AppConfig.getPrefs(context);

        // 背景
        final int bg = Integer.parseInt(prefs.getString("kids_lock_background", "1"));
        // 背景の透過率(0～100の値を0～255に再割り当て)
        final int tr = 255 * (100 - prefs.getInt("kids_lock_background_transparency", 100)) / 100;
        // With the default transparency of 100, tr is 0 and this whole colour/theme step is
        // skipped, leaving the layout's current background; for example a transparency of 25 gives
        // 255*75/100 = 191.
        if (tr != 0) {
            int alpha = tr;
            // Type 0 inverts the value, so tr 191 becomes alpha 64.
            if (bg == 0) {
                alpha = 255 - tr;
            }
            switch (bg) {
                // The saved colour keeps its RGB but its own alpha is replaced by the computed
                // one.
                case 1:
                    // 単色
                    final int cl = prefs.getInt("kids_lock_background_color", Color.BLACK);
                    if (lockView != null) {
                        lockView.setBackgroundImageView(null);
                        lockView.setBackgroundColor(Color.argb(alpha, Color.red(cl), Color.green(cl), Color.blue(cl)));
                    }
                    break;
                // Types 0 and 2 land here; for type 2 this dark layer is replaced below if the
                // image file opens.
                default:
                    // テーマ適合
                    final PaintDrawable draw = new PaintDrawable(Color.argb(alpha, 0x00, 0x00, 0x00));
                    if (lockView != null) {
                        lockView.setBackgroundImageView(null);
                        lockView.setBackgroundImageView(draw);
                    }
                    break;
            }
        }
        // The image step runs whatever tr is; with tr 0 the bitmap drawable gets alpha 0 and is
        // drawn fully transparent.
        if (bg == 2) {
            // 画像
            InputStream is = null;
            final String path = prefs.getString("kids_lock_background_user_file", "");
            if (bg == 2) {
                // 保存済みの背景画像ファイルを開く
                try {
                    is = context.openFileInput(path);
                } catch (final FileNotFoundException e) {
                    // On a missing file the stream stays null and the current background is kept.
                    e.printStackTrace();
                }
            }
            if (is != null) {
                if (lockView != null) {
                    // The image view is cleared before the old bitmap is recycled, so the layout
                    // no longer shows it.
                    lockView.setBackgroundImageView(null);
                }
                // 背景画像を除去
                if (background != null && background.isRecycled() == false) {
                    background.recycle();
                }
                try {
                    background = BitmapFactory.decodeStream(is);
                    final BitmapDrawable bitmapDrawable = new BitmapDrawable(background);
                    // 画像の透過率を適用
                    bitmapDrawable.setAlpha(tr);
                    bitmapDrawable.setAntiAlias(true);
                    bitmapDrawable.setFilterBitmap(true);

                    // 背景画像を適用
                    if (lockView != null) {
                        lockView.setBackgroundImageView(bitmapDrawable);
                    }
                    is.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void unlock() {
        // Views and the bitmap are released only while locked; the flag is cleared either way.
        if (locked == true) {
            LockLogger.logWithCaller(Log.ERROR, "LockLayer unlock!");
            if (wm != null && lockView != null) {
                // Detaches the image before the bitmap is recycled below.
                lockView.setBackgroundImageView(null);
                wm.removeView(lockView);
                lockView.unregisterScreenReceiver();
                lockView = null;
            }
            if (wm != null && adLayout != null) {
                wm.removeView(adLayout);
                if (adLayout != null) {
                    adLayout.removeAllViews();
                }
                adLayout = null;
            }
            if (background != null && background.isRecycled() == false) {
                background.recycle();
                background = null;
            }
            // Asks for a collection after the bitmap and views are released.
            System.gc();
        }
        locked = false;
    }

}
