package com.zenleto.songs.beehits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags read from a song: artist, album and year.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;

    /**
     * Reads the tags of an asset's descriptor or a URL's song.
     * @return null when the song can't be read.
     */
    static TrackInfo read(final Object source) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor can cover a slice of a larger file, so its offset and length
            // are passed along.
            if (source instanceof AssetFileDescriptor) {
                final AssetFileDescriptor afd = (AssetFileDescriptor) source;
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                // Any other source is cast to String. A source of another type throws
                // ClassCastException, which is caught below and gives null.
                retriever.setDataSource((String) source, new HashMap<String, String>());
            }
            final TrackInfo info = new TrackInfo();
            // extractMetadata returns null for a tag the song lacks, so the fields may be null
            // even when info is not.
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release runs on both paths, and its own failures are swallowed so they cannot
                // replace the result.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing is left to free.
            }
        }
    }
}
