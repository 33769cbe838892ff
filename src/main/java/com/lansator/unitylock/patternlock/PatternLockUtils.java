/*
 * Stores and checks two lock patterns: the main one in gesture.key and a second in
 * another_gesture.key, both in the app's files directory. It also keeps a lockout deadline in
 * AppConfig's preferences. A pattern becomes one byte per cell (row * 3 + column), and computeHash
 * digests these bytes with SHA-1; the save methods write that digest and the check methods compare
 * against it. The file paths, "is set" flags and FileObservers are static: the first constructor
 * creates the files and starts watching, and every later instance shares that state. The flags
 * follow file sizes reported by the observers; the save methods never set them directly.
 */
package com.lansator.unitylock.patternlock;

import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;
import android.os.FileObserver;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.lansator.unitylock.settings.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utilities for the lock pattern and its settings.
 */
public class PatternLockUtils {

	private final ContentResolver contentResolver;
	
	private final Context context;
	
	private DevicePolicyManager devicePolicyManager;

	/**
	 * Set once by the first constructor. While it is null, the constructor knows this setup has
	 * not run yet.
	 */
	private static String gestureFilePath;
	/**
	 * True when gesture.key is non-empty. isPatternSet reads it; only the constructor and the
	 * observers' file-size checks change it.
	 */
	private final static AtomicBoolean gestureFileExists = new AtomicBoolean(false);
	/**
	 * Kept in a static field so the observer stays reachable and keeps delivering events for the
	 * life of the process.
	 */
	private static FileObserver gestureFileObserver = null;

	private static String anotherGestureFilePath = null;
	private final static AtomicBoolean anotherGestureFileExists = new AtomicBoolean(false);
	private static FileObserver anotherGestureFileObserver = null;
	
	public PatternLockUtils(Context context){
		this.context = context;
		contentResolver = context.getContentResolver();
		
		if(gestureFilePath == null){
			// Both key files sit in this one directory, <data dir>/data/<package>/files/. That is
			// why a single directory watch can report changes to either file.
			String gestureFileDirectory = Environment.getDataDirectory().getAbsolutePath() + "/data/" + context.getPackageName() + "/files/";
			gestureFilePath = gestureFileDirectory + "gesture.key";
			File fileDir = new File(gestureFileDirectory);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			File file = new File(gestureFilePath);
			// The file is created empty so later "r" mode opens find it. A zero-length file still
			// counts as no pattern set.
			if (!file.exists()){
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			gestureFileExists.set(new File(gestureFilePath).length() > 0);
			// The path passed to onEvent is the file name relative to the watched directory, so it
			// is compared with bare names. Each observer updates both flags, so either one alone
			// keeps them current.
			gestureFileObserver = new FileObserver(gestureFileDirectory, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE){
				@Override
				public void onEvent(int event, String path) {
					if("gesture.key".equals(path)){
						Log.d("LockPatternUtils", "lock pattern file changed");
						gestureFileExists.set(new File(gestureFilePath).length() > 0);
					}
					if("another_gesture.key".equals(path)){
						Log.d("LockPatternUtils", "lock another pattern file changed");
						if(anotherGestureFileExists != null){
							anotherGestureFileExists.set(new File(anotherGestureFilePath).length() > 0);
						}
					}
				}
			};
			gestureFileObserver.startWatching();
		}

		if(anotherGestureFilePath == null){
			String anotherGestureFileDirectory = Environment.getDataDirectory().getAbsolutePath() + "/data/" + context.getPackageName() + "/files/";
			anotherGestureFilePath = anotherGestureFileDirectory + "another_gesture.key";
			File fileDir = new File(anotherGestureFileDirectory);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			File file = new File(anotherGestureFilePath);
			if (!file.exists()){
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			anotherGestureFileExists.set(new File(anotherGestureFilePath).length() > 0);
			anotherGestureFileObserver = new FileObserver(anotherGestureFileDirectory, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE){
				@Override
				public void onEvent(int event, String path) {
					if("another_gesture.key".equals(path)){
						Log.d("LockPatternUtils", "lock another pattern file changed");
						anotherGestureFileExists.set(new File(anotherGestureFilePath).length() > 0);
					}
					if("gesture.key".equals(path)){
						Log.d("LockPatternUtils", "lock pattern file changed");
						if(gestureFileExists != null){
							gestureFileExists.set(new File(gestureFilePath).length() > 0);
						}
					}
				}
			};
			anotherGestureFileObserver.startWatching();
		}

	}

	/**
	 * Gets a long value from the preferences.
	 * @param secureSettingKey the key to lookup in the preferences.
	 * @param defaultValue default value if the setting has not been set.
	 * @return the value of the setting.
	 */
	private long getLongSetting(String secureSettingKey, long defaultValue) {
		SharedPreferences prefs = AppConfig.getPrefs(context);
		return prefs.getLong(secureSettingKey, defaultValue);
	}

	/**
	 * Compute the SHA-1 hash of the pattern.
	 * The unhashed bytes are returned if the hash function is not supported.
	 */
	private static byte[] computeHash(List<LockPatternView.Cell> pattern) {
		// A null pattern yields null. The save methods write the result only when the pattern is
		// non-null.
		if (pattern == null) {
			return null;
		}

		final int patternSize = pattern.size();
		byte[] res = new byte[patternSize];
		for (int i = 0; i < patternSize; i++) {
			LockPatternView.Cell cell = pattern.get(i);
			// Cells map to 0–8 in row-major order, e.g. (0,0),(1,1),(2,2) gives bytes 0, 4, 8.
			// SHA-1 then turns these bytes into a 20-byte digest.
			res[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
		}

		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			byte[] hash = messageDigest.digest(res);
			return hash;
		} catch (NoSuchAlgorithmException nsa) {
			// Without SHA-1, the raw cell bytes are stored and compared instead. Saving and
			// checking both go through this method, so they agree on the same device.
			return res;
		}
	}

	/**
	 * Deserialize a pattern.
	 * @param string The pattern serialized with {@link #patternToString}
	 * @return The pattern.
	 */
	public static List<LockPatternView.Cell> stringToPattern(String string) {
		List<LockPatternView.Cell> result = ListFactory.create();

		final byte[] bytes = string.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			// Reverses patternToString's cell encoding: byte 5 gives row 5 / 3 = 1 and column 5 %
			// 3 = 2. The string holds raw cell indices, not a hash.
			result.add(LockPatternView.Cell.get(b / 3, b % 3));
		}
		return result;
	}

	/**
	 * Serialize a gesture.
	 * @param pattern The gesture.
	 * @return The pattern in string form.
	 */
	public static String patternToString(List<LockPatternView.Cell> pattern) {
		if (pattern == null) {
			return "";
		}
		final int patternSize = pattern.size();

		byte[] res = new byte[patternSize];
		for (int i = 0; i < patternSize; i++) {
			LockPatternView.Cell cell = pattern.get(i);
			res[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
		}
		return new String(res);
	}

	/**
	 * Sets a boolean setting, stored as 1 or 0.
	 * @param secureSettingKey the key to write in the preferences.
	 * @param enabled value of the setting to write.
	 */
	private void setBooleanSetting(String secureSettingKey, boolean enabled) {
		SharedPreferences prefs = AppConfig.getPrefs(context);
		Editor editor = prefs.edit();
		editor.putInt(secureSettingKey, enabled ? 1 : 0);
		editor.commit();
	}

	/**
	 * Sets a long value in the preferences.
	 * @param secureSettingKey the key to write in the preferences.
	 * @param lValue value of the setting to write.
	 */
	private void setLongSetting(String secureSettingKey, long lValue) {
		SharedPreferences prefs = AppConfig.getPrefs(context);
		Editor editor = prefs.edit();
		editor.putLong(secureSettingKey, lValue);
		editor.commit();
	}

	public boolean matchesAnotherPattern(List<LockPatternView.Cell> pattern){
		RandomAccessFile raf;
		byte[] stored;
		
		try {
			raf = new RandomAccessFile(anotherGestureFilePath, "r");
			// The buffer is sized to the whole file. An empty file reads 0 bytes and lands in the
			// first branch.
			stored = new byte[(int) raf.length()];
			int got = raf.read(stored, 0, stored.length);
			raf.close();
			// When no second pattern is stored, nothing matches. checkPattern does the opposite
			// and accepts any input on an empty file.
			if (got <= 0) {
				return false;
			} else {
				return Arrays.equals(stored, computeHash(pattern));
			}
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Check to see if a pattern matches the saved pattern.
	 * @param pattern The pattern to check.
	 * @return Whether the pattern matches the stored one.
	 */
	public boolean checkPattern(List<LockPatternView.Cell> pattern) {
		RandomAccessFile raf;
		byte[] stored;
		
		try {
			raf = new RandomAccessFile(gestureFilePath, "r");
			stored = new byte[(int) raf.length()];
			int got = raf.read(stored, 0, stored.length);
			raf.close();
			// If gesture.key is empty or cannot be read, any pattern passes, null included.
			if (got <= 0) {
				return true;
			} else {
				// stored was written by computeHash at save time, so the same cell sequence
				// produces equal bytes.
				return Arrays.equals(stored, computeHash(pattern));
			}
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * @return A handle to the DevicePolicyManager.
	 */
	public DevicePolicyManager getDevicePolicyManager() {
		if (devicePolicyManager == null) {
			devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			if (devicePolicyManager == null) {
				Log.e("LockPatternUtils", "Can't get DevicePolicyManagerService: is it running?", new IllegalStateException("Stack trace:"));
			}
		}
		return devicePolicyManager;
	}

	public int getMaxPatternLength() {
		return 65536;
	}

	public long getLockoutAttemptDeadline() {
		final long deadline = getLongSetting("lockscreen.lockoutattemptdeadline", 0L);
		final long now = SystemClock.elapsedRealtime();
		// elapsedRealtime restarts at boot. A deadline in the past, or more than 60000 ms ahead
		// (such as one saved before a reboot), reads as no lockout. With now = 5000, a stored
		// 50000 is returned and a stored 70000 gives 0.
		if (deadline < now || deadline > (now + 60000L)) {
			return 0L;
		}
		return deadline;
	}

	public String getNextAlarmFormatted() {
		String result = Settings.System.getString(contentResolver, Settings.System.NEXT_ALARM_FORMATTED);
		// An empty string is turned into null, so callers need only one check.
		if ((result == null) || TextUtils.isEmpty(result)) return null;

		return result;
	}

	public void saveAnotherPattern(List<LockPatternView.Cell> pattern) {
		byte[] hash = computeHash(pattern);
		try {
			RandomAccessFile raf = new RandomAccessFile(anotherGestureFilePath, "rw");
			// A null pattern truncates the file to zero length. The observers see this and turn
			// isAnotherPatternSet() false. Otherwise the digest is written starting at offset 0.
			if (pattern == null) {
				raf.setLength(0);
			} else {
				raf.write(hash, 0, hash.length);
			}
			raf.close();
		} catch (FileNotFoundException fnfe) {
			Log.e("LockPatternUtils", "Unable to save another lock pattern to " + anotherGestureFilePath);
		} catch (IOException ioe) {
			Log.e("LockPatternUtils", "Unable to save another lock pattern to " + anotherGestureFilePath);
		}
	}

	public void savePattern(List<LockPatternView.Cell> pattern) {
		byte[] hash = computeHash(pattern);
		try {
			RandomAccessFile raf = new RandomAccessFile(gestureFilePath, "rw");
			if (pattern == null) {
				raf.setLength(0);
			} else {
				raf.write(hash, 0, hash.length);
			}
			raf.close();

			getDevicePolicyManager();
			if(pattern != null) {
				// Stored as int 1. Clearing the pattern with null leaves this value as it was.
				setBooleanSetting("lockscreen.patterneverchosen", true);
			}
		} catch (FileNotFoundException fnfe) {
			Log.e("LockPatternUtils", "Unable to save lock pattern to " + gestureFilePath);
		} catch (IOException ioe) {
			Log.e("LockPatternUtils", "Unable to save lock pattern to " + gestureFilePath);
		}
	}

	/**
	 * Check to see if another pattern has been set.
	 * @return Whether another pattern has been set.
	 */
	public boolean isAnotherPatternSet() {
		// Shows the last file-size check, so a save appears here only after its file event has
		// been delivered.
		return anotherGestureFileExists.get();
	}

	/**
	 * Check to see if a pattern has been set.
	 * @return Whether a pattern has been set.
	 */
	public boolean isPatternSet() {
		return gestureFileExists.get();
	}

	/**
	 * Starts a 60000 ms lockout on the elapsedRealtime clock and saves it, e.g. now 5000 stores
	 * 65000. getLockoutAttemptDeadline returns it until it passes.
	 */
	public long setLockoutAttemptDeadline() {
		final long deadline = SystemClock.elapsedRealtime() + 60000L;
		setLongSetting("lockscreen.lockoutattemptdeadline", deadline);
		return deadline;
	}
}
