package com.google.firebase.o;

import android.content.Context;

import com.google.firebase.components.n;

/** Helper class to build a component which records the library version. */
public class h {
  /** Interface to extract version information from an object. */
  public interface a_2<T> {
    /** Extract version string from a type T. */
    String a(T t);
  }

  /**
   * Creates a Firebase Component to be used in a Firebase component container.
   *
   * @param libraryName name of the library.
   * @param version version of the library.
   */
  public static com.google.firebase.components.d<?> a(String libraryName, String version) {
    return com.google.firebase.components.d.g(f.a(libraryName, version), f.class);
  }

  /**
   * Creates a Firebase Component to be used in a Firebase component container while using an
   * android Context.
   *
   * @param libraryName name of the library to use.
   * @param versionExtractor method to extract the version string from a context object.
   */
  public static com.google.firebase.components.d<?> b(
      String libraryName, a_2<Context> versionExtractor) {
    com.google.firebase.components.d.b_2 builder = com.google.firebase.components.d.h(f.class);
    builder.b(n.g(Context.class));
    builder.f(g.b(libraryName, versionExtractor));
    return builder.d();
  }
}
