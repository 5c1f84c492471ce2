/*
 * Drives the playlist screen through Robolectric. Each test builds the activity, then lets
 * AppRunner deliver started services and idle the main looper until the list holds three items. It
 * then works the screen's context menu or calls its methods directly. Finally it waits for an
 * alert dialog or a toast and checks the text shown. The expected titles, tags and audio figures
 * come from the files the playlist names.
 */
package com.Syvoto.song.miido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio521004Test {
  /**
   * This runner listens to no broadcast actions; it only starts services and runs the looper.
   */
  private final AppRunner app = new AppRunner();
  private Audio521004 screen;

  @Before
  public void start() {
    screen = Robolectric.buildActivity(Audio521004.class).setup().get();
    // Waiting for exactly three items ties every test to the playlist's resource arrays; any other
    // count times out here after the runner's ten seconds.
    app.runUntil("the playlist", () -> screen.getListAdapter().getCount() == 3);
  }

  /** Picks an entry of the list's context menu for the item at the position. */
  private void choose(int itemId, int position) {
    // Only the position and the id are filled in, both with the position; the target view is left
    // null.
    AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
    // A dynamic proxy stands in for the MenuItem: getItemId answers the given id and every other
    // call answers the menu info, so getMenuInfo returns it without a full MenuItem
    // implementation.
    screen.onContextItemSelected((MenuItem) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {MenuItem.class},
        (proxy, method, args) -> method.getName().equals("getItemId") ? (Object) itemId : info));
    // No looper work has run since the menu call, so the progress dialog must already be up when
    // the entry is picked.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
  }

  private Dialog awaitDialog2() {
    // Polls ShadowDialog's latest dialog, stepping the app between checks, until it is an
    // AlertDialog.
    app.runUntil("dialog 2", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    return ShadowDialog.getLatestDialog();
  }

  /**
   * Reads the text of a TextView inside the dialog; the cast or the call fails if the id names no
   * TextView there.
   */
  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void showsThePlaylistExpandedAndThenSaved() {
    ListAdapter items = screen.getListAdapter();
    assertEquals("Sunrise", items.getItem(0).toString());
    assertEquals("Chimes", items.getItem(2).toString());
    // The status is read back from what the manager stored, so the wait polls readStatus until it
    // reports SAVED.
    app.runUntil("the save", () -> Audio521004_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);

    // With the in-memory playlist cleared, the second activity gets its three items without
    // expanding again, and the stored status reads FRESH.
    Audio521004_PlaylistManager.setCurrentPlaylist(null);
    Audio521004 again = Robolectric.buildActivity(Audio521004.class).setup().get();
    app.runUntil("the saved playlist", () -> again.getListAdapter().getCount() == 3);
    assertEquals(PlaylistStatus.FRESH, Audio521004_PlaylistManager.readStatus(again));
  }

  @Test
  public void trackInfoShowsWhatTheFileHolds() {
    // Menu id 1 on the first item asks for track info. Duration is audio bytes × 8 / kbit/s in
    // milliseconds, so 32,000 audio bytes at 128 kbit/s would trace to 2000 ms, shown as 0:02.
    choose(1, 0);
    Dialog info = awaitDialog2();
    String message = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
    assertEquals("MPEG-1 Layer III\n128 kbit/s, 44100 Hz, 2 channels\n0:02", message);

    choose(1, 1);
    message = ((TextView) awaitDialog2().findViewById(android.R.id.message)).getText().toString();
    // The second file is MPEG-2, so rate index 0 gives 44100 >> 1 = 22050 Hz, and its channel mode
    // of 3 counts as one channel.
    assertEquals("MPEG-2 Layer III\n64 kbit/s, 22050 Hz, 1 channels\n0:01", message);
  }

  @Test
  public void trackInfoThatCantBeHadGivesTheToast() throws Exception {
    // Plain text under an .mp3 name: its first four bytes lack the 11-bit frame sync, so parse
    // returns null and the error reads "not MPEG audio".
    File text = new File(screen.getFilesDir(), "notes.mp3");
    try (FileOutputStream out = new FileOutputStream(text)) {
      out.write("these are words, not sound".getBytes("UTF-8"));
    }
    // showTrackInfo is called directly, skipping the menu and its progress-dialog check.
    screen.showTrackInfo(new AudioItem(text.getPath(), "Notes", "", "SOUND"));
    app.runUntil("the toast", () -> ShadowToast.shownToastCount() == 1);
    // Both failures show the same toast text; only trackInfoError tells the not-audio case from
    // the read failure.
    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    assertTrue(screen.trackInfoError.contains("not MPEG audio"));

    // An absolute path is opened with FileInputStream, so a missing file fails there and the error
    // holds the exception's string.
    screen.showTrackInfo(new AudioItem("/no/such/file.mp3", "Gone", "", "SOUND"));
    app.runUntil("the second toast", () -> ShadowToast.shownToastCount() == 2);
    assertTrue(screen.trackInfoError.contains("FileNotFoundException"));
  }

  @Test
  public void tagEditorShowsTheFilesTags() {
    // Menu id 2 opens the tag editor. Title and path come from the playlist item, while artist,
    // album, genre and comment come from the file's ID3v1 tag, where genre byte 8 names Jazz.
    choose(2, 0);
    Dialog editor = awaitDialog2();
    assertEquals("Sunrise", text(editor, R.id.edit_title));
    assertEquals("Miido Ensemble", text(editor, R.id.edit_artist));
    assertEquals("Morning Pieces", text(editor, R.id.edit_album));
    assertEquals("Jazz", text(editor, R.id.edit_genre));
    assertEquals("", text(editor, R.id.edit_comment));
    assertEquals("audio/sunrise.mp3", text(editor, R.id.edit_path));

    // a file without a tag, then one that can't be read: title and path only
    choose(2, 1);
    editor = awaitDialog2();
    assertEquals("Rain", text(editor, R.id.edit_title));
    assertEquals("", text(editor, R.id.edit_artist));
    // A leftover error is planted so the check at the end shows that opening the editor clears it,
    // even for a file that can't be read.
    screen.trackInfoError = "earlier";
    screen.editTags(new AudioItem("/no/such/file.mp3", "Gone", "", "SOUND"));
    editor = awaitDialog2();
    assertEquals("Gone", text(editor, R.id.edit_title));
    // The unreadable file yields no tags, so the genre field stays empty.
    assertEquals("", text(editor, R.id.edit_genre));
    assertEquals("/no/such/file.mp3", text(editor, R.id.edit_path));
    assertNull(screen.trackInfoError);
  }
}
