package com.google.firebase.l;

import android.content.Context;

final class a_2 implements com.google.firebase.m.a_2 {
  private final Context a;

  private a_2(Context context) {
    this.a = context;
  }

  public static com.google.firebase.m.a_2 a(Context context) {
    return new a_2(context);
  }

  @Override
  public Object get() {
    return e.a(a);
  }
}
