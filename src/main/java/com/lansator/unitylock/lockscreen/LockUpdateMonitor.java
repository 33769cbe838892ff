/*
 * Turns system broadcasts about time, battery and ringer changes into callbacks on registered
 * LockUpdateCallback listeners. The receiver registered in the constructor only posts message
 * codes to a Handler: 301 for time, 302 for battery with status and level as arguments, and 304
 * for ringer. The Handler notifies the listeners in order on the thread that built the monitor.
 * Battery status and level are cached, and listeners hear about them only when hasStateChanged
 * reports a change. A content observer tracks the device-provisioned setting until it turns on.
 */
package com.lansator.unitylock.lockscreen;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.lansator.unitylock.patternlock.ListFactory;

import java.util.ArrayList;

public class LockUpdateMonitor {
    private final Context context;
    private ArrayList<LockUpdateCallback> listeners = ListFactory.createList();
    private int batteryLevel;
    private int chargeStatus;
    private Handler handler;
    private BroadcastReceiver timeReceiver = null;
    private boolean provisioned;
    private ContentObserver provisionObserver;

    interface LockUpdateCallback {
        void onStateChanged(boolean secure, boolean charging, int battryLevel);
        void onRingerModeChanged();
        void onTimeChanged();
    }

    public LockUpdateMonitor(Context context) {
        this.context = context;
        // The no-argument Handler binds to the constructing thread's Looper, so the monitor must
        // be created on a thread that has one.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 301:
                        notifyTimeChanged();
                        break;
                    case 302:
                        onBatteryChanged(msg.arg1, msg.arg2);
                        break;
                    case 304:
                        notifyRingerChanged();
                        break;
                }
            }
        };
        ContentResolver resolver = this.context.getContentResolver();
        boolean provisioned = Settings.Secure.getInt(resolver,"device_provisioned", 0) != 0;
        this.provisioned = provisioned;
        // The observer updates provisioned on each change and unregisters itself once the device
        // is provisioned. The value is read again right after registration, so a change between
        // the first read and registration is not missed.
        if(!provisioned){
            provisionObserver = new ContentObserver(handler){
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    boolean prov = Settings.Secure.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0;
                    LockUpdateMonitor.this.provisioned = prov;
                    if (LockUpdateMonitor.this.provisioned && LockUpdateMonitor.this.provisionObserver != null) {
                        LockUpdateMonitor.this.context.getContentResolver().unregisterContentObserver(LockUpdateMonitor.this.provisionObserver);
                        LockUpdateMonitor.this.provisionObserver = null;
                    }
                }
            };
            this.context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Global.DEVICE_PROVISIONED), false, provisionObserver);
            this.provisioned = Settings.Secure.getInt(this.context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0;
        }
        // Assumed full at 100% until the first BATTERY_CHANGED broadcast, which the first
        // onBatteryChanged compares against these values.
        this.chargeStatus = BatteryManager.BATTERY_STATUS_FULL;
        this.batteryLevel = 100;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.TIME_TICK");
        filter.addAction("android.intent.action.TIME_SET");
        filter.addAction("android.intent.action.BATTERY_CHANGED");
        filter.addAction("android.intent.action.TIMEZONE_CHANGED");
        filter.addAction("android.media.RINGER_MODE_CHANGED");
        timeReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                // Time, tick and timezone actions map to 301, battery to 302 and ringer to 304;
                // any other action returns without posting.
                if (!"android.intent.action.TIME_TICK".equals(action) && !"android.intent.action.TIME_SET".equals(action)
                        && !"android.intent.action.TIMEZONE_CHANGED".equals(action)) {
                    if (!"android.intent.action.BATTERY_CHANGED".equals(action)) {
                        if (!"android.media.RINGER_MODE_CHANGED".equals(action)) return;
                        handler.sendMessage(handler.obtainMessage(304));
                    } else {
                        // Missing extras default to BATTERY_STATUS_UNKNOWN and level 0.
                        int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                        int level = intent.getIntExtra("level", 0);
                        Message msg = handler.obtainMessage(302, status, level);
                        handler.sendMessage(msg);
                    }
                } else {
                    handler.sendMessage(handler.obtainMessage(301));
                }
            }
        };
        this.context.registerReceiver(timeReceiver, filter);
    }
    /**
     * Stores the new status and level and notifies listeners only when hasStateChanged agrees. The
     * first argument is isChargingOrLowBattery() computed from the values just stored.
     */
    private void onBatteryChanged(int status, int level) {
        boolean cleared = this.hasStateChanged(status, level);
        if (cleared) {
            this.chargeStatus = status;
            this.batteryLevel = level;
            boolean charging = this.isChargingStatus(status);
            for(int i=0;i< this.listeners.size();i++){
                this.listeners.get(i).onStateChanged(this.isChargingOrLowBattery(), charging, level);
            }
        }
    }

    private void notifyRingerChanged() {
        for(int i=0;i< this.listeners.size();i++){
            this.listeners.get(i).onRingerModeChanged();
        }
    }

    private void notifyTimeChanged() {
        for(int i=0;i< this.listeners.size();i++){
            this.listeners.get(i).onTimeChanged();
        }
    }

    private boolean isLowBattery(int level) {
        return level < 20;
    }

    /**
     * Reports a change when charging starts or stops, when a plugged-in status switches between
     * charging and full, or when the level differs. For example, a cached FULL at 100 followed by
     * CHARGING at 100 is charging in both cases but with different statuses, so the result is
     * true; the same status and level twice gives false.
     */
    private boolean hasStateChanged(int status, int level) {
        boolean charging = this.isChargingStatus(status);
        boolean wasCharging = this.isChargingStatus(this.chargeStatus);
        boolean cleared = wasCharging && charging && this.chargeStatus != status;
        return wasCharging != charging || cleared || this.batteryLevel != level ? true : (!charging && this.isLowBattery(level) && level != this.batteryLevel);

    }

    /**
     * A full battery counts as charging here.
     */
    private boolean isChargingStatus(int status) {
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public boolean isFullyCharged() {
        return chargeStatus == BatteryManager.BATTERY_STATUS_FULL || batteryLevel >= 100;
    }

    public boolean isCharging() {
        return isChargingStatus(chargeStatus);
    }

    /**
     * Listeners are kept in insertion order; adding one that is already present is refused and
     * logged with a stack trace.
     */
    public void addCallback(LockUpdateCallback callback){
        if(!this.listeners.contains(callback)){
            this.listeners.add(callback);
        }else{
            Log.e("LockUpdateMonitor", "Object tried to add another INFO callback", new Exception("Whoops"));
        }
    }

    /**
     * Besides removing the listener, the first call unregisters the broadcast receiver, so after
     * it no listener receives further time, battery or ringer updates.
     */
    public void removeCallback(Object callback){
        this.listeners.remove(callback);
        if(this.timeReceiver != null){
            this.context.unregisterReceiver(this.timeReceiver);
            this.timeReceiver = null;
        }
    }

    public boolean isChargingOrLowBattery() {
        return this.isChargingStatus(this.chargeStatus) || this.isLowBattery(this.batteryLevel);
    }
}
