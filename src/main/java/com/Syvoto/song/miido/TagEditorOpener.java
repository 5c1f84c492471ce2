/*
 * Receives the tags read for an audio item and fills the activity's edit fields from them, using
 * empty strings when tags is null, then replaces dialog 3 with dialog 2.
 */
package com.Syvoto.song.miido;

final class TagEditorOpener implements TrackTagsListener
{
    final AudioItem item;
    final Audio521004 outer;

    TagEditorOpener(Audio521004 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTagsRead(TrackTags tags)
    {
        outer.removeDialog(3);
        Audio521004.discardBuiltDialog(outer);
        outer.editTitle = item.title;
        if (tags != null)
        {
            outer.editArtist = tags.artist;
            outer.editAlbum = tags.album;
            outer.editGenre = tags.genre;
        } else
        {
            outer.editArtist = "";
            outer.editAlbum = "";
            outer.editGenre = "";
        }
        // The title and path always come from the item rather than the tags, and the comment
        // always starts empty.
        outer.editComment = "";
        outer.editPath = item.path;
        Audio521004.forgetRunningTask(outer);
        outer.editingTags = true;
        Audio521004.clearTrackInfoError(outer);

        outer.showDialog(2);
    }
}
