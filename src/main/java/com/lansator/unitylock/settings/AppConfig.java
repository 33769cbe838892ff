/*
 * Static configuration tables for the app, plus a helper that opens its shared preferences. The
 * permission names, boolean defaults and drawable ids are separate public arrays. Nothing here
 * links their indexes, so any meaning by position lives with the code that reads them.
 */
package com.lansator.unitylock.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.lansator.unitylock.R;

public class AppConfig {
    /**
     * final fixes only the array reference; any caller can still overwrite elements, and every
     * other reader would then see the change.
     */
    public final static String[] permissions = new String[]{
            "android.permission.SYSTEM_ALERT_WINDOW",
            "android.permission.DISABLE_KEYGUARD",
            "android.permission.RECEIVE_BOOT_COMPLETED",
            "android.permission.READ_PHONE_STATE",
            "android.permission.VIBRATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.BLUETOOTH",
            "android.permission.GET_TASKS",
            "android.permission.KILL_BACKGROUND_PROCESSES",
            "android.permission.INTERNET",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.GET_ACCOUNTS",
            "android.permission.READ_LOGS",
            "android.permission.EXPAND_STATUS_BAR",
            "android.permission.WRITE_SETTINGS",
            "android.permission.ACCESS_FINE_LOCATION",
    };

    public final static boolean[] defaultFlags = new boolean[]{
        true, true, false, true, false, false, true
    };

    public final static int[] iconResIds = new int[]{
        R.drawable.ic_unitylock_statusbar,
            R.drawable.ic_menu_ignition_hide,
            R.drawable.colorpicker_target,
            R.drawable.ic_pattern,
            R.drawable.ic_stb_key1,
            R.drawable.ic_stb_key2,
            R.drawable.ic_stb_key3,
            R.drawable.ic_stb_key4,
            R.drawable.btn_code_lock_touched,
            R.drawable.btn_code_lock_default,
            R.drawable.ic_stb_boll1,
            R.drawable.ic_stb_boll2,
            R.drawable.ic_stb_star1,
            R.drawable.ic_stb_star2,
            R.drawable.ic_stb_star3,
            R.drawable.ic_stb_star4
    };

    /**
     * Opens the file named after the package plus "_preferences", which is the name the platform's
     * default preferences use, so values written through either route are shared;
     * MODE_MULTI_PROCESS asks the platform to reload the file when another process may have
     * written it.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }
}
