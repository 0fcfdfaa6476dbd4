/*
 * Inflates page_2 and checks that its hour label and shimmer label both carry the font loaded from
 * the assets folder. It then runs the whole launch-to-lock-screen flow and checks that the shimmer
 * on the lock screen window has moved.
 */
package com.nordenor.lockscreen.component;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import com.nordenor.lockscreen.R;
import com.nordenor.lockscreen.TestApp;
import com.romainpiel.shimmer.ShimmerViewBase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FontTest {
    // The layout's customFont is loaded from assets/fonts; the lock screen's shimmer sweeps it
    @Test
    public void fontsAndShimmer() throws Exception {
        Context c = TestApp.app();
        // The layout is inflated with no parent, so the custom font attributes are read without
        // any activity running.
        View page = LayoutInflater.from(c).inflate(R.layout.page_2, null);
        Typeface font = Typeface.createFromAsset(c.getAssets(), "fonts/DejaVuSans-ExtraLight.ttf");
        for (int id : new int[] {R.id.myTextViewHour, R.id.shimmer_tv}) {
            assertEquals(font, ((TextView) page.findViewById(id)).getTypeface());
        }
        // Runs the launch, the started service, the screen-off broadcast and LockscreenService, so
        // the lock screen window exists.
        TestApp.lockScreen();
        ShimmerViewBase s = TestApp.lockScreenWindow().findViewById(R.id.shimmer_tv);
        // A gradient position above 0 shows that the shimmer has been started and has moved.
        assertTrue(s.getGradientX() > 0);
    }
}
