/*
 * Robolectric end-to-end tests of the lock screen. Each test brings up the lock window through the
 * TestApp helpers, keeps its root in w, and drives it with clicks, broadcasts, changes to the
 * telephony shadow and looper idling. It then checks views, stored DeviceUtils settings and system
 * state. The local helpers find views by id or by resource name, send a broadcast and drain the
 * looper, and pop the next started activity. Settings are written through DeviceUtils before a
 * lock or relock, because the screen reads them when it locks.
 */
package com.nordenor.lockscreen;

import static org.junit.Assert.*;
import static com.nordenor.lockscreen.TestApp.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.*;

import com.nordenor.lockscreen.util.DeviceUtils;

import java.io.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    final Context app = app();
    /**
     * The lock screen's root view. It is set by lock or directly by a test, and every view lookup
     * and the shown check use it.
     */
    View w;

    <T extends View> T v(int id) {
        return w.findViewById(id);
    }

    /**
     * Resolves an id from its resource name, for numbered views such as the signal dots and PIN
     * keys whose names are built from strings.
     */
    View v(String name) {
        return v(app.getResources().getIdentifier(name, "id", app.getPackageName()));
    }

    String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /**
     * Idling after the broadcast lets the receivers run before the caller asserts.
     */
    void send(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    // with a PIN: passcode on, then the next screen off (LOCK_ACTION)
    Service lock(String pin) throws Exception {
        // The service comes up first without a PIN. The PIN and passcode flag are stored
        // afterwards, and LOCK_ACTION makes the running service lock again with them in place.
        Service s = lockScreen();
        if (pin != null) {
            DeviceUtils.setPin(app, pin);
            DeviceUtils.setPinEnabled(app, true);
            send("com.nordenor.lockscreen.service.LOCK_ACTION");
        }
        w = lockScreenWindow();
        return s;
    }

    boolean shown() {
        // The window counts as shown while the window manager shadow still lists w among its added
        // views.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE)))
                .getViews().contains(w);
    }

    Intent next() {
        // Pops the next recorded activity start, or gives null when none is left, so each call
        // consumes one record.
        return shadowOf(app()).getNextStartedActivity();
    }

    Activity empty() {
        // Builds EmptyScreenActivity from the intent the receiver started, so a test can later
        // check that unlocking finishes it.
        return Robolectric.buildActivity(EmptyScreenActivity.class, next()).setup().get();
    }

    @Test // screen off shows the lock and EmptyScreenActivity, not with lock off or in a call;
    // the service's end takes the window, observers and phone listeners away
    public void screenOff() throws Exception {
        Activity main = launch();
        startNextService();
        registerMusicService();
        // The first click turns locking off, so the following screen off starts nothing. The
        // second click turns it back on.
        main.findViewById(R.id.myLyoutEnable).performClick();
        send(Intent.ACTION_SCREEN_OFF);
        assertNull(next());
        main.findViewById(R.id.myLyoutEnable).performClick();
        // With the stored in-call flag set, screen off again starts no activity.
        DeviceUtils.setInCall(app, true);
        send(Intent.ACTION_SCREEN_OFF);
        assertNull(next());
        DeviceUtils.setInCall(app, false);
        send(Intent.ACTION_SCREEN_OFF);
        Intent e = next();
        assertEquals(EmptyScreenActivity.class.getName(), e.getComponent().getClassName());
        assertTrue((e.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Only the third screen off, with lock on and no call, starts EmptyScreenActivity with
        // NEW_TASK and leads to the lock window.
        Service s = startNextService();
        w = lockScreenWindow();
        assertTrue(shown());
        // Destroying the service must remove the window, the settings observers and the
        // phone-state listener. A ringing call afterwards therefore leaves the in-call flag false.
        s.onDestroy();
        assertFalse(shown());
        for (String uri : new String[] {"content://settings/system", "content://settings/system/accelerometer_rotation"}) {
            assertTrue(shadowOf(app.getContentResolver()).getContentObservers(android.net.Uri.parse(uri)).isEmpty());
        }
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "1");
        assertFalse(DeviceUtils.isInCall(app));
    }

    void clock(long t0, String p) {
        // Builds "time [am/pm] date", adding the am/pm part only when its view is visible.
        String got = text(R.id.myTextViewHour) + (v(R.id.myTextViewAm).getVisibility() == View.VISIBLE
                ? " " + text(R.id.myTextViewAm) : "") + " " + text(R.id.myTextViewDate);
        SimpleDateFormat f = new SimpleDateFormat(p + " EEEE, MMMM d", Locale.US);
        // Either the time captured before the action or the current time is accepted, so a minute
        // rolling over during the test does not fail it.
        assertTrue(got, got.equals(f.format(new Date(t0))) || got.equals(f.format(new Date())));
    }

    int dots() {
        int n = 0;
        // Counts how many of the five dot images currently show the filled dot drawable.
        for (int i = 1; i <= 5; i++) {
            n += shadowOf(((ImageView) v("myImageViewDot" + i)).getDrawable()).getCreatedFromResId()
                    == R.drawable.bg_circle_dot ? 1 : 0;
        }
        return n;
    }

    SignalStrength gsm(int asu) {
        // An anonymous SignalStrength that overrides only the GSM value, given in asu.
        return new SignalStrength() {
            public int getGsmSignalStrength() {
                return asu;
            }
        };
    }

    void battery(int level, int status, int plugged) {
        // Scale is fixed at 200, so the shown percent is level*100/200: 80 gives 40% and 130 gives
        // 65%. The broadcast is sticky, so receivers registered later still get it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("scale", 200).putExtra("status", status).putExtra("plugged", plugged));
        idle();
    }

    @Test // clock by 24-hour setting and time tick, date, carrier, signal dots, battery
    public void homePage() throws Exception {
        long t0 = System.currentTimeMillis();
        Service s = lock(null);
        clock(t0, "HH:mm");
        // Clicking the time-format card in the main activity turns 24-hour off, and the next time
        // tick redraws the clock in 12-hour form with am/pm.
        launch().findViewById(R.id.cardViewTimeFormat).performClick();
        t0 = System.currentTimeMillis();
        send(Intent.ACTION_TIME_TICK);
        clock(t0, "hh:mm a");
        TelephonyManager tm = (TelephonyManager) s.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperatorName("Nordnet");
        shadowOf(tm).setSignalStrength(gsm(15));
        assertEquals("Nordnet", text(R.id.myTextViewCarrierName));
        // asu 15 gives three of five dots, 31 gives all five, and a null strength gives none along
        // with the "No Service" label.
        assertEquals(3, dots());
        shadowOf(tm).setSignalStrength(gsm(31)); // the strongest signal fills all five
        assertEquals(5, dots());
        shadowOf(tm).setSignalStrength(null);
        assertEquals("No Service", text(R.id.myTextViewCarrierName));
        assertEquals(0, dots());
        battery(80, 2, 1); // charging, on AC
        assertEquals("40%", text(R.id.myTextViewBateryLevel));
        assertEquals(View.VISIBLE, v(R.id.myImageViewSpark).getVisibility());
        battery(130, 3, 0); // discharging, unplugged
        assertEquals("65%", text(R.id.myTextViewBateryLevel));
        assertEquals(View.GONE, v(R.id.myImageViewSpark).getVisibility());
    }

    void page0() {
        // Page 0 holds the unlock side. Idling lets the pager's page-change handling run.
        this.<ViewPager>v(R.id.myViewPageId).setCurrentItem(0);
        idle();
    }

    @Test // no passcode: swipe to page 0 unlocks and closes EmptyScreenActivity
    public void swipeUnlocks() throws Exception {
        lock(null);
        Activity empty = empty();
        page0();
        assertFalse(shown());
        assertTrue(empty.isFinishing());
    }

    void pin(String p) {
        for (char c : p.toCharArray()) {
            // Key buttons are named myButton followed by the digit.
            v("myButton" + c).performClick();
        }
        // Advances the looper 100 ms so delayed work after the last digit has run.
        idleFor(100);
    }

    @Test // with passcode page 0 is the PIN pad: wrong PIN shakes and clears, right one unlocks
    public void pinUnlocks() throws Exception {
        lock("1234");
        page0();
        assertEquals(View.VISIBLE, v(R.id.myLayoutPassCodeInput).getVisibility());
        pin("5555");
        // A wrong PIN starts one animation on the lock icon and resets the first PIN dot to the
        // empty drawable, while the window stays up.
        assertEquals(1, shadowOf((View) v(R.id.myImageViewLock)).getAnimations().size());
        assertEquals(R.drawable.bg_circle_empty,
                shadowOf(((ImageView) v(R.id.myImageViewPin1)).getDrawable()).getCreatedFromResId());
        assertTrue(shown());
        pin("1234");
        assertFalse(shown());
    }

    @Test // quick controls: Wi-Fi, Bluetooth, flash, rotation, ringer, brightness, volume
    public void quickControls() throws Exception {
        ContentResolver cr = app.getContentResolver();
        // Rotation starts off, so one button click must turn the setting to 1.
        Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0);
        Service s = lock(null);
        empty();
        WifiManager wifi = (WifiManager) s.getSystemService(Context.WIFI_SERVICE);
        boolean on = wifi.isWifiEnabled();
        v(R.id.myToogleWifi).performClick();
        assertEquals(!on, wifi.isWifiEnabled());
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        on = bt.isEnabled();
        v(R.id.myToogleBluetooth).performClick();
        assertEquals(!on, bt.isEnabled());
        // The first flash click must set torch mode and the second must set it off. The mode is
        // read back from the parameters of Camera.open().
        for (String mode : new String[] {"torch", "off"}) {
            v(R.id.myToogleFlash).performClick();
            idle();
            assertEquals(mode, Camera.open().getParameters().getFlashMode());
        }
        v(R.id.myScreenRotationButton).performClick();
        assertEquals(1, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION));
        AudioManager audio = (AudioManager) s.getSystemService(Context.AUDIO_SERVICE);
        // Three clicks step the ringer through silent, vibrate and back to normal, in that order.
        for (int m : new int[] {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE,
                AudioManager.RINGER_MODE_NORMAL}) {
            v(R.id.myDeviceModeButton).performClick();
            assertEquals(m, audio.getRingerMode());
        }
        this.<SeekBar>v(R.id.mySeekBar).setProgress(42);
        // Brightness progress is written straight into the system setting, so 42 stays 42. Volume
        // progress becomes the music stream volume.
        assertEquals(42, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
        this.<SeekBar>v(R.id.mySeekBarVolume).setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    static int px(ImageView iv) {
        // Gives the top-left pixel of a bitmap drawable, or 0 for any other drawable, to tell
        // which image is loaded.
        return iv.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(0, 0) : 0;
    }

    static boolean await(BooleanSupplier done) throws Exception {
        // Polls up to 200 times, sleeping 10 ms and advancing the looper 50 ms each round, so
        // results posted from other threads get delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idleFor(50);
        }
        return done.getAsBoolean();
    }

    @Test // bundled wallpaper by index or custom file; blurred copy fades in with the PIN page
    public void wallpaper() throws Exception {
        // The index is zero-based, so 6 selects wallpaper_07.
        DeviceUtils.setWallpaperIndex(app, 6);
        lock("1234");
        int want = BitmapFactory.decodeResource(app.getResources(), R.drawable.wallpaper_07).getPixel(0, 0);
        ImageView bg = v(R.id.myImageViewBg), blur = v(R.id.myImageViewBlur);
        assertTrue(await(() -> px(bg) == want));
        assertEquals(View.VISIBLE, blur.getVisibility());
        // On the home page the blurred copy is visible but fully transparent.
        assertEquals(0f, blur.getAlpha(), 0);
        // the second lock (LOCK_ACTION) keeps the wallpaper and its blurred copy drawn whole
        assertEquals(1f, bg.getAlpha(), 0);
        assertEquals(255, bg.getImageAlpha());
        assertEquals(255, blur.getImageAlpha());
        assertTrue(await(() -> blur.getDrawable().getClass() == BitmapDrawable.class));
        // The blurred bitmap is scaled to the view's width, and its first pixel matches the source
        // wallpaper's.
        assertEquals(blur.getWidth(), ((BitmapDrawable) blur.getDrawable()).getBitmap().getWidth());
        assertEquals(want, px(blur));
        ViewPager pager = v(R.id.myViewPageId);
        pager.beginFakeDrag();
        pager.fakeDragBy(pager.getWidth() / 4f);
        // Dragging a quarter of the pager width toward the PIN page raises the blur alpha to 0.25,
        // so alpha follows the swipe fraction.
        assertEquals(0.25f, blur.getAlpha(), 0.01f);
        pager.endFakeDrag();
        File f = new File(app.getFilesDir(), "w.png");
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF123456);
        b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
        DeviceUtils.setCustomWallpaper(app, true);
        DeviceUtils.setWallpaperPath(app, f.getPath());
        // Once the custom flag and path are stored, the next LOCK_ACTION loads the file, and its
        // solid colour proves the custom image replaced the bundled one.
        send("com.nordenor.lockscreen.service.LOCK_ACTION");
        assertTrue(await(() -> px(bg) == 0xFF123456));
    }

    @Test // ringing hides the lock after 1 s, closes EmptyScreenActivity; idle shows it again
    public void calls() throws Exception {
        Service s = lock(null);
        Activity empty = empty();
        while (next() != null) ;
        TelephonyManager tm = (TelephonyManager) s.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "1");
        // At 900 ms the window is still visible, and by 1100 ms it is gone, which brackets the 1 s
        // delay.
        idleFor(900);
        assertEquals(View.VISIBLE, w.getVisibility());
        idleFor(200);
        assertEquals(View.GONE, w.getVisibility());
        assertTrue(empty.isFinishing());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        idle();
        // Going back to idle makes the window visible again and starts a fresh
        // EmptyScreenActivity.
        assertEquals(View.VISIBLE, w.getVisibility());
        assertEquals(EmptyScreenActivity.class.getName(), next().getComponent().getClassName());
    }
}
