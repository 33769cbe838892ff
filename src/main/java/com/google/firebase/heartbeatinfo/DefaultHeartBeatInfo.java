/*
 * Decides which kind of heartbeat a Firebase SDK should report right now. It asks a storage object
 * whether an SDK-tagged heartbeat and a global heartbeat are due, then folds the two answers into
 * one HeartBeat value. component() registers this class with the component container, whose
 * factory builds an instance from the container's Context.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

/**
 * Internal heartbeat information used by Firebase SDKs
 *
 */
public class DefaultHeartBeatInfo implements HeartBeatInfo {
  /** A pointer to storage of heartbeat information. */
  private Provider<HeartBeatInfoStorage> storageProvider;

  DefaultHeartBeatInfo(Context context) {
    // Wrapping the provider in Lazy defers building the storage until the first get() call.
    this(new Lazy(HeartBeatInfoStorageProvider.create(context)));
  }

  DefaultHeartBeatInfo(Provider<HeartBeatInfoStorage> storage) {
    this.storageProvider = storage;
  }

  /** Returns all dependencies for adding heartbeat information for a Firebase SDK component. */
  public static Component<HeartBeatInfo> component() {
    Component.Builder builder = Component.builder(HeartBeatInfo.class);
    builder.add(Dependency.required(Context.class));
    builder.factory(DefaultHeartBeatInfoFactory.getInstance());
    return builder.build();
  }

  @Override
  public HeartBeat getHeartBeatCode(String heartBeatTag) {
    // Both checks take the same timestamp, so they judge the same instant.
    long currentTimeMillis = System.currentTimeMillis();
    boolean isNewSdkHeartBeat = storageProvider.get().shouldSendSdkHeartBeat(heartBeatTag, currentTimeMillis);
    boolean isNewGlobalHeartBeat =
        storageProvider.get().shouldSendGlobalHeartBeat(currentTimeMillis);
    // Both due gives COMBINED, only one gives GLOBAL or SDK, and neither gives NONE.
    if (isNewSdkHeartBeat && isNewGlobalHeartBeat) {
      return HeartBeat.COMBINED;
    } else if (isNewGlobalHeartBeat) {
      return HeartBeat.GLOBAL;
    } else if (isNewSdkHeartBeat) {
      return HeartBeat.SDK;
    }
    return HeartBeat.NONE;
  }
}
