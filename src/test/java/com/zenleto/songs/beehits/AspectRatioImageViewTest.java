/*
 * Checks AspectRatioImageView's measured size. Each test builds the view from an attribute set
 * holding a mode and, optionally, an ancestor id and ratios. It gives the view a ShapeDrawable of
 * set intrinsic size, measures it and compares the width and height.
 */
package com.zenleto.songs.beehits;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Without a ratio only the mode is set. With one, the same value goes to both widthRatio and
     * heightRatio, tied to the music_controls id.
     */
    private static AspectRatioImageView view(final String mode, final String ratio, final int width, final int height) {
        final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, mode);
        if (ratio != null) {
            attrs.addAttribute(R.attr.ratioParentId, "@id/music_controls")
                    .addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio);
        }
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * The height spec is always AT_MOST, so only the width spec differs between tests.
     */
    private static void measure(final View view, final int width, final int widthMode, final int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void heightFollowsTheWidth() {
        final AspectRatioImageView view = view("height_from_width", null, 200, 100);
        // A 200x100 drawable at exactly 300 wide gives 300 * 100 / 200 = 150.
        measure(view, 300, View.MeasureSpec.EXACTLY, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    /**
     * The ancestor's half leaves 200x300; both flags fit the square drawable inside it.
     */
    @Test
    public void theAncestorCapsTheSpaceAndTheDrawableFitsInside() {
        final FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.music_controls);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 600));
        final AspectRatioImageView view = view("height_from_width|width_from_height", "0.5", 100, 100);
        ancestor.addView(view);
        // Both specs allow up to 1000, so only the ancestor's 400x600 at ratio 0.5 narrows the
        // space.
        measure(view, 1000, View.MeasureSpec.AT_MOST, 1000);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void anIdThatNoAncestorCarriesLeavesTheSpaceAsItIs() {
        final AspectRatioImageView view = view("height_from_width", "0.5", 200, 100);
        // No view in the activity carries the music_controls id, so the ratio has nothing to apply
        // to and the height stays 300 * 100 / 200 = 150.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        measure(view, 300, View.MeasureSpec.EXACTLY, 1000);
        assertEquals(150, view.getMeasuredHeight());
    }
}
