package com.google.firebase.platforminfo;

/**
 * Stand-in written from its callers for this firebase-common type: gives the user agent string.
 */
public interface UserAgentPublisher {
  String getUserAgent();
}
