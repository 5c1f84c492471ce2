package com.Syvoto.song.miido;

/**
 * The tags TrackTagsReader found in an audio file.
 */
final class TrackTags
{
    final String artist;
    final String album;
    final String genre;
    /**
     * The tag editor does not use it; its comment field always starts empty.
     */
    final String comment;

    TrackTags(String artist, String album, String genre, String comment)
    {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.comment = comment;
    }
}
