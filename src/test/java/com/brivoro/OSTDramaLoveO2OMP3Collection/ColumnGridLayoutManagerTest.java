/*
 * Checks how a grid layout manager built with three columns changes its column count by screen
 * size, whether it is laid out before or after joining a window.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** Adds a 1600 px wide grid of base 3 to an activity's window, laid out first if asked. */
    private static ColumnGridLayoutManager grid(boolean laidOut) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(a);
        a.setContentView(root);
        RecyclerView rv = new RecyclerView(a);
        ColumnGridLayoutManager glm = new ColumnGridLayoutManager(a, 3);
        rv.setLayoutManager(glm);
        if (laidOut) {
            // A grid that is to be laid out first is measured and placed at 1600 by 100 px before
            // it is added to the window.
            rv.measure(MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1600, 100);
        }
        root.addView(rv, new FrameLayout.LayoutParams(1600, 100));
        return glm;
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenPicksColumnsNearestWindowShare() {
        // On a large screen, a 1600 px grid shows four columns.
        assertEquals(4, grid(true).getSpanCount());
        ColumnGridLayoutManager late = grid(false);
        // A grid that was not laid out keeps its base count until posted main-thread work runs,
        // and then shows four.
        assertEquals(3, late.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, late.getSpanCount());
        RecyclerView rv = late.recyclerViewRef.get();
        FrameLayout root = (FrameLayout) rv.getParent();
        // Detaching and reattaching twice must keep four columns rather than changing the count
        // again.
        for (int i = 0; i < 2; i++) {
            root.removeView(rv);
            root.addView(rv);
            assertEquals(4, late.getSpanCount());
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-small-mdpi")
    public void smallScreenKeepsCount() {
        // On a small screen, the base count of three stays.
        assertEquals(3, grid(true).getSpanCount());
    }
}
