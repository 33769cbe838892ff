/*
 * Builds DefaultHeartBeatInfo as the component runtime would, through its component factory and a
 * container that supplies only the application context, then checks which heartbeat code each call
 * returns. The expected codes assume the heartbeat store starts empty in every test.
 */
package com.google.firebase.heartbeatinfo;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Qualified;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

/** DefaultHeartBeatInfo's heartbeat codes, made through its component's factory over the real heartbeat store. */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatInfoTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private HeartBeatInfo heartBeatInfo() {
    return DefaultHeartBeatInfo.component().getFactory().create(new ComponentContainer() {
      @Override
      @SuppressWarnings("unchecked")
      public <T> Provider<T> getProvider(Qualified<T> type) {
        // Fails the test if the factory asks for anything but the plain Context; set and deferred
        // lookups fail as well.
        assertEquals(Qualified.unqualified(Context.class), type);
        return () -> (T) context;
      }

      @Override
      public <T> Provider<Set<T>> setOfProvider(Qualified<T> type) {
        throw new AssertionError("no set dependency");
      }

      @Override
      public <T> Deferred<T> getDeferred(Qualified<T> type) {
        throw new AssertionError("no deferred dependency");
      }
    });
  }

  @Test
  public void firstCallIsCombinedAndARepeatIsNone() {
    HeartBeatInfo info = heartBeatInfo();
    // On an empty store the first call returns COMBINED and records it, so an immediate repeat for
    // the same tag returns NONE.
    assertEquals(HeartBeatInfo.HeartBeat.COMBINED, info.getHeartBeatCode("fire-core"));
    assertEquals(HeartBeatInfo.HeartBeat.NONE, info.getHeartBeatCode("fire-core"));
  }

  @Test
  public void aRecentTagGivesGlobalAndANewTagSdk() {
    // Records a heartbeat for fire-core now, before the object is built, so fire-core then gets
    // only GLOBAL. Once that global part has been given, fire-iid gets SDK and its repeat gets
    // NONE.
    HeartBeatInfoStorage.getInstance(context).shouldSendSdkHeartBeat("fire-core", System.currentTimeMillis());
    HeartBeatInfo info = heartBeatInfo();
    assertEquals(HeartBeatInfo.HeartBeat.GLOBAL, info.getHeartBeatCode("fire-core"));
    assertEquals(HeartBeatInfo.HeartBeat.SDK, info.getHeartBeatCode("fire-iid"));
    assertEquals(HeartBeatInfo.HeartBeat.NONE, info.getHeartBeatCode("fire-iid"));
  }
}
