package com.zenleto.songs.beehits;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One song of a playlist: an asset shipped with the app, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds named in the track types array: "asset", "url" and "stream".
     */
    public enum TrackType {
        ASSET, URL, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        static TrackType fromName(final String name) {
            // Any other name, null included, gives ASSET.
            return "stream".equalsIgnoreCase(name) ? STREAM : ("url".equalsIgnoreCase(name) ? URL : ASSET);
        }
    }

    String title;
    String uri;
    String description;
    String album;
    String artist;
    String year;
    TrackType trackType;

    /**
     * Shared by every empty() call, and its fields are not final, so changing it changes it for
     * all callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    AudioItem(final String title, final String uri, final String description, final TrackType trackType) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Only a remote file can be downloaded; a live stream has no end to save.
     */
    boolean isDownloadable() {
        // Only URL items are looked up in the download cache by the player.
        return trackType == TrackType.URL;
    }

    /**
     * An asset's path in the app's assets: under the playlist's folder when it has one.
     */
    String getAssetPath(final String folder) {
        return ((folder != null) && (folder.length() > 0)) ? folder + "/" + uri : uri;
    }

    boolean isUriShareable() {
        return trackType != TrackType.ASSET;
    }

    /**
     * Trims the URI and drops a trailing slash, so "http://a/b/" and "http://a/b" match.
     */
    static String normalizeUri(final String uri) {
        String result = (uri == null) ? "" : uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    static boolean isSameTrack(final AudioItem a, final AudioItem b) {
        // Unlike equals, this compares only URIs, ignoring case and trailing slashes; null on
        // either side is never the same track.
        return (a != null) && (b != null) && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        final AudioItem item = (AudioItem) other;
        return EqualsUtils.areEqual(title, item.title) && EqualsUtils.areEqual(uri, item.uri)
                && EqualsUtils.areEqual(description, item.description) && EqualsUtils.areEqual(album, item.album)
                && EqualsUtils.areEqual(artist, item.artist) && EqualsUtils.areEqual(year, item.year)
                && (trackType == item.trackType);
    }

    @Override
    public int hashCode() {
        // Hashes the URI alone, which agrees with equals since equal items have equal URIs.
        return (uri == null) ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The field order here must match createFromParcel exactly.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // The track type is written last, so it is read last and set after construction.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
