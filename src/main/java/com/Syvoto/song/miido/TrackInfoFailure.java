/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.Syvoto.song.miido;

import android.widget.Toast;

final class TrackInfoFailure
    implements Runnable
{
    final Audio521004 outer;

    TrackInfoFailure(Audio521004 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
