/*
 * Passes the item it was built with, not anything taken from the metadata, as the item for
 * showTrackInfo. On error it shows no dialog or message.
 */
package com.mivorio.dev230101.app279713;

// Shows the metadata received for an audio item, or keeps the response of a failed request.
final class Audio32851_MetadataListener implements iControlAudio.MetadataListener
{
    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        outer.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onMetadataError(String response, int code) {
        // only the error codes -3 and -1 keep the response text
        if (code != -3 && code != -1) {
            return;
        }
        // For any other code, lastBadHtml keeps whatever an earlier failure stored.
        outer.lastBadHtml = response;
    }

    final Audio32851 outer;
    final AudioItem item;

    Audio32851_MetadataListener(Audio32851 audio32851, AudioItem audioitem) {
        outer = audio32851;
        item = audioitem;
    }
}
