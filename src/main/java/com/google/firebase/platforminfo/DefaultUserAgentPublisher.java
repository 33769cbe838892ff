/*
 * Builds a user-agent string of name/version pairs for Firebase libraries. The LibraryVersion set
 * registered in the container is formatted once, in the constructor, and cached. Each
 * getUserAgent() call then appends whatever the global registrar holds at that moment, so versions
 * registered after construction still appear.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Internal library version information used by Firebase SDKs
 *
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {
  private final String javaSdkVersionUserAgent;
  private final GlobalLibraryVersionRegistrar globalRegistrar;

  DefaultUserAgentPublisher(
      Set<LibraryVersion> libraryInfos,
      GlobalLibraryVersionRegistrar globalLibraryInfo) {
    this.javaSdkVersionUserAgent = toUserAgent(libraryInfos);
    this.globalRegistrar = globalLibraryInfo;
  }

  /** Returns all dependencies for recording Firebase SDK library version information. */
  public static Component<UserAgentPublisher> component() {
    Component.Builder builder = Component.builder(UserAgentPublisher.class);
    builder.add(Dependency.setOf(LibraryVersion.class));
    builder.factory(DefaultUserAgentPublisherFactory.getInstance());
    return builder.build();
  }

  /**
   * Joins entries as name/version, separated by single spaces with no trailing space. For example,
   * a set holding a 1.0 and b 2.0 gives "a/1.0 b/2.0", in the set's iteration order. An empty set
   * gives "".
   */
  private static String toUserAgent(Set<LibraryVersion> libraryInfos) {
    StringBuilder formatted = new StringBuilder();
    Iterator<LibraryVersion> libraryInfosIterator = libraryInfos.iterator();
    while (libraryInfosIterator.hasNext()) {
      LibraryVersion lib = libraryInfosIterator.next();
      formatted.append(lib.getLibraryName());
      formatted.append('/');
      formatted.append(lib.getVersion());
      if (libraryInfosIterator.hasNext()) {
        formatted.append(' ');
      }
    }
    return formatted.toString();
  }

  @Override
  public String getUserAgent() {
    // Returning early when the registrar is empty keeps a trailing space off the result.
    if (globalRegistrar.getRegisteredVersions().isEmpty()) {
      return javaSdkVersionUserAgent;
    }
    return javaSdkVersionUserAgent + ' ' + toUserAgent(globalRegistrar.getRegisteredVersions());
  }
}
