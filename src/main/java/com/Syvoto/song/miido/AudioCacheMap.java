package com.Syvoto.song.miido;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cached items by key (the URI they are downloaded from). Its methods are synchronized, as the
 * saver and the updater read and write it on their own threads.
 */
public final class AudioCacheMap {
  public interface DeleteListener {
    void onFileDeleted(String key, String path, boolean success);
  }

  /** The map of no cache; never handed out as a service's current map. */
  public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

  /**
   * Marks a cache file; read rejects a stream that does not start with it.
   */
  private static final int MAGIC = 0x41434d31;

  public StatusListener statusListener;
  public DeleteListener deleteListener;

  private final Map<String, CacheItem> items = new HashMap<>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /** Copies in the items of the other map that this one lacks. */
  public synchronized void transferFrom(AudioCacheMap other) {
    // Both locks are held so the other map cannot change while it is copied. The same CacheItem
    // objects end up in both maps, and keys already here keep their items.
    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        if (!items.containsKey(entry.getKey())) {
          items.put(entry.getKey(), entry.getValue());
        }
      }
    }
  }

  public synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.cached;
  }

  public synchronized String getFilePath(String key) {
    // An unknown key yields the default path of a fresh CacheItem, not null.
    return getItem(key).path;
  }

  public synchronized boolean hasItem(String key) {
    return items.containsKey(key);
  }

  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    // The empty item is not stored, so changes made to it are lost; the setters go through
    // itemFor, which stores.
    return item != null ? item : CacheItem.empty();
  }

  /** An item that is no longer cached loses its file; the delete listener hears how that went. */
  public void setItemFlag(String key, boolean cached) {
    String path;
    // The path is taken under the lock, but the file is deleted outside it so disk work does not
    // block other callers.
    synchronized (this) {
      CacheItem item = itemFor(key);
      item.cached = cached;
      path = item.path;
    }
    File file = new File(path);
    // The file is deleted only when uncaching an item that has a recorded path and an existing
    // file.
    if (!cached && path.length() > 0 && file.exists()) {
      boolean deleted = file.delete();
      // The listener is read once, so a concurrent change cannot leave a null listener between the
      // check and the call.
      DeleteListener listener = deleteListener;
      if (listener != null) {
        listener.onFileDeleted(key, path, deleted);
      }
    }
  }

  public void setItemStatus(String key, CacheItem.Status status) {
    synchronized (this) {
      itemFor(key).status = status;
    }
    // The listener is called outside the lock, after the status is stored.
    StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(key, status);
    }
  }

  public synchronized void setProgress(String key, int progress) {
    itemFor(key).progress = progress;
  }

  public synchronized void setItemPath(String key, String path) {
    itemFor(key).path = path;
  }

  /** The cache folder, in the shared music folder. */
  public String getDirectory() {
    // Built anew on each call from the shared music folder; the folder may not exist yet.
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
  }

  /** A file in the cache folder named after the key's last segment, kept apart by the key's hash. */
  public String createFilePath(String key) {
    // A key ending in /my%20track.mp3 gives "my track.mp3", then "my_track.mp3". With a hash of
    // 255, the file is ff_my_track.mp3.
    String name = Uri.parse(key).getLastPathSegment();
    // A key with no path segments gets the name "audio".
    name = name == null ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
  }

  /**
   * Every caller holds this map's lock, or, in read, uses a map no one else sees yet.
   */
  private CacheItem itemFor(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  /** Writes the items to a cache file. */
  public synchronized void write(DataOutputStream out) throws IOException {
    // The layout is the magic number and a count, then per item: key, path, cached, status name,
    // progress. read follows the same order.
    out.writeInt(MAGIC);
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      // writeUTF cannot take more than 65535 encoded bytes per string.
      out.writeUTF(item.path);
      out.writeBoolean(item.cached);
      // Statuses are stored by name: reordering the enum keeps old files readable, renaming does
      // not.
      out.writeUTF(item.status.name());
      out.writeInt(item.progress);
    }
  }

  /** Reads a map that write wrote; it has no listeners yet. */
  public static AudioCacheMap read(DataInputStream in) throws IOException {
    if (in.readInt() != MAGIC) {
      throw new IOException("not an audio cache file");
    }
    // No listeners yet; the caller attaches any it needs.
    AudioCacheMap map = new AudioCacheMap(null);
    // A count of zero or less gives an empty map. A repeated key overwrites the fields of the same
    // item.
    for (int count = in.readInt(); count > 0; count--) {
      CacheItem item = map.itemFor(in.readUTF());
      item.path = in.readUTF();
      item.cached = in.readBoolean();
      try {
        item.status = CacheItem.Status.valueOf(in.readUTF());
      } catch (IllegalArgumentException e) {
        // An unknown status name becomes an IOException, so callers' IOException handling covers
        // it.
        throw new IOException("bad status in audio cache file", e);
      }
      item.progress = in.readInt();
    }
    return map;
  }
}
