/*
 * Reacts to system broadcasts (screen off and on, boot, package replacement, user present, phone
 * state, closing of system dialogs, Bluetooth links) and to actions sent by MainService, and
 * drives the screen, app and kids locks through MainService intents, LockController and
 * BackGroundScreenLockActivity. Apart from forwarding stop_service, nothing runs unless the
 * service_start preference is true. Screen off schedules lockRunnable after the lock_time delay
 * and stores when it did so. Screen on cancels that run or locks at once if the delay has passed,
 * then lets a registered Wi-Fi network or a connected Bluetooth device lift the lock. The static
 * flags inCall, appWatcherInterrupted and screenLocked are shared by every instance. Pending
 * handler posts, offHook and immediateLock carry over between broadcasts only when the same
 * receiver instance receives them.
 */
package com.lansator.unitylock.lockcontroller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lansator.unitylock.locknow.LockNowActivity;
import com.lansator.unitylock.settings.AppConfig;
import com.lansator.unitylock.settings.WifiLockDatabase;

import java.net.URISyntaxException;

public class MainReceiver extends BroadcastReceiver {
    /**
     * The no-argument constructor binds to the looper of the thread that builds the receiver, and
     * delayed runnables run there. removeCallbacks only cancels posts made through this same
     * handler, so cancelling works only within one receiver instance.
     */
    Handler handler = new Handler();
    /**
     * Set true on OFFHOOK and false on IDLE. Together with inCall and screenLocked, it decides
     * whether closing the system dialogs relocks the screen.
     */
    boolean offHook = false;

    /**
     * Static, so every instance shares it. It is true from RINGING or OFFHOOK until IDLE. While it
     * is true, screen off schedules no lock, and neither the app watcher interrupt nor the
     * pre-API-18 relock happens.
     */
    static boolean inCall = false;
    /**
     * Static. While true, user present handling stops early and screen on skips the app watcher
     * interrupt. This class only ever assigns it false, when the system dialogs close during a
     * call.
     */
    static boolean appWatcherInterrupted = false;
    /**
     * Static. lockRunnable and the IDLE phone state with the screen off set it true. The Wi-Fi and
     * Bluetooth exemptions, the app watcher interrupt and the lockNowRunnable schedule on screen
     * on all depend on it.
     */
    public static boolean screenLocked = false;
    Context appContext;
    /**
     * Recomputed on each screen off that has a non-negative lock_time, and true when lock_time is
     * 0. While it is true, screen on does not cancel or re-time the pending lockRunnable.
     */
    boolean immediateLock = false;

    /**
     * Posted on screen on with the lock_screen_off_time delay. It brings LockNowActivity forward
     * only if the screen is still marked locked when it fires. NEW_TASK is required because it
     * starts from an application context, and REORDER_TO_FRONT reuses an existing instance rather
     * than stacking another.
     */
    private Runnable lockNowRunnable = new Runnable() {
        @Override
        public void run() {
            if (screenLocked) {
                Intent intent = new Intent(appContext.getApplicationContext(), LockNowActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                appContext.startActivity(intent);
            }
        }
    };

    /**
     * Performs the actual lock. It marks the screen locked, starts LockController, launches an
     * optional stored intent, starts and refreshes the background lock activity, and finally
     * increments lock_counter.
     */
    private Runnable lockRunnable = new Runnable() {
        @Override
        public void run() {
            setScreenLocked(true);
            LockController.getInstance().startLock(appContext);

            SharedPreferences prefs = AppConfig.getPrefs(appContext);

            // ロックする前にやっておきたいユーザ独自のアクションを実行
            String lockTopIntentStr = prefs.getString("lock_top_action_standing_by_intent", "");
            // An absent or empty setting means no extra action is launched.
            if (lockTopIntentStr != null && !(lockTopIntentStr.equals(""))) {
                Intent lockTopIntent = null;
                try {
                    // The setting holds an intent serialized as a URI string. A malformed string
                    // only prints a stack trace and leaves the intent null, so the lock still
                    // proceeds.
                    lockTopIntent = Intent.parseUri(lockTopIntentStr, 0);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (lockTopIntent != null) {
                    // NEW_TASK is required because appContext is not an Activity context.
                    lockTopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(lockTopIntent);
                }
            }

            BackGroundScreenLockActivity.startLock(appContext);
            BackGroundScreenLockActivity.refreshLock();
            // lock_counter grows by one on every run, including runs posted directly from the
            // phone state and home button paths. commit writes it synchronously before the
            // runnable returns.
            int lockCounter = prefs.getInt("lock_counter", 0);
            lockCounter++;
            SharedPreferences.Editor e = prefs.edit();
            e.putInt("lock_counter", lockCounter);
            e.commit();
        }
    };

    /**
     * Below API 21 it asks for the TYPE_WIFI network directly. From API 21 on, it walks every
     * network and returns true at the first Wi-Fi one that is both available and connected, and
     * false if none is, or if the list is null.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT < 21) {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifiInfo.isConnected();
        }
        Network[] nw = connectivityManager.getAllNetworks();
        if (nw == null) {
            return false;
        }
        for (Network n : nw) {
            NetworkInfo ni = connectivityManager.getNetworkInfo(n);
            // Info can be null for a network that is no longer known, so that entry is skipped.
            if (ni == null) {
                continue;
            }
            if (ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isAvailable() && ni.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops only pending lockNowRunnable posts on this instance's handler. A pending lockRunnable
     * is left untouched.
     */
    public void cancelLockNow() {
        handler.removeCallbacks(lockNowRunnable);
    }
    /**
     * Unlocking also drops any pending lockNowRunnable, so it cannot start LockNowActivity
     * later.
     */
    public void setScreenLocked(boolean b) {
        // Writes the static field through the instance, so every receiver instance sees the new
        // value.
        this.screenLocked = b;
        if (b == false) {
            cancelLockNow();
        }
    }

    /**
     * The action is tested by a run of independent if blocks in order. Any early return ends the
     * whole method, so blocks further down are skipped.
     */
    @Override
    public void onReceive(Context context, Intent intent){
        String action = intent.getAction();
        // The runnables and isWifiConnected read this field later, so it must be set before
        // anything below posts them.
        appContext=context.getApplicationContext();

        // stop_service is forwarded to MainService before the service_start check, and there is no
        // return, so the rest of the method still runs.
        if (action.equals("com.lansator.unitylock.lockcontroller.MainService.stop_service")) {
            LockLogger.logWithCaller(Log.ERROR, "MainService.STOPSERVICE!");
            Intent serviceIntent=new Intent(context,MainService.class);
            serviceIntent.setAction("com.lansator.unitylock.lockcontroller.MainService.stop_service");
            // From Android 8 the foreground variant is used, because that platform restricts
            // starting services from the background. The service it starts must then call
            // startForeground.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(serviceIntent);
            } else {
                context.startForegroundService(serviceIntent);
            }
        }

        // Service started or not
        SharedPreferences prefs = AppConfig.getPrefs(appContext);
        boolean service_start = prefs.getBoolean("service_start", false);
        // With the service marked stopped, every action other than stop_service is ignored.
        if (service_start == false ) {
            LockLogger.logWithCaller(Log.ERROR, "Should be stopped");
            return;
        }

        ////////////////////////////////////// SCREEN_OFF or screen_off_when_start_service
        /* SCREEN_OFF 発生時の処理 */
        if (action.equals(Intent.ACTION_SCREEN_OFF) ||
                action.equals("com.lansator.unitylock.lockcontroller.MainService.screen_off_when_start_service")) {
            // MainService can also send its own screen_off_when_start_service action, which goes
            // through the same path as a real screen off.
            LockLogger.logWithCaller(Log.ERROR, "Screen OFF!" );
            SharedPreferences prefs2 = AppConfig.getPrefs(context);

            // Only with app lock on and kids lock off does MainService stop app-lock detection
            // while the screen is dark.
            if (prefs2.getBoolean("app_lock_start", false) == true &&
                    prefs2.getBoolean("kids_lock_start", false) == false) {
                Intent serviceIntent = new Intent(context, MainService.class);
                serviceIntent.setAction("com.lansator.unitylock.lockcontroller.MainService.applock_stop_detection");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(serviceIntent);
                } else {
                    context.startForegroundService(serviceIntent);
                }

                // 時間制限なしのAppLockをスクリーンOFFになったときにクリアし
                // スクリーンOFFで完全にリロックさせるようにする。

                String app_unlock_auto_notify_time =
                        prefs2.getString("app_lock_autounlock_time", "-1");
                // The setting is stored as a string, so a non-numeric value throws
                // NumberFormatException here and ends the broadcast.
                long t = Long.parseLong(app_unlock_auto_notify_time);
                if (t == -1) {
                    // 時間制限なしのとき
                    SharedPreferences.Editor e = prefs2.edit();
                    // Putting null removes the key, so the unlock history list is empty when the
                    // screen turns on again.
                    e.putString("app_unlock_history_list", null);
                    e.commit();
                }
            }

            // Kids lock takes precedence. Screen-lock scheduling below runs only when kids lock is
            // off.
            if (prefs2.getBoolean("kids_lock_start", false)) {
                Intent serviceIntent = new Intent(context, MainService.class);
                serviceIntent.setAction("com.lansator.unitylock.lockcontroller.MainService.kidslock_stop_detection");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(serviceIntent);
                } else {
                    context.startForegroundService(serviceIntent);
                }
            } else if (prefs2.getBoolean("screen_lock_start", false)) {
                // lock_time is a delay in milliseconds stored as a string, with a default of "0".
                // A negative value turns off screen-off scheduling entirely.
                long lock_time = Long.parseLong(prefs2.getString("lock_time", "0"));
                if (lock_time >= 0 ) {
                    if (inCall == false) {
                        // タイムアウトを求める
                        long curtime = System.currentTimeMillis();
                        // When the service restarts, the remaining delay is counted from the
                        // stored screen-off time. For example, lock_time 60000 with a time stored
                        // 20000 ms ago gives lock_time 40000, and the stored time is kept. Had
                        // 70000 ms passed, lock_time becomes -10000, which is clamped to 0, and
                        // curtime becomes 0.
                        if (action.equals("com.lansator.unitylock.lockcontroller.MainService.screen_off_when_start_service")) {
                            // MainServiceから起動された場合のみ
                            long lock_set_time = prefs2.getLong("screen_lock_set_time", 0);
                            if (lock_set_time > 0) {
                                // スクリーンロックされるはずだったけど...
                                curtime -= lock_set_time;
                                // A stored time in the future, after the clock moves back, counts
                                // as no time elapsed.
                                if (curtime < 0) curtime = 0;
                                lock_time -= curtime;
                                if (lock_time <= 0) {
                                    curtime = 0;
                                    lock_time = 0;
                                } else {
                                    curtime = lock_set_time;
                                }
                            }
                        }
                        // ロック開始をリクエストするのはここー＞lockRunnable
                        handler.postDelayed(lockRunnable, lock_time + 100);

                        SharedPreferences.Editor e = prefs2.edit();
                        // A time is stored only while a delay remains, and 0 marks that no timed
                        // lock is pending. Screen on treats any positive value as a lock that was
                        // waiting. With lock_time 0, 0 is stored.
                        e.putLong("screen_lock_set_time", ((( lock_time > 0)) ? curtime : 0));
                        e.commit();
                    }
                    // Set even during a call, when nothing was posted, so the next screen on
                    // follows the immediate-lock rule either way.
                    immediateLock = false;
                    if (lock_time == 0) {
                        // すぐにLockするモード
                        immediateLock = true;
                    }
                }
            }
        }

        ////////////////////////////////////// SCREEN ON
        /* SCREEN ON 発生時の処理 */
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            // Kids detection restarts in preference to app-lock detection, and at most one of the
            // two starts.
            LockLogger.logWithCaller(Log.ERROR, "Screen ON!" );
            long pref_screen_lock_set_time;
            SharedPreferences prefs2 = AppConfig.getPrefs(context);
            if (prefs2.getBoolean("kids_lock_start", false)) {
                // キッズロックを開始
                Intent serviceIntent = new Intent(context, MainService.class);
                serviceIntent.setAction("com.lansator.unitylock.lockcontroller.MainService.kidslock_start_detection");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(serviceIntent);
                } else {
                    context.startForegroundService(serviceIntent);
                }
            } else if (prefs2.getBoolean("app_lock_start", false)) {
                // ApplicationLockを開始
                Intent serviceIntent = new Intent(context, MainService.class);
                serviceIntent.setAction("com.lansator.unitylock.lockcontroller.MainService.applock_start_detection");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(serviceIntent);
                } else {
                    context.startForegroundService(serviceIntent);
                }
            }

            // The screen-lock handling below runs only for screen lock without kids lock.
            if (prefs2.getBoolean("screen_lock_start", false) &&
                    prefs2.getBoolean("kids_lock_start", false) == false) {
                // Outside immediate mode, the delayed lock is cancelled. The lock then happens
                // only if the screen stayed dark at least lock_time. For example, lock_time 30000
                // with the screen off for 45000 ms posts lockRunnable at once and clears the
                // stored time, while 10000 ms leaves the device unlocked.
                if (immediateLock == false) {
                    LockLogger.logWithCaller(Log.ERROR, "mStartBackGroundScreenLockActivity unregistered ");
                    // ScreenOn時にキャンセルするのはここー＞lockRunnable
                    handler.removeCallbacks(lockRunnable);

                    pref_screen_lock_set_time = prefs2.getLong("screen_lock_set_time", 0);
                    if (pref_screen_lock_set_time > 0) {
                        if (screenLocked == false) {
                            // lock_time is parsed again here and compared in milliseconds against
                            // the time elapsed since screen off.
                            if ((System.currentTimeMillis() - pref_screen_lock_set_time) >=
                                    Long.parseLong(prefs2.getString("lock_time", "0"))) {
                                handler.postDelayed(lockRunnable, 0);
                                SharedPreferences.Editor e = prefs2.edit();
                                e.putLong("screen_lock_set_time", 0);
                                e.commit();
                            }
                        } else {
                            SharedPreferences.Editor e = prefs2.edit();
                            e.putLong("screen_lock_set_time", 0);
                            e.commit();
                        }
                    }
                }

                // With the Wi-Fi exemption on, a pending lock is cancelled even in immediate mode,
                // so the Wi-Fi check below is not overtaken by a lock already queued.
                if (prefs2.getBoolean("wifi_registration_for_screen_lock_enabled", false)) {
                    handler.removeCallbacks(lockRunnable);
                }

                // Any lockNowRunnable from an earlier screen on is dropped. It is posted again
                // further down if the screen is still locked.
                handler.removeCallbacks(lockNowRunnable);

                // Exemptions are only checked when the screen is already marked locked. An
                // unlocked screen skips straight to the lockNowRunnable check.
                if (screenLocked) {
                    if (prefs2.getBoolean("wifi_registration_for_screen_lock_enabled", false)) {
                        // まずはセキュリティチェック
                        WifiManager wm = (WifiManager)
                                appContext.getSystemService(Context.WIFI_SERVICE);
                        // The Wi-Fi check needs a WifiManager, connection info, a connected Wi-Fi
                        // network and Wi-Fi enabled. If any of these is missing, the database is
                        // not opened.
                        if (wm != null) {
                            WifiInfo wi = wm.getConnectionInfo();
                            if (isWifiConnected() && wi != null) {
                                if (wm.isWifiEnabled() == true) {
                                    // WiFi接続可能状態の場合、つながっている可能性があるのでチェック
                                    WifiLockDatabase wifiDb = new WifiLockDatabase(appContext);
                                    wifiDb.open();
                                    // A row matches only when valid is 1, its mac_address equals
                                    // the current BSSID, its ssid equals the current SSID, and
                                    // unlock_type is 1. Any other row is passed over.
                                    Cursor cursor = wifiDb.queryAll();
                                    if (cursor != null && cursor.moveToFirst()) {
                                        // The row count bounds the do-while loop, which stops
                                        // after the last row instead of testing the result of
                                        // moveToNext.
                                        int elemnum = cursor.getCount();
                                        String macAddr = wi.getBSSID();
                                        String ssid = wi.getSSID();
                                        try {
                                            do {
                                                // A null or empty BSSID cannot match any row, so the
                                                // scan stops at once.
                                                if (macAddr == null || macAddr.equals("")) break;
                                                String ssid_item = null;
                                                String mac_item = null;
                                                ssid_item = cursor.getString(cursor.getColumnIndex("ssid"));
                                                mac_item = cursor.getString(cursor.getColumnIndex("mac_address"));
                                                if (cursor.getInt(cursor.getColumnIndex("valid")) == 1) {
                                                    if (macAddr.equals(mac_item) && ssid_item != null
                                                            && ssid != null) {
                                                        if (ssid_item.equals(ssid)) {
                                                            if (cursor.getInt(cursor.getColumnIndex("unlock_type")) == 1) {
                                                                LockLogger.logWithCaller(Log.ERROR, "No lock for this WiFi!");
                                                                // On a match the lock is stopped and counted as an
                                                                // unlock, and the method returns. The Bluetooth
                                                                // check, the app watcher interrupt and
                                                                // lockNowRunnable are skipped. The finally block
                                                                // still closes the cursor.
                                                                LockController.getInstance().stopLock();
                                                                LockController.getInstance().countUnlock();
                                                                BackGroundScreenLockActivity.cancelLock();
                                                                wifiDb.close();
                                                                return;
                                                            }
                                                        }
                                                    }
                                                }
                                                cursor.moveToNext();
                                                elemnum--;
                                                if (elemnum <= 0) break;
                                            } while (true);
                                        } finally {
                                            cursor.close();
                                        }
                                    } else if (cursor != null) {
                                        cursor.close();
                                    }
                                    wifiDb.close();
                                }
                            }
                        }
                    }

                    // BTチェックする（キッズモード以外で）
                    if (prefs2.getBoolean("bt_nolock_for_screen_lock", false)) {
                        // getProfileConnectionState needs API 14. A connected headset, health or
                        // A2DP profile counts as present. Without an adapter, no exemption
                        // applies.
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        boolean indicator = false;
                        if (bluetoothAdapter != null && Build.VERSION.SDK_INT >= 14) {
                            int headsetDevice = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                            int healthDevice = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
                            int audioDevice = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);

                            indicator = (headsetDevice == BluetoothProfile.STATE_CONNECTED
                                    || healthDevice == BluetoothProfile.STATE_CONNECTED
                                    || audioDevice == BluetoothProfile.STATE_CONNECTED);
                        }
                        // This unlocks the same way as the Wi-Fi match and ends the broadcast.
                        if (indicator == true) {
                            LockLogger.logWithCaller(Log.ERROR, "No lock for BT connection!");
                            LockController.getInstance().stopLock();
                            LockController.getInstance().countUnlock();
                            BackGroundScreenLockActivity.cancelLock();
                            return;
                        }
                    }

                    // Asks MainService to interrupt the application watcher, outside calls, when
                    // the watcher is not already interrupted and MainService.isAutoUnlockApp
                    // reports true.
                    if (inCall == false) {
                        if (appWatcherInterrupted == false) {
                            boolean isAutoUnlockNotify = MainService.isAutoUnlockApp(appContext);
                            if (isAutoUnlockNotify) {
                                Intent serviceIntent = new Intent(appContext, MainService.class);
                                serviceIntent.setAction("com.lansator.unitylock.lockcontroller.MainService.interupt_application_watcher");
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    appContext.startService(serviceIntent);
                                } else {
                                    appContext.startForegroundService(serviceIntent);
                                }
                            }
                        }
                    }
                }

                // The lock_screen_off_time setting is a delay in milliseconds. A value of 0 or
                // less, including the default -1, schedules nothing. For example, "10000" starts
                // LockNowActivity after 10 s unless setScreenLocked(false) or the next screen on
                // cancels it first.
                if (screenLocked) {
                    String screen_lock_for_screen_off =
                            prefs2.getString("lock_screen_off_time", "-1");
                    long screen_lock_for_screen_off_long = Long.parseLong(screen_lock_for_screen_off);
                    if (screen_lock_for_screen_off_long > 0){
                        handler.postDelayed(lockNowRunnable, screen_lock_for_screen_off_long);
                    }
                }
            }
        }

        boolean reregisteForce = false;
        // The package data string is matched against this app's name, so only updates of this app
        // re-register the service. Android 8 and later send this app only MY_PACKAGE_REPLACED.
        if ((action.equals(Intent.ACTION_PACKAGE_REPLACED) &&
                intent.getDataString().contains(context.getPackageName())) ||
                action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            LockLogger.logWithCaller(Log.ERROR, "APK updated!");
            // A package update then follows the same path as a boot.
            reregisteForce = true;
        }

        ///////////////// BOOT
        if (action.equals(Intent.ACTION_BOOT_COMPLETED) || reregisteForce) {
            // The service starts only with both service and screen lock on and kids lock off. If
            // LockController.needsRefresh() is true, the return ends the whole broadcast, which
            // also skips starting app-lock detection below.
            LockLogger.logWithCaller(Log.ERROR, "Boot Completed!");
            SharedPreferences prefsOnBootComplete = AppConfig.getPrefs(context);
            if (prefsOnBootComplete.getBoolean("service_start", false) == true &&
                    prefsOnBootComplete.getBoolean("screen_lock_start", false) == true &&
                    prefsOnBootComplete.getBoolean("kids_lock_start", false) == false) {
                if (LockController.getInstance().needsRefresh() == true) return;

                Intent serviceIntent=new Intent(context,MainService.class);
                serviceIntent.setAction("com.lansator.unitylock.lockcontroller.MainService.start_service");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(serviceIntent);
                } else {
                    context.startForegroundService(serviceIntent);
                }
            }
            // Independently of the service start above, kids detection restarts in preference to
            // app-lock detection.
            if (prefsOnBootComplete.getBoolean("kids_lock_start", false)) {
                Intent serviceIntent = new Intent(context, MainService.class);
                serviceIntent.setAction("com.lansator.unitylock.lockcontroller.MainService.kidslock_start_detection");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(serviceIntent);
                } else {
                    context.startForegroundService(serviceIntent);
                }
            } else if (prefsOnBootComplete.getBoolean("app_lock_start", false)) {
                // ApplicationLockを開始
                Intent serviceIntent = new Intent(context, MainService.class);
                serviceIntent.setAction("com.lansator.unitylock.lockcontroller.MainService.applock_start_detection");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(serviceIntent);
                } else {
                    context.startForegroundService(serviceIntent);
                }
            }
        }

        ///////////////// USER_PRESENT
        if (action.equals(Intent.ACTION_USER_PRESENT)) {
            // Runs under the same service, screen-lock and no-kids-lock conditions as boot, and
            // returns early if LockController.needsRefresh() is true or the app watcher is
            // interrupted.
            LockLogger.logWithCaller(Log.ERROR, "USER_PRESENT!");
            SharedPreferences prefsOnUserPresent = AppConfig.getPrefs(context);
            if (prefsOnUserPresent.getBoolean("service_start", false) == true &&
                    prefsOnUserPresent.getBoolean("screen_lock_start", false) == true &&
                    prefsOnUserPresent.getBoolean("kids_lock_start", false) == false) {
                if (LockController.getInstance().needsRefresh() == true) return;

                if (appWatcherInterrupted) {
                    return;
                }

                // When locked and MainService.isAutoUnlockApp is true, the watcher interrupt
                // replaces the keyguard and service handling below.
                if(appWatcherInterrupted == false && screenLocked
                        && MainService.isAutoUnlockApp(appContext)) {
                    Intent serviceIntent = new Intent(appContext, MainService.class);
                    serviceIntent.setAction("com.lansator.unitylock.lockcontroller.MainService.interupt_application_watcher");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        appContext.startService(serviceIntent);
                    } else {
                        appContext.startForegroundService(serviceIntent);
                    }
                    return;
                }

                // The keyguard is enabled before the service check and disabled after it.
                // MainService starts again only when MainService.isRunning() reports false.
                LockController.getInstance().enableKeyguard();

                if (!(MainService.isRunning())) {
                    Intent serviceIntent = new Intent(context, MainService.class);
                    serviceIntent.setAction("com.lansator.unitylock.lockcontroller.MainService.start_service");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        context.startService(serviceIntent);
                    } else {
                        context.startForegroundService(serviceIntent);
                    }
                    LockLogger.logWithCaller(Log.ERROR, "USER_PRESENT! Re-registar");
                }

                LockController.getInstance().disableKeyguard(appContext);

                // Up to API 17, outside a call and while locked, the lock is stopped and
                // lockRunnable runs 500 ms later. That run calls startLock again and increases
                // lock_counter.
                if (Build.VERSION.SDK_INT <= 17) {
                    // API 17以前のみ
                    if (inCall == false) {
                        if(screenLocked && appWatcherInterrupted == false) {
                            LockController.getInstance().stopLock();
                            handler.postDelayed(lockRunnable, 500);
                        }
                    }
                }
            }
        }

        ///////////////// PHONE_STATE
        if (action.equals("android.intent.action.PHONE_STATE")) {
            // Screen-lock mode and kids-lock mode handle call states separately. When neither is
            // on, phone state changes do nothing.
            SharedPreferences prefs2 = AppConfig.getPrefs(context);

            if (prefs2.getBoolean("screen_lock_start", false) == true &&
                    prefs2.getBoolean("kids_lock_start", false) == false) {
                // Ringing stops the screen lock. inCall then keeps screen off from scheduling a
                // new one until the call ends.
                if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    LockLogger.logWithCaller(Log.ERROR, "Received Call!");
                    inCall=true;
                    LockController.getInstance().stopLock();
                } else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    LockLogger.logWithCaller(Log.ERROR, "OFFHOOK Call!");
                    inCall=true; offHook = true;
                } else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    LockLogger.logWithCaller(Log.ERROR, "IDLE Call!");
                    inCall=false; offHook = false;

                    PowerManager pm= (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                    // A dark screen at call end counts as locked, so lockRunnable relocks at once.
                    if(pm.isScreenOn() == false) {
                        screenLocked = true;
                    }

                    if (screenLocked) {
                        handler.postDelayed(lockRunnable, 0);
                    }
                }

            } else if (prefs2.getBoolean("kids_lock_start", false) == true){
                if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    LockLogger.logWithCaller(Log.ERROR, "Received Call!");
                    inCall=true;
                    // Unless incoming calls may unlock kids lock, kids detection stops with
                    // need_to_unlock, and the screen lock is started and posted instead.
                    if (prefs2.getBoolean("kids_lock_unlock_for_incoming_call", false) == false) {
                        Intent serviceIntent = new Intent(context, MainService.class);
                        serviceIntent.setAction("com.lansator.unitylock.lockcontroller.MainService.kidslock_stop_detection");
                        serviceIntent.putExtra("need_to_unlock", true);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            context.startService(serviceIntent);
                        } else {
                            context.startForegroundService(serviceIntent);
                        }
                        LockController.getInstance().startLock(appContext);
                        handler.postDelayed(lockRunnable, 0);
                    } else {
                        // Otherwise the package name "com.android.phone" is sent to MainService to
                        // add during kids lock, and detection keeps running.
                        Intent serviceIntent = new Intent(context, MainService.class);
                        serviceIntent.setAction("com.lansator.unitylock.lockcontroller.MainService.kidslock_add_incoming_call_pkgname");
                        serviceIntent.putExtra("kids_lock_incoming_call_pkgname", "com.android.phone");
                        // The version test is written the other way round from the rest of the
                        // file, but it picks the same method.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(serviceIntent);
                        } else {
                            context.startService(serviceIntent);
                        }
                    }
                } else if(intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    LockLogger.logWithCaller(Log.ERROR, "OFFHOOK Call!");
                    inCall=true; offHook = true;
                } else if(intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    LockLogger.logWithCaller(Log.ERROR, "IDLE Call!");
                    inCall=false; offHook = false;

                    PowerManager pm= (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                    if(pm.isScreenOn() == false) {
                        screenLocked = true;
                    }
                    // The screen lock used while ringing is undone, then kids detection restarts
                    // for the screen's current state.
                    if (screenLocked) {
                        LockController.getInstance().stopLock();
                        BackGroundScreenLockActivity.cancelLock();
                    }

                    Intent serviceIntent=new Intent(context,MainService.class);
                    serviceIntent.setAction("com.lansator.unitylock.lockcontroller.MainService.kidslock_start_detection");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        context.startService(serviceIntent);
                    } else {
                        context.startForegroundService(serviceIntent);
                    }
                }
            }
        }

        ///////////////////////// HOME BUTTON
        if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
            SharedPreferences prefs2 = AppConfig.getPrefs(context);
            if (prefs2.getBoolean("screen_lock_start", false) == true &&
                    prefs2.getBoolean("kids_lock_start", false) == false) {
                // Only during an answered call while locked: the screen relocks at once and the
                // watcher-interrupted flag is cleared.
                if (inCall && offHook && screenLocked) {
                    LockLogger.logWithCaller(Log.ERROR, "HomeButton is received during offhook/lock!");
                    LockController.getInstance().startLock(appContext);
                    handler.postDelayed(lockRunnable, 0);
                    appWatcherInterrupted=false;
                }
            }
        }

        // Ringer and power changes are only logged.
        if ( action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION) ) {
            LockLogger.logWithCaller(Log.ERROR, "Ringer Mode Changed!");
        }
        if ( action.equals(Intent.ACTION_POWER_CONNECTED)) {
            LockLogger.logWithCaller(Log.ERROR, "ACTION_POWER_CONNECTED!");
        }
        if ( action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            LockLogger.logWithCaller(Log.ERROR, "ACTION_POWER_DISCONNECTED!");
        }

        // Any ACL link counts here, not only the headset, health and A2DP profiles that screen on
        // checks.
        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            LockLogger.logWithCaller(Log.ERROR, "BLUETOOTH_CONNECTED!");
            SharedPreferences prefs2 = AppConfig.getPrefs(appContext);
            if (prefs2.getBoolean("bt_nolock_for_screen_lock", false) == true) {
                PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                // While the screen is dark nothing happens. With bt_nolock_for_screen_lock on, the
                // Bluetooth profile check at the next screen on applies instead.
                if (pm.isScreenOn() == true) {
                    LockLogger.logWithCaller(Log.ERROR, "No lock for BT connection!");
                    LockController.getInstance().stopLock();
                    LockController.getInstance().countUnlock();
                    BackGroundScreenLockActivity.cancelLock();
                    return;
                }
            }
        }
        // Disconnection is only logged and does not relock.
        if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            LockLogger.logWithCaller(Log.ERROR, "BLUETOOTH_DISCONNECTED!");
        }
    }
}
