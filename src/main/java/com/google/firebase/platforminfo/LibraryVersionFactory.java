/*
 * The factory behind LibraryVersionComponent.fromContext. It keeps the library name and an
 * extractor. When the container builds the set, it gets the Context, lets the extractor derive the
 * version string from it, and pairs name and version into a LibraryVersion.
 */
package com.google.firebase.platforminfo;

import android.content.Context;

final class LibraryVersionFactory implements com.google.firebase.components.ComponentFactory {
  private final String libraryName;
  private final LibraryVersionComponent.VersionExtractor versionExtractor;

  private LibraryVersionFactory(String name, LibraryVersionComponent.VersionExtractor extractor) {
    this.libraryName = name;
    this.versionExtractor = extractor;
  }

  public static com.google.firebase.components.ComponentFactory create(
      String name, LibraryVersionComponent.VersionExtractor extractor) {
    return new LibraryVersionFactory(name, extractor);
  }

  @Override
  public Object create(com.google.firebase.components.ComponentContainer container) {
    final Context context = container.get(Context.class);
    final String version = versionExtractor.extract(context);
    return LibraryVersion.create(libraryName, version);
  }
}
