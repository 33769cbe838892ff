package com.google.firebase.platforminfo;

import java.util.Collections;
import java.util.Set;

/**
 * Stand-in written from its callers for this firebase-common type: the library versions registered
 * for the whole process. Nothing in this project registers one, so the set is empty.
 */
public class GlobalLibraryVersionRegistrar {
  private static final GlobalLibraryVersionRegistrar instance = new GlobalLibraryVersionRegistrar();

  GlobalLibraryVersionRegistrar() {}

  public static GlobalLibraryVersionRegistrar getInstance() {
    return instance;
  }

  public Set<LibraryVersion> getRegisteredVersions() {
    // Always empty; firebase-common returns the versions registered with it.
    return Collections.emptySet();
  }
}
