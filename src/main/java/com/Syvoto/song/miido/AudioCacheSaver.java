package com.Syvoto.song.miido;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getMap) to that file, in the
 * foreground; SAVED, CANCELLED (no such map, or the service stopped first) or ERROR.
 */
public class AudioCacheSaver extends CacheWorkerService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Foreground from creation so the system is less likely to stop a write midway. It uses the
    // same notification id as AudioCacheUpdater.
    startForeground(R.id.audio_cache_file_notification, notification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String fileName = intent.getStringExtra("com.example.song.miido.extra.FILENAME");
    // Only a registered map is written. With none, the file is left as it is and CANCELLED is
    // reported.
    AudioCacheMap map = AudioCacheService.getMap(fileName);
    String event = "CANCELLED";
    if (map != null && !stopped) {
      try {
        writeMap(this, fileName, map);
        event = "SAVED";
      } catch (IOException e) {
        event = "ERROR";
      }
    }
    Intent result = new Intent("com.example.song.miido.AudioCacheSaver.broadcast." + event);
    result.putExtra("com.example.song.miido.extra.FILENAME", fileName);
    broadcast(result);
  }

  /** Writes the map to the app's private file. */
  static void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException {
    // MODE_PRIVATE replaces the file's content rather than appending to it.
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
            context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
      map.write(out);
    }
  }

  /** What a cache file service shows while it runs in the foreground. */
  static Notification notification(Context context) {
    // On Android 8 and later, the notification shows only if the "audio_cache" channel exists.
    return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();
  }
}
