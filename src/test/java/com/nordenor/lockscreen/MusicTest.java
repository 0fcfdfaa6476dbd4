/*
 * Tests the lock screen's music panel against a fake player. lock builds a media controller whose
 * system side is a dynamic proxy that records media key events into keys, registers it with the
 * shadow session manager, optionally grants the listener setting, then locks and keeps the lock
 * screen window in w. Tests push metadata and playback state through the shadow controller's
 * callbacks, idle, then read the window's views. lock must run before state, shows or any click,
 * since they all use player and w.
 */
package com.nordenor.lockscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenor.lockscreen.service.RemoteControllerService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /**
     * Each media button event sent to the player is stored as action * 1000 + key code, so a key
     * down stays the bare key code and a key up adds 1000; with KEYCODE_MEDIA_PAUSE 127 that gives
     * 127 then 1127.
     */
    List<Integer> keys = new ArrayList<>();
    MediaController player;
    View w;

    // The system's media session side: one active player.
    void lock(boolean musicOn) throws Exception {
        // Every other call on the proxy answers by return type: 2 for long, true for boolean, 0
        // for int and null otherwise, so the controller can be built and queried without a real
        // session.
        ISessionController c = (ISessionController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ISessionController.class}, (p, m, a) -> {
                    // Only sendMediaButton is recorded; its second argument is the key event.
                    if (m.getName().equals("sendMediaButton") && a[1] instanceof KeyEvent k) {
                        keys.add(k.getAction() * 1000 + k.getKeyCode());
                    }
                    Class<?> r = m.getReturnType();
                    return r == long.class ? 2L : r == boolean.class ? (Object) true : r == int.class ? 0 : null;
                });
        player = new MediaController(TestApp.app(), new MediaSession.Token(Process.myUid(), c));
        // Registering the controller here makes it the one active session that the lock screen
        // finds.
        shadowOf((MediaSessionManager) TestApp.app().getSystemService(Context.MEDIA_SESSION_SERVICE))
                .addController(player);
        // The listener grant must come before locking for the first test, because the second test
        // shows that without it no callback is registered.
        if (musicOn) {
            enable();
        }
        TestApp.lockScreen();
        w = TestApp.lockScreenWindow();
    }

    static void enable() {
        // Stores RemoteControllerService as the only enabled notification listener, replacing any
        // value already in the setting.
        Settings.Secure.putString(TestApp.app().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(TestApp.app(), RemoteControllerService.class).flattenToString());
    }

    void state(int s) {
        // The state is built at position 0 with speed 1; idling afterwards lets the lock screen's
        // posted view updates run before shows reads them.
        shadowOf(player).executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(s, 0, 1).build());
        TestApp.idle();
    }

    /**
     * While playing, the music layout is visible and the clock layout invisible, and the play
     * button shows the pause icon; when not playing, all three are reversed.
     */
    void shows(boolean playing) {
        assertEquals(playing ? View.VISIBLE : View.INVISIBLE, w.findViewById(R.id.myLayoutMusic).getVisibility());
        assertEquals(playing ? View.INVISIBLE : View.VISIBLE, w.findViewById(R.id.myLayoutHour).getVisibility());
        assertEquals(playing ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_white_48dp,
                shadowOf(((ImageView) w.findViewById(R.id.myImageButtonPlay)).getDrawable()).getCreatedFromResId());
    }

    // Metadata and play state show; the buttons send media keys.
    @Test
    public void musicControlsFollowPlayerAndSendKeys() throws Exception {
        lock(true);
        Bitmap art = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
        shadowOf(player).executeOnMetadataChanged(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Singer")
                .putBitmap(MediaMetadata.METADATA_KEY_ART, art).build());
        TestApp.idle();
        assertEquals("Song", ((TextView) w.findViewById(R.id.myTextVieSongTitle)).getText().toString());
        assertEquals("Singer", ((TextView) w.findViewById(R.id.myTextVieArtist)).getText().toString());
        assertTrue(art.sameAs(((BitmapDrawable) ((ImageView) w.findViewById(R.id.myImageViewAtwork)).getDrawable()).getBitmap()));
        // No playback state has been sent yet, so the panel still shows the clock and the play
        // icon.
        shows(false);
        state(PlaybackState.STATE_PLAYING);
        shows(true);
        // Play is clicked at both ends: first while playing, which sends pause, and last after the
        // pause, which sends play.
        for (int id : new int[] {R.id.myImageButtonPlay, R.id.myImageButtonNext, R.id.myImageButtonPre,
                R.id.myImageButtonPlay}) {
            w.findViewById(id).performClick();
        }
        // The pairs are pause (127), next (87), previous (88) and play (126), each as down then
        // up.
        assertEquals(List.of(127, 1127, 87, 1087, 88, 1088, 126, 1126), keys);
        // The clicks only send keys, and the proxy never reports a state back, so the view still
        // shows playing.
        shows(true);
        state(PlaybackState.STATE_STOPPED);
        shows(false);
    }

    // Turning music on in the system settings reaches the running lock screen.
    @Test
    public void enablingMusicRegistersTheRunningLockScreen() throws Exception {
        lock(false);
        // Without the listener grant the lock screen registers no callback on the player.
        assertTrue(shadowOf(player).getCallbacks().isEmpty());
        enable();
        // Launching again after the grant is what lets the lock screen pick up the change, and the
        // state below then reaches it.
        TestApp.launch();
        TestApp.idle();
        state(PlaybackState.STATE_PLAYING);
        shows(true);
    }
}
