/*
 * Holds static helpers that walk the app from its launch to the lock screen inside Robolectric,
 * doing only the system's part at each step. launch builds the real launcher activity.
 * startNextService takes queued start requests off Robolectric's queue one at a time, so calls
 * must follow the order in which the app made them. screenOff chains those helpers in that order,
 * and lockScreenWindow reads what the services added to the window manager. idle and idleFor drain
 * the main looper, which is where posted work, receivers and bind callbacks run.
 */
package com.nordenor.lockscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.nordenor.lockscreen.service.RemoteControllerService;

import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Runs the app as the phone does: the launcher opens the manifest's launcher activity, and where
 * the system has a part (creating a started service, delivering a bind's binder, screen off) this
 * plays it and no more.
 */
public final class TestApp {
    private TestApp() {
    }

    public static Application app() {
        // The Robolectric application that every helper shares, so state queued by one helper is
        // seen by the next.
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the launcher activity from the manifest's launch intent. */
    public static Activity launch() throws Exception {
        // The package manager returns the activity that the manifest declares as MAIN/LAUNCHER, so
        // a manifest without one leaves launch null.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup drives the activity through create, start, post-create, resume and making it
        // visible, as the launcher would.
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Creates and starts the service that the app last asked the system to start. */
    public static Service startNextService() throws Exception {
        // Robolectric hands out queued start requests oldest first and removes each one it
        // returns. Each call therefore consumes one request, and an empty queue gives null.
        Intent intent = shadowOf(app()).getNextStartedService();
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Service.class);
        // Only the service named in the intent is created; startCommand passes flags 0 and start
        // id 1.
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // Work that the service posted in onCreate or onStartCommand runs only when the main
        // looper is drained.
        idle();
        return service;
    }

    /** The system's part of bindService: a bind to RemoteControllerService gets its binder. */
    public static RemoteControllerService registerMusicService() {
        Intent bind = new Intent(app(), RemoteControllerService.class);
        // The service is only created, never started, so it stays off the started-service queue
        // that startNextService reads.
        RemoteControllerService music = Robolectric.buildService(RemoteControllerService.class, bind)
                .create().get();
        // From here on, a bindService call for this component is answered with this service's
        // binder, so this must happen before the app binds.
        shadowOf(app()).setComponentNameAndServiceForBindService(bind.getComponent(), music.onBind(bind));
        return music;
    }

    /**
     * From the app's start to the lock screen: launcher, the started RunningTaskService, screen
     * off, then the LockscreenService that the screen-off receiver started.
     */
    public static Service lockScreen() throws Exception {
        launch();
        return screenOff();
    }

    /**
     * After the launch: the started RunningTaskService, the music service's binder, screen off,
     * then the LockscreenService that the screen-off receiver started.
     */
    public static Service screenOff() throws Exception {
        // Takes the RunningTaskService request queued by the launch, which keeps the screen-off
        // receiver ahead of the LockscreenService request in the queue.
        startNextService();
        registerMusicService();
        // Robolectric delivers the broadcast through the main looper, so the receiver runs only at
        // the next idle.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // By now the receiver has queued the LockscreenService start, which is the next request in
        // the queue.
        return startNextService();
    }

    /** The window that the lock screen service added over everything. */
    public static View lockScreenWindow() {
        // The window manager's shadow records every view added through addView, in the order
        // added.
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        // The last view added is taken as the lock screen. With no views added, the index is -1
        // and get throws.
        return views.get(views.size() - 1);
    }

    public static void idle() {
        // Runs every task that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on, for delayed work such as Picasso's delivery. */
    public static void idleFor(long millis) {
        // Moves the clock in 50 ms steps, so a task posted with a delay by an earlier task can
        // still run within the span. A span that is not a multiple of 50 rounds up: 120 gives
        // three steps, or 150 ms. A span of 0 moves nothing.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
