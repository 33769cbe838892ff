/*
 * Helpers that turn a library name and version into a component contributing one LibraryVersion to
 * the container's set, which DefaultUserAgentPublisher later gathers through setOf. create() fixes
 * the version up front. fromContext() defers it: it declares Context as required and lets
 * LibraryVersionFactory compute the version from that Context when the set is built.
 */
package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/** Helper class to build a component which records the library version. */
public class LibraryVersionComponent {
  /** Interface to extract version information from an object. */
  public interface VersionExtractor<T> {
    /** Extract version string from a type T. */
    String extract(T t);
  }

  /**
   * Creates a Firebase Component to be used in a Firebase component container.
   *
   * @param libraryName name of the library.
   * @param version version of the library.
   */
  public static Component<?> create(String libraryName, String version) {
    return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
  }

  /**
   * Creates a Firebase Component to be used in a Firebase component container while using an
   * android Context.
   *
   * @param libraryName name of the library to use.
   * @param versionExtractor method to extract the version string from a context object.
   */
  public static Component<?> fromContext(
      String libraryName, VersionExtractor<Context> versionExtractor) {
    // intoSetBuilder makes this one of many contributors to the LibraryVersion set rather than its
    // only provider.
    Component.Builder builder = Component.intoSetBuilder(LibraryVersion.class);
    builder.add(Dependency.required(Context.class));
    builder.factory(LibraryVersionFactory.create(libraryName, versionExtractor));
    return builder.build();
  }
}
