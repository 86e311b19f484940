package com.zenleto.songs.beehits;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Android's own managed dialogs (showDialog, removeDialog), registered for every test in
 * robolectric.properties: Robolectric's ShadowActivity keeps them in a map of its own, so
 * removeDialog leaves a dialog showing, a second showDialog skips onPrepareDialog and a rotation
 * neither saves nor restores them.
 */
@Implements(Activity.class)
public class AndroidManagedDialogs extends ShadowActivity {
    /**
     * The activity this shadow stands for.
     */
    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    protected boolean showDialog(final int id, final Bundle args) {
        // @Direct runs Activity's own code instead of the shadow's, so the call neither loops back
        // here nor falls into ShadowActivity's map.
        return Reflector.reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(final int id) {
        Reflector.reflector(ActivityDialogs.class, realActivity).removeDialog(id);
    }

    /**
     * The names and parameters below must match Activity's methods exactly.
     */
    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
