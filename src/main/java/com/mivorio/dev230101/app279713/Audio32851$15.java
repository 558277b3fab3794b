package com.mivorio.dev230101.app279713;

// Shows the metadata received for an audio item, or keeps the response of a failed request.
final class Audio32851$15 implements iControlAudio.MetadataListener
{
    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        outer.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onMetadataError(String s, int i) {
        // only the error codes -3 and -1 keep the response text
        if (i != -3 && i != -1) {
            return;
        }
        outer.lastBadHtml = s;
    }

    final Audio32851 outer;
    final AudioItem item;

    Audio32851$15(Audio32851 audio32851, AudioItem audioitem) {
        outer = audio32851;
        item = audioitem;
    }
}
