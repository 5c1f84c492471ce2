package com.Syvoto.song.miido;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v1 tag at the end of an audio file off the main thread. The listener hears the tags
 * (null when there is no tag) on the main thread; when the file can't be read, the step for that
 * runs instead.
 */
final class TrackTagsReader extends AsyncTask<Void, Void, TrackTags>
{
    /** The ID3v1 genres by number. */
    private static final String[] GENRES = {
        "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal",
        "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial",
        "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop",
        "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game",
        "Sound Clip", "Gospel", "Noise", "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative",
        "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic", "Darkwave", "Techno-Industrial",
        "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta",
        "Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave",
        "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka",
        "Retro", "Musical", "Rock & Roll", "Hard Rock"};

    private final AssetManager assets;
    private final String path;
    private final TrackTagsListener listener;
    private final Runnable whenUnreadable;
    /**
     * Set on a read failure so onPostExecute can tell it apart from a file without a tag, which
     * also yields null.
     */
    private boolean unreadable;

    TrackTagsReader(Context context, String path, TrackTagsListener listener, Runnable whenUnreadable)
    {
        this.assets = context.getAssets();
        this.path = path;
        this.listener = listener;
        this.whenUnreadable = whenUnreadable;
    }

    @Override
    protected TrackTags doInBackground(Void... unused)
    {
        try
        {
            return read(TrackInfoTask.readFile(assets, path));
        }
        catch (IOException e)
        {
            unreadable = true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags)
    {
        if (unreadable)
            whenUnreadable.run();
        else
            listener.onTagsRead(tags);
    }

    /** Where the 128 bytes of an ID3v1 tag start, or -1 when the data has none. */
    static int tagOffset(byte[] data)
    {
        // Data shorter than 128 bytes has no tag.
        int at = data.length - 128;
        return at >= 0 && data[at] == 'T' && data[at + 1] == 'A' && data[at + 2] == 'G' ? at : -1;
    }

    /** "TAG", then title, artist, album (30 bytes each), year (4), comment (30) and genre (1). */
    static TrackTags read(byte[] data)
    {
        int at = tagOffset(data);
        if (at < 0)
            return null;
        // Masked to 0-255. Numbers past the 80 listed genres, such as 255, give an empty genre.
        int genre = data[at + 127] & 0xff;
        // The title at +3 is skipped; artist is at +33, album at +63 and comment at +97.
        return new TrackTags(text(data, at + 33), text(data, at + 63), genre < GENRES.length ? GENRES[genre] : "",
                text(data, at + 97));
    }

    private static String text(byte[] data, int offset)
    {
        int end = offset;
        // Stops at the first zero byte or after 30 bytes, whichever comes first.
        while (end < offset + 30 && data[end] != 0)
            end++;
        // ISO-8859-1 maps each byte to one char, and trim drops the space padding.
        return new String(data, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
