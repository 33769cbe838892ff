/*
 * A singleton factory that the container calls to build the DefaultUserAgentPublisher. It passes
 * in every LibraryVersion in the container, which component() declared as a set dependency, along
 * with the process-wide GlobalLibraryVersionRegistrar.
 */
package com.google.firebase.platforminfo;

final class DefaultUserAgentPublisherFactory implements com.google.firebase.components.ComponentFactory {
  private static final DefaultUserAgentPublisherFactory instance = new DefaultUserAgentPublisherFactory();

  private DefaultUserAgentPublisherFactory() {}

  public static com.google.firebase.components.ComponentFactory getInstance() {
    return instance;
  }

  @Override
  public Object create(com.google.firebase.components.ComponentContainer container) {
    return new DefaultUserAgentPublisher(
        container.setOf(LibraryVersion.class),
        GlobalLibraryVersionRegistrar.getInstance());
  }
}
