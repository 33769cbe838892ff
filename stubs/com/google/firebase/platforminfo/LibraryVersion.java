package com.google.firebase.platforminfo;

/**
 * Stand-in written from its callers for this firebase-common type: a library's name and version.
 */
public final class LibraryVersion {
  private final String libraryName;
  private final String version;

  private LibraryVersion(String name, String version) {
    this.libraryName = name;
    this.version = version;
  }

  /**
   * Lacks firebase-common's value equality; instances compare by identity.
   */
  public static LibraryVersion create(String name, String version) {
    return new LibraryVersion(name, version);
  }

  public String getLibraryName() {
    return libraryName;
  }

  public String getVersion() {
    return version;
  }
}
