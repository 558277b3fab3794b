/*
 * A Parcelable record of one playlist track with public, mutable fields. equals compares
 * normalized URI, title and type, while hashCode uses the normalized URI alone, so equal items
 * always hash alike. The type decides how a track is reached and whether it may be downloaded.
 */
package com.mivorio.dev230101.app279713;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The uri is a file name in the playlist's asset folder, or an http(s)
 * address of a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named in the Audio32851_track_types array.
     */
    public enum Type {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE_STREAM("live");

        final String resourceName;

        Type(String resourceName) {
            this.resourceName = resourceName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type with that name in the track types array; anything else is an asset.
         */
        static Type fromResourceName(String name) {
            for (Type type : values()) {
                // Matching ignores case, so "Live" and "LIVE" both give LIVE_STREAM. A null or
                // unknown name falls back to ASSET.
                if (type.resourceName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * One instance is shared by every caller of empty(), so its public fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared item with no URI, which matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item never do.
        return (a == b) || ((a != null) && a.equals(b));
    }

    /**
     * Trims the URI and lower-cases its scheme, so that spellings of one address compare equal.
     * null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        return Uri.parse(uri.trim()).normalizeScheme().toString();
    }

    public boolean hasShareableUri() {
        // Only http and https count, in any letter case. A null URI or one without a scheme gives
        // false.
        String scheme = (uri != null) ? Uri.parse(uri).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Only a remote file at a web address can be downloaded into the audio cache.
     */
    public boolean isDownloadable() {
        return (type == Type.REMOTE) && hasShareableUri();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * The asset's path in the given folder; a null or empty folder gives the URI alone.
     */
    String assetPath(String folder) {
        // For folder "songs" and uri "a.mp3", the path is "songs/a.mp3".
        return (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Artist, album, year and description take no part, so items that differ only there are
        // equal.
        return normalizeUri(uri).equals(normalizeUri(other.uri))
                && Objects.equals(title, other.title)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        return normalizeUri(uri).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields are written in the order createFromParcel reads them; changing one side
        // without the other mixes up the fields.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is stored by enum name and restored with Type.valueOf, so it must not be null
        // when parceling.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
