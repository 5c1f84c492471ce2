package com.Syvoto.song.miido;

/**
 * The player's side of the playlist: Audio521004_PlaylistManager tells it of each playlist that
 * was loaded or expanded, and it keeps the place where playback resumes.
 */
final class AudioService
{
    /**
     * Each field is seen across threads, but the three are set one by one rather than as a unit.
     */
    static volatile String playlistId;
    static volatile int currentTrack;
    static volatile long playPosition;

    private AudioService()
    {
    }

    static void onPlaylistLoaded(Playlist playlist)
    {
        resumeFrom(playlist);
    }

    /** The expansion keeps the playlist's id, current track and position. */
    static void onPlaylistExpanded(Playlist playlist)
    {
        resumeFrom(playlist);
    }

    private static void resumeFrom(Playlist playlist)
    {
        // The playlist must not be null.
        playlistId = playlist.id;
        currentTrack = playlist.currentTrack;
        playPosition = playlist.playPosition;
    }
}
