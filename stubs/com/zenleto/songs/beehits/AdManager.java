// Stand-in for the ad service, which is not part of this project and is not
// rebuilt here. It shows no ads.
package com.zenleto.songs.beehits;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Does nothing: no ad is loaded and the layout stays empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Does nothing. */
    public static void refresh() {
    }
}
