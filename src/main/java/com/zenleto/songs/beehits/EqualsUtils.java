package com.zenleto.songs.beehits;

/**
 * Null-safe equality for the fields that playlists compare.
 */
final class EqualsUtils {
    private EqualsUtils() {
    }

    /**
     * Two nulls are equal; a null and a non-null never are.
     */
    static boolean areEqual(final Object a, final Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
