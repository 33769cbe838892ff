/*
 * A provider that holds a Context and, on each get(), returns
 * HeartBeatInfoStorage.getInstance(context). DefaultHeartBeatInfo wraps it in Lazy.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

final class HeartBeatInfoStorageProvider implements com.google.firebase.inject.Provider {
  private final Context context;

  private HeartBeatInfoStorageProvider(Context context) {
    this.context = context;
  }

  public static com.google.firebase.inject.Provider create(Context context) {
    return new HeartBeatInfoStorageProvider(context);
  }

  @Override
  public Object get() {
    return HeartBeatInfoStorage.getInstance(context);
  }
}
