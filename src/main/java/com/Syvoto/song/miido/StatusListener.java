/*
 * A callback that receives a cache key and that key's new status.
 */
package com.Syvoto.song.miido;

public interface StatusListener {
  void onStatusChanged(String key, CacheItem.Status status);
}
