/*
 * Shows the track info dialog for its item when info arrives; on an error it records the message
 * in the activity's trackInfoError field, and ignores every other code.
 */
package com.Syvoto.song.miido;

final class TrackInfoForwarder implements TrackInfoTask.Listener
{
    final AudioItem item;
    final Audio521004 outer;

    TrackInfoForwarder(Audio521004 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String message, int code)
    {
        // only these two error codes keep their message
        if ((code == -3) || (code == -1))
            outer.trackInfoError = message;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        Audio521004.showTrackInfoDialog(outer, item, trackInfo);
    }
}
