package com.google.firebase.components;

/**
 * Stand-in written from its callers for the (unavailable) library type of this name: the factory
 * that makes a component's instance from a container.
 */
public interface g {
  Object a(e container);
}
