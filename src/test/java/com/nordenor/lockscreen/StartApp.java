/*
 * Launches the app under Robolectric through the same TestApp helpers the tests use, then prints
 * each screen as an indented text tree. The tree has one line per visible label and one per switch
 * state. The two prints must stay in this order, because the screen-off step starts the service
 * that the launch queued.
 */
package com.nordenor.lockscreen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (left out of the test run): opens the manifest's launcher activity
 * as the phone does and prints its screen, then plays the system's part (creating the started
 * service, turning the screen off) and prints the lock screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // TestApp.launch resolves the launcher through the package manager, so this follows
        // whatever activity the manifest marks as the launcher.
        Activity activity = TestApp.launch();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");

        // Must come after the launch, because screenOff first takes the service start request that
        // the launch queued.
        TestApp.screenOff();
        System.out.println("== lock screen (the service's window)");
        print(TestApp.lockScreenWindow(), "");
    }

    private static void print(View view, String indent) {
        // A hidden view returns before its children are visited, so a whole hidden subtree prints
        // nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton extends TextView, so it is tested first; otherwise a switch would print
        // its label instead of its on/off state.
        if (view instanceof CompoundButton) {
            System.out.println(indent + "[" + (((CompoundButton) view).isChecked() ? "on" : "off") + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level adds two spaces, so a view three groups below the root is printed
                // after six spaces.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
