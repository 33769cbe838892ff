/*
 * Opens or closes the system notification panel and then closes itself at once, so it has no
 * visible screen of its own. Each time it resumes, it reads the boolean extra "down" to choose the
 * direction. It then calls the hidden StatusBarManager through reflection. The method name it
 * calls depends on the platform version.
 */
package com.lansator.unitylock.settings.topaction;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lansator.unitylock.lockcontroller.LockLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StartNotificationBarActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// With no extras, or extras that lack "down", the panel is expanded.
		boolean isExpand = true;
		
		Bundle b = getIntent().getExtras();
		if(b != null){
			isExpand = b.getBoolean("down", true);
		}
		
		LockLogger.logWithCaller(Log.ERROR, "StartNotificationBarActivity!");
		Method m = null;
	    try{
	        // StatusBarManager is hidden API, so it is reached through reflection
	        if (isExpand) {
	            Object service = getSystemService("statusbar");
	            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
	            // From API 17 the panel methods are expandNotificationsPanel and collapsePanels.
	            // On older versions both branches call expand or collapse.
	            if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= android.os.Build.VERSION.SDK_INT) {
	                m = statusbarManager.getMethod("expandNotificationsPanel");
	            } else if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= android.os.Build.VERSION.SDK_INT
	                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
	                m = statusbarManager.getMethod("expand");
	            } else {
	                m = statusbarManager.getMethod("expand");
	            }
	            if(m != null){
	            	// The method takes no arguments and is called on the object returned for the
	            	// "statusbar" service.
	            	m.invoke(service);
	            }
	        } else {
	            Object service = getSystemService("statusbar");
	            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
	            if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= android.os.Build.VERSION.SDK_INT) {
	                m = statusbarManager.getMethod("collapsePanels");
	            } else if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= android.os.Build.VERSION.SDK_INT
	                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
	                m = statusbarManager.getMethod("collapse");
	            } else {
	                m = statusbarManager.getMethod("collapse");
	            }
	            if(m != null){
	            	m.invoke(service);
	            }
	        }
	    }catch (ClassNotFoundException ex){
	    }catch (SecurityException ex){
	    }catch (NoSuchMethodException ex){
	    }catch (IllegalArgumentException ex){
	    }catch (IllegalAccessException ex){
	    }catch (InvocationTargetException ex) {
	    }
	    
	    // The activity finishes on every resume, so a launch does only one panel toggle and then
	    // ends.
	    finish();
	}
}
