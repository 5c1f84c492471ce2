package com.Syvoto.song.miido;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map and registers it (AudioCacheService.registerMap);
 * LOADED, FILE_NOT_FOUND, CANCELLED (the service stopped first) or ERROR, with MERGE_AND_DELETE
 * passed on where it was asked.
 */
public class AudioCacheLoader extends CacheWorkerService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    // The file name is echoed in the result, even when the extra is missing.
    String fileName = intent.getStringExtra("com.example.song.miido.extra.FILENAME");
    String event;
    try {
      AudioCacheMap map = readMap(this, fileName);
      // A map read after the service stopped is dropped, so a stopped loader never registers
      // anything.
      if (stopped) {
        event = "CANCELLED";
      } else {
        AudioCacheService.registerMap(fileName, map);
        event = "LOADED";
      }
    } catch (FileNotFoundException e) {
      event = "FILE_NOT_FOUND";
    } catch (IOException e) {
      event = "ERROR";
    }
    Intent result = new Intent("com.example.song.miido.AudioCacheLoader.broadcast." + event);
    result.putExtra("com.example.song.miido.extra.FILENAME", fileName);
    // MERGE_AND_DELETE is passed on as asked, and is false when the request lacks it.
    result.putExtra("com.example.song.miido.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.example.song.miido.extra.MERGE_AND_DELETE", false));
    broadcast(result);
  }

  /** Reads a map from the app's private file; FileNotFoundException when there is none. */
  static AudioCacheMap readMap(Context context, String fileName) throws IOException {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
      return AudioCacheMap.read(in);
    }
  }
}
