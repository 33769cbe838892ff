package com.google.firebase.l;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

/** l.c's heartbeat codes, made through its component's factory over the real heartbeat store. */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatInfoTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private d heartBeatInfo() {
    return (d) c.b().getFactory().a(new com.google.firebase.components.e() {
      @Override
      public <T> T a(Class<T> type) {
        return type.cast(context);
      }

      @Override
      public <T> Set<T> c(Class<T> type) {
        throw new AssertionError("no set dependency");
      }
    });
  }

  @Test
  public void firstCallIsCombinedAndARepeatIsNone() {
    d info = heartBeatInfo();
    assertEquals(d.a_2.COMBINED, info.a("fire-core"));
    assertEquals(d.a_2.NONE, info.a("fire-core"));
  }

  @Test
  public void aRecentTagGivesGlobalAndANewTagSdk() {
    e.a(context).c("fire-core", System.currentTimeMillis());
    d info = heartBeatInfo();
    assertEquals(d.a_2.GLOBAL, info.a("fire-core"));
    assertEquals(d.a_2.SDK, info.a("fire-iid"));
    assertEquals(d.a_2.NONE, info.a("fire-iid"));
  }
}
