package com.Syvoto.song.miido;

/**
 * One track of a playlist: the audio file's path (an asset path, or an absolute file path) and
 * what the playlist's expansion gives it.
 */
final class AudioItem
{
    /**
     * Either an asset path or an absolute file path.
     */
    final String path;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String path, String title, String description, String trackType)
    {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The screen's list shows each item by its title. */
    @Override
    public String toString()
    {
        // ArrayAdapter shows each item by its toString.
        return title;
    }
}
