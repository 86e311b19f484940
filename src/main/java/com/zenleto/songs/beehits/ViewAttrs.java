package com.zenleto.songs.beehits;

/**
 * Attribute sets of the app's custom views, in ascending id order as obtainStyledAttributes needs.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        /**
         * 0 mode flags, 1 height ratio, 2 ancestor id, 3 width ratio.
         */
        static final int[] AspectRatioImageView = {
            R.attr.aspectRatioMode, R.attr.heightRatio, R.attr.ratioParentId, R.attr.widthRatio
        };

        private Styleable() {
        }
    }
}
