/*
 * Runs when an item's tags can't be read: it closes dialog 3 and opens dialog 2 with the item's
 * title and path, leaving artist, album, genre and comment empty.
 */
package com.Syvoto.song.miido;

final class TagReadFailure
    implements Runnable
{
    final AudioItem item;
    final Audio521004 outer;

    TagReadFailure(Audio521004 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio521004.discardBuiltDialog(outer);
        Audio521004.clearTrackInfoError(outer);
        outer.editTitle = item.title;
        outer.editArtist = "";
        outer.editAlbum = "";
        outer.editGenre = "";
        outer.editComment = "";
        outer.editPath = item.path;
        Audio521004.forgetRunningTask(outer);
        // Must be set before showDialog(2), the same order as in TagEditorOpener.
        outer.editingTags = true;
        outer.showDialog(2);

    }
}
