package com.google.firebase.o;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

/**
 * Internal library version information used by Firebase SDKs
 *
 */
public class c implements i {
  private final String a;
  private final d b;

  c(
      Set<f> libraryInfos,
      d globalLibraryInfo) {
    this.a = d(libraryInfos);
    this.b = globalLibraryInfo;
  }

  /** Returns all dependencies for recording Firebase SDK library version information. */
  public static com.google.firebase.components.d<i> b() {
    com.google.firebase.components.d.b_2 builder = com.google.firebase.components.d.a(i.class);
    builder.b(n.h(f.class));
    builder.f(b_2.b());
    return builder.d();
  }

  private static String d(Set<f> libraryInfos) {
    StringBuilder formatted = new StringBuilder();
    Iterator<f> libraryInfosIterator = libraryInfos.iterator();
    while (libraryInfosIterator.hasNext()) {
      f lib = libraryInfosIterator.next();
      formatted.append(lib.b());
      formatted.append('/');
      formatted.append(lib.c());
      if (libraryInfosIterator.hasNext()) {
        formatted.append(' ');
      }
    }
    return formatted.toString();
  }

  @Override
  public String a() {
    if (b.b().isEmpty()) {
      return a;
    }
    return a + ' ' + d(b.b());
  }
}
