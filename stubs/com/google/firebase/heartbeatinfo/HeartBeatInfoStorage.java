package com.google.firebase.heartbeatinfo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in written from its callers for this firebase-common type: the store of the last heartbeat
 * time, per tag and overall, in SharedPreferences.
 *
 * <p>Rule: a call at time t is a new heartbeat when no time is stored yet, or when at least 24 hours
 * have passed since the stored one; a new heartbeat stores t, any other call stores nothing.
 */
public class HeartBeatInfoStorage {
  private static final String PREFS = "heartbeat_storage";
  private static final String GLOBAL_KEY = "global";
  private static final String TAG_PREFIX = "tag:";
  private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

  private final SharedPreferences prefs;

  private HeartBeatInfoStorage(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  public static HeartBeatInfoStorage getInstance(Context context) {
    // Builds a new store on every call, unlike firebase-common, which caches one instance, so the
    // synchronized check only orders calls made on the same object.
    return new HeartBeatInfoStorage(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
  }

  /** Whether {@code millis} is a new heartbeat for {@code tag}. */
  public boolean shouldSendSdkHeartBeat(String tag, long millis) {
    return isNewHeartBeat(TAG_PREFIX + tag, millis);
  }

  /** Whether {@code millis} is a new heartbeat overall. */
  public boolean shouldSendGlobalHeartBeat(long millis) {
    return isNewHeartBeat(GLOBAL_KEY, millis);
  }

  private synchronized boolean isNewHeartBeat(String key, long millis) {
    if (prefs.contains(key) && millis - prefs.getLong(key, 0) < DAY_MILLIS) {
      return false;
    }
    prefs.edit().putLong(key, millis).apply();
    return true;
  }
}
