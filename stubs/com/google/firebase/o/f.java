package com.google.firebase.o;

/**
 * Stand-in written from its callers for the (unavailable) library type of this name: a library's
 * name and version.
 */
public final class f {
  private final String a;
  private final String b;

  private f(String name, String version) {
    this.a = name;
    this.b = version;
  }

  public static f a(String name, String version) {
    return new f(name, version);
  }

  /** The name. */
  public String b() {
    return a;
  }

  /** The version. */
  public String c() {
    return b;
  }
}
