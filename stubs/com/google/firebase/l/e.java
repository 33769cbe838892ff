package com.google.firebase.l;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in written from its callers for the (unavailable) library type of this name: the store of
 * the last heartbeat time, per tag and overall, in SharedPreferences.
 *
 * <p>Rule: a call at time t is a new heartbeat when no time is stored yet, or when at least 24 hours
 * have passed since the stored one; a new heartbeat stores t, any other call stores nothing.
 */
public class e {
  private static final String PREFS = "heartbeat_storage";
  private static final String GLOBAL_KEY = "global";
  private static final String TAG_PREFIX = "tag:";
  private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

  private final SharedPreferences a;

  private e(SharedPreferences prefs) {
    this.a = prefs;
  }

  public static e a(Context context) {
    return new e(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
  }

  /** Whether {@code millis} is a new heartbeat for {@code tag}. */
  public boolean c(String tag, long millis) {
    return d(TAG_PREFIX + tag, millis);
  }

  /** Whether {@code millis} is a new heartbeat overall. */
  public boolean b(long millis) {
    return d(GLOBAL_KEY, millis);
  }

  private synchronized boolean d(String key, long millis) {
    if (a.contains(key) && millis - a.getLong(key, 0) < DAY_MILLIS) {
      return false;
    }
    a.edit().putLong(key, millis).apply();
    return true;
  }
}
