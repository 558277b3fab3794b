/*
 * Acts only on the fields of outer, in a fixed order: the progress dialog, the info timeout's stop
 * and start, six track-info strings, the sound, the showingTrackInfo flag, then the dialog.
 */
package com.mivorio.dev230101.app279713;

// Shows the track info dialog with only the item's own title and description.
final class Audio32851_ItemInfoTask implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(Audio32851.DIALOG_ID_PROGRESS);
        outer.stopInfoTimeout();
        // Here the timeout restarts before the fields are filled. The track info callback restarts
        // it just before the track info dialog is shown.
        outer.startInfoTimeout();
        outer.trackTitleInfo = item.title;
        outer.trackArtistInfo = "";
        outer.trackAlbumInfo = "";
        outer.trackYearInfo = "";
        outer.trackShoutcastInfo = "";
        outer.trackDescriptionInfo = item.description;
        // The sound plays after the fields are filled and before the dialog opens, the same order
        // that Audio32851_TrackInfoCallback uses.
        outer.playSound();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio32851.DIALOG_ID_TRACK_INFO);
    }

    final Audio32851 outer;
    final AudioItem item;

    Audio32851_ItemInfoTask(Audio32851 audio32851, AudioItem audioitem)
    {
        outer = audio32851;
        item = audioitem;
    }
}
