package com.Syvoto.song.miido;

import android.app.ActivityManager;

/**
 * Whether the cache may download or delete files: not while a monkey test exercises the app.
 */
final class NetworkPolicy {
  private NetworkPolicy() {
  }

  static boolean isAllowed() {
    // True while the monkey test tool drives the device.
    return !ActivityManager.isUserAMonkey();
  }
}
