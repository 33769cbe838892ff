package com.google.firebase.o;

import android.content.Context;

final class g implements com.google.firebase.components.g {
  private final String a;
  private final h.a_2 b;

  private g(String name, h.a_2 extractor) {
    this.a = name;
    this.b = extractor;
  }

  public static com.google.firebase.components.g b(
      String name, h.a_2 extractor) {
    return new g(name, extractor);
  }

  @Override
  public Object a(com.google.firebase.components.e container) {
    final Context context = container.a(Context.class);
    final String version = b.a(context);
    return f.a(a, version);
  }
}
