/*
 * Exercises the audio cache service against a local HTTP server that answers every path with the
 * same ten bytes. Responses are typed audio/mpeg unless the path ends in .html. AppRunner hands
 * each started intent to one service instance and collects the listed local broadcasts. The tests
 * then check files on disk, broadcast extras and the bound API's view of each item. Cache files
 * are switched, saved, loaded and merged to show that items follow the cache they were recorded
 * in.
 */
package com.Syvoto.song.miido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Broadcast actions and extra keys are built by appending a name to these prefixes.
   */
  private static final String CACHE = "com.example.song.miido.AudioCache.broadcast.";
  private static final String EXTRA = "com.example.song.miido.extra.";
  /**
   * Every response carries these ten bytes; a downloaded file must match them exactly.
   */
  private static final byte[] SONG = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

  private final AppRunner app = new AppRunner(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR",
      CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED", CACHE + "STATUS_CHANGE");
  private final Context context = AppRunner.context();
  private HttpServer server;
  private AudioCacheApi api;
  private AudioCacheService service;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which uri reads back, so no fixed port is needed.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      boolean page = exchange.getRequestURI().getPath().endsWith(".html");
      exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
      exchange.sendResponseHeaders(200, SONG.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(SONG);
      }
    });
    server.start();
    // The service comes from AppRunner so that intents started later reach this same instance.
    service = app.service(AudioCacheService.class);
    @SuppressWarnings("unchecked")
    ServiceBinder<AudioCacheApi> binder = (ServiceBinder<AudioCacheApi>) service.onBind(new Intent());
    api = binder.getService();
  }

  @After
  public void tearDown() {
    // A delay of 0 stops the server at once, so the next test can open its own.
    server.stop(0);
  }

  private String uri(String name) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  private Intent cacheAction(String name) {
    return new Intent("com.example.song.miido.AudioCache.action." + name, null, context, AudioCacheService.class);
  }

  private String download(String uri) {
    // Clearing first makes await find this download's DOWNLOADED broadcast and not an earlier one.
    app.broadcasts.clear();
    context.startService(cacheAction("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    return app.await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
  }

  @Test
  public void downloadPutsTheFileInTheCache() throws Exception {
    // The autoplay intent is a broadcast, so its firing appears among the application's broadcast
    // intents checked below.
    PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    context.startService(cacheAction("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri("song.mp3"))
        .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
    String path = app.await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    // get(0) expects the autoplay broadcast to be the first one sent on the application.
    assertEquals("play", shadowOf((Application) context).getBroadcastIntents().get(0).getAction());
    assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
    // The downloaded file lands under the directory of the current cache map.
    assertTrue(path.startsWith(service.currentMap.getDirectory()));
    assertTrue(api.isCached(uri("song.mp3")));
    assertEquals(path, api.getFilePath(uri("song.mp3")));
    assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(uri("song.mp3")).status);

    app.broadcasts.clear();
    // A second download of a cached URI is answered with ALREADY_IN_CACHE and the same path.
    context.startService(cacheAction("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri("song.mp3")));
    assertEquals(path, app.await(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    assertTrue(shadowOf(service).isForegroundStopped()); // no download is left
  }

  @Test
  public void aPageInPlaceOfAudioIsAnError() {
    // The .html path gets a text/html reply. The service answers with ERROR, marks the item ERROR
    // and keeps no file at its path.
    context.startService(cacheAction("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri("page.html")));
    app.await(CACHE + "ERROR");
    assertEquals(CacheItem.Status.ERROR, api.getItem(uri("page.html")).status);
    assertFalse(api.isCached(uri("page.html")));
    assertFalse(new File(api.getFilePath(uri("page.html"))).exists());
  }

  @Test
  public void deleteRemovesTheCachedFile() {
    String path = download(uri("song.mp3"));
    context.startService(cacheAction("DELETE").putExtra(EXTRA + "FROM_URI", uri("song.mp3")));
    // DELETE reports the removed file's path and puts the item back to READY.
    assertEquals(path, app.await(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(new File(path).exists());
    assertFalse(api.isCached(uri("song.mp3")));
    assertEquals(CacheItem.Status.READY, api.getItem(uri("song.mp3")).status);

    // a file that is already gone only resets the item
    download(uri("other.mp3"));
    new File(api.getFilePath(uri("other.mp3"))).delete();
    app.broadcasts.clear();
    assertTrue(api.deleteItem(uri("other.mp3")));
    app.step();
    assertFalse(api.isCached(uri("other.mp3")));
    assertNull(app.find(CACHE + "DELETED"));
  }

  @Test
  public void savedCacheLoadsBack() throws Exception {
    // Switching to a cache file that doesn't exist yet broadcasts ERROR with an empty FILE extra.
    service.switchCache("first.cache", false);
    assertEquals("", app.await(CACHE + "ERROR").getStringExtra(EXTRA + "FILE")); // no such file yet
    String path = download(uri("song.mp3"));
    app.broadcasts.clear();
    // onStartCommand is called directly, so SAVE and LOAD arrive back to back before any looper
    // work runs.
    service.onStartCommand(cacheAction("SAVE_CACHE"), 0, 0);
    service.onStartCommand(cacheAction("LOAD_CACHE"), 0, 0);
    for (Intent started : shadowOf((Application) context).getAllStartedServices()) {
      // No loader service may be started while the save is pending; every started intent's class
      // name is checked.
      assertFalse(started.getComponent().getClassName().endsWith("Loader")); // the load waits for the save
    }
    assertEquals("first.cache", app.await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
    app.await(CACHE + "LOADED");

    app.broadcasts.clear();
    // After null is registered for first.cache, switching back to it broadcasts LOADED, and the
    // item returns with its old path.
    AudioCacheService.registerMap("first.cache", null);
    service.switchCache("second.cache", false);
    assertFalse(api.hasItem(uri("song.mp3")));
    service.switchCache("first.cache", false);
    assertEquals("first.cache", app.await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(api.isCached(uri("song.mp3")));
    assertEquals(path, api.getFilePath(uri("song.mp3")));

    // a load of another cache file switches to it
    service.switchCache("second.cache", false);
    app.broadcasts.clear();
    // A LOAD_CACHE naming another file makes that file the current cache, as currentFileName
    // shows.
    context.startService(cacheAction("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "first.cache"));
    assertEquals("first.cache", app.await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    assertEquals("first.cache", service.currentFileName);
    assertTrue(api.isCached(uri("song.mp3")));

    // a cache file merged into the current one goes
    AudioCacheMap old = new AudioCacheMap(null);
    old.setItemPath(uri("old.mp3"), "/music/old.mp3");
    AudioCacheSaver.writeMap(context, "old.cache", old);
    app.broadcasts.clear();
    context.startService(new Intent(context, AudioCacheLoader.class)
        .putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
    // This wait ends when the file is gone from the app's files directory, not on a broadcast.
    app.runUntil("old.cache to go", () -> !context.getFileStreamPath("old.cache").exists());
    assertEquals("/music/old.mp3", api.getFilePath(uri("old.mp3")));
    assertTrue(api.isCached(uri("song.mp3")));
  }

  @Test
  public void downloadForAnotherCacheIsRecordedThere() throws Exception {
    service.switchCache("first.cache", false);
    context.startService(cacheAction("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri("song.mp3")));
    // step hands the DOWNLOAD to the service before the cache is switched, so the download
    // finishes while second.cache is current.
    app.step();
    service.switchCache("second.cache", false);
    String path = app.await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    // The finished download is recorded in first.cache, the map it started under, and not in the
    // current one; readMap reads that file from disk.
    assertFalse(api.hasItem(uri("song.mp3")));
    AudioCacheMap first = AudioCacheLoader.readMap(context, "first.cache");
    assertTrue(first.isCached(uri("song.mp3")));
    assertEquals(path, first.getFilePath(uri("song.mp3")));
  }

  @Test
  public void boundClientsChangeItemsAndHearOfIt() {
    String key = uri("song.mp3");
    assertFalse(api.hasItem(key));
    // Status and progress change through the bound API with no intent; a STATUS_CHANGE broadcast
    // carries the status name and the key.
    api.setItemStatus(key, CacheItem.Status.QUEUED);
    api.setProgress2(key, 40);
    app.runUntil("STATUS_CHANGE", () -> app.find(CACHE + "STATUS_CHANGE") != null);
    assertEquals("QUEUED", app.find(CACHE + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    assertEquals(key, app.find(CACHE + "STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
    assertEquals(40, api.getItem(key).progress);
    assertTrue(api.hasItem(key));
    // Setting the flag is what makes isCached answer true for the key.
    api.setItemFlag(key, true);
    assertTrue(api.isCached(key));
  }
}
