/*
 * Tests the wallpaper picker. The picker is reached as a user reaches it: tap the wallpaper card,
 * pick the first image source, then build the WallPaperActivity that MainActivity asked to start.
 * The grid helpers measure and lay out the RecyclerView at 1080×1920 so that rows exist, and they
 * read each row's check mark and background. Further tests check the index-to-drawable naming, the
 * column count at each width breakpoint and the offsets that GridSpacingDecoration gives.
 */
package com.nordenor.lockscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.nordenor.lockscreen.adapter.WallpaperAdapter;
import com.nordenor.lockscreen.component.GridSpacingDecoration;
import com.nordenor.lockscreen.util.DeviceUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * Robolectric records started activities without running them, so the picker is built by hand
     * from the intent that MainActivity queued.
     */
    static Activity open() throws Exception {
        MainActivity main = (MainActivity) TestApp.launch();
        main.findViewById(R.id.cardViewChangeWallpaper).performClick();
        TestApp.idle();
        // Chooses position 0 of the image source dialog; a null view is enough for
        // performItemClick.
        main.imageSourceDialog.getListView().performItemClick(null, 0, 0);
        TestApp.idle();
        // Takes the oldest activity start that MainActivity made and removes it from the queue.
        return Robolectric.buildActivity(WallPaperActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static RecyclerView grid(Activity a) {
        RecyclerView rv = a.findViewById(R.id.myRecycleView);
        // A RecyclerView binds rows only during layout, so without measure and layout,
        // findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    static View row(RecyclerView rv, int i) {
        // Only positions inside the 1920 px laid-out area have a holder; others give null here.
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    static boolean checked(RecyclerView rv, int i) {
        // A row counts as selected when its check image is visible.
        return row(rv, i).findViewById(R.id.myImageViewCheck).getVisibility() == View.VISIBLE;
    }

    // "Wallpaper" opens the grid; a tap stores the index, drops the custom one, moves the highlight; Done closes
    @Test
    public void pickWallpaper() throws Exception {
        Activity w = open();
        RecyclerView rv = grid(w);
        // The adapter shows 26 wallpapers, and index 3 is the one selected on first open.
        assertEquals(26, rv.getAdapter().getItemCount());
        assertTrue(checked(rv, 3));
        assertFalse(checked(rv, 1));
        // Turns the custom flag on so the test can show that a tap clears it.
        DeviceUtils.setCustomWallpaper(w, true);
        row(rv, 1).findViewById(R.id.myImageViewThumb).performClick();
        // The tap changes the adapter, and the rows reflect the new state only after another
        // layout pass.
        grid(w);
        assertEquals(1, DeviceUtils.getWallpaperIndex(w));
        assertFalse(DeviceUtils.isCustomWallpaper(w) || checked(rv, 3));
        assertTrue(checked(rv, 1));
        // The selected row gets the opaque colour 0xff4caf50.
        assertEquals(0xff4caf50, ((ColorDrawable) row(rv, 1).getBackground()).getColor());
        // Shifting right by 24 leaves the alpha byte, so 0 means the old row's background is fully
        // transparent.
        assertEquals(0, ((ColorDrawable) row(rv, 3).getBackground()).getColor() >>> 24);
        w.findViewById(R.id.myTextViewDone).performClick();
        assertTrue(w.isFinishing());
    }

    // Rule: index i -> drawable wallpaper_(i+1) in two digits
    @Test
    public void mapping() {
        // An anonymous subclass gives the test access to the adapter's wallpaperIds array.
        int[] ids = new WallpaperAdapter(TestApp.app()) {
            int[] ids() {
                return wallpaperIds;
            }
        }.ids();
        // Both ends are checked in one string: index 0 maps to wallpaper_01 and index 25 to
        // wallpaper_26.
        assertEquals("wallpaper_01wallpaper_26", TestApp.app().getResources().getResourceEntryName(ids[0])
                + TestApp.app().getResources().getResourceEntryName(ids[25]));
    }

    // Rule: column count from the screen width in dp
    @Test
    public void columns() throws Exception {
        // Each entry is a width qualifier followed by the expected span. For example, "w540dp3"
        // means qualifier w540dp and 3 columns. The values put the breakpoints at 540 and 720 dp.
        for (String q : new String[] {"w539dp2", "w540dp3", "w719dp3", "w720dp4", "w1000dp4"}) {
            // The qualifiers must be set before open, so that the new activity is created with
            // that width.
            RuntimeEnvironment.setQualifiers(q.substring(0, q.length() - 1));
            RecyclerView rv = open().findViewById(R.id.myRecycleView);
            // Subtracting '0' turns the last character into its digit; q is the failure message,
            // so it names the failing width.
            assertEquals(q, q.charAt(q.length() - 1) - '0', ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        }
    }

    // Rule: GridSpacingDecoration offsets, with and without edges, first row and later rows
    @Test
    public void spacing() throws Exception {
        RecyclerView rv = grid(open());
        String s = "";
        for (boolean edge : new boolean[] {true, false}) {
            for (int i = 0; i < 4; i++) {
                Rect r = new Rect();
                // Row positions come from each view's layout params, so the 3-column, 30 px
                // decoration is applied to four real rows; the null state is not read in this
                // call.
                new GridSpacingDecoration(3, 30, edge).getItemOffsets(r, row(rv, i), rv, null);
                s += r.toShortString();
            }
        }
        // Each item prints [left,top][right,bottom]. With edges, column c gets left 30−c·30/3 and
        // right (c+1)·30/3, so column 1 gets 20 and 20. Top is 30 only in the first row, and
        // bottom is always 30. Without edges, column c gets left c·30/3 and right 30−(c+1)·30/3,
        // so column 2 gets 20 and 0. Top is 30 only from the second row on.
        assertEquals("[30,30][10,30][20,30][20,30][10,30][30,30][30,0][10,30]"
                + "[0,0][20,0][10,0][10,0][20,0][0,0][0,30][20,0]", s);
    }
}
