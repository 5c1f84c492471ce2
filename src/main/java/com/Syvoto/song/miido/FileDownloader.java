/*
 * Fetches one URI over HTTP per queued request and writes the body to a file, reporting each stage
 * as a local broadcast. A request first gets DOWNLOADING. Then it gets either DOWNLOADED at once
 * for a kept file, or PROGRESS steps followed by DOWNLOADED, CANCELLED or ERROR.
 */
package com.Syvoto.song.miido;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. Each broadcast carries the
 * request's extras on (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class FileDownloader extends CacheWorkerService {
  /**
   * Minimum number of bytes between two PROGRESS broadcasts.
   */
  private static final int PROGRESS_STEP = 64 * 1024;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  protected void onHandleIntent(Intent request) {
    if (request == null) return;
    String from = request.getStringExtra("com.example.song.miido.extra.FROM_URI");
    File to = new File(request.getStringExtra("com.example.song.miido.extra.TO_PATH"));
    // Sent first for every request, even one that ends at once with an existing file.
    broadcast(reply(request, "DOWNLOADING"));
    // Without OVERWRITE a file already there is kept as the download.
    if (to.exists() && !request.getBooleanExtra("com.example.song.miido.extra.OVERWRITE", false)) {
      broadcast(reply(request, "DOWNLOADED"));
      return;
    }
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(from).openConnection();
      String accept = request.getStringExtra("com.example.song.miido.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      // Any code other than 200 becomes an IOException, so it ends as ERROR.
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + code + " for " + from);
      }
      String type = connection.getContentType();
      ArrayList<String> unacceptable =
              request.getStringArrayListExtra("com.example.song.miido.extra.UNACCEPTABLE_MIME_TYPES");
      // Only the media type before any ";" is compared, lowercased: "Audio/MPEG; charset=x" is
      // checked as "audio/mpeg".
      if (type != null && unacceptable != null
              && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
        throw new IOException("Unacceptable type " + type + " for " + from);
      }
      // This is -1 when the server gives no length, and then only the 64 KiB steps report
      // progress.
      long total = connection.getContentLengthLong();
      long done = 0;
      long reported = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
        byte[] buffer = new byte[8192];
        // The stop flag is checked before each write, so a stopped service writes at most one more
        // buffer after the flag is set.
        for (int count; (count = in.read(buffer)) > 0; ) {
          if (stopped) {
            break;
          }
          out.write(buffer, 0, count);
          done += count;
          // With a 200000-byte body and full 8192-byte reads, reports come at 65536, 131072,
          // 196608 and, since done then equals total, 200000.
          if (done - reported >= PROGRESS_STEP || done == total) {
            reported = done;
            broadcast(reply(request, "PROGRESS")
                    .putExtra("com.example.song.miido.extra.PROGRESS_BYTES", done)
                    .putExtra("com.example.song.miido.extra.TOTAL_BYTES", total));
          }
        }
      }
      // A partial file from a stop is deleted, so a later request does not keep it as a finished
      // download.
      if (stopped) {
        to.delete();
        broadcast(reply(request, "CANCELLED"));
      } else {
        broadcast(reply(request, "DOWNLOADED"));
      }
    } catch (IOException e) {
      // The file is deleted on any failure, including HTTP errors raised before it was opened.
      to.delete();
      broadcast(reply(request, "ERROR").putExtra("com.example.song.miido.extra.ERROR_MESSAGE", e.getMessage()));
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * The reply copies every extra of the request, so receivers can match it to what they asked for.
   */
  private static Intent reply(Intent request, String event) {
    return new Intent("com.example.song.miido.FileDownloader.broadcast." + event).putExtras(request);
  }
}
