package com.zenleto.songs.beehits;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the theme points at, or 0.
     */
    static int getAttributeResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs false, a reference is not followed, so data is the id the attribute
        // points at.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static int getAttributeColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // A missing attribute gives 0, which is also transparent black, so the two cannot be told
        // apart.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * The text colours of a style, or null when it sets none.
     */
    static ColorStateList getTextColors(final Context context, final int styleId) {
        final TypedArray a = context.obtainStyledAttributes(styleId, new int[]{android.R.attr.textColor});
        final ColorStateList colors = a.getColorStateList(0);
        // Once the colours are read, the TypedArray can be recycled; the returned list does not
        // depend on it.
        a.recycle();
        return colors;
    }

    static int getDefaultColor(final ColorStateList colors) {
        // -1 is 0xFFFFFFFF, opaque white.
        return (colors != null) ? colors.getDefaultColor() : -1;
    }

    static int getDisabledColor(final ColorStateList colors, final int fallback) {
        // A negated state id means "not enabled", so this is the disabled colour. It is fallback
        // when no state in the list matches.
        return (colors != null) ? colors.getColorForState(new int[]{-android.R.attr.state_enabled}, fallback) : fallback;
    }
}
