package com.google.firebase.heartbeatinfo;

/**
 * Stand-in written from its callers for this firebase-common type: tells which heartbeats a call of
 * an SDK with a tag brings.
 */
public interface HeartBeatInfo {
  /** NONE: no new heartbeat; SDK: new for the tag only; GLOBAL: new overall only; COMBINED: both. */
  enum HeartBeat {
    NONE,
    SDK,
    GLOBAL,
    COMBINED
  }

  HeartBeat getHeartBeatCode(String heartBeatTag);
}
