package com.Syvoto.song.miido;

/**
 * Opens the tag editor with only title and path filled in, for when tags are not read.
 */
final class Audio521004$18
    implements Runnable
{
    final AudioItem item;
    final Audio521004 outer;

    Audio521004$18(Audio521004 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first so it is not left behind the editor.
        outer.removeDialog(3);
        Audio521004.access$5300(outer);
        Audio521004.access$5500(outer);
        outer.editTitle = item.title;
        outer.editArtist = "";
        outer.editAlbum = "";
        outer.editGenre = "";
        outer.editComment = "";
        outer.editPath = item.path;
        Audio521004.access$5100(outer);
        // Must be set before showDialog(2), the same order as in Audio521004$17.
        outer.editingTags = true;
        outer.showDialog(2);

    }
}
