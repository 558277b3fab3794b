/*
 * Holds one Audio32851 screen and one AudioItem. When the track info arrives, it writes the
 * screen's six track-info fields: the title and description come from the item, and artist, album
 * and year come from the TrackInfo. It then plays the sound and opens the dialog.
 */
package com.mivorio.dev230101.app279713;

// Fills the track info dialog from the received track info, or with blanks when there is none.
final class Audio32851_TrackInfoCallback implements InfoCallback
{
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The progress dialog and its timeout are cleared before the track info dialog opens with
        // a fresh timeout.
        outer.removeDialog(Audio32851.DIALOG_ID_PROGRESS);
        outer.stopInfoTimeout();
        outer.trackTitleInfo = item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (trackinfo != null)
        {
            // The TrackInfo fields are copied as they are, so a null artist, album or year stays
            // null here, unlike the empty strings of the null-result branch.
            outer.trackArtistInfo = trackinfo.artist;
            outer.trackAlbumInfo = trackinfo.album;
            outer.trackYearInfo = trackinfo.year;
        } else
        {
            outer.trackArtistInfo = "";
            outer.trackAlbumInfo = "";
            outer.trackYearInfo = "";
        }
        // This path never supplies Shoutcast info.
        outer.trackShoutcastInfo = "";
        outer.trackDescriptionInfo = item.description;
        outer.playSound();
        outer.showingTrackInfo = true;
        outer.startInfoTimeout();
        outer.showDialog(Audio32851.DIALOG_ID_TRACK_INFO);
    }

    final Audio32851 outer;
    final AudioItem item;

    Audio32851_TrackInfoCallback(Audio32851 audio32851, AudioItem audioitem)
    {
        outer = audio32851;
        item = audioitem;
    }
}
