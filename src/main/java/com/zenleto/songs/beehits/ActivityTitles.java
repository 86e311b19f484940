package com.zenleto.songs.beehits;

import android.content.Context;

/**
 * The titles of the app's activities, in the order of the activity_000_classes array.
 */
final class ActivityTitles {
    private static final int[] TITLES = {R.string.Audio596992_activity_title};

    private ActivityTitles() {
    }

    /**
     * An index outside the array gives an empty string rather than an exception.
     */
    static String getTitle(final Context context, final int activityIndex) {
        return ((activityIndex >= 0) && (activityIndex < TITLES.length)) ? context.getString(TITLES[activityIndex]) : "";
    }
}
