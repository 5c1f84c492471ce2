/*
 * Loads, expands and saves a playlist as an IntentService, so each request runs on one worker
 * thread in arrival order, and it reports every outcome as a local broadcast. Each step writes a
 * status through setStatus into a private shared-preferences file, so other components can poll it
 * with readStatus and the isXxx helpers without binding to the service. A load or expansion leaves
 * its result in the static currentPlaylist, which a later EXPAND or SAVE reads, so those two only
 * work after a load or a setCurrentPlaylist call. Cancellation only sets flags and task states
 * from the main thread, and the worker checks them after the running task returns.
 */
package com.Syvoto.song.miido;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521004_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE both act on whatever it holds.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Only ever set to true, so once a CANCEL arrives every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelRequested;
    /**
     * Volatile because the worker thread assigns these tasks while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.Expander expandTask;
    /**
     * Also holds the write task during a save, so CANCEL and onDestroy can reach a save through
     * this field too.
     */
    private volatile Playlist.FileTask loadTask;
    private LocalBroadcastManager localBroadcaster;
    /**
     * In-memory copy of the last status, kept so broadcasts can include it without reading
     * preferences back.
     */
    private volatile PlaylistStatus status;

    public Audio521004_PlaylistManager()
    {
        super("Audio521004_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent sent
     * without the extra gets one day by default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.Syvoto.song.miido.Audio521004.PlaylistManager.action.LOAD", null, context, Audio521004_PlaylistManager.class);
        intent.putExtra("com.Syvoto.song.miido.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.Syvoto.song.miido.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null and leaves the reason in the status; if the task ends cancelled or FAILED
     * without throwing, the status stays LOADING and onHandleIntent decides what to report.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        long currentTime;
        loadTask = new Playlist.FileTask();
        try
        {
            // The clock is read before the file is read, so the age compares the saved timestamp
            // against when loading started.
            currentTime = System.currentTimeMillis();
            loadTask.read(this, fileName);
            if(!loadTask.isCancelled() && loadTask.state != Playlist.FileTask.State.FAILED)
            {
                long age = (currentTime-loadTask.savedAt);
                // Example with a one-day limit of 86400000 ms: a file saved 90000000 ms earlier
                // gives an age above the limit, so it is STALE. A savedAt in the future gives a
                // negative age and is also treated as stale.
                if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else
                {
                    playlist = new Playlist(loadTask, this, (byte)0);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service hears about the new playlist before onHandleIntent stores
                    // it and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            // A missing file is an expected case, so it is not logged; the caller then sends
            // PLAYLIST_NOT_LOADED carrying NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN if none has ever been written. Enum.valueOf
     * throws if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.Syvoto.song.miido.Audio521004.PlaylistManager", MODE_PRIVATE);
        if(sharedpreferences.contains("STATUS"))
            return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", status.name()));
        return status;
    }

    /**
     * Actions and broadcasts use this prefix; the extras keys use the shorter
     * com.Syvoto.song.miido.PlaylistManager.extra. prefix instead.
     */
    public static String getActionPrefix() 
    {
        return "com.Syvoto.song.miido.Audio521004.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to an app-private file, replacing any earlier contents. It ends in SAVED
     * with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loadTask = new Playlist.FileTask(playlist);
        try
        {
            Playlist.FileTask task = loadTask;
            task.state = Playlist.FileTask.State.WRITING;
            DataOutputStream out = null;
            try
            {
                // The close call sits in a nested finally, so the stream is closed even if flush
                // throws.
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                task.write(out);
                task.state = Playlist.FileTask.State.DONE;
            }
            catch (IOException ioexception)
            {
                task.state = Playlist.FileTask.State.FAILED;
                // The failure is marked on the task first, then rethrown to the outer catch, which
                // sets ERROR_SAVING.
                throw ioexception;
            }
            finally
            {
                if(out != null)
                {
                    try
                    {
                        out.flush();
                    }
                    finally
                    {
                        out.close();
                    }
                }
            }
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.Syvoto.song.miido.Audio521004.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.Syvoto.song.miido.PlaylistManager.extra.FILENAME", fileName);
            localBroadcaster.sendBroadcast(intent);
            // Returning here skips the error reporting after the outer catch.
            return;
        }
        catch (IOException ioexception1)
        {
            ioexception1.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows
     * and readStatus in other components already sees it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences.Editor editor = getSharedPreferences("com.Syvoto.song.miido.Audio521004.PlaylistManager", MODE_PRIVATE).edit();
        editor.putString("STATUS", newStatus.name());
        editor.commit();
    }

    /**
     * The STATUS extra is the field's current value, so every caller sets the failure status
     * before calling this.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.Syvoto.song.miido.Audio521004.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Syvoto.song.miido.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.Syvoto.song.miido.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.Syvoto.song.miido.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any context
     * even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextwrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextwrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcaster is obtained here because onCreate runs before any intent reaches
        // onHandleIntent.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; otherwise a load or write that is still running is
        // marked CANCELLED.
        if(status != PlaylistStatus.SAVING && loadTask != null)
        {
            if(loadTask.state == Playlist.FileTask.State.RUNNING
                    || loadTask.state == Playlist.FileTask.State.WRITING)
                loadTask.state = Playlist.FileTask.State.CANCELLED;
        }
        if(expandTask != null && (expandTask.state == Playlist.Expander.State.PENDING
                || expandTask.state == Playlist.Expander.State.RUNNING))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent carries no action and is ignored.
        if(intent == null) return;
        String intentAction = intent.getAction();
        if("com.Syvoto.song.miido.Audio521004.PlaylistManager.action.LOAD".equals(intentAction))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.Syvoto.song.miido.PlaylistManager.extra.FILENAME");
            long maxAgeMillisecs = intent.getLongExtra("com.Syvoto.song.miido.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename is rejected before any file access.
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } 
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // && binds tighter than ||, so any one of the three conditions counts as cancelled. A
            // cancelled expander left over from an earlier EXPAND also marks this load as
            // cancelled.
            if(cancelRequested || (loadTask != null)&&loadTask.isCancelled() || (expandTask != null) && expandTask.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else
            if(playlist != null)
            {
                Intent intent1 = new Intent();
                intent1.setAction("com.Syvoto.song.miido.Audio521004.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent1.addCategory("android.intent.category.DEFAULT");
                // Stored before the broadcast, so receivers that call getCurrentPlaylist see the
                // new playlist.
                currentPlaylist = playlist;
                intent1.putExtra("com.Syvoto.song.miido.PlaylistManager.extra.FILENAME", filename);
                intent1.putExtra("com.Syvoto.song.miido.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                localBroadcaster.sendBroadcast(intent1);
            } else
            {
                // Reached when loading gave no playlist without a cancel; STATUS is then STALE,
                // NOT_FOUND, ERROR_LOADING or, for a failed task, LOADING.
                Intent intent2 = new Intent();
                intent2.setAction("com.Syvoto.song.miido.Audio521004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent2.addCategory("android.intent.category.DEFAULT");
                intent2.putExtra("com.Syvoto.song.miido.PlaylistManager.extra.STATUS", status.name());
                intent2.putExtra("com.Syvoto.song.miido.PlaylistManager.extra.FILENAME", filename);
                localBroadcaster.sendBroadcast(intent2);
            }
        } else
        if("com.Syvoto.song.miido.Audio521004.PlaylistManager.action.EXPAND".equals(intentAction))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist during
            // expansion.
            Playlist unexpandedPlaylist = currentPlaylist;
            if(unexpandedPlaylist != null)
            {
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                Playlist expandedPlaylist = null;
                String savedPlaylistId = unexpandedPlaylist.id;
                filesResId = intent.getIntExtra("com.Syvoto.song.miido.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.Syvoto.song.miido.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.Syvoto.song.miido.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.Syvoto.song.miido.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.Syvoto.song.miido.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, and savePlaylist then reports
                // ERROR_SAVING for it.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.Syvoto.song.miido.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if(cancelRequested)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, savedPlaylistId);
                } else
                {
                    Resources res = getResources();
                    expandTask = new Playlist.Expander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                    String filenames[] =res.getStringArray(filesResId);
                    String titles[] =res.getStringArray(titlesResId);
                    String descriptions[] =res.getStringArray(descriptionsResId);
                    String trackTypeNames[] =res.getStringArray(trackTypesResId);
                    // The playback state is copied onto the expander so the expanded playlist
                    // keeps the track, modes and position.
                    expandTask.currentTrack = unexpandedPlaylist.currentTrack;
                    expandTask.shuffleMode = unexpandedPlaylist.shuffleMode;
                    expandTask.repeatMode = unexpandedPlaylist.repeatMode;
                    expandTask.playPosition = unexpandedPlaylist.playPosition;
                    expandedPlaylist = expandTask.expand(filenames, titles, descriptions, trackTypeNames).toPlaylist();
                }
                if(expandTask != null && expandTask.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, savedPlaylistId);
                } else
                if(expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service gets the unexpanded playlist, and this happens before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);
                    Intent intent1 = new Intent();
                    intent1.setAction("com.Syvoto.song.miido.Audio521004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expandedPlaylist;
                    intent1.putExtra("com.Syvoto.song.miido.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    localBroadcaster.sendBroadcast(intent1);
                    // The save runs in the same worker call, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, savedPlaylistId);
                }
            } else
            {
                // There is no current playlist to expand, so the error broadcast carries no id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else
        if("com.Syvoto.song.miido.Audio521004.PlaylistManager.action.SAVE".equals(intentAction))
        {
            // If currentPlaylist is null or the filename is missing, savePlaylist turns this
            // status into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.Syvoto.song.miido.PlaylistManager.extra.FILENAME"));
        }
    }
    
    /**
     * CANCEL is handled here on the main thread, because onHandleIntent would queue it behind the
     * running job. The CANCEL intent is queued too, so the service ends once the queue is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && "com.Syvoto.song.miido.Audio521004.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // These changes only take effect when the worker checks the flags after its current
            // task returns.
            cancelRequested = true;
            if(loadTask != null)
            {
                loadTask.state = Playlist.FileTask.State.CANCELLED;
            }
            if(expandTask != null)
            {
                expandTask.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
