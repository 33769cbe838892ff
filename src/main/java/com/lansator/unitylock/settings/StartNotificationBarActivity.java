/*
 * Expands or collapses the notification panel and then closes itself at once. The direction comes
 * from the "down" extra, which defaults to expand when there are no extras. StatusBarManager is
 * reached through reflection: the method name depends on the API level, and any reflection failure
 * is ignored.
 */
package com.lansator.unitylock.settings;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lansator.unitylock.lockcontroller.LockLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StartNotificationBarActivity extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}

	 @Override
	 protected void onResume() {
		 super.onResume();

		 Bundle extras = getIntent().getExtras();
		 // With no extras at all, the panel is expanded.
		 boolean isExpandNotificationBar = true;
		 if(extras !=null){
			 isExpandNotificationBar = extras.getBoolean("down", true);
		 }

		 LockLogger.logWithCaller(Log.ERROR, "StartNotificationBarActivity!");

		 // StatusBarManager is hidden API, so it is reached via reflection
		 try{
			 if(isExpandNotificationBar){
				 Object obj = this.getSystemService("statusbar");
		         Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

		         Method expand = null;
		         // From API 17 the method names are expandNotificationsPanel and collapsePanels;
		         // on any lower level both remaining branches use expand or collapse.
		         if(Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT){
		        	 expand = statusbarManager.getMethod("expandNotificationsPanel");
		         }else if(Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
		        	 expand = statusbarManager.getMethod("expand");
		         }else{
		        	 expand = statusbarManager.getMethod("expand");
		         }

		         if(expand != null){
		        	 expand.invoke(obj);
		         }
			 }else{
				 Object obj = this.getSystemService("statusbar");
		         Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

		         Method collapse = null;
		         if(Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT){
		        	 collapse = statusbarManager.getMethod("collapsePanels");
		         }else if(Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
		        	 collapse = statusbarManager.getMethod("collapse");
		         }else{
		        	 collapse = statusbarManager.getMethod("collapse");
		         }

		         if(collapse != null){
		        	 collapse.invoke(obj);
		         }
			 }
         }catch(ClassNotFoundException | SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e){
         }
		 // finish is reached whether or not reflection succeeds, so the activity never stays on
		 // screen.
		 finish();
	 }
}
