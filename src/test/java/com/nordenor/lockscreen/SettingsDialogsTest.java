/*
 * Tests the wallpaper and screen timeout dialogs of MainActivity. setUp launches the activity and
 * registers Media under the authority "media". choose opens the wallpaper list and picks an entry,
 * which starts a picture source for result. crop then replays that source's OK, runs the real
 * CropImageActivity on the intent MainActivity starts, and returns its result to MainActivity.
 * Each test reads the outcome from the latest toast and the stored wallpaper settings.
 */
package com.nordenor.lockscreen;

import static com.nordenor.lockscreen.util.DeviceUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.RadioButton;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {
    private static final String T = Settings.System.SCREEN_OFF_TIMEOUT;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        a = (MainActivity) TestApp.launch();
        // Without a provider under this authority, calls MediaStore makes during the camera flow
        // would find nothing.
        Robolectric.setupContentProvider(Media.class, "media");
    }

    // The system's media store: startActivity has it scan the camera's file:// output.
    static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        public Bundle call(String m, String a, Bundle e) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(a)));
            return b;
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private Dialog open(int row) {
        a.findViewById(row).performClick();
        TestApp.idle();
        return ShadowDialog.getLatestDialog();
    }

    private IntentForResult choose(int item) {
        ((AlertDialog) open(R.id.cardViewChangeWallpaper)).getListView().performItemClick(null, item, item);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    // Plays the picture source's OK, runs the cropper, hands its result back.
    private String crop(IntentForResult source, Intent data) {
        // The source's result must come first; it makes MainActivity start the cropper for result,
        // which the next line takes.
        shadowOf(a).receiveResult(source.intent, Activity.RESULT_OK, data);
        Intent in = shadowOf(a).getNextStartedActivityForResult().intent;
        Activity c = Robolectric.buildActivity(CropImageActivity.class, in).setup().get();
        // The cropper's own result code and data are returned to MainActivity, and the toast it
        // shows is read after idling.
        shadowOf(a).receiveResult(in, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        TestApp.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void jpeg(File f) throws Exception {
        // Writes a real 40 by 30 JPEG at quality 90 so the cropper has a decodable image.
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
    }

    private static File out(IntentForResult cam) {
        // The camera intent names its output file through EXTRA_OUTPUT, and the test writes the
        // picture there.
        return new File(((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    private int timeout() {
        // -1 is returned when the timeout has not been set.
        return Settings.System.getInt(a.getContentResolver(), T, -1);
    }

    // A camera picture is cropped and stored as custom wallpaper, also when the settings
    // screen was recreated while the camera was open; a missing one is not.
    @Test
    public void cameraPicture() throws Exception {
        IntentForResult cam = choose(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        jpeg(out(cam));
        Bundle state = new Bundle();
        // Saving the state and building a new MainActivity from it imitates recreation while the
        // camera is open. The old request cam is then answered on the new activity.
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(a, state);
        a = Robolectric.buildActivity(MainActivity.class, a.getIntent()).setup(state).get();
        // The camera's result carries no data, because the picture is already in the output file.
        assertEquals("Successful", crop(cam, null));
        assertTrue(isCustomWallpaper(a) && new File(getCustomWallpaperPath(a)).isFile());
        setCustomWallpaper(a, false);
        cam = choose(1);
        // Deleting the output file before the result arrives makes the crop fail, and the custom
        // wallpaper flag stays off after being reset.
        out(cam).delete();
        assertEquals("Unsuccessful", crop(cam, null));
        assertFalse(isCustomWallpaper(a));
    }

    // A gallery pick (ACTION_PICK in a chooser) is cropped and stored; the picked file stays.
    @Test
    public void galleryPicture() throws Exception {
        IntentForResult g = choose(2);
        Intent pick = g.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        File f = new File(a.getCacheDir(), "p.jpg");
        jpeg(f);
        assertEquals("Successful", crop(g, new Intent().setData(Uri.fromFile(f))));
        // The picked file is still there after cropping, so the flow does not delete its input.
        assertTrue(f.isFile());
        assertTrue(isCustomWallpaper(a));
    }

    // Timeout dialog and its table: the current timeout's radio is checked, each radio writes its value,
    // an unlisted value is kept; Cancel closes.
    @Test
    public void timeoutDialog() {
        int[] ids = {R.id.myRadio15Secs, R.id.myRadio30Secs, R.id.myRadio1Mins, R.id.myRadio2Mins,
                R.id.myRadio5Mins, R.id.myRadio10Mins, R.id.myRadio30Mins};
        // Same order as ids: ms[i] is the timeout in milliseconds for the radio ids[i].
        int[] ms = {15000, 30000, 60000, 120000, 300000, 600000, 1800000};
        // Passes 0 to 6 set each listed value. Pass 7 sets 45000, which no radio matches, so none
        // is checked and the value is read back unchanged.
        for (int i = 0; i < 8; i++) {
            Settings.System.putInt(a.getContentResolver(), T, i < 7 ? ms[i] : 45000);
            Dialog d = open(R.id.cardViewTimeLock);
            assertTrue(i == 7 || ((RadioButton) d.findViewById(ids[i])).isChecked());
            assertEquals(i < 7 ? ms[i] : 45000, timeout());
            // Clicks the radio two places further along, wrapping at 7. For example, pass 5 clicks
            // ids[0] and stores 15000, and pass 7 clicks ids[2] and stores 60000.
            d.findViewById(ids[(i + 2) % 7]).performClick();
            assertEquals(ms[(i + 2) % 7], timeout());
            d.findViewById(R.id.myTextViewCancel).performClick();
            assertFalse(d.isShowing());
        }
    }
}
