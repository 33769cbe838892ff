package com.google.firebase.components;

/**
 * Stand-in written from its callers for the (unavailable) library type of this name: a dependency
 * of a component, on the one instance of a type or on the set of its instances.
 */
public final class n {
  private final Class<?> a;
  private final boolean b;

  private n(Class<?> type, boolean set) {
    this.a = type;
    this.b = set;
  }

  /** A dependency on the one instance of {@code type}. */
  public static n g(Class<?> type) {
    return new n(type, false);
  }

  /** A dependency on the set of instances of {@code type}. */
  public static n h(Class<?> type) {
    return new n(type, true);
  }

  public Class<?> getType() {
    return a;
  }

  public boolean isSet() {
    return b;
  }
}
