/*
 * A stateless singleton factory that the container calls to build a DefaultHeartBeatInfo. It
 * fetches the Context that component() declared as a required dependency and passes it to the
 * constructor.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.components.ComponentFactory;

final class DefaultHeartBeatInfoFactory implements ComponentFactory {
  private static final DefaultHeartBeatInfoFactory instance = new DefaultHeartBeatInfoFactory();

  private DefaultHeartBeatInfoFactory() {}

  public static ComponentFactory getInstance() {
    return instance;
  }

  @Override
  public Object create(com.google.firebase.components.ComponentContainer container) {
    return new DefaultHeartBeatInfo(container.get(Context.class));
  }
}
