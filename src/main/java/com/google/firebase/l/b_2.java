package com.google.firebase.l;

import android.content.Context;

import com.google.firebase.components.g;

final class b_2 implements g {
  private static final b_2 a = new b_2();

  private b_2() {}

  public static g b() {
    return a;
  }

  @Override
  public Object a(com.google.firebase.components.e container) {
    return new c(container.a(Context.class));
  }
}
