/*
 * Measures AspectRatioImageView under Robolectric and checks the sizes it reports for drawables of
 * known intrinsic size. In the first case the view is inflated from the album_screen layout, where
 * the screen's own height caps it. In the second it is built from attributes that make it fit its
 * width, with a cap taken from a reference view's width. Each case measures with EXACTLY specs,
 * and the last also measures with an UNSPECIFIED spec of zero.
 */
package com.renverix.El.Alfa.Mera.Woo;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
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
     * A GradientDrawable with setSize reports that width and height as its intrinsic size, so the
     * view sees an image of a chosen aspect without any bitmap.
     */
    private static GradientDrawable drawable(int p_width, int p_height) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(p_width, p_height);
        return drawable;
    }

    /**
     * An EXACTLY spec makes the given size binding on the measured view.
     */
    private static int exactly(int p_size) {
        return View.MeasureSpec.makeMeasureSpec(p_size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void screenLayoutFitsBothSidesCappedByTheScreen() {
        final ViewGroup screen = (ViewGroup) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.album_screen, null);
        final AspectRatioImageView art = screen.findViewById(R.id.album_art);

        art.setImageDrawable(drawable(200, 100));
        // A 200 by 100 image has aspect 2:1, so a width of 300 gives a height of 300 × 100 / 200 =
        // 150, inside the 300 allowed.
        art.measure(exactly(300), exactly(300));
        assertEquals(300, art.getMeasuredWidth());
        assertEquals(150, art.getMeasuredHeight());

        // heightRatio 0.4 of a 500 high screen caps a square at 200.
        screen.setLayoutParams(new ViewGroup.LayoutParams(300, 500));
        art.setImageDrawable(drawable(100, 100));
        // The screen is measured rather than the view, so the layout's ratio attributes apply
        // against the 500 height set in its layout params.
        screen.measure(exactly(300), exactly(500));
        assertEquals(200, art.getMeasuredWidth());
        assertEquals(200, art.getMeasuredHeight());
    }

    @Test
    public void fitWidthTakesItsCapFromTheWidthRatio() {
        final FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
        // This id is the one named by the referenceView attribute below, and the view is added to
        // this frame at 59 before it is measured.
        reference.setId(R.id.album_screen);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        final AspectRatioImageView art = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width")
                        .addAttribute(R.attr.widthRatio, "0.5")
                        .addAttribute(R.attr.referenceView, "@id/album_screen").build());
        reference.addView(art);
        art.setImageDrawable(drawable(400, 300));

        art.measure(exactly(400), exactly(400));
        // The width spec passes through; the height follows the capped width of 200.
        assertEquals(400, art.getMeasuredWidth());
        // The capped width of 200 gives 200 × 300 / 400 = 150 for a 400 by 300 image.
        assertEquals(150, art.getMeasuredHeight());

        // An unspecified width of zero, as in a horizontal scroller, gives no width to follow.
        art.setPadding(10, 10, 10, 10);
        final int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        art.measure(unspecified, unspecified);
        // With no width to follow, the height is the drawable's own 300 plus 10 of top and 10 of
        // bottom padding, 320.
        assertEquals(320, art.getMeasuredHeight());
    }

}
