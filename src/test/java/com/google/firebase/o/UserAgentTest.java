package com.google.firebase.o;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.components.e;
import com.google.firebase.components.n;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** o.c's user agent and the library version components o.h builds for it. */
@RunWith(RobolectricTestRunner.class)
public class UserAgentTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /** A container holding the app context and the given library versions. */
  private e container(final f... libraries) {
    return new e() {
      @Override
      public <T> T a(Class<T> type) {
        return type.cast(context);
      }

      @Override
      @SuppressWarnings("unchecked")
      public <T> Set<T> c(Class<T> type) {
        assertEquals(f.class, type);
        return (Set<T>) new LinkedHashSet<f>(Arrays.asList(libraries));
      }
    };
  }

  @Test
  public void userAgentListsEveryLibraryAsNameSlashVersion() {
    com.google.firebase.components.d<i> component = c.b();
    n dependency = component.getDependencies().iterator().next();
    assertEquals(f.class, dependency.getType());
    assertTrue(dependency.isSet());
    i agent = (i) component.getFactory().a(
        container(f.a("fire-core", "19.3.0"), f.a("fire-android", "29")));
    assertEquals("fire-core/19.3.0 fire-android/29", agent.a());
  }

  @Test
  public void userAgentAppendsTheGlobalLibraries() {
    d global = new d() {
      @Override
      public Set<f> b() {
        return Collections.singleton(f.a("kotlin", "1.4.10"));
      }
    };
    c agent = new c(new LinkedHashSet<f>(Arrays.asList(f.a("fire-core", "19.3.0"))), global);
    assertEquals("fire-core/19.3.0 kotlin/1.4.10", agent.a());
  }

  @Test
  public void versionComponentsGoIntoTheSetTheUserAgentReads() {
    com.google.firebase.components.d<?> fixed = h.a("fire-core", "19.3.0");
    assertEquals(f.class, fixed.getType());
    assertTrue(fixed.isIntoSet());
    assertTrue(fixed.getDependencies().isEmpty());
    f lib = (f) fixed.getFactory().a(container());
    assertEquals("fire-core", lib.b());
    assertEquals("19.3.0", lib.c());

    com.google.firebase.components.d<?> fromContext = h.b("fire-android", new h.a_2<Context>() {
      @Override
      public String a(Context ctx) {
        return ctx.getPackageName();
      }
    });
    assertEquals(f.class, fromContext.getType());
    assertTrue(fromContext.isIntoSet());
    n dependency = fromContext.getDependencies().iterator().next();
    assertEquals(Context.class, dependency.getType());
    assertTrue(!dependency.isSet());
    f app = (f) fromContext.getFactory().a(container());
    assertEquals("fire-android", app.b());
    assertEquals("com.lansator.unitylock", app.c());
  }
}
