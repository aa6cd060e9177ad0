/*
 * Checks both scrim layouts by drawing them into a 100×200 bitmap after passing insets to
 * fitSystemWindows. With insetForeground set to red, only the four inset strips along the edges
 * are painted and the rest stays transparent. Without the attribute, the layouts keep willNotDraw
 * and draw nothing.
 */
package com.melrolio.HCSBBibleFreeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The scrim layouts paint insetForeground in the insets fitSystemWindows gives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {

    private static final int W = 100;
    private static final int H = 200;

    @Test
    public void insetForegroundIsDrawnInTheInsetStripsOnly() {
        Context context = RuntimeEnvironment.getApplication();
        // The red foreground is set through the insetForeground attribute; the second set has no
        // attributes at all.
        AttributeSet red = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        AttributeSet none = Robolectric.buildAttributeSet().build();
        View[] withScrim = {new ScrimInsetsFrameLayout(context, red), new ScrimInsetsLinearLayout(context, red)};
        View[] without = {new ScrimInsetsFrameLayout(context, none), new ScrimInsetsLinearLayout(context, none)};

        for (View view : withScrim) {
            String name = view.getClass().getSimpleName();
            // The insets are widths from each edge: 4 on the left, 10 at the top, 6 on the right,
            // 20 at the bottom.
            Rect insets = new Rect(4, 10, 6, 20); // left, top, right, bottom
            assertTrue(name, fitSystemWindows(view, insets));
            insets.set(0, 0, 0, 0); // the layout keeps its own copy
            assertFalse(name + " draws", view.willNotDraw());
            Bitmap bitmap = draw(view);
            // Edge pixels of each strip: top rows y 0–9, bottom rows y 180–199 (200−20), left
            // columns x 0–3, right columns x 94–99 (100−6).
            int[][] scrim = {{50, 0}, {50, 9}, {50, 180}, {50, 199}, {0, 100}, {3, 100}, {94, 100}, {99, 100}};
            for (int[] p : scrim) {
                assertEquals(name + " at " + p[0] + "," + p[1], Color.RED, bitmap.getPixel(p[0], p[1]));
            }
            // The first pixel inside each strip, plus the centre, must stay unpainted.
            int[][] content = {{50, 10}, {50, 179}, {4, 100}, {93, 100}, {50, 100}};
            for (int[] p : content) {
                assertEquals(name + " at " + p[0] + "," + p[1], Color.TRANSPARENT, bitmap.getPixel(p[0], p[1]));
            }
        }
        for (View view : without) {
            fitSystemWindows(view, new Rect(4, 10, 6, 20));
            // Without a foreground the layout leaves willNotDraw set and paints nothing, even in
            // the top strip.
            assertTrue(view.willNotDraw());
            assertEquals(Color.TRANSPARENT, draw(view).getPixel(50, 5));
        }
    }

    private static boolean fitSystemWindows(View view, Rect insets) {
        // Casts to each concrete layout to reach its own fitSystemWindows.
        return view instanceof ScrimInsetsFrameLayout
                ? ((ScrimInsetsFrameLayout) view).fitSystemWindows(insets)
                : ((ScrimInsetsLinearLayout) view).fitSystemWindows(insets);
    }

    private static Bitmap draw(View view) {
        // Exact measure specs force the 100×200 size before layout and drawing.
        view.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, W, H);
        // A new ARGB_8888 bitmap starts fully transparent, so any pixel left undrawn reads as
        // TRANSPARENT.
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
