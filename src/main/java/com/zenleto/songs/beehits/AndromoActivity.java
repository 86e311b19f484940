package com.zenleto.songs.beehits;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's base activity: it sets the content, runs the action bar that serves as toolbar, and
 * tells the subclass the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Sets the content before asking for the action bar, and shows the up button only when the
     * toolbar is on and a parent can be reached.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final ActionBar actionBar = getActionBar();
        if ((actionBar != null) && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the subclass's onCreate. The first colour passed is the theme's colorPrimary; the
     * second is the toolbar theme's default text colour, or -1 when no toolbar_theme attribute is
     * set.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary),
                    (themeId != 0) ? ThemeUtils.getDefaultColor(ThemeUtils.getTextColors(this, themeId)) : -1);
        }
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The simple names of the activities that lead to this one.
     */
    public String[] getParentClassNamesArray() {
        // No parents by default, so ParentChecker reports none reachable.
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Called once the toolbar's background and text colours are known.
     */
    protected void onToolbarSwatchReady(final int titleColor, final int bodyColor) {
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected void setToolbarTitle(final int titleRes) {
        setTitle(titleRes);
    }

    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether a parent activity can be reached, which shows the up button.
     */
    static class ParentChecker {
        /**
         * True as soon as one listed name differs from this activity's own simple name; an empty
         * list, or one naming only itself, gives false.
         */
        boolean isReachable(final AndromoActivity activity, final String theme) {
            final String ownName = activity.getClass().getSimpleName();
            for (final String name : activity.getParentClassNamesArray()) {
                if (!ownName.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
