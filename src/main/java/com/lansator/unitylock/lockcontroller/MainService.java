/*
 * Runs the long-lived background service behind the screen lock, the per-app lock and the kids
 * lock. onCreate checks the app signature through a class loaded from a bundled zip and ends the
 * process on a mismatch or when manifest permissions are missing; onStartCommand then dispatches
 * on the intent action to start or stop foreground mode, detection threads, lock screens and usage
 * counters. App-lock and kids-lock detection each run two daemon threads: a poller that asks usage
 * stats or running tasks for the top package, and a reader that scans ActivityManager launch lines
 * from logcat. Both feed the same state, namely the static entry lists loaded from preferences
 * plus targetPackage, currentPackage and unlockedPackage. Locks are shown and hidden by runnables
 * posted to the service handler, and each thread loops only while its own static field is
 * non-null, so every stop path interrupts the thread and nulls that field.
 */
package com.lansator.unitylock.lockcontroller;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.lansator.unitylock.R;
import com.lansator.unitylock.settings.AppConfig;
import com.lansator.unitylock.settings.ConfirmLockPattern;
import com.lansator.unitylock.settings.ConfirmLockPin;
import com.lansator.unitylock.settings.SettingsTabControllerActivity;
import com.lansator.unitylock.settings.WifiRegistryDb;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Threads, entry lists and flags are static so that static helpers such as killApp,
 * isAutoUnlockApp and queryForegroundPackage can reach them without an instance; they outlive a
 * destroyed service within the same process, which is why onCreate empties the lists.
 */
public class MainService extends Service {
  /**
   * Set true by start_service and false in onDestroy; start_service reads the old value before
   * setting it to decide whether screenReceiver still needs registering, and isRunning reports it.
   */
  static boolean running = false;
  /**
   * Pairs bindHelperService with unbindHelperService, because unbindService on a connection that
   * is not bound throws IllegalArgumentException.
   */
  private boolean serviceBound = false;
  private final IBinder binder = new LocalBinder();
  /**
   * Created in onCreate and handed to both background lock activities; registered in the
   * start_service branch and unregistered in onDestroy, which also clears the activities'
   * references.
   */
  MainReceiver screenReceiver;
  PackageChangeReceiver packageReceiver = null;

  /**
   * Poll periods in milliseconds for the two watcher threads; onCreate replaces both with the
   * stored value plus 100, so the stored default of 900 gives 1000 and a stored 0 still gives 100.
   */
  public static long kidsLockCheckInterval = 1000L;
  public static long appLockCheckInterval = 1000L;

  /**
   * Each thread's loop tests its own field, so interrupting it and setting the field to null is
   * the stop protocol used by onDestroy, killApp, stop_service and both stop-detection actions.
   */
  private static AppLockLogThread appLogThread;
  private static AppLockWatcherThread appWatchThread;
  private static KidsLockLogThread kidsLogThread;
  private static KidsLockWatcherThread kidsWatchThread;
  /**
   * Package the current lock is for: set by the watchers and log threads before a lock starts,
   * cleared to "" by both hide runnables, and passed to the fake lock screen and to LockLayer.
   */
  public String targetPackage = "";
  /**
   * Last top package seen by detection; the app-lock watcher acts only when a poll differs from
   * it, so resetting it to "" makes the next poll re-evaluate the same app.
   */
  public String currentPackage = "";
  /**
   * Set by isAutoUnlocked on a match or by the applock_unlock_done action, then written to the
   * unlock history by recordUnlockHistory and cleared to "" once another package comes to the top.
   */
  public String unlockedPackage = ""; // 最後にアンロック解除したパッケージ
  /**
   * Package that isAutoUnlockApp found on the auto-unlock list; the interrupt_application_watcher
   * timer keeps the screen lock off while this package stays in front, then sets it back to null.
   */
  private static String checkedPackage;

  /**
   * Rebuilt from preferences by loadAppLockList and loadKidsLockList and read by the detection
   * threads without locking; addIncomingCallPackage also appends to the kids list.
   */
  static List<AppLockEntry> appLockEntries = new ArrayList<>();
  static List<KidsLockEntry> kidsLockEntries = new ArrayList<>();

  private static Pattern sAppLaunchPattern = Pattern.compile(".*Starting activity.*cmp=((\\w+(\\.\\w+)*\\.\\w+)/(\\.?\\w+(\\.\\w+)*))");

  /**
   * Lets the query methods open the usage-access settings only once per process: after the first
   * prompt it is false, and later calls go on to query usage stats even without the permission.
   */
  static boolean usageAccessPromptEnabled = true;

  /**
   * The no-argument Handler binds to the looper of the thread constructing the service, the main
   * thread, so runnables posted from detection threads run there instead of on the detecting
   * thread.
   */
  Handler handler = new Handler();

  @Override
  public IBinder onBind(Intent intent) {
    LockLogger.logWithCaller(Log.ERROR, "MainService#onBind: " + intent);
    return binder;
  }

  /**
   * Order matters: the signature and permission checks run first and end the process with
   * System.exit before any receiver exists. Only after both pass is the receiver created, the
   * start_service action sent, the package receiver registered and the lists and intervals reset.
   */
  @Override
  public void onCreate() {
    LockLogger.logWithCaller(Log.ERROR, "MainService onCreate");

    // The asset is copied only when the file is missing, so an existing copy is never refreshed.
    // A failed copy is deleted, so the class load below throws, the service exits and the next
    // start copies the asset again.
    File util_file = new File(getFilesDir().getAbsolutePath() + "/lansator_util.zip");
    if (!util_file.exists()) {
      InputStream is = null;
      OutputStream os = null;
      try {
        is = getAssets().open("lansator_util.zip");
        os = openFileOutput("lansator_util.zip", MODE_PRIVATE);
        byte buf[] = new byte[1024];
        int len;
        // Copies in 1 KB chunks until read returns -1 at end of stream; a zero-length read just
        // writes nothing.
        while ((len = is.read(buf)) > -1) {
          os.write(buf, 0, len);
        }
      } catch (Throwable e) {
        util_file.delete();
      } finally {
        if (null != is) {
          try {
            is.close();
          } catch (Throwable e) {
          }
        }
        if (null != os) {
          try {
            os.close();
          } catch (Throwable e) {
          }
        }
      }
    }

    try {
      // The zip is opened as dex code with the files directory as the optimized-output directory
      // and the system class loader as parent, so classes from the app's own APK are not visible
      // to the loaded class.
      ClassLoader classLoader = new DexClassLoader(util_file.getAbsolutePath(), util_file.getParentFile().getAbsolutePath(), null, ClassLoader.getSystemClassLoader());
      Class<?> clazz = classLoader.loadClass("com.lansator.util.SignatureGetter");
      // The helper is built with its no-argument constructor and given only a weak reference to
      // this service; its string result is compared with a constant decrypted with the package
      // name as the key.
      String sign = (String) clazz.getMethod("getSignatureFromService", WeakReference.class).invoke(clazz.newInstance(), new WeakReference<Context>(this));
      LockLogger.logWithCaller(Log.ERROR, "sign : " + sign);
      // Any mismatch shows the permission error toast and ends the whole process, so nothing after
      // this point runs.
      if (!sign.equals(BlowfishCipher.decrypt(getPackageName(),
              "RS/sCpWcLGRX/wqVIIRhGWdtExxig+3XUXCbDG0fCcEHOtiFnYhSo1YV+86hcVrPXBLwqDu51lE3KMXGcc4E77TPhO/HQJplWVDYqpE6FePhPXKsnLI9kMhLaRsszRjDvJY9x5uuvXtZUNiqkToV4+E9cqycsj2QBoV6c5S1+QnXSNnCwvty82Z6ChAoHy444T1yrJyyPZAWnvEAq6ZDD/1yFTXj2fcFVgP7QFcUldtvJkVudmj6+Q3xUHZIheln0FC7am1fojz9oOtlajUSVPCuSMOypoaeJcVAY89FgkY1TVb3+Uzd4nHONxJ5tnJDelAa6XPkDmYnOZQaNN3TaxbH7QnWfuIVYR2jEVMzS56DRVxlRL4kDpj9GNskwD//vCaPDK2e6DVtATfd9NKNGVK66pvyNjd44V9MBrAe2U89ygLHWWxgCmkeO7CXRyvHKAs5p9azfNsSJOG5oqO0uaAFxQpNhu998VVCIOmU848oCzmn1rN827axWbacwZtXDRTupI0w4neOpu4f1dM0TjhW3XA4pseXCbGTbsXvUWWlF8m7KarQQsDncPVfzyvVZnoKECgfLjjhPXKsnLI9kBz0zP0zul1R/XIVNePZ9wVWA/tAVxSV25F6z/ARxgGt/nSxfStWlAiSuz4Pw7sXTa8pIyNuvyv6bbqc0X9uHEcSwpeWQ73pfS/zjoWlbeebVhX7zqFxWs9cEvCoO7nWUWxWQTGTMci0D0WHUlhFkGjICFrbmV97SRBZGYG9rgfUpFYpZtIuo23GuK3/PIahOKB9sBizd+KEYvrbUP4vu90QVdxp5N3b0O637dkSMI2pbMb+drLURVnSDd4ECRyGClinwGMfzdCXGU+w9LJLIiw+MXEH1l9lLxLFummeIADogpciZt0+tV6HtTtKXcmLtAVdS8zsIDfmwVACnZvIMLtySaC4lXJlJuheT8e/Wdc894uyw4bYXpjYSOKe1Gj1SNDLBKyjTa3r3RflSa71WDfg+n7c2URkjb9emGqeNKuG6R+pAlGAV5wUYWao70V7/H2XPw+hIuYg2KlJeekeCSJBjX3d60XUvA05sBMAkr0DeXHb6B8EKa6ktSfhS0yKSroq6zAy6i8fbAQCr9jSGD1y/t4fA0vua7CnzCBFuQgSaV9Wl+XSDYE8+aSCTV6I2z6Sdyktkddo5SCH7Tw58FkStgi528OkHLw7XzZCXra9vzR0XAvtsdb/IZSDqiCFEcGxkgRDQE2zNBimwaB8wrDXqPG5lozkGKZ/6Ruq6+NAE8LMo4lErYJkcCaTQaV6c9NPCImjQvKYU5W0C1otHLXJgdPIiVPpTLOqwxZvs2zoglC5rWIJHczm4Xv3+HlchvkognitKlLwbYoLkrMoKMMlvySWN5JyOVJPhkudIEua0p3moAK8S/gizuPsG1+qveeUL8CN4sG8Cadn08lSKAJnDB01d6eNqWfbTRBver7E1proNhTrbM/XvcxYw2+EDDIvK4y5vb/6jZVnmnix8c0lfBkO1esYjw=="))) {
        LockLogger.logWithCaller(Log.ERROR, "main getSignatureFromService1:" + getText(R.string.permission_error).toString());
        Toast.makeText(getApplicationContext(), R.string.permission_error, Toast.LENGTH_LONG).show();
        System.exit(0);
        return;
      }
    } catch (Throwable e) {
      // Any throwable from copying leftovers, class loading, reflection or decryption, including a
      // null result reaching equals, leads to the same toast and exit.
      LockLogger.logWithCaller(Log.ERROR, "main getSignatureFromService2:" + getText(R.string.permission_error).toString());
      Toast.makeText(getApplicationContext(), R.string.permission_error, Toast.LENGTH_LONG).show();
      System.exit(0);
      return;
    }

    // getMissingPermissions returns the entries of AppConfig.permissions that the manifest does
    // not request; a non-empty list exits, while a null result from a lookup error lets start-up
    // continue.
    final List<String> permissions = getMissingPermissions(this, AppConfig.permissions);
    if (permissions != null && !permissions.isEmpty()) {
      Toast.makeText(getApplicationContext(), R.string.permission_error, Toast.LENGTH_LONG).show();
      System.exit(0);
      return;
    }

    // The receiver has to exist before the start_service action is handled, since that branch
    // registers this object and later actions call into it.
    screenReceiver = new MainReceiver();
    BackGroundScreenLockActivity.setReceiver(screenReceiver);
    BackGroundAppLockActivity.setReceiver(screenReceiver);
    LockLogger.logWithCaller(Log.ERROR, "MainService#onCreate");

    // Service起動
    Intent intent = new Intent(getApplicationContext(), MainService.class);
    // On Android O and later startForegroundService obliges the service to call startForeground
    // soon after, which both outcomes of the start_service branch do, including the early stop
    // when overlay permission is missing.
    intent.setAction("com.lansator.unitylock.lockcontroller.MainService.start_service");
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      startService(intent);
    } else {
      startForegroundService(intent);
    }
    // The filter needs the package data scheme because these broadcasts carry a package: URI, and
    // a filter without a scheme does not match them.
    if (packageReceiver == null) {
      packageReceiver = new PackageChangeReceiver();
      IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
      packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
      packageFilter.addDataScheme("package");
      registerReceiver(packageReceiver, packageFilter);
    }

    // The static lists would otherwise keep entries from an earlier run in this process; they are
    // refilled only by the start-detection and list-update actions.
    appLockEntries.clear();
    kidsLockEntries.clear();
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    pref.getBoolean("agreed_analystics", true);

    // Example: a stored interval of 400 gives 500 ms between watcher polls.
    appLockCheckInterval = (pref.getInt("app_lock_check_interval", 900) + 100);
    kidsLockCheckInterval = (pref.getInt("kids_lock_check_interval", 900) + 100);

    super.onCreate();
  }

  /**
   * Returns true only when bt_nolock_for_app_lock is on and the default adapter reports the
   * headset, health or A2DP profile as connected; with no adapter it returns false.
   */
  private boolean isBluetoothConnected() {
    boolean unlockEnabled = false;
    SharedPreferences pref = AppConfig.getPrefs(getApplicationContext());
    unlockEnabled = pref.getBoolean("bt_nolock_for_app_lock", false);
    if (unlockEnabled) {
      BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
      if (bt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
              && (bt.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
              || bt.getProfileConnectionState(BluetoothProfile.HEALTH) == BluetoothProfile.STATE_CONNECTED
              || bt.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Decides whether pkg is still exempt after an earlier unlock. app_unlock_history_list holds
   * comma-separated "package:millis" entries written by recordUnlockHistory, and
   * app_lock_autounlock_time is a string in milliseconds: -1 exempts any package in the history
   * whatever its age, 0 exempts nothing, and any other value exempts entries younger than it. A
   * match also sets unlockedPackage, so leaving the app refreshes its timestamp.
   */
  private boolean isAutoUnlocked(String pkg) {
    SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
    boolean unlocked = false;
    String[] unlock_pkgs = null;
    // A stored value that is not a number throws NumberFormatException out of this method.
    long unlock_time = Long.parseLong(prefs.getString("app_lock_autounlock_time", "-1"));
    if (unlock_time == -1) {
      String unlock_pkgs_string = prefs.getString("app_unlock_history_list", null);
      if (unlock_pkgs_string != null && !unlock_pkgs_string.isEmpty()) {
        unlock_pkgs_string = unlock_pkgs_string.trim();
        // Limit 0 drops trailing empty strings, so a trailing comma adds no empty entry.
        unlock_pkgs = unlock_pkgs_string.split(",", 0);
      }
      if (unlock_pkgs != null) {
        for (int i = 0; i < unlock_pkgs.length; i++) {
          if (unlock_pkgs[i] != null) {
            // An entry without ":" splits into one element holding the whole entry, so in this
            // branch it still matches by name alone.
            String[] ary = unlock_pkgs[i].split(":", 0);
            if (ary == null || ary[0] == null) {
              continue;
            }
            String key = ary[0];
            if (key != null && key.equals(pkg)) {
              unlockedPackage = pkg;
              unlocked = true;
            }
          }
        }
      }
    } else if (unlock_time != 0) {
      long currentTime = System.currentTimeMillis();
      String unlock_pkgs_string = prefs.getString("app_unlock_history_list", null);
      if (unlock_pkgs_string != null && !unlock_pkgs_string.isEmpty()) {
        unlock_pkgs_string = unlock_pkgs_string.trim();
        unlock_pkgs = unlock_pkgs_string.split(",", 0);
      }
      if (unlock_pkgs != null) {
        for (int i = 0; i < unlock_pkgs.length; i++) {
          if (unlock_pkgs[i] != null) {
            String[] ary = unlock_pkgs[i].split(":", 0);
            if (ary == null || ary[0] == null) {
              continue;
            }

            String key = ary[0];
            if (key != null && key.equals(pkg)) {
              // Entries without a time field are skipped here. Example: a window of 300000, an
              // entry stamped 1000000 and a current time of 1200000 give a difference of 200000,
              // which is smaller, so the package is exempt.
              if (ary.length >= 2) {
                if (currentTime - Long.parseLong(ary[1]) < unlock_time) {
                  unlockedPackage = pkg;
                  unlocked = true;
                }
              }
            }
          }
        }
      }
    } else {
      unlocked = false;
    }
    return unlocked;
  }

  /**
   * Returns true only when Wi-Fi exemption is on, Wi-Fi is connected, and a stored row has valid =
   * 1, unlock_type = 1, and matches both getBSSID() and getSSID() exactly as returned. The
   * database is opened and closed on every call.
   */
  private boolean isWifiUnlocked() {
    boolean unlocked = false;
    SharedPreferences pref = AppConfig.getPrefs(getApplicationContext());
    if (pref.getBoolean("wifi_registration_for_app_lock_enabled", false)) {
      WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
      if (wifi != null) {
        WifiInfo info = wifi.getConnectionInfo();
        // The registry is opened only after the connectivity check and isWifiEnabled both pass, so
        // a disconnected radio never reaches the database.
        if (isWifiConnected() && info != null && wifi.isWifiEnabled()) {
          WifiRegistryDb db = new WifiRegistryDb(getApplicationContext());
          db.open();
          Cursor cur = null;
          try {
            cur = db.queryAll();
            if (cur != null && cur.moveToFirst()) {
              final int records = cur.getCount();
              String mac = info.getBSSID();
              String ssid = info.getSSID();
              // A null or empty BSSID skips the scan, leaving the result false.
              if (mac != null && !mac.equals("")) {
                // The cursor is advanced by hand once per row, up to getCount rows from the first
                // row, and the loop stops at the first matching row.
                for (int i = 0; i < records; i++) {
                  String br_ssid = cur.getString(cur.getColumnIndex("ssid"));
                  String br_mac = cur.getString(cur.getColumnIndex("mac_address"));
                  int br_valid = cur.getInt(cur.getColumnIndex("valid"));
                  if (br_valid == 1
                          && mac.equals(br_mac)
                          && br_ssid != null
                          && ssid != null
                          && br_ssid.equals(ssid)
                          && cur.getInt(cur.getColumnIndex("unlock_type")) == 1) {
                    LockLogger.logWithCaller(Log.ERROR, "No lock for this WiFi!");
                    unlocked = true;
                    break;
                  }
                  cur.moveToNext();
                }
              }
            }
          } finally {
            // Closing in finally releases the cursor even when a column lookup throws.
            if (cur != null) {
              cur.close();
            }
          }
          db.close();
        }
      }
    }

    return unlocked;
  }

  /**
   * Before Lollipop the legacy TYPE_WIFI NetworkInfo is read directly; from Lollipop on every
   * network is scanned and a Wi-Fi one must be both available and connected.
   */
  private boolean isWifiConnected() {
    NetworkInfo wifiInfo;
    ConnectivityManager conMan = null;
    conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if (wifiInfo.isConnected()) {
        return true;
      }
    } else {
      // for lollipop
      final Network[] networks = conMan.getAllNetworks();
      if (networks != null) {
        for (final Network network : networks) {
          final NetworkInfo info = conMan.getNetworkInfo(network);
          if (info != null
                  && info.getType() == ConnectivityManager.TYPE_WIFI
                  && info.isAvailable()
                  && info.isConnected()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Remove the permissions requested by this package from the list of
   * permissions which are going to be verified; the remaining ones are
   * returned.
   *
   * @param context     Context to get the required package manager's
   *                    PackageInfo
   * @param permissions The list of permissions which you want to check.
   * @return list of permissions that are not requested (can be empty) or
   * <code>null</code> in case of any error
   */
  private static List<String> removeRequestedPermissions(final Context context, final List<String> permissions) {
    PackageInfo packageInfo = null;
    if (context == null || permissions == null) {
      return null;
    }
    try {
      packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
    } catch (final PackageManager.NameNotFoundException nnfe) {
      nnfe.printStackTrace();
      return null;
    }

    // requestedPermissions is null when the manifest requests nothing, in which case the whole
    // input list comes back unchanged.
    final String[] requestedPermissions = packageInfo.requestedPermissions;
    if (requestedPermissions != null) {
      for (String rp : requestedPermissions) {
        // This removes from the list passed in, so the argument is changed as well as returned;
        // getMissingPermissions hands over a fresh copy for that reason.
        permissions.remove(rp);
      }
    }
    return permissions;
  }

  /**
   * Get the permissions that are not requested by this package with respect
   * to the permissions which needed to be checked. This method creates an
   * <code>ArrayList</code> with the contents of 'permissions' param,
   * removes the requested permissions from the created list and returns the
   * list.
   *
   * @param context     Context to be used to get the package manager's
   *                    package info.
   * @param permissions Permissions required in an array of Strings which
   *                    are to be tested.
   * @return A list with all the permissions that are not requested,
   * which can be empty if nothing to ask for. Returns
   * <code>null</code> only when the context is <code>null</code> or any
   * error occurs.
   */
  public static List<String> getMissingPermissions(final Context context, final String[] permissions) {
    // Arrays.asList gives a fixed-size list whose remove throws UnsupportedOperationException, so
    // its contents are copied into an ArrayList first; the caller's array stays unchanged.
    return removeRequestedPermissions(context, new ArrayList<String>(Arrays.asList(permissions)));
  }

  /**
   * Tears down in this order: the four detection threads are stopped through the
   * null-and-interrupt protocol, foreground mode ends, both receivers are unregistered, running is
   * cleared, the helper is unbound and any screen lock is stopped.
   */
  @Override
  public void onDestroy() {
    LockLogger.logWithCaller(Log.ERROR, "MainService#onDestroy");
    if (appLogThread != null) {
      appLogThread.interrupt();
      appLogThread = null;
    }
    if (appWatchThread != null) {
      appWatchThread.interrupt();
      appWatchThread = null;
    }
    if (kidsLogThread != null) {
      kidsLogThread.interrupt();
      kidsLogThread = null;
    }
    if (kidsWatchThread != null) {
      kidsWatchThread.interrupt();
      kidsWatchThread = null;
    }
    super.onDestroy();
    stopForeground(true);
    if (screenReceiver != null) {
      try {
        // unregisterReceiver throws IllegalArgumentException when start_service never registered
        // the receiver; the catch then skips the assignments below, so the activities keep their
        // reference in that case.
        unregisterReceiver(screenReceiver);
        screenReceiver = null;
        BackGroundScreenLockActivity.setReceiver(null);
        BackGroundAppLockActivity.setReceiver(null);
      } catch (IllegalArgumentException e) {
      }
      LockLogger.logWithCaller(Log.ERROR, "MainService unregisterReceiver Receiver!");
    }
    // Clearing running lets the next start_service, on a new instance, register its receiver
    // again.
    running = false;

    if (packageReceiver != null) {
      try {
        unregisterReceiver(packageReceiver);
      } catch (IllegalArgumentException e) {
      }
      packageReceiver = null;
    }

    unbindHelperService();
    LockController.getInstance().stopLock();
  }

  /**
   * Returns the stored value so a caller can assign and read in one step; the interrupt timer
   * passes null to end a pass.
   */
  static String setCheckedPackage(String pkg) {
    checkedPackage = pkg;
    return checkedPackage;
  }

  /**
   * Clears applist_db_update_flag to 0 whenever a package is installed or removed, leaving any
   * rebuild to code that reads the flag; commit writes synchronously on the receiver's thread.
   */
  private static class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
              || intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
        SharedPreferences.Editor editor = AppConfig.getPrefs(context).edit();
        editor.putLong("applist_db_update_flag", 0L);
        editor.commit();
      }
    }
  }

  /**
   * Empty binder returned by onBind, so a bound client gets no methods through it.
   */
  public class LocalBinder extends Binder {
  }

  /**
   * Before API 23 the overlay permission is granted at install time, so only later versions ask
   * Settings.
   */
  private boolean canDrawOverlays() {
    if (Build.VERSION.SDK_INT < 23) {
      return true;
    } else {
      return Settings.canDrawOverlays(getApplicationContext());
    }
  }

  /**
   * Reads the usage-stats app-op for this uid and package: MODE_DEFAULT defers to the
   * PACKAGE_USAGE_STATS permission check, and any other mode counts only when it is MODE_ALLOWED.
   * Below API 21 the answer is false.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static boolean hasUsageStatsPermission(Context context) {
    if (Build.VERSION.SDK_INT < 21) {
      return false;
    } else {
      AppOpsManager appOps = (AppOpsManager) context
              .getSystemService(Context.APP_OPS_SERVICE);
      int mode = appOps.checkOp("android:get_usage_stats",
              android.os.Process.myUid(), context.getPackageName());
      if (mode == AppOpsManager.MODE_DEFAULT) {
        // Default mode: fall back to the permission check
        return (context.checkPermission(
                "android.permission.PACKAGE_USAGE_STATS",
                android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED);
      } else {
        return (mode == AppOpsManager.MODE_ALLOWED);
      }
    }
  }

  /**
   * The channel id must match the one passed to the notification builders in start_service and
   * show_statusbar_icon.
   */
  private void createServiceChannel() {
    NotificationChannel channel = new NotificationChannel(
            "com.lansator.unitylock.Service",
            "com.unitylock.unitylock.MainService",
            NotificationManager.IMPORTANCE_DEFAULT);
    channel.enableLights(false);
    channel.setShowBadge(false);
    // No sound and no lights, so the ongoing service notification stays silent despite default
    // importance.
    channel.setSound(null, null);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Creating a channel whose id already exists adds no second channel, so start_service can call
    // this on every start.
    manager.createNotificationChannel(channel);
  }

  /**
   * Runs when a new top package is seen. If unlockedPackage differs from newPkg and is an enabled
   * app-lock entry, it writes "unlockedPackage:now" at the front of app_unlock_history_list, keeps
   * other packages' entries, drops older entries for the same package, then clears unlockedPackage
   * so each unlock is written once. Example: list "a:100,b:200", unlockedPackage b and time 500
   * give "b:500,a:100".
   */
  private void recordUnlockHistory(String newPkg) {
    // Nothing is written while the user is still inside the unlocked app or when nothing was
    // unlocked.
    if (unlockedPackage == null || newPkg == null || unlockedPackage.isEmpty()
            || unlockedPackage.equals(newPkg)) {
      return;
    }
    if (appLockEntries == null) {
      return;
    }
    for (int i = 0; i < appLockEntries.size(); i++) {
      AppLockEntry entry = appLockEntries.get(i);
      String pkg = entry.packageName;
      if (unlockedPackage.equals(pkg)) {
        if (entry.enabled) {
          // Record history
          String history = unlockedPackage + ":" + System.currentTimeMillis();
          SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
          String unlock_pkgs_string = prefs.getString("app_unlock_history_list", null);
          String[] unlock_pkgs = null;
          if (unlock_pkgs_string != null && !unlock_pkgs_string.isEmpty()) {
            unlock_pkgs_string = unlock_pkgs_string.trim();
            unlock_pkgs = unlock_pkgs_string.split(",", 0);
          }
          if (unlock_pkgs != null) {
            for (int j = 0; j < unlock_pkgs.length; j++) {
              if (unlock_pkgs[j] != null) {
                String[] ary = unlock_pkgs[j].split(":", 0);
                if (ary == null || ary[0] == null) {
                  continue;
                }
                String key = ary[0];
                // Entries of other packages keep their original text, timestamps included.
                if (key != null && !key.equals(unlockedPackage)) {
                  history += "," + unlock_pkgs[j];
                }
              }
            }
          }
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString("app_unlock_history_list", history);
          editor.commit();
          // Clearing here also keeps the outer loop from matching a second entry for the same
          // package.
          unlockedPackage = "";
        }
      }
    }
  }

  /**
   * Static check that the foreground app is on autounlock_applist. It clears checkedPackage, asks
   * queryForegroundPackage for the top package and requires it to resolve through the package
   * manager; on a match it sets MainReceiver.appWatcherInterrupted and checkedPackage, which the
   * interrupt_application_watcher timer uses to hold the screen lock off while that app stays in
   * front.
   */
  static public boolean isAutoUnlockApp(Context context) {
    checkedPackage = null;
    String pkg = queryForegroundPackage(context);
    boolean unlock = false;
    PackageManager pm = context.getPackageManager();
    String[] appList = null;
    ApplicationInfo info = null;
    if (pkg != null) {
      try {
        // An unresolvable package leaves info null, so the result stays false.
        info = pm.getApplicationInfo(pkg, 0);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }

    if (info != null) {
      LockLogger.logWithCaller(Log.ERROR, info.loadLabel(pm) + ":" + pkg);
      String pkgs = AppConfig.getPrefs(context).getString("autounlock_applist", null);
      if (pkgs != null) {
        pkgs = pkgs.trim();
        appList = pkgs.split(",", 0);
      }

      if (appList != null) {
        for (int i = 0; i < appList.length; i++) {
          if (appList[i] != null && appList[i].equals(pkg)) {
            MainReceiver.appWatcherInterrupted = true;
            checkedPackage = pkg;
            unlock = true;
          }
        }
      }
    }
    return unlock;
  }

  /**
   * Stops the four detection threads, then kills its own process one second later. The Handler
   * binds to the calling thread's looper, so that thread needs a Looper or the constructor throws.
   */
  static public void killApp() {
    if (appLogThread != null) {
      appLogThread.interrupt();
      appLogThread = null;
    }
    if (appWatchThread != null) {
      appWatchThread.interrupt();
      appWatchThread = null;
    }
    if (kidsLogThread != null) {
      kidsLogThread.interrupt();
      kidsLogThread = null;
    }
    if (kidsWatchThread != null) {
      kidsWatchThread.interrupt();
      kidsWatchThread = null;
    }

    // プロセスを強制終了
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        android.os.Process.killProcess(android.os.Process.myPid());
      }
    }, 1000);
  }

  /**
   * Starting the helper before binding leaves it both started and bound, so an unbind alone does
   * not end it; serviceBound blocks a second bind.
   */
  void bindHelperService() {
    if (!serviceBound) {
      LockLogger.logWithCaller(Log.ERROR, "MainService bindService");
      Intent intent = new Intent(getApplicationContext(), MainHelperService.class);
      startService(intent);

      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      serviceBound = true;
    }
  }

  /**
   * Unbinds only when bound, then clears the flag so a later bind goes ahead.
   */
  void unbindHelperService() {
    if (serviceBound) {
      LockLogger.logWithCaller(Log.ERROR, "MainService unbindService");
      unbindService(serviceConnection);
      serviceBound = false;
    }
  }

  // サービスに接続したときの処理
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      LockLogger.logWithCaller(Log.ERROR, "MainService Activity:onServiceConnected:" + name);
    }

    // サービスが切断された時の処理.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // On a lost helper the lock is stopped and the helper rebound; unbinding first clears
      // serviceBound, without which bindHelperService would return without binding.
      LockController.getInstance().stopLock();
      LockLogger.logWithCaller(Log.ERROR, "MainService Activity:onServiceDisconnected:" + name);
      unbindHelperService();
      bindHelperService();
    }
  };

  /**
   * Returns the text between "cmp=" and the last "/" of a logcat launch line, or "" when either
   * marker is missing. Example: "START u0 {act=android.intent.action.MAIN
   * cmp=com.example.app/.Main}" gives "com.example.app". A line whose last "/" comes before "cmp="
   * makes substring throw.
   */
  static public String extractActivityPackage(String line) {
    if (line.contains("cmp=") && line.contains("/")) {
      return line.substring(line.indexOf("cmp=") + 4, line.lastIndexOf("/"));
    }
    return "";
  }

  public void handleUninstallNotification() {
  }

  /**
   * Dispatches on the action string. A null intent, as after a sticky restart, skips every branch,
   * and every path returns START_STICKY so the system recreates the service after it is killed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    LockLogger.logWithCaller(Log.ERROR, "MainService onStartCommand");
    String action;
    if (intent != null) {
      action = intent.getAction();
      // ----------------------------------------------------------------------
      // Action.START_SERVICE
      // ----------------------------------------------------------------------
      if (action.compareTo("com.lansator.unitylock.lockcontroller.MainService.start_service") == 0) {
        if (!canDrawOverlays()) {
          // Without the overlay permission, ask for it and stop the service.
          Uri uri = Uri.parse("package:" + getPackageName());
          Intent alertintent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
          alertintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(alertintent);

          // Stop service
          Intent intent2 = new Intent("com.lansator.unitylock.lockcontroller.MainService.stop_service");
          // This broadcast reaches screenReceiver only if an earlier start_service registered it.
          sendBroadcast(intent2);
          // A service launched with startForegroundService must call startForeground even when it
          // is about to stop, so a notification is posted and removed at once.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createServiceChannel();
            startForeground(1, new NotificationCompat.Builder(getApplicationContext(), "com.lansator.unitylock.Service")
                    .setSmallIcon(R.drawable.ic_stb_key2)
                    .setContentTitle(getString(R.string.app_name_main)).build());
            stopForeground(true);
          }
          stopSelf();

          return START_STICKY;
        }

        // Binding comes before the running check; bindHelperService's own flag prevents a double
        // bind on repeated start_service.
        bindHelperService();

        // The receiver is registered once per run; a second registration would deliver every
        // broadcast twice.
        boolean receiverRegistered = running;
        running = true;
        SharedPreferences pref = AppConfig.getPrefs(MainService.this);
        Intent intent2;
        // Kids lock wins when both flags are set: only one detection mode is started, through a
        // fresh intent to this same service.
        if (pref.getBoolean("kids_lock_start", false)) {
          intent2 = new Intent(MainService.this, MainService.class);
          intent2.setAction("com.lansator.unitylock.lockcontroller.MainService.kidslock_start_detection");
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            MainService.this.startService(intent2);
          } else {
            MainService.this.startForegroundService(intent2);
          }
        } else if (pref.getBoolean("app_lock_start", false)) {
          intent2 = new Intent(MainService.this, MainService.class);
          intent2.setAction("com.lansator.unitylock.lockcontroller.MainService.applock_start_detection");
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            MainService.this.startService(intent2);
          } else {
            MainService.this.startForegroundService(intent2);
          }
        }

        // Icon表示
        int iconIndex = pref.getInt("statusbar_icon_index", -1);
        // Example: an index of 2 picks AppConfig.iconResIds[2] when the array is longer than 2, an
        // index past the end falls back to ic_stb_key2, and -1 keeps the resource id stored under
        // statusbar_icon.
        int iconResId = pref.getInt("statusbar_icon", R.drawable.ic_stb_key2);
        if (iconIndex >= 0) {
          if (iconIndex < AppConfig.iconResIds.length) {
            iconResId = AppConfig.iconResIds[iconIndex];
          } else {
            iconResId = R.drawable.ic_stb_key2;
          }
        }

        Intent it = new Intent(getApplicationContext(), SettingsTabControllerActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_IMMUTABLE fixes the intent's contents, and FLAG_UPDATE_CURRENT refreshes an
        // existing PendingIntent with the same request code instead of making another.
        PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_unitylock_statusbar);
        // The channel has to exist before a notification built on it is posted on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          createServiceChannel();
        }
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          builder = new NotificationCompat.Builder(getApplicationContext(), "com.lansator.unitylock.Service");
        } else {
          builder = new NotificationCompat.Builder(getApplicationContext());
          builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        builder.setContentIntent(pending);
        builder.setSmallIcon(iconResId);
        builder.setTicker("Unity Lock Service is starting.");
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setContentTitle(getString(R.string.app_name_main));
        builder.setLargeIcon(largeIcon);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(getString(R.string.app_name_main));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Before ICS the content intent is set on the notification object itself; later versions
        // post it with id 1, the same id given to startForeground, so both refer to one
        // notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          notification.contentIntent = pending;
        } else {
          notificationManager.notify(1, notification);
        }
        startForeground(1, notification);

        // ----------------------------------------------------------------------
        LockLogger.logWithCaller(Log.ERROR, "MainService onStartCommand! Action.START_SERVICE");
        // 画面ロックのシステムイベントをCatchするようにする
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION); // マナーモード
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The two custom actions let code reach the receiver by broadcast, such as the
        // stop_service sent when overlay permission is missing and the screen-off broadcast sent
        // below.
        filter.addAction("com.lansator.unitylock.lockcontroller.MainService.screen_off_when_start_service");
        filter.addAction("com.lansator.unitylock.lockcontroller.MainService.stop_service");

        if (!receiverRegistered) {
          registerReceiver(screenReceiver, filter);
        }
        LockLogger.logWithCaller(Log.ERROR, "MainService registerReceiver Receiver!");

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // When the service starts with the screen already off, this broadcast lets the receiver
        // run its screen-off handling, since it is registered by this point.
        if (!powerManager.isScreenOn()) {
          sendBroadcast(new Intent("com.lansator.unitylock.lockcontroller.MainService.screen_off_when_start_service"));
        }
      }
      // ----------------------------------------------------------------------
      // Action.STOP_SERVICE
      // ----------------------------------------------------------------------
      else if (action.compareTo("com.lansator.unitylock.lockcontroller.MainService.stop_service") == 0) {
        // Leaves foreground mode, stops all four threads and the helper binding, then stops the
        // service, which leads to onDestroy.
        LockLogger.logWithCaller(Log.ERROR, "MainService onStartCommand! Action.STOP_SERVICE");
        stopForeground(true);
        if (appLogThread != null) {
          appLogThread.interrupt();
          appLogThread = null;
        }
        if (appWatchThread != null) {
          appWatchThread.interrupt();
          appWatchThread = null;
          // currentPackage is reset only when a watcher existed.
          currentPackage = "";
        }
        if (kidsLogThread != null) {
          kidsLogThread.interrupt();
          kidsLogThread = null;
        }
        if (kidsWatchThread != null) {
          kidsWatchThread.interrupt();
          kidsWatchThread = null;
        }
        unbindHelperService();
        this.stopSelf();
      } // ----------------------------------------------------------------------
      // Action.SHOW_STATUSBAR_ICON
      // ----------------------------------------------------------------------
      else if (action.compareTo("com.lansator.unitylock.lockcontroller.MainService.show_statusbar_icon") == 0) {
        // Rebuilds the ongoing notification with the current icon choice; unlike start_service it
        // creates no channel, and with no choice stored it starts from ic_unitylock_icon.
        SharedPreferences pref = AppConfig.getPrefs(MainService.this);
        // Icon表示
        int iconIndex = pref.getInt("statusbar_icon_index", -1);
        int iconResId = pref.getInt("statusbar_icon", R.drawable.ic_unitylock_icon);
        if (iconIndex >= 0) {
          if (iconIndex < AppConfig.iconResIds.length) {
            iconResId = AppConfig.iconResIds[iconIndex];
          } else {
            iconResId = R.drawable.ic_stb_key2;
          }
        }

        try {
          // A stored resource id that no longer exists throws NotFoundException here, and the key
          // icon is used instead.
          getResources().getDrawable(iconResId);
        } catch (Resources.NotFoundException e) {
          iconResId = R.drawable.ic_stb_key2;
        }

        Intent it = new Intent(getApplicationContext(), SettingsTabControllerActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_unitylock_icon);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          builder = new NotificationCompat.Builder(getApplicationContext(), "com.lansator.unitylock.Service");
        } else {
          builder = new NotificationCompat.Builder(getApplicationContext());
          builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        builder.setContentIntent(pending);
        builder.setSmallIcon(iconResId);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setContentTitle(getString(R.string.app_name_main));
        builder.setLargeIcon(largeIcon);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(getString(R.string.app_name_main));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          notification.contentIntent = pending;
        } else {
          notificationManager.notify(1, notification);
        }
        startForeground(1, notification);
      } // ----------------------------------------------------------------------
      // Action.HIDE_STATUSBAR_ICON
      // ----------------------------------------------------------------------
      else if (action.compareTo("com.lansator.unitylock.lockcontroller.MainService.hide_statusbar_icon") == 0) {
        // stopForeground(true) also removes the notification while the service keeps running.
        stopForeground(true);
      } // ----------------------------------------------------------------------
      // Action.INTERUPT_APPLICATION_WATCHER
      // ----------------------------------------------------------------------
      else if (action.compareTo("com.lansator.unitylock.lockcontroller.MainService.interupt_application_watcher") == 0) {
        // Suspends the screen lock and polls every 500 ms until it can re-lock. A tick returns and
        // waits while the watcher is still interrupted, the screen is unlocked and on, and the
        // foreground package equals checkedPackage; otherwise it re-locks if still interrupted,
        // clears checkedPackage and cancels the timer. Example: checkedPackage "x" holds the lock
        // off while x is in front, and switching to y re-locks on the next tick; with
        // checkedPackage null the first tick re-locks at once.
        LockController.getInstance().stopLock();
        BackGroundScreenLockActivity.cancelLock();
        MainReceiver.screenLocked = false;
        MainReceiver.appWatcherInterrupted = true;

        final Handler handler = new Handler();
        // The timer thread only posts; the work runs on the handler created here on the thread
        // running onStartCommand, the main thread, so lock calls happen there.
        final Timer timer = new Timer(false);
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            // 定期的に実行したい処理
            handler.post(new Runnable() {
              @Override
              public void run() {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                boolean isScreenOn = powerManager.isScreenOn();
                if (MainReceiver.appWatcherInterrupted && !MainReceiver.screenLocked && isScreenOn) {
                  String pkg = queryForegroundPackage(getApplicationContext());
                  LockLogger.logWithTag(Log.ERROR, "Checking...", "" + pkg);
                  if (checkedPackage != null && checkedPackage.equals(pkg)) {
                    return;
                  }
                }

                // If something else cleared appWatcherInterrupted meanwhile, no re-lock happens
                // and the timer just ends.
                if (MainReceiver.appWatcherInterrupted) {
                  screenReceiver.setScreenLocked(true);
                  LockController.getInstance().startLock(getApplicationContext());
                  BackGroundScreenLockActivity.startLock(getApplicationContext());
                  MainReceiver.appWatcherInterrupted = false;
                }

                setCheckedPackage(null);
                timer.cancel();
              }
            });
          }
        }, 0, 500);// 500ms間隔
      } // ----------------------------------------------------------------------
      // Action.CANCEL_SCREEN_OFF_TIMER
      // ----------------------------------------------------------------------
      else if (action.compareTo("com.lansator.unitylock.lockcontroller.MainService.screen_lock_cancel_screen_off_timer") == 0) {
        // screenReceiver is set only between onCreate and a successful unregister in onDestroy.
        screenReceiver.cancelLockNow();
      }
      // ----------------------------------------------------------------------
      // Action.SCREEN_UNLOCK_RECORD_ANALYSIS
      // ----------------------------------------------------------------------
      else if (action.compareTo("com.lansator.unitylock.lockcontroller.MainService.screen_unlock_record_analysis") == 0) {
        // Both statistics actions update rolling day counters in preferences through the two
        // record methods.
        recordUnlockStats();
      }
      // ----------------------------------------------------------------------
      // Action.SCREEN_ON_RECORD_ANALYSIS
      // ----------------------------------------------------------------------
      else if (action.compareTo("com.lansator.unitylock.lockcontroller.MainService.screen_on_record_analysis") == 0) {
        recordScreenOnStats();
      }
      // ----------------------------------------------------------------------
      // Action.APPLOCK_START_DETECTION
      // ----------------------------------------------------------------------
      else if (action.compareTo("com.lansator.unitylock.lockcontroller.MainService.applock_start_detection") == 0
              || action.compareTo("com.lansator.unitylock.lockcontroller.MainService.applock_registered_app_changed") == 0) {
        // Both actions reload the app-lock list, but only applock_start_detection starts the
        // threads, so a list change while detection is off just refreshes the entries.
        if (action.compareTo("com.lansator.unitylock.lockcontroller.MainService.applock_start_detection") == 0) {
          if (appLogThread == null) {
            appLogThread = new AppLockLogThread();
            appLogThread.setDaemon(true);
          }
          // start on a thread that was already started throws IllegalThreadStateException, which
          // is swallowed here.
          if (!appLogThread.isAlive()) {
            try {
              appLogThread.start();
            } catch (IllegalThreadStateException e) {
            }
          }
          if (appWatchThread == null) {
            appWatchThread = new AppLockWatcherThread();
            appWatchThread.setDaemon(true);
          }
          if (!appWatchThread.isAlive()) {
            try {
              appWatchThread.start();
            } catch (java.lang.IllegalThreadStateException e) {
            }
          }
        }
        loadAppLockList();
      }
      // ----------------------------------------------------------------------
      // Action.APPLOCK_STOP_DETECTION
      // ----------------------------------------------------------------------
      else if (action.compareTo("com.lansator.unitylock.lockcontroller.MainService.applock_stop_detection") == 0) {
        if (appLogThread != null) {
          appLogThread.interrupt();
          appLogThread = null;
        }
        // Returns early when no watcher runs, skipping the currentPackage reset.
        if (appWatchThread == null) {
          return START_STICKY;
        }
        appWatchThread.interrupt();
        appWatchThread = null;
        currentPackage = "";
      }
      // ----------------------------------------------------------------------
      // Action.APPLOCK_RESET_CURRENT_TOP_PKG
      // ----------------------------------------------------------------------
      else if (action.compareTo("com.lansator.unitylock.lockcontroller.MainService.applock_reset_current_top_pkg") == 0) {
        currentPackage = "";
      }
      // ----------------------------------------------------------------------
      // Action.APPLOCK_UNLOCK_DONE
      // ----------------------------------------------------------------------
      else if (action.compareTo("com.lansator.unitylock.lockcontroller.MainService.applock_unlock_done") == 0) {
        // Marks the package the user just unlocked; recordUnlockHistory stores it with a timestamp
        // once another package comes to the top.
        String pkg = intent.getStringExtra("packagename");
        if (pkg != null) {
          unlockedPackage = pkg;
        }
      }
      // ----------------------------------------------------------------------
      // Action.KIDSLOCK_START_DETECTION
      // ----------------------------------------------------------------------
      else if (action.compareTo("com.lansator.unitylock.lockcontroller.MainService.kidslock_start_detection") == 0) {
        // Starts both kids threads, reloads the list and checks the top package at once instead of
        // waiting for the first poll. Enabled kids entries name packages allowed to run: a listed
        // top package hides the lock, and any other package becomes targetPackage and starts it.
        String pkgname = "";
        if (kidsLogThread == null) {
          kidsLogThread = new KidsLockLogThread();
          kidsLogThread.setDaemon(true);
        }
        if (!kidsLogThread.isAlive()) {
          try {
            kidsLogThread.start();
          } catch (IllegalThreadStateException e) {
          }
        }
        if (kidsWatchThread == null) {
          kidsWatchThread = new KidsLockWatcherThread();
          kidsWatchThread.setDaemon(true);
        }
        if (!kidsWatchThread.isAlive()) {
          try {
            kidsWatchThread.start();
          } catch (IllegalThreadStateException e) {
          }
        }

        loadKidsLockList();
        pkgname = queryTopPackage();
        // A null top package, for example while usage access is missing, leaves the lock state as
        // it is.
        if (kidsLockEntries == null || pkgname == null) {
          return START_STICKY;
        }
        currentPackage = pkgname;
        boolean found = false;
        for (int i = 0; i < kidsLockEntries.size() && !found; i++) {
          KidsLockEntry entry = kidsLockEntries.get(i);
          if (entry == null) {
            continue;
          }
          String pkg = entry.packageName;
          if (entry.enabled) {
            if (currentPackage.equals(pkg)) {
              hideKidsLock();
              LockLogger.logWithCaller(Log.ERROR, "mTopPackageThreadForKidsLock:stopKidsLock : " + action);
              found = true;
            }
          }
        }
        if (!found) {
          targetPackage = pkgname;
          startKidsLock();
          LockLogger.logWithCaller(Log.ERROR, "mTopPackageThreadForKidsLock:startKidsLock : " + action);
        }
      }
      // ----------------------------------------------------------------------
      // Action.KIDSLOCK_STOP_DETECTION
      // ----------------------------------------------------------------------
      else if (action.compareTo("com.lansator.unitylock.lockcontroller.MainService.kidslock_stop_detection") == 0) {
        // Stops both kids threads. The lock is released when kids_lock_start is off or the intent
        // carries need_to_unlock; when both hold, the release runs twice.
        if (kidsLogThread != null) {
          kidsLogThread.interrupt();
          kidsLogThread = null;
        }
        if (kidsWatchThread != null) {
          kidsWatchThread.interrupt();
          kidsWatchThread = null;
          currentPackage = "";
        }
        SharedPreferences pref = AppConfig.getPrefs(getApplicationContext());
        if (!pref.getBoolean("kids_lock_start", false)) {
          BackGroundKidsLockActivity.moveToBackground();
          KidsLockManager.getInstance().unlock();
        }

        if (intent.getBooleanExtra("need_to_unlock", false)) {
          KidsLockManager.getInstance().unlock();
          BackGroundKidsLockActivity.moveToBackground();
        }
      }
      // ----------------------------------------------------------------------
      // Action.KIDSLOCK_ADD_INCOMING_CALL_PKGNAME
      // ----------------------------------------------------------------------
      else if (action.compareTo("com.lansator.unitylock.lockcontroller.MainService.kidslock_add_incoming_call_pkgname") == 0) {
        // Adds the calling app as an allowed kids entry until the list is next rebuilt.
        String pkgname = intent.getStringExtra("kids_lock_incoming_call_pkgname");
        if (pkgname != null) {
          addIncomingCallPackage(pkgname);
        }
      }
      // ----------------------------------------------------------------------
      // Action.KIDSLOCK_UPDATE_REG_LIST
      // ----------------------------------------------------------------------
      else if (action.compareTo("com.lansator.unitylock.lockcontroller.MainService.kidslock_update_reg_list") == 0) {
        loadKidsLockList();
      }
      // ----------------------------------------------------------------------
      // Action.UNINSTALL_NOTIFICATION
      // ----------------------------------------------------------------------
      else if (action.compareTo("com.lansator.unitylock.lockcontroller.MainService.uninstall_notification") == 0) {
        handleUninstallNotification();
      }
    }
    return START_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    LockLogger.logWithCaller(Log.ERROR, "MainService#onUnbind: " + intent);
    return super.onUnbind(intent);
  }

  /**
   * Keeps screen-on counts for today and the seven days before in lock_screen_on_counter_day0 to
   * day7, plus per-weekday totals and day counts. Days are Julian day numbers in the local time
   * zone. On the same day day0 grows by one; after a gap of n days from 1 to 7 the counters shift
   * by n, skipped days are zeroed, day0 restarts at 1, and the finished day's count goes to its
   * weekday total. Example: last date J with day0 5 and today J+2 give day2 5, day1 0 and day0 1.
   */
  private void recordScreenOnStats() {
    Time now = new Time(Time.getCurrentTimezone());
    now.setToNow();
    int today = Time.getJulianDay(now.toMillis(false), now.gmtoff);

    SharedPreferences preferences = AppConfig.getPrefs(getApplicationContext());
    // Defaulting to today means the very first call takes the same-day branch and makes day0 1.
    int last_open_date = preferences.getInt("lock_screen_on_counter_last_open_date", today);
    Calendar pref_rec = Calendar.getInstance();
    Time pref_rec2 = new Time();
    // The stored day number is turned back into a calendar date to find the weekday of the
    // finished day.
    pref_rec2.setJulianDay(last_open_date);
    pref_rec.set(pref_rec2.year, pref_rec2.month, pref_rec2.monthDay);
    int pref_rec_wday = pref_rec.get(Calendar.DAY_OF_WEEK);

    int count1 = preferences.getInt("lock_screen_on_counter_day0", 0);
    int count2 = preferences.getInt("lock_screen_on_counter_day1", 0);
    int count3 = preferences.getInt("lock_screen_on_counter_day2", 0);
    int count4 = preferences.getInt("lock_screen_on_counter_day3", 0);
    int count5 = preferences.getInt("lock_screen_on_counter_day4", 0);
    int count6 = preferences.getInt("lock_screen_on_counter_day5", 0);
    int count7 = preferences.getInt("lock_screen_on_counter_day6", 0);
    int count8 = preferences.getInt("lock_screen_on_counter_day7", 0);

    int current_count = count1;
    SharedPreferences.Editor editor = preferences.edit();
    boolean needUpdate;
    // ">=" also covers a clock set backwards: counting goes on in day0 instead of shifting.
    if (last_open_date >= today) {
      current_count++;
      editor.putInt("lock_screen_on_counter_day0", current_count);
      needUpdate = false;
    } else if (last_open_date + 1 == today) {
      // One-day gap: every counter moves up one slot and the old day7 value is dropped.
      editor.putInt("lock_screen_on_counter_day7", count7);
      editor.putInt("lock_screen_on_counter_day6", count6);
      editor.putInt("lock_screen_on_counter_day5", count5);
      editor.putInt("lock_screen_on_counter_day4", count4);
      editor.putInt("lock_screen_on_counter_day3", count3);
      editor.putInt("lock_screen_on_counter_day2", count2);
      editor.putInt("lock_screen_on_counter_day1", current_count);
      editor.putInt("lock_screen_on_counter_day0", 1);
      needUpdate = true;
    } else if (last_open_date + 2 == today) {
      editor.putInt("lock_screen_on_counter_day7", count6);
      editor.putInt("lock_screen_on_counter_day6", count5);
      editor.putInt("lock_screen_on_counter_day5", count4);
      editor.putInt("lock_screen_on_counter_day4", count3);
      editor.putInt("lock_screen_on_counter_day3", count2);
      editor.putInt("lock_screen_on_counter_day2", current_count);
      editor.putInt("lock_screen_on_counter_day1", 0);
      editor.putInt("lock_screen_on_counter_day0", 1);
      needUpdate = true;
    } else if (last_open_date + 3 == today) {
      editor.putInt("lock_screen_on_counter_day7", count5);
      editor.putInt("lock_screen_on_counter_day6", count4);
      editor.putInt("lock_screen_on_counter_day5", count3);
      editor.putInt("lock_screen_on_counter_day4", count2);
      editor.putInt("lock_screen_on_counter_day3", current_count);
      editor.putInt("lock_screen_on_counter_day2", 0);
      editor.putInt("lock_screen_on_counter_day1", 0);
      editor.putInt("lock_screen_on_counter_day0", 1);
      needUpdate = true;
    } else if (last_open_date + 4 == today) {
      editor.putInt("lock_screen_on_counter_day7", count4);
      editor.putInt("lock_screen_on_counter_day6", count3);
      editor.putInt("lock_screen_on_counter_day5", count2);
      editor.putInt("lock_screen_on_counter_day4", current_count);
      editor.putInt("lock_screen_on_counter_day3", 0);
      editor.putInt("lock_screen_on_counter_day2", 0);
      editor.putInt("lock_screen_on_counter_day1", 0);
      editor.putInt("lock_screen_on_counter_day0", 1);
      needUpdate = true;
    } else if (last_open_date + 5 == today) {
      editor.putInt("lock_screen_on_counter_day7", count3);
      editor.putInt("lock_screen_on_counter_day6", count2);
      editor.putInt("lock_screen_on_counter_day5", current_count);
      editor.putInt("lock_screen_on_counter_day4", 0);
      editor.putInt("lock_screen_on_counter_day3", 0);
      editor.putInt("lock_screen_on_counter_day2", 0);
      editor.putInt("lock_screen_on_counter_day1", 0);
      editor.putInt("lock_screen_on_counter_day0", 1);
      needUpdate = true;
    } else if (last_open_date + 6 == today) {
      editor.putInt("lock_screen_on_counter_day7", count2);
      editor.putInt("lock_screen_on_counter_day6", current_count);
      editor.putInt("lock_screen_on_counter_day5", 0);
      editor.putInt("lock_screen_on_counter_day4", 0);
      editor.putInt("lock_screen_on_counter_day3", 0);
      editor.putInt("lock_screen_on_counter_day2", 0);
      editor.putInt("lock_screen_on_counter_day1", 0);
      editor.putInt("lock_screen_on_counter_day0", 1);
      needUpdate = true;
    } else if (last_open_date + 7 == today) {
      editor.putInt("lock_screen_on_counter_day7", current_count);
      editor.putInt("lock_screen_on_counter_day6", 0);
      editor.putInt("lock_screen_on_counter_day5", 0);
      editor.putInt("lock_screen_on_counter_day4", 0);
      editor.putInt("lock_screen_on_counter_day3", 0);
      editor.putInt("lock_screen_on_counter_day2", 0);
      editor.putInt("lock_screen_on_counter_day1", 0);
      editor.putInt("lock_screen_on_counter_day0", 1);
      needUpdate = true;
    } else {
      // A gap over seven days clears all history; needUpdate stays false, so the last day's count
      // is added to no weekday total.
      editor.putInt("lock_screen_on_counter_day7", 0);
      editor.putInt("lock_screen_on_counter_day6", 0);
      editor.putInt("lock_screen_on_counter_day5", 0);
      editor.putInt("lock_screen_on_counter_day4", 0);
      editor.putInt("lock_screen_on_counter_day3", 0);
      editor.putInt("lock_screen_on_counter_day2", 0);
      editor.putInt("lock_screen_on_counter_day1", 0);
      editor.putInt("lock_screen_on_counter_day0", 1);
      needUpdate = false;
    }
    // The date is stored on every call, so the next call measures its gap from today.
    editor.putInt("lock_screen_on_counter_last_open_date", today);
    if (needUpdate) {
      // Example: finishing a Monday with 5 screen-ons adds 5 to the monday total and 1 to
      // monday_count, so total divided by count is the mean per recorded Monday.
      switch (pref_rec_wday) {
        case Calendar.MONDAY:
          count1 = preferences.getInt("lock_screen_on_counter_day_monday", 0);
          editor.putInt("lock_screen_on_counter_day_monday", (count1 + current_count));
          count2 = preferences.getInt("lock_screen_on_counter_day_monday_count", 0);
          editor.putInt("lock_screen_on_counter_day_monday_count", (count2 + 1));
          break;
        case Calendar.TUESDAY:
          count1 = preferences.getInt("lock_screen_on_counter_day_tuesday", 0);
          editor.putInt("lock_screen_on_counter_day_tuesday", (count1 + current_count));
          count2 = preferences.getInt("lock_screen_on_counter_day_tuesday_count", 0);
          editor.putInt("lock_screen_on_counter_day_tuesday_count", (count2 + 1));
          break;
        case Calendar.WEDNESDAY:
          count1 = preferences.getInt("lock_screen_on_counter_day_wednesday", 0);
          editor.putInt("lock_screen_on_counter_day_wednesday", (count1 + current_count));
          count2 = preferences.getInt("lock_screen_on_counter_day_wednesday_count", 0);
          editor.putInt("lock_screen_on_counter_day_wednesday_count", (count2 + 1));
          break;
        case Calendar.THURSDAY:
          count1 = preferences.getInt("lock_screen_on_counter_day_thursday", 0);
          editor.putInt("lock_screen_on_counter_day_thursday", (count1 + current_count));
          count2 = preferences.getInt("lock_screen_on_counter_day_thursday_count", 0);
          editor.putInt("lock_screen_on_counter_day_thursday_count", (count2 + 1));
          break;
        case Calendar.FRIDAY:
          count1 = preferences.getInt("lock_screen_on_counter_day_friday", 0);
          editor.putInt("lock_screen_on_counter_day_friday", (count1 + current_count));
          count2 = preferences.getInt("lock_screen_on_counter_day_friday_count", 0);
          editor.putInt("lock_screen_on_counter_day_friday_count", (count2 + 1));
          break;
        case Calendar.SATURDAY:
          count1 = preferences.getInt("lock_screen_on_counter_day_saturday", 0);
          editor.putInt("lock_screen_on_counter_day_saturday", (count1 + current_count));
          count2 = preferences.getInt("lock_screen_on_counter_day_saturday_count", 0);
          editor.putInt("lock_screen_on_counter_day_saturday_count", (count2 + 1));
          break;
        case Calendar.SUNDAY:
          count1 = preferences.getInt("lock_screen_on_counter_day_sunday", 0);
          editor.putInt("lock_screen_on_counter_day_sunday", (count1 + current_count));
          count2 = preferences.getInt("lock_screen_on_counter_day_sunday_count", 0);
          editor.putInt("lock_screen_on_counter_day_sunday_count", (count2 + 1));
          break;
      }
    }
    editor.commit();
  }

  /**
   * Same rolling eight-day and weekday bookkeeping as recordScreenOnStats, kept under the
   * lock_unlock_counter keys with its own last-date key, so the two sets roll independently.
   */
  private void recordUnlockStats() {
    Time now = new Time(Time.getCurrentTimezone());
    now.setToNow();
    int today = Time.getJulianDay(now.toMillis(false), now.gmtoff);
    SharedPreferences preferences = AppConfig.getPrefs(getApplicationContext());
    int last_open_date = preferences.getInt("lock_unlock_counter_last_open_date", today);

    Calendar pref_rec = Calendar.getInstance();
    Time pref_rec2 = new Time();
    pref_rec2.setJulianDay(last_open_date);
    pref_rec.set(pref_rec2.year, pref_rec2.month, pref_rec2.monthDay);
    int pref_rec_wday = pref_rec.get(Calendar.DAY_OF_WEEK);

    int count1 = preferences.getInt("lock_unlock_counter_day0", 0);
    int count2 = preferences.getInt("lock_unlock_counter_day1", 0);
    int count3 = preferences.getInt("lock_unlock_counter_day2", 0);
    int count4 = preferences.getInt("lock_unlock_counter_day3", 0);
    int count5 = preferences.getInt("lock_unlock_counter_day4", 0);
    int count6 = preferences.getInt("lock_unlock_counter_day5", 0);
    int count7 = preferences.getInt("lock_unlock_counter_day6", 0);
    int count8 = preferences.getInt("lock_unlock_counter_day7", 0);

    int current_count = count1;
    SharedPreferences.Editor editor = preferences.edit();
    boolean needUpdate;
    // Same-day or clock-set-back case: day0 keeps counting.
    if (last_open_date >= today) {
      current_count++;
      editor.putInt("lock_unlock_counter_day0", current_count);
      needUpdate = false;
    } else if (last_open_date + 1 == today) {
      editor.putInt("lock_unlock_counter_day7", count7);
      editor.putInt("lock_unlock_counter_day6", count6);
      editor.putInt("lock_unlock_counter_day5", count5);
      editor.putInt("lock_unlock_counter_day4", count4);
      editor.putInt("lock_unlock_counter_day3", count3);
      editor.putInt("lock_unlock_counter_day2", count2);
      editor.putInt("lock_unlock_counter_day1", current_count);
      editor.putInt("lock_unlock_counter_day0", 1);
      needUpdate = true;
    } else if (last_open_date + 2 == today) {
      editor.putInt("lock_unlock_counter_day7", count6);
      editor.putInt("lock_unlock_counter_day6", count5);
      editor.putInt("lock_unlock_counter_day5", count4);
      editor.putInt("lock_unlock_counter_day4", count3);
      editor.putInt("lock_unlock_counter_day3", count2);
      editor.putInt("lock_unlock_counter_day2", current_count);
      editor.putInt("lock_unlock_counter_day1", 0);
      editor.putInt("lock_unlock_counter_day0", 1);
      needUpdate = true;
    } else if (last_open_date + 3 == today) {
      editor.putInt("lock_unlock_counter_day7", count5);
      editor.putInt("lock_unlock_counter_day6", count4);
      editor.putInt("lock_unlock_counter_day5", count3);
      editor.putInt("lock_unlock_counter_day4", count2);
      editor.putInt("lock_unlock_counter_day3", current_count);
      editor.putInt("lock_unlock_counter_day2", 0);
      editor.putInt("lock_unlock_counter_day1", 0);
      editor.putInt("lock_unlock_counter_day0", 1);
      needUpdate = true;
    } else if (last_open_date + 4 == today) {
      editor.putInt("lock_unlock_counter_day7", count4);
      editor.putInt("lock_unlock_counter_day6", count3);
      editor.putInt("lock_unlock_counter_day5", count2);
      editor.putInt("lock_unlock_counter_day4", current_count);
      editor.putInt("lock_unlock_counter_day3", 0);
      editor.putInt("lock_unlock_counter_day2", 0);
      editor.putInt("lock_unlock_counter_day1", 0);
      editor.putInt("lock_unlock_counter_day0", 1);
      needUpdate = true;
    } else if (last_open_date + 5 == today) {
      editor.putInt("lock_unlock_counter_day7", count3);
      editor.putInt("lock_unlock_counter_day6", count2);
      editor.putInt("lock_unlock_counter_day5", current_count);
      editor.putInt("lock_unlock_counter_day4", 0);
      editor.putInt("lock_unlock_counter_day3", 0);
      editor.putInt("lock_unlock_counter_day2", 0);
      editor.putInt("lock_unlock_counter_day1", 0);
      editor.putInt("lock_unlock_counter_day0", 1);
      needUpdate = true;
    } else if (last_open_date + 6 == today) {
      editor.putInt("lock_unlock_counter_day7", count2);
      editor.putInt("lock_unlock_counter_day6", current_count);
      editor.putInt("lock_unlock_counter_day5", 0);
      editor.putInt("lock_unlock_counter_day4", 0);
      editor.putInt("lock_unlock_counter_day3", 0);
      editor.putInt("lock_unlock_counter_day2", 0);
      editor.putInt("lock_unlock_counter_day1", 0);
      editor.putInt("lock_unlock_counter_day0", 1);
      needUpdate = true;
    } else if (last_open_date + 7 == today) {
      editor.putInt("lock_unlock_counter_day7", current_count);
      editor.putInt("lock_unlock_counter_day6", 0);
      editor.putInt("lock_unlock_counter_day5", 0);
      editor.putInt("lock_unlock_counter_day4", 0);
      editor.putInt("lock_unlock_counter_day3", 0);
      editor.putInt("lock_unlock_counter_day2", 0);
      editor.putInt("lock_unlock_counter_day1", 0);
      editor.putInt("lock_unlock_counter_day0", 1);
      needUpdate = true;
    } else {
      // More than seven days without an unlock resets the window with no weekday update.
      editor.putInt("lock_unlock_counter_day7", 0);
      editor.putInt("lock_unlock_counter_day6", 0);
      editor.putInt("lock_unlock_counter_day5", 0);
      editor.putInt("lock_unlock_counter_day4", 0);
      editor.putInt("lock_unlock_counter_day3", 0);
      editor.putInt("lock_unlock_counter_day2", 0);
      editor.putInt("lock_unlock_counter_day1", 0);
      editor.putInt("lock_unlock_counter_day0", 1);
      needUpdate = false;
    }
    editor.putInt("lock_unlock_counter_last_open_date", today);
    if (needUpdate) {
      switch (pref_rec_wday) {
        case Calendar.MONDAY:
          count1 = preferences.getInt("lock_unlock_counter_day_monday", 0);
          editor.putInt("lock_unlock_counter_day_monday", (count1 + current_count));
          count2 = preferences.getInt("lock_unlock_counter_day_monday_count", 0);
          editor.putInt("lock_unlock_counter_day_monday_count", (count2 + 1));
          break;
        case Calendar.TUESDAY:
          count1 = preferences.getInt("lock_unlock_counter_day_tuesday", 0);
          editor.putInt("lock_unlock_counter_day_tuesday", (count1 + current_count));
          count2 = preferences.getInt("lock_unlock_counter_day_tuesday_count", 0);
          editor.putInt("lock_unlock_counter_day_tuesday_count", (count2 + 1));
          break;
        case Calendar.WEDNESDAY:
          count1 = preferences.getInt("lock_unlock_counter_day_wednesday", 0);
          editor.putInt("lock_unlock_counter_day_wednesday", (count1 + current_count));
          count2 = preferences.getInt("lock_unlock_counter_day_wednesday_count", 0);
          editor.putInt("lock_unlock_counter_day_wednesday_count", (count2 + 1));
          break;
        case Calendar.THURSDAY:
          count1 = preferences.getInt("lock_unlock_counter_day_thursday", 0);
          editor.putInt("lock_unlock_counter_day_thursday", (count1 + current_count));
          count2 = preferences.getInt("lock_unlock_counter_day_thursday_count", 0);
          editor.putInt("lock_unlock_counter_day_thursday_count", (count2 + 1));
          break;
        case Calendar.FRIDAY:
          count1 = preferences.getInt("lock_unlock_counter_day_friday", 0);
          editor.putInt("lock_unlock_counter_day_friday", (count1 + current_count));
          count2 = preferences.getInt("lock_unlock_counter_day_friday_count", 0);
          editor.putInt("lock_unlock_counter_day_friday_count", (count2 + 1));
          break;
        case Calendar.SATURDAY:
          count1 = preferences.getInt("lock_unlock_counter_day_saturday", 0);
          editor.putInt("lock_unlock_counter_day_saturday", (count1 + current_count));
          count2 = preferences.getInt("lock_unlock_counter_day_saturday_count", 0);
          editor.putInt("lock_unlock_counter_day_saturday_count", (count2 + 1));
          break;
        case Calendar.SUNDAY:
          count1 = preferences.getInt("lock_unlock_counter_day_sunday", 0);
          editor.putInt("lock_unlock_counter_day_sunday", (count1 + current_count));
          count2 = preferences.getInt("lock_unlock_counter_day_sunday_count", 0);
          editor.putInt("lock_unlock_counter_day_sunday_count", (count2 + 1));
          break;
      }
    }
    editor.commit();
  }

  /**
   * Rebuilds appLockEntries from the group chosen by app_lock_list_selected_group, where 0, 1 and
   * 2 map to the three group keys and any other value leaves the list empty. Each comma-separated
   * entry is "package:enabled:fake" with 1 meaning true, so "com.example:1:0" is an enabled entry
   * shown with the normal lock. Entries with fewer than three fields are kept but disabled, and a
   * non-numeric flag throws NumberFormatException.
   */
  private void loadAppLockList() {
    String key;
    appLockEntries.clear();

    SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
    final int selectedGroup = prefs.getInt("app_lock_list_selected_group", 0);
    switch (selectedGroup) {
      case 0:
        key = "app_lock_list_group1";
        break;
      case 1:
        key = "app_lock_list_group2";
        break;
      case 2:
        key = "app_lock_list_group3";
        break;
      default:
        key = "";
        break;
    }
    if (!key.isEmpty()) {
      String list = prefs.getString(key, null);
      String[] apps = null;
      if (list != null && !list.isEmpty()) {
        list = list.trim();
        apps = list.split(",", 0);
      }
      if (apps != null) {
        for (int i = 0; i < apps.length; i++) {
          if (apps[i] != null) {
            String[] ary = apps[i].split(":", 0);
            if (ary == null || ary[0] == null) {
              continue;
            }
            String pkg = ary[0];
            boolean enabled = false;
            boolean showFakeLock = false;
            if (ary.length >= 3) {
              enabled = Integer.parseInt(ary[1]) == 1;
              showFakeLock = Integer.parseInt(ary[2]) == 1;
            }

            // The index argument is the entry's position in the list.
            AppLockEntry entry = new AppLockEntry(appLockEntries.size(), pkg, enabled, showFakeLock);
            appLockEntries.add(entry);
          }
        }
      }
    }
  }

  /**
   * Rebuilds kidsLockEntries from kids_lock_list_selected_group in the same way, but entries read
   * "package:name:enabled:color": fewer than two fields are skipped, fewer than four are kept
   * disabled, and an empty enabled field counts as disabled.
   */
  private void loadKidsLockList() {
    String key;
    kidsLockEntries.clear();

    SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());

    final int selectedGroup = prefs.getInt("kids_lock_list_selected_group", 0);
    switch (selectedGroup) {
      case 0:
        key = "kids_lock_list_group1";
        break;
      case 1:
        key = "kids_lock_list_group2";
        break;
      case 2:
        key = "kids_lock_list_group3";
        break;
      default:
        key = "";
        break;
    }

    if (!key.isEmpty()) {
      String list = prefs.getString(key, null);
      String[] apps = null;

      if (list != null && !list.isEmpty()) {
        list = list.trim();
        apps = list.split(",", 0);
      }
      if (apps != null) {
        for (int i = 0; i < apps.length; i++) {
          if (apps[i] != null) {
            String[] ary = apps[i].split(":", 0);
            if (ary == null || ary[0] == null || ary.length < 2) {
              continue;
            }

            String pkg = ary[0];
            String appName = ary[1];
            boolean enabled = false;
            // Colour used when the entry has no colour field.
            int bg_color = 0xFFFF4455;
            if (ary.length >= 4) {
              enabled = (!ary[2].isEmpty() && Integer.parseInt(ary[2]) == 1);
              if (!ary[3].isEmpty()) {
                bg_color = Integer.parseInt(ary[3]);
              }
            }
            KidsLockEntry entry = new KidsLockEntry(appLockEntries.size(), pkg, enabled, bg_color);
            kidsLockEntries.add(entry);
          }
        }
      }
    }
  }

  /**
   * The hide is posted before the show, so on the handler the previous lock is torn down first.
   * The fake lock screen is started right away with targetPackage as an extra; the normal lock is
   * shown by showAppLockRunnable on the handler's thread.
   */
  private void startAppLock(boolean showFakeLockScreen) {
    hideAppLock();
    if (showFakeLockScreen) {
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.setClass(getApplicationContext(), FakeLockScreenActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      intent.putExtra("target_pkg_name", targetPackage);
      startActivity(intent);
    } else {
      if (handler != null) {
        handler.post(showAppLockRunnable);
      }
    }
  }

  /**
   * Shows the overlay for targetPackage and the background lock activity, then increments
   * app_lock_counter, e.g. 4 to 5, with a synchronous commit.
   */
  private Runnable showAppLockRunnable = new Runnable() {
    public void run() {
      LockLayer.getInstance().startLock(getApplicationContext(), targetPackage);
      BackGroundAppLockActivity.startLock(getApplicationContext());
      BackGroundAppLockActivity.refreshLock();
      final SharedPreferences pref = AppConfig.getPrefs(getApplicationContext());
      final int counter = pref.getInt("app_lock_counter", 0) + 1;
      final SharedPreferences.Editor editor = pref.edit();
      editor.putInt("app_lock_counter", counter);
      editor.commit();
    }
  };

  /**
   * Clears targetPackage, sends the background activity back and removes the overlay.
   */
  private Runnable hideAppLockRunnable = new Runnable() {
    public void run() {
      if (targetPackage != null) {
        targetPackage = "";
      }
      BackGroundAppLockActivity.moveToBackground();
      LockLayer.getInstance().stopLock();
    }
  };

  /**
   * Posts only while LockLayer reports a lock, so in the unlocked state targetPackage keeps its
   * value.
   */
  private void hideAppLock() {
    if (LockLayer.getInstance().isLocked()) {
      if (handler != null) {
        handler.post(hideAppLockRunnable);
      }
    }
  }

  /**
   * A zero delay still queues the runnable behind work already on the handler, including a pending
   * hide.
   */
  private void startKidsLock() {
    if (handler != null) {
      handler.postDelayed(showKidsLockRunnable, 0);
    }
  }

  private Runnable showKidsLockRunnable = new Runnable() {
    public void run() {
      // A show posted just before kids detection stopped finds a thread field null and does
      // nothing.
      if (kidsWatchThread == null || kidsLogThread == null) {
        return;
      }
      // A NullPointerException anywhere in this block ends the attempt without locking.
      try {
        ActivityManager mActivityManager = (ActivityManager) MainService.this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> task_infos = mActivityManager.getRunningTasks(1);
        // Since API 21 the list holds only this app's own tasks, so it may be empty
        ComponentName left = task_infos.isEmpty() ? null : task_infos.get(0).topActivity;
        boolean lock = true;
        if (left != null) {
          String className = left.getClassName();
          if (className != null) {
            // No lock while our own lock or settings screens are on top
            if (className.equals(BackGroundKidsLockActivity.class.getName()) ||
                    className.equals(ConfirmLockPattern.class.getName()) ||
                    className.equals(ConfirmLockPin.class.getName()) ||
                    className.equals(SettingsTabControllerActivity.class.getName())) {
              lock = false;
            }
          }
        }
        // Each lock shown adds one to kids_lock_counter.
        if (lock) {
          KidsLockManager.getInstance().lock(getApplicationContext());
          BackGroundKidsLockActivity.startLock(getApplicationContext());
          BackGroundKidsLockActivity.refreshLock();
          final SharedPreferences pref = AppConfig.getPrefs(getApplicationContext());
          final int counter = pref.getInt("kids_lock_counter", 0) + 1;
          final SharedPreferences.Editor editor = pref.edit();
          editor.putInt("kids_lock_counter", counter);
          editor.commit();
        }
      } catch (NullPointerException e) {
      }
    }
  };

  /**
   * Posts the unlock only while KidsLockManager reports a lock.
   */
  private void hideKidsLock() {
    if (KidsLockManager.getInstance().isLocked()) {
      if (handler != null) {
        handler.post(hideKidsLockRunnable);
      }
    }
  }

  /**
   * Clears targetPackage, sends the kids lock activity back and releases the manager's lock.
   */
  private Runnable hideKidsLockRunnable = new Runnable() {
    public void run() {
      if (targetPackage != null) {
        targetPackage = "";
      }
      BackGroundKidsLockActivity.moveToBackground();
      KidsLockManager.getInstance().unlock();
    }
  };

  public static boolean isRunning() {
    return running;
  }

  /**
   * Appends an enabled entry, which kids detection treats as an allowed package, and hides the
   * lock so the call app can come up; loadKidsLockList drops the entry when it rebuilds from
   * preferences.
   */
  public void addIncomingCallPackage(String pkgName) {
    if (kidsLockEntries != null) {
      KidsLockEntry entry = new KidsLockEntry(appLockEntries.size(), pkgName, true, 0xFFFF00FF);
      kidsLockEntries.add(entry);
      hideKidsLock();
    }
  }

  /**
   * Static lookup of the package in front. From API 21 it takes usage stats of the last hour and
   * picks the latest last-used time; earlier versions read the top task. Without usage access the
   * first call opens the usage-access settings, posts a toast and returns null. Either excluded
   * launcher package fragment, the dummy launcher activities and any lookup exception all give
   * null. The Handler binds to the calling thread, which needs a Looper.
   */
  public static String queryForegroundPackage(Context ctx) {
    final Context context = ctx;
    if (context == null) {
      return null;
    }

    String ret = null;

    if (Build.VERSION.SDK_INT >= 21) {
      if (!hasUsageStatsPermission(context.getApplicationContext()) && usageAccessPromptEnabled) {
        new Handler().post(new Runnable() {

          @Override
          public void run() {
            Toast.makeText(context.getApplicationContext(),
                    R.string.please_set_permission,
                    Toast.LENGTH_LONG).show();
          }
        });

        Intent usageIntent = new Intent(
                Settings.ACTION_USAGE_ACCESS_SETTINGS);
        usageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(usageIntent);
        usageAccessPromptEnabled = false;
        return null;
      }
      UsageStatsManager mUsageStatsManager = (UsageStatsManager) context
              .getSystemService(Context.USAGE_STATS_SERVICE);
      long time = System.currentTimeMillis();

      // The window is 1000 × 3600 = 3600000 ms back from now, read from daily buckets.
      List<UsageStats> stats = mUsageStatsManager.queryUsageStats(
              UsageStatsManager.INTERVAL_DAILY, time - 1000 * 3600,
              time);
      // Sort the stats by the last time used
      if (stats != null) {
        SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
        for (UsageStats usageStats : stats) {
          // Stats with equal last-used times share a key, and the one later in the list wins.
          mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
        }
        String topPackageName = null;
        if (!mySortedMap.isEmpty()) {
          topPackageName = mySortedMap.get(
                  mySortedMap.lastKey()).getPackageName();
        }
        // A null top package passes through as null.
        if (topPackageName == null || (!topPackageName.contains("com.lansator.litesub")
                && !topPackageName.contains("com.lansator.sublauncher"))) {
          ret = topPackageName;
        }
      }
    } else {
      try {
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> task_infos = mActivityManager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo task_info = task_infos.get(0);
        ComponentName left = task_info.topActivity;
        String pkgname = left.getPackageName();
        // One dummy activity turns pkgname into null and the other skips the assignment, so both
        // cases return null.
        if (left.toString().contains("com.lansator.sublauncher.sidelauncher.LauncherDummyActivity")) {
          pkgname = null;
        }
        if (!left.toString().contains("com.lansator.litesub.sidelauncher.LauncherDummyActivity")) {
          ret = pkgname;
        }
      } catch (IndexOutOfBoundsException ie) {
      } catch (NullPointerException ex) {
      }
    }
    return ret;
  }

  /**
   * Instance twin of queryForegroundPackage using the service context and the field handler for
   * the toast; both share the static prompt flag, so a prompt from either method ends prompting by
   * the other.
   */
  private String queryTopPackage() {
    String ret = null;
    if (Build.VERSION.SDK_INT >= 21) {
      if (!hasUsageStatsPermission(getApplicationContext()) && usageAccessPromptEnabled) {
        handler.post(new Runnable() {

          @Override
          public void run() {
            Toast.makeText(getApplicationContext(),
                    R.string.please_set_permission,
                    Toast.LENGTH_LONG).show();
          }
        });
        Intent usageIntent = new Intent(
                Settings.ACTION_USAGE_ACCESS_SETTINGS);
        usageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(usageIntent);
        usageAccessPromptEnabled = false;
        return null;
      }

      // Usage stats of the last hour
      UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService("usagestats");
      long time = System.currentTimeMillis();
      List<UsageStats> stats = mUsageStatsManager.queryUsageStats(
              UsageStatsManager.INTERVAL_DAILY, time - 1000 * 3600,
              time);

      // Sort the stats by the last time used
      if (stats != null) {
        SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
        for (UsageStats usageStats : stats) {
          mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
        }
        String topPackageName = null;
        if (!mySortedMap.isEmpty()) {
          topPackageName = mySortedMap.get(
                  mySortedMap.lastKey()).getPackageName();
        }
        if (topPackageName == null || (!topPackageName.contains("com.lansator.litesub")
                && !topPackageName.contains("com.lansator.sublauncher"))) {
          ret = topPackageName;
        }
      }
    } else {
      try {
        ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> task_infos = mActivityManager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo task_info = task_infos.get(0);
        ComponentName left = task_info.topActivity;
        String pkgname = left.getPackageName();
        if (left.toString().contains("com.lansator.sublauncher.sidelauncher.LauncherDummyActivity")) {
          pkgname = null;
        }
        if (!left.toString().contains("com.lansator.litesub.sidelauncher.LauncherDummyActivity")) {
          ret = pkgname;
        }
      } catch (IndexOutOfBoundsException ie) {
      } catch (NullPointerException ex) {
      }
    }
    return ret;
  }

  /**
   * Polls the top package every appLockCheckInterval ms and reacts only when it differs from
   * currentPackage and is neither this app nor "android". It flushes pending unlock history, shows
   * the lock for the first enabled entry unless Wi-Fi, Bluetooth or auto-unlock exempts it, and
   * hides any lock otherwise. An interrupt during sleep is swallowed; the loop ends because its
   * field was set to null.
   */
  private class AppLockWatcherThread extends Thread {
    public void run() {
      while (appWatchThread != null) {
        String pkgname = queryTopPackage();
        if (pkgname != null) {
          synchronized (currentPackage) {
            // Skipping this app and "android" keeps currentPackage on the last real app, so
            // returning to it from the lock screen does not count as a new launch.
            if (!currentPackage.equals(pkgname) && !pkgname.equals(getPackageName())
                    && !pkgname.equals("android")) {
              recordUnlockHistory(pkgname);
              currentPackage = pkgname;
              LockLogger.logWithCaller(Log.ERROR, "mTopPackageThread : new package : " + pkgname);
              // The exemptions short-circuit in this order, so the Wi-Fi registry is read on every
              // package change while Wi-Fi exemption is on.
              if (!isWifiUnlocked() && !isBluetoothConnected() && !isAutoUnlocked(currentPackage)) {
                if (appLockEntries != null) {
                  boolean found = false;
                  for (int i = 0; i < appLockEntries.size() && !found; i++) {
                    AppLockEntry entry = appLockEntries.get(i);
                    String pkg = entry.packageName;
                    if (currentPackage.equals(pkg) && entry.enabled) {
                      targetPackage = pkg;
                      startAppLock(entry.showFakeLockScreen);
                      LockLogger.logWithCaller(Log.ERROR, "mTopPackageThread : startAppLock  new package : " + pkgname);
                      found = true;
                    }
                  }
                  if (!found) {
                    hideAppLock();
                    LockLogger.logWithCaller(Log.ERROR, "mTopPackageThread : stopAppLock  " + pkgname + ":" + targetPackage);
                  }
                }
              } else {
                hideAppLock();
              }
            }
          }
        }
        try {
          sleep(appLockCheckInterval);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * Polls every kidsLockCheckInterval ms. Unlike the app-lock watcher it acts on every poll, not
   * only on change, so while a package outside the enabled list stays in front startKidsLock is
   * posted each time, and a listed package hides the lock. Polls that return this app are ignored.
   */
  private class KidsLockWatcherThread extends Thread {
    public void run() {
      while (kidsWatchThread != null) {
        String pkgname = queryTopPackage();
        if (pkgname != null) {
          synchronized (currentPackage) {
            if (!pkgname.equals(getPackageName())) {
              currentPackage = pkgname;
              LockLogger.logWithCaller(Log.ERROR, "mTopPackageThreadForKidsLock new package : "
                      + pkgname);
              if (kidsLockEntries != null) {
                boolean found = false;
                for (int i = 0; i < kidsLockEntries.size() && !found; i++) {
                  KidsLockEntry entry = kidsLockEntries.get(i);
                  if (entry == null) {
                    continue;
                  }
                  String pkg = entry.packageName;
                  if (entry.enabled) {
                    if (currentPackage.equals(pkg)) {
                      hideKidsLock();
                      LockLogger.logWithCaller(Log.ERROR,
                              "mTopPackageThreadForKidsLock stopKidsLock : "
                                      + pkgname + ":" + targetPackage);
                      found = true;
                    }
                  }
                }
                if (!found) {
                  // targetPackage is not set here; for kids lock only the start action and the log
                  // thread assign it.
                  startKidsLock();
                  LockLogger.logWithCaller(Log.ERROR,
                          "mTopPackageThreadForKidsLock startKidsLock : "
                                  + pkgname + ":" + targetPackage);
                }
              }
            }
          }
        }

        try {
          sleep(kidsLockCheckInterval);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * Clears the log buffer, then streams raw ActivityManager info lines and keeps activity starts
   * with action MAIN that are not home launches and do not mention this app. A listed enabled
   * package hides the lock only when it equals targetPackage; an unlisted package becomes
   * targetPackage and currentPackage and starts the lock. Interrupt and field are tested only
   * after readLine returns, so a stop takes effect at the next log line or at end of stream.
   */
  private class KidsLockLogThread extends Thread {
    BufferedReader logReader;
    public void run() {
      Process mLogcatProc = null;

      try {
        // Clearing first keeps launches already in the buffer from being read as fresh ones.
        Runtime.getRuntime().exec("logcat -c");
        mLogcatProc = Runtime.getRuntime().exec("logcat -v raw ActivityManager:I *:S");
        String line;
        logReader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
        while ((line = logReader.readLine()) != null && !isInterrupted() && kidsLogThread != null) {
          if (line.contains("cat=[android.intent.category.HOME]")) {
            continue;
          }
          if (line.contains(getPackageName())) {
            continue;
          }
          if (line.contains("lansator.unitylock")) {
            continue;
          }
          // Only lines with these activity-start prefixes are considered.
          if (!(line.startsWith("Starting acti") || line.startsWith("Starting:") || line.startsWith("START"))) {
            continue;
          }
          if (!line.contains("android.intent.action.MAIN")) {
            continue;
          }
          LockLogger.logWithCaller(Log.ERROR, "MonitorLogThreadForKidsLock Found activity launching: " + extractActivityPackage(line) + "   " + queryTopPackage());
          String pkgname = extractActivityPackage(line);
          if (kidsLockEntries != null) {
            boolean found = false;
            for (int i = 0; i < kidsLockEntries.size() && !found; i++) {
              KidsLockEntry entry = kidsLockEntries.get(i);
              if (entry == null) {
                continue;
              }
              String pkg = entry.packageName;
              if (entry.enabled) {
                if (pkgname.equals(pkg)) {
                  if (targetPackage.equals(pkg)) {
                    hideKidsLock();
                    LockLogger.logWithCaller(Log.ERROR, "MonitorLogThreadForKidsLock stopKidsLock : "
                            + currentPackage + ":" + targetPackage);
                  }
                  found = true;
                }
              }
            }
            if (!found) {
              targetPackage = pkgname;
              currentPackage = targetPackage;
              startKidsLock();
              LockLogger.logWithCaller(Log.ERROR, "MonitorLogThreadForKidsLock startKidsLock : "
                      + currentPackage + ":" + targetPackage);
            }
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Same logcat scan as the kids version, for the app lock; each launch first flushes pending
   * unlock history. For an enabled entry the exemptions run as auto-unlock, then Wi-Fi, then
   * Bluetooth, and the lock starts if none applies. When nothing was locked and targetPackage is
   * any listed entry, enabled or not, the lock is hidden: for example, with "a" locked, launching
   * unlisted "b" hides the lock for "a".
   */
  private class AppLockLogThread extends Thread {
    BufferedReader logReader;
    public void run() {
      Process mLogcatProc = null;

      try {
        Runtime.getRuntime().exec("logcat -c");
        mLogcatProc = Runtime.getRuntime().exec("logcat -v raw ActivityManager:I *:S");
        String line;
        logReader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
        while ((line = logReader.readLine()) != null && !isInterrupted() && appLogThread != null) {
          if (line.contains("cat=[android.intent.category.HOME]")) {
            continue;
          }
          if (line.contains(getPackageName())) {
            continue;
          }
          if (line.contains("lansator.unitylock")) {
            continue;
          }
          if (!(line.startsWith("Starting acti") || line.startsWith("Starting:") || line.startsWith("START"))) {
            continue;
          }
          if (!line.contains("android.intent.action.MAIN")) {
            continue;
          }
          LockLogger.logWithCaller(Log.ERROR, "MonitorLogThread  Found activity launching: " + extractActivityPackage(line) + "   " + queryTopPackage());
          String pkgname = extractActivityPackage(line);
          if (appLockEntries != null) {
            recordUnlockHistory(pkgname);
            boolean found = false;
            boolean unlocked = false;
            for (int i = 0; i < appLockEntries.size() && !found; i++) {
              AppLockEntry entry = appLockEntries.get(i);
              String pkg = entry.packageName;
              if (pkgname.equals(pkg) && entry.enabled) {
                // An exempt match leaves found false, so later duplicates of the same package are
                // still checked.
                unlocked = isAutoUnlocked(pkg);
                if (!unlocked) {
                  unlocked = isWifiUnlocked();
                }
                if (!unlocked) {
                  unlocked = isBluetoothConnected();
                }
                if (!unlocked) {
                  targetPackage = pkg;
                  currentPackage = targetPackage;
                  startAppLock(entry.showFakeLockScreen);
                  LockLogger.logWithCaller(Log.ERROR, "MonitorLogThread:startAppLock : " + currentPackage + ":" + targetPackage);
                  found = true;
                }
              }
            }
            // The second scan looks for the current target among all entries, ignoring enabled, to
            // decide whether a shown lock belongs to the list.
            if (!found) {
              found = false;
              for (int i = 0; i < appLockEntries.size() && !found; i++) {
                String pkg = appLockEntries.get(i).packageName;
                if (targetPackage.equals(pkg)) {
                  found = true;
                }
              }

              if (found) {
                hideAppLock();
                LockLogger.logWithCaller(Log.ERROR, "MonitorLogThread:stopAppLock : " + currentPackage + ":" + targetPackage);
              }
            }
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * One app-lock row: enabled turns locking on for packageName, and showFakeLockScreen picks
   * FakeLockScreenActivity over the overlay.
   */
  private class AppLockEntry {
    protected String packageName;
    protected boolean enabled = false;
    protected boolean showFakeLockScreen = false;
    private AppLockEntry(int index, String pkgName, boolean lock, boolean fake) {
      packageName = pkgName;
      enabled = lock;
      showFakeLockScreen = fake;
    }
  }

  /**
   * One kids-lock row; an enabled entry names a package allowed to stay in front without the lock.
   */
  private class KidsLockEntry {
    protected String packageName;
    protected boolean enabled = false;
    private KidsLockEntry(int index, String pkgName, boolean lock, int backgroundColor) {
      packageName = pkgName;
      enabled = lock;
    }
  }
}
