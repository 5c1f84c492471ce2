/*
 * Shows the saved playlist as a list of titles and lets the user see an item's track info or open
 * its tag editor. onCreate registers a local receiver and then asks the playlist manager service
 * to load the file "playlist". If the service answers that nothing was loaded, the screen asks it
 * for an expansion from the app's arrays; a loaded or expanded answer fills the list. Each
 * context-menu choice shows progress dialog 3 and starts a background read. Dialog 2 is built from
 * the edit and track-info fields, which the static helpers below and other classes of the package
 * set.
 */
package com.Syvoto.song.miido;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The main screen: the playlist's items by title. An item's context menu shows its track info or
 * opens the tag editor; both read the item's file while dialog 3 shows and end in dialog 2.
 */
public class Audio521004 extends ListActivity
{
    /**
     * Names the file the service loads, and is also the id of a newly expanded playlist.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Prefix of the extra names sent with the expand request; each name is this plus a suffix such
     * as FILENAME.
     */
    private static final String EXTRA = "com.Syvoto.song.miido.PlaylistManager.extra.";
    private static final int MENU_TRACK_INFO = 1;
    private static final int MENU_TAGS = 2;

    String trackInfoError;
    /**
     * Package-visible, like the other edit fields, so code outside this class can set what dialog
     * 2 shows before it is built or prepared.
     */
    String editTitle;
    String editArtist;
    String editAlbum;
    String editGenre;
    String editComment;
    String editPath;
    /**
     * Decides which dialog 2 onCreateDialog builds and whether onPrepareDialog fills the editor's
     * fields.
     */
    boolean editingTags;
    private String trackInfoText;
    /**
     * The read started by the latest menu choice, kept so onDestroy can cancel it;
     * forgetRunningTask clears it.
     */
    private AsyncTask<?, ?, ?> runningTask;
    private ArrayAdapter<AudioItem> adapter;
    private LocalBroadcastManager localBroadcaster;

    /** Shows the playlist once it is loaded or expanded; expands it when there is no saved one. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the three filtered actions arrive: NOT_LOADED starts an expansion, and LOADED
            // or EXPANDED both show whatever playlist the manager holds at that moment.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED"))
                expandPlaylist();
            else
                showPlaylist(Audio521004_PlaylistManager.getCurrentPlaylist());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1, new ArrayList<AudioItem>());
        setListAdapter(adapter);
        registerForContextMenu(getListView());
        String broadcast = Audio521004_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        // Registered before the load starts, so an answer that comes back quickly is not missed.
        localBroadcaster.registerReceiver(playlistReceiver, filter);
        startService(Audio521004_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy()
    {
        // Unregistered so no answer reaches a finished screen; cancel(true) also interrupts a read
        // that is still running.
        localBroadcaster.unregisterReceiver(playlistReceiver);
        if (runningTask != null)
            runningTask.cancel(true);
        super.onDestroy();
    }

    private void expandPlaylist()
    {
        // The current playlist becomes an empty one, with the file name as id and the app name as
        // name, before the service is asked to fill it.
        Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
        Intent intent = new Intent(Audio521004_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                Audio521004_PlaylistManager.class);
        // The service gets the resource ids of the four string arrays, not their contents.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist)
    {
        // Cleared first, so a second broadcast replaces the rows instead of adding to them; a null
        // playlist leaves the list empty.
        adapter.clear();
        if (playlist != null)
            adapter.addAll(playlist.items);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        menu.add(Menu.NONE, MENU_TRACK_INFO, Menu.NONE, R.string.track_info);
        menu.add(Menu.NONE, MENU_TAGS, Menu.NONE, R.string.tags);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The menu is registered for the list view, so its info is adapter context info, and its
        // position picks the item.
        AudioItem item = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        if (menuItem.getItemId() == MENU_TRACK_INFO)
            showTrackInfo(item);
        else if (menuItem.getItemId() == MENU_TAGS)
            editTags(item);
        else
            return super.onContextItemSelected(menuItem);
        return true;
    }

    void showTrackInfo(AudioItem item)
    {
        // The progress dialog shows first and stays up while the task reads the file.
        showDialog(3);
        runningTask = new TrackInfoTask(this, item.path, new TrackInfoForwarder(this, item), new TrackInfoFailure(this)).execute();
    }

    void editTags(AudioItem item)
    {
        showDialog(3);
        runningTask = new TrackTagsReader(this, item.path, new TagEditorOpener(this, item), new TagReadFailure(this, item)).execute();
    }

    /** The track info that was read replaces dialog 3 in dialog 2. */
    static void showTrackInfoDialog(Audio521004 screen, AudioItem item, TrackInfo info)
    {
        // Removing 3 dismisses the progress dialog; removing 2 drops the kept dialog, so
        // onCreateDialog builds it again with the new title and text.
        screen.removeDialog(3);
        screen.removeDialog(2);
        screen.editingTags = false;
        screen.editTitle = item.title;
        // With integer millis, the last two arguments are whole minutes and leftover seconds:
        // 185000 gives 3 and 5.
        screen.trackInfoText = screen.getString(R.string.track_info_text, info.format, info.bitrate, info.sampleRate,
                info.channels, info.durationMillis / 60000, info.durationMillis / 1000 % 60);
        screen.showDialog(2);
    }

    /** The read that filled the editor is over: nothing is left to cancel. */
    static void forgetRunningTask(Audio521004 screen)
    {
        screen.runningTask = null;
    }

    /** Drops dialog 2 as it was built before (track info or another item), so it is built anew. */
    static void discardBuiltDialog(Audio521004 screen)
    {
        screen.removeDialog(2);
    }

    /** An earlier track info error is over once the editor opens. */
    static void clearTrackInfoError(Audio521004 screen)
    {
        screen.trackInfoError = null;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            // The OK button has no listener, so pressing it only closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, null);
            // The kind built here stays until dialog 2 is removed, because a managed dialog is
            // kept after it is first created.
            if (editingTags)
                return builder.setTitle(R.string.tags).setView(R.layout.tag_editor).create();
            return builder.setTitle(editTitle).setMessage(trackInfoText).create();
        }
        if (id == 3)
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog(2), so the editor shows the current edit values even when the
        // dialog is reused.
        if (id == 2 && editingTags)
        {
            dialog.create(); // its views exist once it is created
            ((TextView) dialog.findViewById(R.id.edit_title)).setText(editTitle);
            ((TextView) dialog.findViewById(R.id.edit_artist)).setText(editArtist);
            ((TextView) dialog.findViewById(R.id.edit_album)).setText(editAlbum);
            ((TextView) dialog.findViewById(R.id.edit_genre)).setText(editGenre);
            ((TextView) dialog.findViewById(R.id.edit_comment)).setText(editComment);
            ((TextView) dialog.findViewById(R.id.edit_path)).setText(editPath);
        }
    }
}
