/*
 * Declares the calls a client bound to the audio cache can make: querying and changing items by
 * key, deleting them, and starting downloads.
 */
package com.Syvoto.song.miido;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may call.
 */
public interface AudioCacheApi {
  boolean deleteItem(String key);

  boolean download(String from, boolean force, boolean autoplay, PendingIntent autoplayIntent);

  boolean downloadItem(String key);

  boolean isCached(String key);

  String getFilePath(String key);

  boolean hasItem(String key);

  CacheItem getItem(String key);

  void setItemFlag(String key, boolean flag);

  void setItemStatus(String key, CacheItem.Status status);

  void setProgress2(String key, int progress);
}
