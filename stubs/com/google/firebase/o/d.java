package com.google.firebase.o;

import java.util.Collections;
import java.util.Set;

/**
 * Stand-in written from its callers for the (unavailable) library type of this name: the library
 * versions registered for the whole process. Nothing in this project registers one, so the set is empty.
 */
public class d {
  private static final d a = new d();

  d() {}

  public static d a() {
    return a;
  }

  public Set<f> b() {
    return Collections.emptySet();
  }
}
