package com.Syvoto.song.miido;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map if there is one, else what the file holds), in the foreground; SAVED, CANCELLED
 * (the service stopped first) or ERROR, with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT) passed on.
 */
public class AudioCacheUpdater extends CacheWorkerService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action is ignored without a broadcast.
    if (intent == null
            || !"com.example.song.miido.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    String fileName = intent.getStringExtra("com.example.song.miido.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.example.song.miido.extra.KEY");
    String event = "CANCELLED";
    try {
      AudioCacheMap map = AudioCacheService.getMap(fileName);
      // A registered map is updated in place. Otherwise the file's map is used, or a new one when
      // there is no file.
      if (map == null) {
        try {
          map = AudioCacheLoader.readMap(this, fileName);
        } catch (FileNotFoundException e) {
          map = new AudioCacheMap(null);
        }
      }
      if (!stopped) {
        // The path is set first. setItemFlag with true never deletes, and the status comes last,
        // so its listener sees path and flag already set.
        map.setItemPath(key, intent.getStringExtra("com.example.song.miido.extra.PATH"));
        map.setItemFlag(key, true);
        map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
        // The whole map is rewritten to the file, not just this item.
        AudioCacheSaver.writeMap(this, fileName, map);
        event = "SAVED";
      }
    } catch (IOException e) {
      event = "ERROR";
    }
    Intent result = new Intent("com.example.song.miido.AudioCacheUpdater.broadcast." + event);
    // Every extra of the request is copied; the action is the new one.
    result.putExtras(intent);
    broadcast(result);
  }
}
