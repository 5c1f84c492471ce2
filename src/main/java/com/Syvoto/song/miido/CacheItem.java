package com.Syvoto.song.miido;

/**
 * One entry of an AudioCacheMap: where its file is, whether the file is cached, its status and
 * its download progress.
 */
public final class CacheItem {
  /**
   * These names are written to cache files, so renaming one makes saved files unreadable.
   */
  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  /**
   * An empty path means no file has been recorded; setItemFlag then deletes nothing.
   */
  public String path = "";
  public boolean cached;
  public Status status = Status.READY;
  public int progress;

  /** What the cache answers for a key it does not hold. */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
