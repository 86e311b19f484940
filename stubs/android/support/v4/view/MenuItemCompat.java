// Small stand-in for the Android support library class MenuItemCompat,
// written for this project. The progress shows while the item's action view is expanded.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    /** Shows the item's progress (its action view). */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    /** Hides the item's progress (its action view). */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
