/*
 * Reports whether more than 18,000,000 ms (five hours) separate now from the time stored under
 * ad_open_lasttime. The first call stores the current time and so returns false. The absolute
 * difference is used, so a stored time more than five hours ahead also passes.
 */
package com.lansator.unitylock.lockcontroller;

import android.content.Context;
import android.content.SharedPreferences;

import com.lansator.unitylock.settings.AppConfig;

public class AdIntervalChecker {

	public static boolean isAdIntervalPassed(Context mContext) {

		Context appContext= mContext.getApplicationContext();
		SharedPreferences prefs= AppConfig.getPrefs(appContext);
		boolean intervalOK=false;

		long lastAdTime=0;
		long currentTime=System.currentTimeMillis();
		long intervalTime=18000000L;

		lastAdTime=prefs.getLong("ad_open_lasttime", 0);
		// A stored 0 means no time was recorded yet. Only this case writes the key, so later calls
		// compare against that first timestamp.
		if ( lastAdTime == 0 ) {
			SharedPreferences.Editor e=prefs.edit();
			e.putLong("ad_open_lasttime", currentTime);
			e.commit();
			lastAdTime=currentTime;
		}
		if (Math.abs(currentTime-lastAdTime)>intervalTime) {
			intervalOK=true;
		}

		return intervalOK;
	}
}
