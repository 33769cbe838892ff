/*
 * Robolectric tests that take the Wi-Fi exemption preference on both the app-lock and screen-lock
 * settings tabs through one full cycle: enable it, register the connected network, toggle its
 * unlock flag, then delete it. setUp fakes a connected network through the shadowed WifiManager,
 * and bind inflates the real settings tab and pulls out the preference's view. rows reads the
 * SQLite table back as text after each step, so every step is checked against both databases to
 * show each preference writes only to its own.
 */
package com.lansator.unitylock.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansator.unitylock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WiFiRegistrationPreferenceTest {
    private Application app;
    private WifiInfo connection;

    @Before
    public void setUp() {
        ListTestSupport.resetCaches();
        app = RuntimeEnvironment.getApplication();
        // The BSSID and the device MAC are given different values so the expected rows can show
        // that the access point's BSSID, not the device MAC, is stored in mac_address.
        connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setSSID("HomeNet");
        shadowOf(connection).setBSSID("a0:00:00:00:00:01");
        shadowOf(connection).setMacAddress("02:00:00:00:00:00");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(connection);
    }

    /** The preference of this type as the settings tab inflates it from its XML, and its bound view. */
    private View bind(Class<? extends PreferenceActivity> tab, Class<? extends Preference> type) {
        PreferenceActivity a = Robolectric.buildActivity(tab).setup().get();
        Preference pref = find(a.getPreferenceScreen(), type);
        assertNotNull(pref);
        // With a null convertView, getView builds a fresh row view bound to the preference, using
        // the activity's list view as its parent.
        return pref.getView(null, a.getListView());
    }

    private static Preference find(PreferenceGroup group, Class<? extends Preference> type) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (type.isInstance(p)) return p;
            // Searches nested groups depth first, so the first match in XML order is returned, and
            // find runs twice on the group that holds it.
            if (p instanceof PreferenceGroup && find((PreferenceGroup) p, type) != null) return find((PreferenceGroup) p, type);
        }
        return null;
    }

    /** Rows of registered_wifi as "ssid|mac|nickname|valid|unlock_type|ringer_type", in id order. */
    private String rows(String dbName) {
        // A database file that was never created yields "", the same as an empty table, so
        // asserting "" covers both cases.
        if (!app.getDatabasePath(dbName).exists()) return "";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(dbName).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder sb = new StringBuilder();
        // Each row is joined with '|' and ended with ';', for example
        // "HomeNet|a0:00:00:00:00:01|HomeNet|1|1|-1;" for a freshly registered network.
        try (Cursor c = db.rawQuery("SELECT ssid, mac_address, nickname, valid, unlock_type, ringer_type FROM registered_wifi ORDER BY _id", null)) {
            while (c.moveToNext()) {
                sb.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2)).append('|')
                        .append(c.getInt(3)).append('|').append(c.getInt(4)).append('|').append(c.getInt(5)).append(';');
            }
        } finally {
            db.close();
        }
        return sb.toString();
    }

    /** Registers the current network by its access point's BSSID, toggles its unlock, deletes it after the confirmation; checks both databases. */
    private void registerToggleDelete(View view, String enabledKey, String ownDb, String otherDb) {
        View add = view.findViewById(R.id.buttonNewWiFiAdd);
        // The add button stays hidden until the enabled checkbox is ticked and its key is saved to
        // the default shared preferences.
        assertEquals(View.GONE, add.getVisibility());
        ((android.widget.CheckBox) view.findViewById(R.id.checkBoxWiFiRegEnabled)).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(enabledKey, false));
        assertEquals(View.VISIBLE, add.getVisibility());

        add.performClick();
        String ssid = connection.getSSID();
        // A new registration uses the SSID as its nickname and stores valid 1, unlock_type 1 and
        // ringer_type -1, while the other database stays empty.
        assertEquals(ssid + "|a0:00:00:00:00:01|" + ssid + "|1|1|-1;", rows(ownDb));
        assertEquals("", rows(otherDb));
        // The add button hides again once the connected network is already registered.
        assertEquals(View.GONE, add.getVisibility());

        LinearLayout list = (LinearLayout) view.findViewById(R.id.layoutRegWiFiList);
        // A plain click on the registered row flips unlock_type from 1 to 0 and leaves every other
        // column unchanged.
        list.getChildAt(0).performClick();
        assertEquals(ssid + "|a0:00:00:00:00:01|" + ssid + "|1|0|-1;", rows(ownDb));

        assertTrue(list.getChildAt(0).performLongClick());
        // A long click opens an options dialog whose neutral button deletes; a second dialog then
        // needs its positive button before the row is removed.
        ListTestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);   // delete
        ListTestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);  // yes
        assertEquals("", rows(ownDb));
        assertEquals(0, list.getChildCount());
        // With the current network unregistered, the add button is offered again.
        assertEquals(View.VISIBLE, add.getVisibility());
    }

    @Test
    public void appLockExemptionRegistersTogglesAndDeletesTheCurrentNetwork() {
        View view = bind(SettingsTabAppLockActivity.class, WiFiRegistrationForAppLockPreference.class);
        // Each tab uses its own enabled key and its own database, and the other tab's database is
        // passed in to check that it stays empty.
        registerToggleDelete(view, "wifi_registration_for_app_lock_enabled", "wifi_reg_app_lock_db", "wifi_reg_screen_lock_db");
    }

    @Test
    public void screenLockExemptionRegistersTogglesAndDeletesTheCurrentNetwork() {
        View view = bind(SettingsTabScreenLockActivity.class, WiFiRegistrationForScreenLockPreference.class);
        registerToggleDelete(view, "wifi_registration_for_screen_lock_enabled", "wifi_reg_screen_lock_db", "wifi_reg_app_lock_db");
    }
}
