package com.google.firebase.l;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.s;

/**
 * Internal heartbeat information used by Firebase SDKs
 *
 */
public class c implements d {
  /** A pointer to storage of heartbeat information. */
  private com.google.firebase.m.a_2<e> a;

  c(Context context) {
    // Fully qualified: inside this class a_2 would resolve to the nested d.a_2.
    this(new s(com.google.firebase.l.a_2.a(context)));
  }

  c(com.google.firebase.m.a_2<e> storage) {
    this.a = storage;
  }

  /** Returns all dependencies for adding heartbeat information for a Firebase SDK component. */
  public static com.google.firebase.components.d<d> b() {
    com.google.firebase.components.d.b_2 builder = com.google.firebase.components.d.a(d.class);
    builder.b(n.g(Context.class));
    builder.f(b_2.b());
    return builder.d();
  }

  @Override
  public d.a_2 a(String heartBeatTag) {
    long currentTimeMillis = System.currentTimeMillis();
    boolean isNewSdkHeartBeat = a.get().c(heartBeatTag, currentTimeMillis);
    boolean isNewGlobalHeartBeat =
        a.get().b(currentTimeMillis);
    if (isNewSdkHeartBeat && isNewGlobalHeartBeat) {
      return d.a_2.COMBINED;
    } else if (isNewGlobalHeartBeat) {
      return d.a_2.GLOBAL;
    } else if (isNewSdkHeartBeat) {
      return d.a_2.SDK;
    }
    return d.a_2.NONE;
  }
}
