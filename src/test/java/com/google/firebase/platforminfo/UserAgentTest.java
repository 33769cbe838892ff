/*
 * Checks the user agent string built by DefaultUserAgentPublisher and the components that feed it
 * library versions. container() stands in for the component runtime: it answers only the
 * application context and a set of the given versions, and it fails the test on any other request.
 * The first test builds the publisher through its component, the second constructs it directly
 * with a stub global registrar, and the third runs LibraryVersionComponent factories against the
 * same container.
 */
package com.google.firebase.platforminfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** DefaultUserAgentPublisher's user agent and the library version components LibraryVersionComponent builds for it. */
@RunWith(RobolectricTestRunner.class)
public class UserAgentTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /** A container holding the app context and the given library versions. */
  private ComponentContainer container(final LibraryVersion... libraries) {
    return new ComponentContainer() {
      @Override
      @SuppressWarnings("unchecked")
      public <T> Provider<T> getProvider(Qualified<T> type) {
        assertEquals(Qualified.unqualified(Context.class), type);
        return () -> (T) context;
      }

      @Override
      @SuppressWarnings("unchecked")
      public <T> Provider<Set<T>> setOfProvider(Qualified<T> type) {
        assertEquals(Qualified.unqualified(LibraryVersion.class), type);
        // A LinkedHashSet keeps the versions in the order they were passed. The expected strings
        // depend on that order, since they list entries in the set's iteration order.
        return () -> (Set<T>) new LinkedHashSet<LibraryVersion>(Arrays.asList(libraries));
      }

      @Override
      public <T> Deferred<T> getDeferred(Qualified<T> type) {
        throw new AssertionError("no deferred dependency");
      }
    };
  }

  @Test
  public void userAgentListsEveryLibraryAsNameSlashVersion() {
    Component<UserAgentPublisher> component = DefaultUserAgentPublisher.component();
    // The publisher declares exactly one dependency, the set of all LibraryVersion components.
    assertEquals(Collections.singleton(Dependency.setOf(LibraryVersion.class)), component.getDependencies());
    UserAgentPublisher agent = component.getFactory().create(
        container(LibraryVersion.create("fire-core", "19.3.0"), LibraryVersion.create("fire-android", "29")));
    // Each entry is written as name/version, and entries are joined by single spaces.
    assertEquals("fire-core/19.3.0 fire-android/29", agent.getUserAgent());
  }

  @Test
  public void userAgentAppendsTheGlobalLibraries() {
    GlobalLibraryVersionRegistrar global = new GlobalLibraryVersionRegistrar() {
      @Override
      public Set<LibraryVersion> getRegisteredVersions() {
        // The registrar's versions come after the ones from the set, in the same name/version
        // form.
        return Collections.singleton(LibraryVersion.create("kotlin", "1.4.10"));
      }
    };
    DefaultUserAgentPublisher agent = new DefaultUserAgentPublisher(
        new LinkedHashSet<LibraryVersion>(Arrays.asList(LibraryVersion.create("fire-core", "19.3.0"))), global);
    assertEquals("fire-core/19.3.0 kotlin/1.4.10", agent.getUserAgent());
  }

  @Test
  public void versionComponentsGoIntoTheSetTheUserAgentReads() {
    Component<?> fixed = LibraryVersionComponent.create("fire-core", "19.3.0");
    assertEquals(Collections.singleton(Qualified.unqualified(LibraryVersion.class)), fixed.getProvidedInterfaces());
    assertFalse(fixed.isValue());
    // The fixed component provides LibraryVersion and needs nothing, so it can be created from a
    // container holding no versions.
    assertTrue(fixed.getDependencies().isEmpty());
    LibraryVersion lib = (LibraryVersion) fixed.getFactory().create(container());
    assertEquals("fire-core", lib.getLibraryName());
    assertEquals("19.3.0", lib.getVersion());

    Component<?> fromContext = LibraryVersionComponent.fromContext("fire-android",
        new LibraryVersionComponent.VersionExtractor<Context>() {
      @Override
      public String extract(Context ctx) {
        // Reads the context's package name, so the version equals the application's package name
        // as Robolectric sets it.
        return ctx.getPackageName();
      }
    });
    assertEquals(Collections.singleton(Qualified.unqualified(LibraryVersion.class)), fromContext.getProvidedInterfaces());
    assertFalse(fromContext.isValue());
    // This variant declares Context as a required dependency and gets it from the container's
    // getProvider.
    assertEquals(Collections.singleton(Dependency.required(Context.class)), fromContext.getDependencies());
    LibraryVersion app = (LibraryVersion) fromContext.getFactory().create(container());
    assertEquals("fire-android", app.getLibraryName());
    assertEquals("com.lansator.unitylock", app.getVersion());
  }
}
