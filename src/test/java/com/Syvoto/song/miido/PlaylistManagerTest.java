/*
 * Runs the playlist manager service through AppRunner. Tests start intents named from the
 * manager's action prefix, wait for its local broadcasts, and read the status it keeps in shared
 * preferences. Expanding fills the current playlist from resource arrays of files, titles,
 * descriptions and track types. With SAVE_AFTER_EXPANDING set, it then writes the playlist to a
 * file that a later load reads back. Load checks cover a missing, a stale and an unparseable file.
 * Two tests show how CANCEL treats a load that waits and a save already queued on the worker
 * looper.
 */
package com.Syvoto.song.miido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Broadcast and extra names are these prefixes plus a name; only the broadcast prefix carries
   * the activity's name.
   */
  private static final String BROADCAST = "com.Syvoto.song.miido.Audio521004.PlaylistManager.broadcast.";
  private static final String EXTRA = "com.Syvoto.song.miido.PlaylistManager.extra.";

  private final AppRunner app = new AppRunner(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
      BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
  private final Context context = AppRunner.context();

  private static Intent action(String name) {
    // Action names are built from the manager's own prefix, so a change to that prefix carries
    // over here.
    return new Intent(Audio521004_PlaylistManager.getActionPrefix() + "action." + name, null, AppRunner.context(),
        Audio521004_PlaylistManager.class);
  }

  private void expandAndSave(String fileName) {
    // The playlist to expand is set statically on the manager before the intent is started.
    Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist("mine", "My list"));
    context.startService(action("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
        .putExtra(EXTRA + "FILENAME", fileName)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    // One wait covers both steps, since this request expands and then saves.
    assertEquals(fileName, app.await(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
  }

  private static List<String> titles(Playlist playlist) {
    List<String> titles = new ArrayList<>();
    for (AudioItem item : playlist.items) {
      titles.add(item.title);
    }
    return titles;
  }

  @Test
  public void expandSaveAndLoad() {
    expandAndSave("mine.playlist");
    assertEquals("mine", app.find(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(PlaylistStatus.SAVED, Audio521004_PlaylistManager.readStatus((ContextWrapper) context));

    Audio521004_PlaylistManager.setCurrentPlaylist(null);
    context.startService(Audio521004_PlaylistManager.createLoadIntent(context, "mine.playlist"));
    assertEquals("mine", app.await(BROADCAST + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    // The load replaces the static current playlist with the one read from the file, and
    // AudioService.playlistId becomes its id.
    Playlist loaded = Audio521004_PlaylistManager.getCurrentPlaylist();
    assertEquals("My list", loaded.name);
    assertEquals(List.of("Sunrise", "Rain", "Chimes"), titles(loaded));
    assertEquals("audio/rain.mp3", loaded.items.get(1).path);
    assertEquals(PlaylistStatus.FRESH, Audio521004_PlaylistManager.readStatus((ContextWrapper) context));
    assertEquals("mine", AudioService.playlistId);
  }

  @Test
  public void loadThatFindsNoFreshPlaylist() throws Exception {
    // No file of that name exists, so the load reports NOT_FOUND.
    context.startService(Audio521004_PlaylistManager.createLoadIntent(context, "absent.playlist"));
    assertEquals("NOT_FOUND", app.await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

    expandAndSave("old.playlist");
    // Sleeping 20 ms puts what was saved past the 10 ms MAX_AGE_MILLISECS given below: something
    // 20 ms old exceeds a limit of 10, so the load reports STALE.
    Thread.sleep(20);
    app.broadcasts.clear();
    context.startService(action("LOAD").putExtra(EXTRA + "FILENAME", "old.playlist")
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
    assertEquals("STALE", app.await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

    // Mode 0 is MODE_PRIVATE. The file holds plain words the load can't parse, so it ends as
    // ERROR_LOADING.
    try (FileOutputStream out = context.openFileOutput("bad.playlist", 0)) {
      out.write("not a playlist".getBytes("UTF-8"));
    }
    app.broadcasts.clear();
    context.startService(Audio521004_PlaylistManager.createLoadIntent(context, "bad.playlist"));
    assertEquals("ERROR_LOADING", app.await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void saveWithoutAFileNameIsAnError() {
    Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist("mine", "My list"));
    // An empty FILENAME makes the save fail, and the ERROR broadcast carries ERROR_SAVING.
    context.startService(action("SAVE").putExtra(EXTRA + "FILENAME", ""));
    assertEquals("ERROR_SAVING", app.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void cancelStopsTheLoadThatWaits() {
    expandAndSave("mine.playlist");
    app.broadcasts.clear();
    // CANCEL is started before the load, and the load that follows is cancelled, so no
    // PLAYLIST_LOADED is sent.
    context.startService(action("CANCEL"));
    context.startService(Audio521004_PlaylistManager.createLoadIntent(context, "mine.playlist"));
    assertEquals("CANCELLED_LOADING", app.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
    assertEquals(null, app.find(BROADCAST + "PLAYLIST_LOADED"));
  }

  @Test
  public void aJobQueuedBeforeACancelStillRuns() {
    Audio521004_PlaylistManager manager = app.service(Audio521004_PlaylistManager.class);
    // The manager's worker looper is read by reflection and paused, so the SAVE stays queued while
    // CANCEL is handled.
    Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
    shadowOf(worker).pause();
    Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist("mine", "My list"));
    context.startService(action("SAVE").putExtra(EXTRA + "FILENAME", "queued.playlist"));
    context.startService(action("CANCEL"));
    // step delivers both intents to the service, but the paused worker has not yet run the save.
    app.step();
    assertFalse(shadowOf(manager).isStoppedBySelf()); // Android would end it, and drop the save, at once
    // Once the worker runs again, the save queued before the cancel completes and broadcasts its
    // file name.
    shadowOf(worker).unPause();
    assertEquals("queued.playlist", app.await(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
  }

  @Test
  public void statusIsPolledFromWhatWasStored() {
    ContextWrapper wrapper = (ContextWrapper) context;
    // With nothing stored yet, the status reads as UNKNOWN.
    assertEquals(PlaylistStatus.UNKNOWN, Audio521004_PlaylistManager.readStatus(wrapper));
    // store writes the status straight into the manager's preferences, so these checks test only
    // how each query reads it. EXPANDING counts for all three queries, LOADING only for
    // loading-or-expanding, and SAVING only for saving-or-expanding.
    store(PlaylistStatus.EXPANDING);
    assertTrue(Audio521004_PlaylistManager.isExpanding(wrapper));
    assertTrue(Audio521004_PlaylistManager.isLoadingOrExpanding(wrapper));
    assertTrue(Audio521004_PlaylistManager.isSavingOrExpanding(wrapper));
    store(PlaylistStatus.LOADING);
    assertFalse(Audio521004_PlaylistManager.isExpanding(wrapper));
    assertTrue(Audio521004_PlaylistManager.isLoadingOrExpanding(wrapper));
    assertFalse(Audio521004_PlaylistManager.isSavingOrExpanding(wrapper));
    store(PlaylistStatus.SAVING);
    assertFalse(Audio521004_PlaylistManager.isLoadingOrExpanding(wrapper));
    assertTrue(Audio521004_PlaylistManager.isSavingOrExpanding(wrapper));
  }

  private void store(PlaylistStatus status) {
    // Writes the step's name under STATUS in the preferences file the manager reads; commit
    // finishes the write before the next check.
    context.getSharedPreferences("com.Syvoto.song.miido.Audio521004.PlaylistManager", 0).edit()
        .putString("STATUS", status.name()).commit();
  }
}
