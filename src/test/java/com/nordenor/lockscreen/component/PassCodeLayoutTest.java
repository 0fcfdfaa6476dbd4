/*
 * Drives the PIN pad by clicking its digit buttons and records what each listener reports. Correct
 * and wrong checks append + and −, and new-PIN mode appends the entered PIN. After the clicks the
 * clock is moved on so that delayed work can run. The first dot is then read to see whether the
 * input was cleared.
 */
package com.nordenor.lockscreen.component;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import com.nordenor.lockscreen.R;
import com.nordenor.lockscreen.TestApp;
import com.nordenor.lockscreen.listener.PinResultListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PassCodeLayoutTest {
    final StringBuilder log = new StringBuilder();
    /**
     * JUnit makes a new test instance per test method, so each test gets its own pad and log.
     */
    final PassCodeLayout pad = new PassCodeLayout(TestApp.app());

    /**
     * Resets the stored PIN, the input and the log, clicks one button per character, and waits 150
     * ms. It returns the log plus "*" when the first dot is still filled.
     */
    String enter(String rightPin, String keys) {
        pad.setRightPin(rightPin);
        pad.clearInput();
        log.setLength(0);
        for (char c : keys.toCharArray())
            pad.findViewById(pad.getResources().getIdentifier("myButton" + c, "id", TestApp.app().getPackageName())).performClick();
        // Lets any delayed work that the pad posted after the last digit run before the dot is
        // read.
        TestApp.idleFor(150);
        ImageView dot = pad.findViewById(R.id.myImageViewPin1);
        // "*" means the first dot still shows the filled drawable, that is, the input was not
        // cleared.
        return log + (shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.bg_circle_dot ? "*" : "");
    }

    // Rule: the check (right, wrong, stored PIN not four digits, extra digits ignored) and new-PIN mode
    @Test
    public void check() {
        pad.setInputPinResult(new PinResultListener() {
            public void onPinCorrect() {
                log.append("+");
            }

            public void onPinWrong() {
                log.append("-");
            }
        });
        pad.setInputNewPinResult(pin -> log.append(pin));
        // A right PIN reports + and keeps the dots filled; a wrong PIN reports − and clears them.
        // A fifth digit is ignored, a stored PIN that is not four digits never matches, and three
        // digits report nothing.
        assertEquals("+*", enter("1234", "1234"));
        assertEquals("-", enter("1234", "1243"));
        assertEquals("+*", enter("1234", "12345"));
        assertEquals("-", enter("12345", "12345"));
        assertEquals("-", enter("", "0000"));
        assertEquals("-", enter(null, "0000"));
        assertEquals("*", enter("1234", "123"));
        // In mode 1 only the new-PIN listener is called, with the four digits entered, and the
        // dots are cleared.
        pad.setMode(1);
        assertEquals("9876", enter("9876", "9876"));
    }
}
