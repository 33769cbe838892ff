/*
 * Keeps a binding to MainService for as long as clients are bound to this service. The first bind
 * and any rebind bind MainService once, guarded by mainServiceBound. If that connection drops, the
 * disconnect callback unbinds, sets reconnecting and binds again; onServiceConnected then clears
 * the flag. When a client unbinds and no reconnect is in progress, the service unbinds, stops
 * itself and kills its own process.
 */
package com.lansator.unitylock.lockcontroller;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

public class MainHelperService extends Service {

    /**
     * While true, onUnbind leaves the service and its process running so the pending bind to
     * MainService can complete.
     */
    boolean reconnecting = false;

    public class LocalBinder extends Binder {

    }


    /**
     * Returned to every client; LocalBinder adds no methods, so a client's binding only ties this
     * service's lifetime to that client.
     */
    private final IBinder binder = new LocalBinder();
    private boolean mainServiceBound = false;


    void bindMainService() {
        if (mainServiceBound) {
            return;
        }

        Intent intent = new Intent(getApplicationContext(), MainService.class);
        bindService(intent, mainServiceConnection, Context.BIND_AUTO_CREATE);
        LockLogger.logWithCaller(Log.ERROR, "MainHelperService bindMainService");
        mainServiceBound = true;
    }

    void unbindMainService() {
        if (!mainServiceBound) {
            return;
        }

        unbindService(mainServiceConnection);
        LockLogger.logWithCaller(Log.ERROR, "MainHelperService unbindMainService");

        mainServiceBound = false;
    }

    private ServiceConnection mainServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            LockLogger.logWithCaller(Log.ERROR,"MainHelperService Activity:onServiceConnected:"+className);
            reconnecting = false;
        }

        public void onServiceDisconnected(ComponentName className) {
            LockLogger.logWithCaller(Log.ERROR,"MainHelperService Activity:onServiceDisconnected:"+className);
            unbindMainService();
            reconnecting = true;
            bindMainService();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        LockLogger.logWithCaller(Log.ERROR, "MainHelperService#onBind");
        bindMainService();
        return binder;
    }

    @Override
    public void onDestroy() {
        LockLogger.logWithCaller(Log.ERROR, "MainHelperService#onDestroy");
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        LockLogger.logWithCaller(Log.ERROR, "MainHelperService#onRebind");
        bindMainService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LockLogger.logWithCaller(Log.ERROR, "MainHelperService#onUnbind: " + intent);
        if (!reconnecting) {
            unbindMainService();
            stopSelf();
            Process.killProcess(Process.myPid());
        }
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }
}
