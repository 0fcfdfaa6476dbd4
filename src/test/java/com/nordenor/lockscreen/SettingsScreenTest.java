/*
 * Tests the rows and switches of MainActivity, the settings screen. setUp launches it fresh for
 * each test. Rows are clicked with an idle so their posted work runs. Results are read from the
 * switches, from the stored settings in DeviceUtils, and from the started activities, services and
 * broadcasts the shadows record. service() and next() each take one entry off a queue, so a test
 * that does not care about an earlier start must consume it first.
 */
package com.nordenor.lockscreen;

import static com.nordenor.lockscreen.util.DeviceUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.nordenor.lockscreen.service.LockscreenService;
import com.nordenor.lockscreen.service.NotificationService;
import com.nordenor.lockscreen.service.RemoteControllerService;
import com.nordenor.lockscreen.service.RunningTaskService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        a = (MainActivity) TestApp.launch();
    }

    private boolean on(int id) {
        // Reads the checked state of a switch or toggle.
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        TestApp.idle();
    }

    private String service() {
        // Returns the class name of the next started service, or null when none is left.
        Intent i = shadowOf(TestApp.app()).getNextStartedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    private Intent sent() {
        List<Intent> b = shadowOf(TestApp.app()).getBroadcastIntents();
        // Returns the most recent broadcast only; earlier ones are not checked.
        return b.get(b.size() - 1);
    }

    private Intent next() {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Checks that the next started activity is SetPinActivity and returns its MODE extra, or -1
     * when the extra is missing.
     */
    private int pinMode() {
        Intent i = next();
        assertEquals(SetPinActivity.class.getName(), i.getComponent().getClassName());
        return i.getIntExtra("MODE", -1);
    }

    private void grant(Class<?> s) {
        // A null class writes an empty listener list, which revokes the grant. onResume is called
        // directly so the activity reads the setting again, as it would on returning from the
        // system settings page.
        Settings.Secure.putString(a.getContentResolver(), "enabled_notification_listeners",
                s == null ? "" : new ComponentName(a, s).flattenToString());
        a.onResume();
    }

    // First start stores defaults (once only), starts RunningTaskService, shows them.
    @Test
    public void firstStartStoresDefaults() throws Exception {
        // The launch in setUp has already queued RunningTaskService.
        assertEquals(RunningTaskService.class.getName(), service());
        assertTrue(isLockEnabled(a) && isVibrationEnabled(a) && is24HourFormat(a));
        assertFalse(isPinEnabled(a) || isCustomWallpaper(a) || isMusicEnabled(a) || !getPin(a).isEmpty());
        assertTrue(on(R.id.switch_enable) && on(R.id.switch_vibration) && on(R.id.myToggle24hour));
        assertFalse(on(R.id.switch_setpin) || on(R.id.switch_notification) || on(R.id.switch_music));
        setLockEnabled(a, false);
        // A relaunch keeps the stored false, so defaults are written on the first start only.
        a = (MainActivity) TestApp.launch();
        assertFalse(on(R.id.switch_enable));
    }

    // Lock row flips the stored lock (screen-off receiver reads it); passcode on asks MODE 1.
    @Test
    public void lockRow() throws Exception {
        // Runs the service queued by the launch, so the screen-off broadcast below reaches a
        // running receiver.
        TestApp.startNextService();
        click(R.id.myLyoutEnable);
        assertFalse(on(R.id.switch_enable) || isLockEnabled(a));
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestApp.idle();
        // With the lock off, turning the screen off starts no service.
        assertNull(service());
        click(R.id.myLyoutEnable);
        assertTrue(on(R.id.switch_enable) && isLockEnabled(a));
        setPinEnabled(a, true);
        // With the passcode on, the lock row does not change the lock itself; it asks for the PIN
        // in MODE 1 and the lock stays on.
        click(R.id.myLyoutEnable);
        assertEquals(1, pinMode());
        assertTrue(isLockEnabled(a));
    }

    // Passcode row: no PIN -> MODE 2, a PIN -> MODE 0.
    @Test
    public void passcodeRow() {
        click(R.id.myLyoutSetPin);
        assertEquals(2, pinMode());
        setPin(a, "1234");
        click(R.id.myLyoutSetPin);
        assertEquals(0, pinMode());
    }

    // Vibration on/off.
    @Test
    public void vibrationRow() {
        click(R.id.myLyoutVibration);
        assertFalse(on(R.id.switch_vibration) || isVibrationEnabled(a));
        click(R.id.myLyoutVibration);
        assertTrue(on(R.id.switch_vibration) && isVibrationEnabled(a));
    }

    // 24-hour clock on/off.
    @Test
    public void hour24Row() {
        click(R.id.cardViewTimeFormat);
        assertFalse(on(R.id.myToggle24hour) || is24HourFormat(a));
        click(R.id.cardViewTimeFormat);
        assertTrue(on(R.id.myToggle24hour) && is24HourFormat(a));
    }

    // Notification row opens the listener settings; the switch shows the grant.
    @Test
    public void notificationRow() {
        click(R.id.myLyoutEnableNotification);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, next().getAction());
        grant(NotificationService.class);
        assertTrue(on(R.id.switch_notification));
    }

    // Music row: same page; a grant change is shown, stored and broadcast.
    @Test
    public void musicRow() {
        click(R.id.myLyoutEnableMusic);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, next().getAction());
        // Grants and then revokes the listener. Each change must flip the switch and the stored
        // music flag, and broadcast ENABLE_MUSIC_ACTION with MUSIC_ON set to match.
        for (boolean g : new boolean[]{true, false}) {
            grant(g ? RemoteControllerService.class : null);
            assertTrue(on(R.id.switch_music) == g && isMusicEnabled(a) == g);
            Intent i = sent();
            assertEquals("com.nordenor.lockscreen.service.ENABLE_MUSIC_ACTION", i.getAction());
            // The default is the opposite of the expected value, so a missing extra fails.
            assertEquals(g, i.getBooleanExtra("MUSIC_ON", !g));
        }
    }

    // Preview starts LockscreenService, or sends LOCK_ACTION while it runs.
    @Test
    public void previewRow() {
        // Consumes the RunningTaskService started at launch.
        service();
        click(R.id.cardViewPreiew);
        assertEquals(LockscreenService.class.getName(), service());
        RunningServiceInfo info = new RunningServiceInfo();
        info.service = new ComponentName(a, LockscreenService.class);
        // Once the ActivityManager lists LockscreenService as running, preview sends LOCK_ACTION
        // instead of starting it again.
        shadowOf(a.getSystemService(ActivityManager.class)).setServices(List.of(info));
        click(R.id.cardViewPreiew);
        assertNull(service());
        assertEquals("com.nordenor.lockscreen.service.LOCK_ACTION", sent().getAction());
    }

    // Policy page loads with progress bar; an error shows the error page; Up closes.
    @Test
    public void privacyPolicy() {
        click(R.id.cardViewPrivacyPolicy);
        Intent i = next();
        assertEquals(PolicyActivity.class.getName(), i.getComponent().getClassName());
        Activity p = Robolectric.buildActivity(PolicyActivity.class, i).setup().get();
        WebView w = p.findViewById(R.id.myWebview);
        View bar = p.findViewById(R.id.myProgressBar);
        String url = shadowOf(w).getLastLoadedUrl();
        assertTrue(url.startsWith("http"));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Reporting an error with code -2 hides the progress bar and loads the bundled error page.
        shadowOf(w).getWebViewClient().onReceivedError(w, -2, "offline", url);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("file:///android_asset/error_page.html", shadowOf(w).getLastLoadedUrl());
        assertTrue(shadowOf(p).clickMenuItem(android.R.id.home));
        assertTrue(p.isFinishing());
    }

    // "More" goes to the ads stand-in and the app goes on.
    @Test
    public void moreRow() {
        click(R.id.myTextViewMore);
        assertFalse(a.isFinishing());
    }

    // Back once warns; a press over 2 s old is forgotten; twice within 2 s leaves.
    @Test
    public void backTwiceLeaves() {
        a.onBackPressed();
        assertEquals(a.getString(R.string.msg_press_back_press_again), ShadowToast.getTextOfLatestToast());
        // Waiting 2100 ms takes the first press past the 2 s window, so the next press only warns
        // again, and a third press at once leaves.
        TestApp.idleFor(2100);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
