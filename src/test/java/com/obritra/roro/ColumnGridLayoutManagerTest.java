/*
 * Checks under Robolectric how ColumnGridLayoutManager picks its span count from the
 * RecyclerView's width and the screen size. Each test lays out a RecyclerView in an Activity and
 * attaches a manager with default span 3. It then drains the main looper so layout runs, and reads
 * getSpanCount. The @Config qualifiers set the display size, and the width asserts pin the numbers
 * the expected spans are worked from.
 */
package com.obritra.roro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A RecyclerView made in code fills the Activity, so its width is the display's width.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Activity built under
     * that test's qualifiers.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A RecyclerView already laid out, so a layout manager set now sees its width at once. */
    private RecyclerView laidOutRecyclerView() {
        RecyclerView recyclerView = new RecyclerView(activity);
        activity.setContentView(recyclerView);
        // Draining the main looper runs the pending measure and layout; without it getWidth would
        // still be 0.
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void largeScreenGetsColumnsOfTheReferenceWidth() {
        RecyclerView recyclerView = laidOutRecyclerView();
        assertEquals(960, recyclerView.getWidth());

        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        // The span is chosen during layout, so the looper is drained again before the span is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // Display 960x720, so the reference width is 720 and the target 720/3=240. At grid width
        // 960, spans 3, 4 and 5 give widths 320, 240 and 192 (diffs 80, 0, 48), so 4 is chosen.
        assertEquals(4, manager.getSpanCount());

        // Attached again, it starts from the same default.
        recyclerView.setLayoutManager(null);
        // Reattaching must not carry over the span from the earlier attach. The expected 4 shows
        // the choice is made again from the default 3 and the same width.
        recyclerView.setLayoutManager(manager);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void normalScreenKeepsTheDefault() {
        RecyclerView recyclerView = laidOutRecyclerView();
        // Landscape, so the large-screen rule would give 4 here: reference 320, target 106;
        // spans 3, 4, 5 give 156, 117, 94 (diffs 50, 11, 12).
        assertEquals(470, recyclerView.getWidth());

        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        shadowOf(Looper.getMainLooper()).idle();

        // The screen is not xlarge, so the span stays at the constructor's default 3 even though
        // the width arithmetic would favour 4.
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void attachedAtWidthZeroUpdatesAfterLayout() {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);

        // Added to a live window: attached at once, laid out only at the next idle.
        activity.setContentView(recyclerView);
        assertTrue(recyclerView.isAttachedToWindow());
        // The view is attached but not yet measured, so its width is 0 and the manager has kept
        // the default.
        assertEquals(0, recyclerView.getWidth());
        assertEquals(3, manager.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(960, recyclerView.getWidth());
        // After the idle, layout gives width 960, and the manager moves to 4 by the same
        // arithmetic as the first test.
        assertEquals(4, manager.getSpanCount());
    }
}
