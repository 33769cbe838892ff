package com.google.firebase.l;

/**
 * Stand-in written from its callers for the (unavailable) library type of this name: tells which
 * heartbeats a call of an SDK with a tag brings.
 */
public interface d {
  /** NONE: no new heartbeat; SDK: new for the tag only; GLOBAL: new overall only; COMBINED: both. */
  enum a_2 {
    NONE,
    SDK,
    GLOBAL,
    COMBINED
  }

  a_2 a(String heartBeatTag);
}
