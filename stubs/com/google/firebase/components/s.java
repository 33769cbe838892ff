package com.google.firebase.components;

import com.google.firebase.m.a_2;

/**
 * Stand-in written from its callers for the (unavailable) library type of this name: a provider
 * that asks the one it wraps on the first get() only and keeps the result.
 */
public class s<T> implements a_2<T> {
  private a_2<T> a;
  private T b;

  public s(a_2<T> provider) {
    this.a = provider;
  }

  @Override
  public synchronized T get() {
    if (a != null) {
      b = a.get();
      a = null;
    }
    return b;
  }
}
