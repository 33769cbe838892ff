/*
 * Static logging helper. Every method returns at once unless the public flag enabled is true, and
 * it is false by default. logWithCaller and dumpPreferences take the caller's simple class name
 * from the stack. When tag is set, output goes under that tag with the caller name prefixed by "
 * >>> "; otherwise the caller name is the tag. Every call ends in writeLog, which maps the
 * priority to the matching android.util.Log method.
 */
package com.lansator.unitylock.lockcontroller;

import android.content.Context;
import android.util.Log;

import com.lansator.unitylock.settings.AppConfig;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class LockLogger {

    public static boolean enabled = false;
    public static String tag = null;
    
    /**
     * Only null is replaced; an empty string is returned as it is.
     */
    public static String orDefault(String str, String defaultStr) {
	if(str == null){
	    return defaultStr;
	}
	return str;
    }

    public static void dumpPreferences(Context context) {
	if (!enabled) {
	    return;
	}

	// Frame 1 is the method that called this one, and its class name is cut after the last dot,
	// e.g. "com.x.LockController" becomes "LockController". A name with no dot is kept whole.
	final String className = new Throwable().getStackTrace()[1]
			.getClassName();
	final String callerClassName = className.substring(className
			.lastIndexOf('.') + 1);
	final Map<String, ?> allKeyMap = AppConfig.getPrefs(context)
			.getAll();
	final Set<String> keys = allKeyMap.keySet();
	final Iterator<String> keysIt = keys.iterator();

	if (tag != null) {
	    String message = callerClassName + " >>> " + "[DUMP] SharedPreferences";
	    writeLog(Log.DEBUG, tag, message, null);
		while (keysIt.hasNext()) {
			String allKeyName = keysIt.next();
			String allKeyValue = orDefault(allKeyMap.get(allKeyName).toString(),"null");
		    String mesasge2 = callerClassName + " >>> " + allKeyName + " --> "
			    + allKeyValue;
		    logWithTag(Log.DEBUG, tag, mesasge2);
		}
	} else {
	    String message = "[DUMP] SharedPreferences";
	    writeLog(Log.DEBUG, callerClassName, message, null);
	    while (keysIt.hasNext()) {
		String allKeyName = keysIt.next();
		if (allKeyMap.get(allKeyName) != null) {
		    String messageString = "  >> " + allKeyName
			    + " --> "
			    + orDefault(allKeyMap.get(allKeyName).toString(),"null");
		    logWithTag(Log.DEBUG, callerClassName, messageString);
		}
	    }
	}
    }

    public static void logWithCaller(int priority, String message) {
	if (!enabled) {
	    return;
	}
	// Throwable から呼び出し元のクラス名を取得する
	final String className = new Throwable().getStackTrace()[1]
			.getClassName();
	final String callerClassName = className.substring(className
			.lastIndexOf('.') + 1);
	
	if (tag != null) {
	    String message2 = callerClassName + " >>> " + message;
	    writeLog(priority, tag, message2, null);
	}else{
	    writeLog(priority, callerClassName, message, null);
	}
    }

    /**
     * The tag parameter hides the static field of the same name.
     */
    public static void logWithTag(int priority, String tag, String message) {
	if (!enabled) {
	    return;
	}
	writeLog(priority, tag, message, null);
    }

    /**
     * Log.wtf()以外のLogメソッド代替
     *
     * @param priority
     *            優先度
     * @param tag
     *            ログタグ
     * @param msg
     *            メッセージ
     * @param tr
     *            例外(スタックトレース等へ使用)
     */
    public static void writeLog(int priority, String tag, String msg,
	    Throwable tr) {
	if (!enabled) {
	    return;
	}
	// Priorities not listed here, such as Log.ASSERT, write nothing.
	switch (priority) {
	case Log.ERROR: // VERBOSE=2, DEBUG=3, INFO=4, WARN=5, ERROR=6

	    if (tr == null) {
		Log.e(tag, msg);
	    } else {
		Log.e(tag, msg, tr);
	    }

	    break;
	case Log.WARN: // VERBOSE=2, DEBUG=3, INFO=4, WARN=5, ERROR=6

	    if (tr == null) {
		Log.w(tag, msg);
	    } else {
		Log.w(tag, msg, tr);
	    }

	    break;
	case Log.INFO: // VERBOSE=2, DEBUG=3, INFO=4, WARN=5, ERROR=6

	    if (tr == null) {
		Log.i(tag, msg);
	    } else {
		Log.i(tag, msg, tr);
	    }

	    break;
	case Log.DEBUG: // VERBOSE=2, DEBUG=3, INFO=4, WARN=5, ERROR=6

	    if (tr == null) {
		Log.d(tag, msg);
	    } else {
		Log.d(tag, msg, tr);
	    }

	    break;
	case Log.VERBOSE: // VERBOSE=2, DEBUG=3, INFO=4, WARN=5, ERROR=6

	    if (tr == null) {
		Log.v(tag, msg);
	    } else {
		Log.v(tag, msg, tr);
	    }

	    break;
	}

    }

}
