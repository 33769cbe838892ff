/*
 * Uses the same storage scheme as the pattern utilities, but for numeric PINs. The main PIN goes
 * in pin.key and a second one in another_pin.key, each saved as the SHA-1 digest of one byte per
 * digit. savePin and saveAnotherPin write the files; checkPin and matchesAnotherPin read them and
 * compare. The static paths, "is set" flags and observers are set up once by the first constructor
 * and shared by all instances. The flags change only when the observers report file writes,
 * creations, moves or deletions.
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

public class PinLockUtils {

	private final ContentResolver contentResolver;
	
	private final Context context;
	
	private DevicePolicyManager devicePolicyManager;

	/**
	 * Set once by the first constructor. While it is null, the constructor knows the pin.key setup
	 * has not run yet.
	 */
	private static String pinFilePath;
	/**
	 * True when pin.key is non-empty. isPinSet reads it; only the constructor and the observers'
	 * file-size checks change it.
	 */
	private final static AtomicBoolean pinFileExists = new AtomicBoolean(false);
	/**
	 * Kept in a static field so the observer stays reachable and keeps delivering events.
	 */
	private static FileObserver pinFileObserver = null;

	private static String anotherPinFilePath = null;
	private final static AtomicBoolean anotherPinFileExists = new AtomicBoolean(false);
	private static FileObserver anotherPinFileObserver = null;
	
	public PinLockUtils(Context context){
		this.context = context;
		contentResolver = context.getContentResolver();
		
		if(pinFilePath == null){
			String pinFileDirectory = Environment.getDataDirectory().getAbsolutePath() + "/data/" + context.getPackageName() + "/files/";
			pinFilePath = pinFileDirectory + "pin.key";
			File fileDir = new File(pinFileDirectory);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			File file = new File(pinFilePath);
			// The file is created empty so "r" mode opens do not fail. A zero-length file still
			// means no PIN is set.
			if (!file.exists()){
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			pinFileExists.set(new File(pinFilePath).length() > 0);
			// Both PIN files share this directory, so each observer checks both names and
			// refreshes both flags. Either one alone keeps isPinSet and isAnotherPinSet current.
			pinFileObserver = new FileObserver(pinFileDirectory, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE){
				@Override
				public void onEvent(int event, String path) {
					if("pin.key".equals(path)){
						Log.d("LockPinUtils", "lock pin file changed");
						pinFileExists.set(new File(pinFilePath).length() > 0);
					}
					if("another_pin.key".equals(path)){
						Log.d("LockPinUtils", "Another lock pin file changed");
						if(anotherPinFileExists != null){
							anotherPinFileExists.set(new File(anotherPinFilePath).length() > 0);
						}
					}
				}
			};
			pinFileObserver.startWatching();
		}

		if(anotherPinFilePath == null){
			String anotherPinFileDirectory = Environment.getDataDirectory().getAbsolutePath() + "/data/" + context.getPackageName() + "/files/";
			anotherPinFilePath = anotherPinFileDirectory + "another_pin.key";
			File fileDir = new File(anotherPinFileDirectory);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			File file = new File(anotherPinFilePath);
			if (!file.exists()){
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			anotherPinFileExists.set(new File(anotherPinFilePath).length() > 0);
			anotherPinFileObserver = new FileObserver(anotherPinFileDirectory, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE){
				@Override
				public void onEvent(int event, String path) {
					if("another_pin.key".equals(path)){
						Log.d("LockPinUtils", "Another lock pin file changed");
						anotherPinFileExists.set(new File(anotherPinFilePath).length() > 0);
					}
					if("pin.key".equals(path)){
						Log.d("LockPinUtils", "lock pin file changed");
						if(pinFileExists != null){
							pinFileExists.set(new File(pinFilePath).length() > 0);
						}
					}
				}
			};
			anotherPinFileObserver.startWatching();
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
	 * Compute the SHA-1 hash of the pin.
	 * 
	 * @return The hash, or the unhashed bytes if the hash function is not supported.
	 */
	private static byte[] computeHash(List<Integer> pin) {
		// A null PIN yields null. The save methods use the result only when the PIN is non-null.
		if (pin == null) {
			return null;
		}

		final int pinLength = pin.size();
		byte[] res = new byte[pinLength];
		for (int i = 0; i < pinLength; i++) {
			int num = pin.get(i);
			// The cast keeps only the low 8 bits. Digits 0–9 map to themselves, but 300 would
			// become 44 and hash the same as 44.
			res[i] = (byte) num;
		}

		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			byte[] hash = messageDigest.digest(res);
			return hash;
		} catch (NoSuchAlgorithmException nsa) {
			// Without SHA-1, the raw digit bytes are stored and compared. Saving and checking both
			// go through this method, so they agree.
			return res;
		}
	}

	/**
	 * Deserialize a pin.
	 * @param string The pin serialized with {@link #pinToString}
	 * @return The pin.
	 */
	public static List<Integer> stringToPin(String string) {
		List<Integer> result = ListFactory.create();

		final byte[] bytes = string.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			// Each byte becomes one Integer, so the bytes 1, 2, 3 written by pinToString come back
			// as [1, 2, 3]. The string holds raw values, not a hash.
			result.add(Integer.valueOf(b));
		}
		return result;
	}

	/**
	 * Serialize a pin.
	 * @param pin The pin.
	 * @return The pin in string form.
	 */
	public static String pinToString(List<Integer> pin) {
		if (pin == null) {
			return "";
		}
		final int pinLength = pin.size();

		byte[] res = new byte[pinLength];
		for (int i = 0; i < pinLength; i++) {
			int num = pin.get(i);
			res[i] = (byte) num;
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

	public boolean matchesAnotherPin(List<Integer> pin){
		RandomAccessFile raf;
		byte[] stored;
		
		try {
			raf = new RandomAccessFile(anotherPinFilePath, "r");
			stored = new byte[(int) raf.length()];
			int got = raf.read(stored, 0, stored.length);
			raf.close();
			// When no second PIN is stored, nothing matches. checkPin instead accepts any input on
			// an empty file.
			if (got <= 0) {
				return false;
			} else {
				return Arrays.equals(stored, computeHash(pin));
			}
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Check to see if a pin matches the saved pin.
	 * @param pin The pin to check.
	 * @return Whether the pin matches the stored one.
	 */
	public boolean checkPin(List<Integer> pin) {
		RandomAccessFile raf;
		byte[] stored;
		
		try {
			raf = new RandomAccessFile(pinFilePath, "r");
			stored = new byte[(int) raf.length()];
			int got = raf.read(stored, 0, stored.length);
			raf.close();
			// If pin.key is empty or cannot be read, any PIN passes, null included.
			if (got <= 0) {
				return true;
			} else {
				// Equal only if the entered digits hash to the bytes written by savePin, e.g.
				// [1,2,3,4] saved and [1,2,3,4] entered.
				return Arrays.equals(stored, computeHash(pin));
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
				Log.e("LockPinUtils", "Can't get DevicePolicyManagerService: is it running?", new IllegalStateException("Stack trace:"));
			}
		}
		return devicePolicyManager;
	}

	public int getMaxPinLength() {
		return 65536;
	}

	public long getLockoutAttemptDeadline() {
		final long deadline = getLongSetting("lockscreen.lockoutattemptdeadline", 0L);
		final long now = SystemClock.elapsedRealtime();
		// A deadline in the past, or more than 60000 ms past the current elapsedRealtime, counts
		// as no lockout. With now = 1000, a stored 30000 is returned and a stored 90000 gives 0.
		if (deadline < now || deadline > (now + 60000L)) {
			return 0L;
		}
		return deadline;
	}

	public String getNextAlarmFormatted() {
		String result = Settings.System.getString(contentResolver, Settings.System.NEXT_ALARM_FORMATTED);
		// An empty alarm string becomes null, so callers test only for null.
		if ((result == null) || TextUtils.isEmpty(result)) return null;

		return result;
	}

	public void saveAnotherPin(List<Integer> pin) {
		byte[] hash = computeHash(pin);
		try {
			RandomAccessFile raf = new RandomAccessFile(anotherPinFilePath, "rw");
			// A null PIN truncates the file to zero length, and the observers then report
			// isAnotherPinSet() as false. Otherwise the digest is written starting at offset 0.
			if (pin == null) {
				raf.setLength(0);
			} else {
				raf.write(hash, 0, hash.length);
			}
			raf.close();
		} catch (FileNotFoundException fnfe) {
			Log.e("LockPinUtils", "Unable to save lock pin to " + anotherPinFilePath);
		} catch (IOException ioe) {
			Log.e("LockPinUtils", "Unable to save lock pin to " + anotherPinFilePath);
		}
	}

	public void savePin(List<Integer> pin) {
		byte[] hash = computeHash(pin);
		try {
			RandomAccessFile raf = new RandomAccessFile(pinFilePath, "rw");
			if (pin == null) {
				raf.setLength(0);
			} else {
				raf.write(hash, 0, hash.length);
			}
			raf.close();

			getDevicePolicyManager();
			if(pin != null) {
				// Stored as int 1 only when a real PIN was saved. Clearing with null leaves the
				// value unchanged.
				setBooleanSetting("lockscreen.pineverchosen", true);
			}
		} catch (FileNotFoundException fnfe) {
			Log.e("LockPinUtils", "Unable to save lock pin to " + pinFilePath);
		} catch (IOException ioe) {
			Log.e("LockPinUtils", "Unable to save lock pin to " + pinFilePath);
		}
	}

	/**
	 * Check to see if another pin has been set.
	 * @return Whether another pin has been set.
	 */
	public boolean isAnotherPinSet() {
		// Shows the last observed file size, so it lags a save until the file event arrives.
		return anotherPinFileExists.get();
	}

	/**
	 * Check to see if a pin has been set.
	 * @return Whether a pin has been set.
	 */
	public boolean isPinSet() {
		return pinFileExists.get();
	}

	/**
	 * Saves a deadline 60000 ms after the current elapsedRealtime, e.g. 2000 becomes 62000.
	 * getLockoutAttemptDeadline returns it until that time.
	 */
	public long setLockoutAttemptDeadline() {
		final long deadline = SystemClock.elapsedRealtime() + 60000L;
		setLongSetting("lockscreen.lockoutattemptdeadline", deadline);
		return deadline;
	}
}
