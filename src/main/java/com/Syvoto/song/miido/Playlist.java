/*
 * Holds a playlist as final fields plus its item list, and the two ways one is made. FileTask
 * reads or writes the binary playlist file, and Expander builds items from parallel string arrays.
 * Each keeps a volatile state that can be set to CANCELLED from elsewhere, and their loops check
 * it between items and stop early. A finished FileTask read leaves its playlist for the
 * Playlist(FileTask, ...) constructor, and Expander.toPlaylist hands over a copy of what it built.
 */
package com.Syvoto.song.miido;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, where playback stands (track, modes, position) and its items.
 */
final class Playlist
{
    final String id;
    final String name;
    /**
     * Index of the item where playback resumes.
     */
    final int currentTrack;
    final int shuffleMode;
    final int repeatMode;
    final long playPosition;
    /**
     * The list object is kept as given, not copied, by the private constructor.
     */
    final List<AudioItem> items;

    Playlist(String id, String name)
    {
        // A new playlist starts at track 0, position 0, with modes 0 and no items.
        this(id, name, 0, 0, 0, 0L, new ArrayList<AudioItem>());
    }

    private Playlist(String id, String name, int currentTrack, int shuffleMode, int repeatMode,
                     long playPosition, List<AudioItem> items)
    {
        this.id = id;
        this.name = name;
        this.currentTrack = currentTrack;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.playPosition = playPosition;
        this.items = items;
    }

    /** The playlist that the task read; the context and flag of this signature are not needed. */
    Playlist(FileTask task, Context context, byte flags)
    {
        // The task must hold a playlist, from a finished read or the FileTask(Playlist)
        // constructor; that playlist's item list is shared, not copied.
        this(task.playlist.id, task.playlist.name, task.playlist.currentTrack, task.playlist.shuffleMode,
                task.playlist.repeatMode, task.playlist.playPosition, task.playlist.items);
    }

    /**
     * Reads or writes a playlist file: a magic number, the time it was saved, the playlist's
     * fields and its items.
     */
    static final class FileTask
    {
        enum State { PENDING, RUNNING, WRITING, DONE, FAILED, CANCELLED }

        private static final int MAGIC = 0x504c5331;

        /**
         * Volatile, so a CANCELLED set on another thread is seen by the checks in read.
         */
        volatile State state = State.PENDING;
        /**
         * Set from the file by read, and set to the current time by write.
         */
        long savedAt;
        /**
         * Null after the no-argument constructor until a read gets through all its items.
         */
        private Playlist playlist;

        FileTask()
        {
        }

        FileTask(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /** Reads the app's private file; stops early, leaving the state CANCELLED, on a cancel. */
        void read(Context context, String fileName) throws IOException
        {
            // An already cancelled task returns without opening the file or changing its state.
            if (isCancelled())
                return;
            state = State.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
            {
                // A wrong leading number throws an IOException, which the catch below turns into
                // FAILED.
                if (in.readInt() != MAGIC)
                    throw new IOException(fileName + " is not a playlist file");
                savedAt = in.readLong();
                String id = in.readUTF();
                String name = in.readUTF();
                int currentTrack = in.readInt();
                int shuffleMode = in.readInt();
                int repeatMode = in.readInt();
                long playPosition = in.readLong();
                List<AudioItem> items = new ArrayList<AudioItem>();
                // Each item is four UTF strings in the order write puts them: path, title,
                // description, track type.
                for (int count = in.readInt(); count > 0; count--)
                {
                    // A cancel partway leaves the old playlist in place, because the new one is
                    // assigned only after the loop.
                    if (isCancelled())
                        return;
                    items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = new Playlist(id, name, currentTrack, shuffleMode, repeatMode, playPosition, items);
                // A cancel that arrived after the last item keeps the state CANCELLED rather than
                // DONE.
                if (!isCancelled())
                    state = State.DONE;
            }
            catch (IOException e)
            {
                // Any IOException, including a missing file, marks the task FAILED before it is
                // passed on.
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Leaves the state alone and does not close the stream, which the caller owns; the order
         * matches what read expects.
         */
        void write(DataOutputStream out) throws IOException
        {
            savedAt = System.currentTimeMillis();
            out.writeInt(MAGIC);
            out.writeLong(savedAt);
            out.writeUTF(playlist.id);
            out.writeUTF(playlist.name);
            out.writeInt(playlist.currentTrack);
            out.writeInt(playlist.shuffleMode);
            out.writeInt(playlist.repeatMode);
            out.writeLong(playlist.playPosition);
            out.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items)
            {
                out.writeUTF(item.path);
                out.writeUTF(item.title);
                out.writeUTF(item.description);
                out.writeUTF(item.trackType);
            }
        }
    }

    /**
     * Makes the items of a playlist from the app's arrays of files, titles, descriptions and track
     * types (one item per file), keeping the playlist's id, name, track, modes and position.
     */
    static final class Expander
    {
        enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Only cancel sets CANCELLED, and once it is set, expand no longer moves the state on.
         */
        volatile State state = State.PENDING;
        /**
         * These four stay 0 unless a caller sets them before toPlaylist.
         */
        int currentTrack;
        int shuffleMode;
        int repeatMode;
        long playPosition;
        private final String id;
        private final String name;
        /**
         * Each call to expand appends to this list, so two calls give the items twice.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        Expander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        void cancel()
        {
            state = State.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * The other three arrays need at least files.length entries, since each index up to that
         * is read from all four; for example, three files with two titles throw at index 2.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypeNames)
        {
            if (isCancelled())
                return this;
            state = State.RUNNING;
            for (int i = 0; i < files.length; i++)
            {
                if (isCancelled())
                    return this;
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypeNames[i]));
            }
            if (!isCancelled())
                state = State.FINISHED;
            // Returns this, so toPlaylist can be chained onto the call.
            return this;
        }

        /**
         * Also works after a cancel and then returns the items built so far; copying keeps later
         * expand calls from changing the returned playlist.
         */
        Playlist toPlaylist()
        {
            return new Playlist(id, name, currentTrack, shuffleMode, repeatMode, playPosition,
                    new ArrayList<AudioItem>(items));
        }
    }
}
