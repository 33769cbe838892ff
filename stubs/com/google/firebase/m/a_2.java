package com.google.firebase.m;

/**
 * Stand-in written from its callers for the (unavailable) library type of this name: a provider of
 * an instance.
 */
public interface a_2<T> {
  T get();
}
