/*
 * Checks three lock screen widgets, each built straight from the application context. The checks
 * cover the battery fill's drawable and width at level boundaries, the signal dots at each level,
 * and the ringer button's mode cycle. Drawables are compared by the resource id they were loaded
 * from, which Robolectric's shadow records.
 */
package com.nordenor.lockscreen.component;

import static org.junit.Assert.assertEquals;
import static com.nordenor.lockscreen.R.drawable.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nordenor.lockscreen.R;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class LockScreenPartsTest {
    final Context c = RuntimeEnvironment.getApplication();

    static int res(Drawable d) {
        // Robolectric records the resource id a drawable was loaded from, so drawables can be
        // compared by resource.
        return shadowOf(d).getCreatedFromResId();
    }

    @Test // rule: battery fill by level and charging, width level*30/100 dp
    public void batteryFill() {
        BateryLayout b = new BateryLayout(c);
        View fill = b.findViewById(R.id.myViewBaterryLevel);
        // Each case is {charging, level, expected drawable}. A charging battery switches to the
        // full drawable at 96. A battery that is not charging shows low up to 20, white from 21,
        // and white_100 from 96.
        int[][] cases = {{1, 95, battery_fill_charge}, {1, 96, battery_fill_charge_100},
                {0, 20, battery_fill_low}, {0, 21, battery_fill_white},
                {0, 95, battery_fill_white}, {0, 96, battery_fill_white_100}};
        float dp = c.getResources().getDisplayMetrics().density;
        for (int[] k : cases) {
            b.setBatteryStatus(k[0] == 1, k[1]);
            assertEquals(k[2], res(fill.getBackground()));
            // Integer division runs before the density is applied. Level 95 gives 95·30/100 = 28
            // dp, which is 28 px at density 1.
            assertEquals(Math.round(k[1] * 30 / 100 * dp), fill.getLayoutParams().width);
        }
    }

    @Test // rule: signal dots, the first `level` filled, 0 none, 5 and above all
    public void signalDots() {
        OperatorLayout o = new OperatorLayout(c);
        int[] dots = {R.id.myImageViewDot1, R.id.myImageViewDot2, R.id.myImageViewDot3, R.id.myImageViewDot4,
                R.id.myImageViewDot5};
        // Each pair is {level, dots filled}; 0 fills none, and 9 is capped at the 5 dots.
        for (int[] k : new int[][] {{3, 3}, {0, 0}, {5, 5}, {9, 5}}) {
            o.setSignalLevel(k[0]);
            for (int i = 0; i < 5; i++) {
                // Dot i is filled exactly when i is below the filled count, so dots fill from the
                // first.
                assertEquals(i < k[1] ? bg_circle_dot : bg_circle_empty_light,
                        res(((ImageView) o.findViewById(dots[i])).getDrawable()));
            }
        }
    }

    @Test // rule: ringer button cycles 0-1-2-0, listener sees the new mode and icon; above 2 goes to 0
    public void deviceModeCycle() {
        DeviceModeButton b = new DeviceModeButton(c);
        List<Integer> seen = new ArrayList<>();
        // Each event is recorded as mode·1000 plus the icon's place in the list (high 0, off 1,
        // vibrate 2). So 1001 means mode 1 with the off icon, and 0 means mode 0 with the high
        // icon.
        b.setSoundModeListerner(m -> seen.add(m * 1000 + Arrays.asList(ic_volume_high_black_24dp,
                ic_volume_off_black_24dp, ic_vibrate_black_24dp).indexOf(res(b.getDrawable()))));
        for (int i = 0; i < 3; i++) {
            b.performClick();
        }
        // setMode sends no event, since only four are seen. The next click after mode 5 gives mode
        // 0.
        b.setMode(5);
        b.performClick();
        assertEquals(Arrays.asList(1001, 2002, 0, 0), seen);
    }
}
