package com.Syvoto.song.miido;

/**
 * Hears the result of one TrackTagsReader run. It is not called when the file can't be read.
 */
interface TrackTagsListener
{
    /** Called on the main thread; null when the file has no tags. */
    void onTagsRead(TrackTags tags);
}
