package com.google.firebase.components;

import java.util.Set;

/**
 * Stand-in written from its callers for the (unavailable) library type of this name: the container
 * a factory takes its dependencies from.
 */
public interface e {
  /** The one instance of {@code type}. */
  <T> T a(Class<T> type);

  /** All instances of {@code type}. */
  <T> Set<T> c(Class<T> type);
}
