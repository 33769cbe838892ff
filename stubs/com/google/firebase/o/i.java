package com.google.firebase.o;

/**
 * Stand-in written from its callers for the (unavailable) library type of this name: gives the user
 * agent string.
 */
public interface i {
  String a();
}
