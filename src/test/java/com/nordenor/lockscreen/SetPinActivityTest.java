/*
 * Tests SetPinActivity in its three modes, started from rows of the settings screen. open clicks a
 * row on the main activity and builds the SetPinActivity from the intent that click started, so
 * the mode chosen by the row is what gets tested. type presses digit buttons found by the resource
 * name "myButton" plus the digit, then advances the clock. The other helpers read the title, the
 * first PIN dot, the shake animation and the vibrator. The PIN state is stored on the app, so a
 * later open or launch sees what earlier steps wrote.
 */
package com.nordenor.lockscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.nordenor.lockscreen.util.DeviceUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class SetPinActivityTest {
    static Activity open(Activity main, int row) {
        main.findViewById(row).performClick();
        return Robolectric.buildActivity(SetPinActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void type(Activity a, String pin) {
        for (char c : pin.toCharArray())
            a.findViewById(a.getResources().getIdentifier("myButton" + c, "id", a.getPackageName())).performClick();
        // Advancing 150 ms runs work the activity posts with a delay after a digit, such as moving
        // to the confirmation step, before the caller checks anything.
        TestApp.idleFor(150);
    }

    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.myTextViewTitle)).getText().toString();
    }

    static boolean dot(Activity a) {
        ImageView v = a.findViewById(R.id.myImageViewPin1);
        // True once the first dot shows bg_circle_dot, which means at least one digit is held in
        // the input.
        return shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.bg_circle_dot;
    }

    static boolean shook(Activity a) {
        ShadowView v = shadowOf((View) a.findViewById(R.id.myLayoutInput));
        // Clearing the animations afterwards lets each check report only the shakes since the
        // previous one.
        boolean s = !v.getAnimations().isEmpty();
        v.clearAnimations();
        return s;
    }

    static boolean vibrating() {
        return shadowOf((Vibrator) TestApp.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /**
     * Sets PIN 1234 from the passcode row: a new PIN, then the confirmation.
     */
    static Activity newPin(Activity main) {
        Activity p = open(main, R.id.myLyoutSetPin);
        type(p, "1234");
        type(p, "1234");
        return p;
    }

    // Passcode row: no PIN -> new PIN + confirmation (MODE 2); with a PIN, MODE 0 flips the passcode
    @Test
    public void passcodeRow() throws Exception {
        Activity main = TestApp.launch();
        Activity p = open(main, R.id.myLyoutSetPin);
        assertEquals("Enter a new PIN", title(p));
        type(p, "1234");
        assertEquals("Confirm the new PIN", title(p));
        // After the first entry the dots are emptied for the confirmation.
        assertFalse(dot(p));
        type(p, "1234");
        assertTrue(p.isFinishing());
        assertEquals("1234", DeviceUtils.getPin(main));
        assertTrue(DeviceUtils.isPinEnabled(main) && DeviceUtils.isLockEnabled(main));
        // Now that a PIN exists, the same row opens in MODE 0, and the right PIN turns the
        // passcode off while keeping the stored PIN.
        type(p = open(main, R.id.myLyoutSetPin), "1234");
        assertTrue(p.isFinishing());
        assertFalse(DeviceUtils.isPinEnabled(main));
        // Turning the lock off from the main screen does not ask for the PIN, because the passcode
        // is off.
        main.findViewById(R.id.myLyoutEnable).performClick();
        assertFalse(DeviceUtils.isLockEnabled(main));
        // In MODE 0 with both the lock and the passcode off, the right PIN turns both back on.
        type(p = open(main, R.id.myLyoutSetPin), "1234");
        assertTrue(DeviceUtils.isPinEnabled(main) && DeviceUtils.isLockEnabled(main));
    }

    // MODE 1: lock row with passcode on checks the PIN; a wrong one shakes, vibrates, clears
    @Test
    public void lockRowWithPasscode() throws Exception {
        Activity main = TestApp.launch();
        newPin(main);
        Activity p = open(main, R.id.myLyoutEnable);
        assertEquals("Enter your PIN", title(p));
        type(p, "1111");
        assertTrue(shook(p) && vibrating());
        // A wrong PIN clears the dots, keeps the activity open and leaves the lock enabled.
        assertFalse(dot(p) || p.isFinishing() || !DeviceUtils.isLockEnabled(main));
        type(p, "1234");
        assertTrue(p.isFinishing());
        assertFalse(DeviceUtils.isLockEnabled(main) || DeviceUtils.isPinEnabled(main));
    }

    // Change PIN row (only with a PIN): old, new, confirm; wrong entries leave the PIN; no vibration when off
    @Test
    public void changePin() throws Exception {
        Activity main = TestApp.launch();
        assertEquals(View.GONE, main.findViewById(R.id.layoutChangePin).getVisibility());
        newPin(main);
        // The change row is shown only on a fresh launch after a PIN exists; the first main
        // activity still has it gone.
        main = TestApp.launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutChangePin).getVisibility());
        // Vibration is turned off before the wrong entry, so the shake comes without vibrating.
        main.findViewById(R.id.myLyoutVibration).performClick();
        Activity p = open(main, R.id.layoutChangePin);
        type(p, "0000");
        assertTrue(shook(p));
        assertFalse(vibrating());
        assertEquals("Enter your PIN", title(p));
        type(p, "1234");
        assertEquals("Enter a new PIN", title(p));
        type(p, "5678");
        // A confirmation that differs shakes and keeps the old PIN. Entering 5678 next is
        // accepted, which shows that the new PIN is still held for the confirmation.
        type(p, "5679");
        assertTrue(shook(p));
        assertEquals("1234", DeviceUtils.getPin(main));
        type(p, "5678");
        assertTrue(p.isFinishing());
        assertEquals("5678", DeviceUtils.getPin(main));
    }

    // Clear empties the dots, Cancel closes without storing
    @Test
    public void clearAndCancel() throws Exception {
        Activity main = TestApp.launch();
        Activity p = open(main, R.id.myLyoutSetPin);
        type(p, "12");
        assertTrue(dot(p));
        p.findViewById(R.id.myTextViewClear).performClick();
        assertFalse(dot(p));
        p.findViewById(R.id.myTextViewCancel).performClick();
        assertTrue(p.isFinishing());
        // An empty string, not null, means no PIN was stored.
        assertEquals("", DeviceUtils.getPin(main));
    }
}
