/*
 * Tests how the lock screen lists notifications, opens them, and filters them. lock launches the
 * app, stores PIN 1234, sets the passcode flag, turns the screen off, keeps the lock window and
 * builds a NotificationService. post feeds notifications straight into that listener's
 * onNotificationPosted. The helpers list and titles force a layout of the RecyclerView so its
 * children can be read. The last test binds NotificationAdapter by hand without a lock screen.
 */
package com.nordenor.lockscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.nordenor.lockscreen.adapter.NotificationAdapter;
import com.nordenor.lockscreen.model.NotificationModel;
import com.nordenor.lockscreen.service.NotificationService;
import com.nordenor.lockscreen.util.CommonUtils;
import com.nordenor.lockscreen.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    Application app = TestApp.app();
    NotificationService listener;
    View window;

    /**
     * The order matters: the PIN and passcode flag are stored before the screen turns off, so the
     * lock screen created then sees them.
     */
    void lock(boolean pin) throws Exception {
        TestApp.launch();
        DeviceUtils.setPin(app, "1234");
        DeviceUtils.setPasscodeEnabled(app, pin);
        TestApp.screenOff();
        window = TestApp.lockScreenWindow();
        listener = Robolectric.buildService(NotificationService.class).create().get();
    }

    /**
     * Builds a notification on channel "c" whose content text is the title plus " text" and whose
     * immutable content intent starts an activity with action "open." plus the title. flags are
     * ORed into the built flags, so FLAG_ONGOING_EVENT can be added, and large replaces the large
     * icon, with null meaning none.
     */
    void post(String pkg, String title, int flags, Bitmap large) {
        Notification n = new Notification.Builder(app, "c").setContentTitle(title)
                .setContentText(title + " text").setContentIntent(PendingIntent.getActivity(app, 0,
                        new Intent("open." + title), PendingIntent.FLAG_IMMUTABLE)).build();
        n.flags |= flags;
        n.largeIcon = large;
        listener.onNotificationPosted(sbn(pkg, n));
        // Idling lets the listener's hand-off to the lock screen run before the list is read.
        TestApp.idle();
    }

    static StatusBarNotification sbn(String pkg, Notification n) {
        // Uses id 1, no tag, uid 0, the current user and the current time as post time, so two
        // posts from one package share the same key.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null,
                System.currentTimeMillis());
    }

    RecyclerView list() {
        RecyclerView rv = window.findViewById(R.id.myRecycleView);
        // ORing the size with EXACTLY builds an exact measure spec of 1080 by 1920. Without this
        // measure and layout pass the RecyclerView has created no children, and getChildCount
        // would be 0.
        rv.measure(1080 | View.MeasureSpec.EXACTLY, 1920 | View.MeasureSpec.EXACTLY);
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    Bitmap icon(View item) {
        // The icon is read back as the source bitmap of the RoundedDrawable, so tests can compare
        // it with the bitmap they supplied.
        return ((RoundedDrawable) ((ImageView) item.findViewById(R.id.myImageViewIcon)).getDrawable()).getSourceBitmap();
    }

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Returns only the titles of the children that fit in the 1920 pixel high layout, listed from
     * top to bottom.
     */
    List<String> titles() {
        RecyclerView rv = list();
        List<String> t = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            t.add(text(rv.getChildAt(i), R.id.myTextViewTitle));
        }
        return t;
    }

    /**
     * Installs a package labelled with its name plus " app", for example "a.chat app". Packages
     * not installed this way count as unknown to the list.
     */
    void install(String pkg) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = pkg + " app";
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    // A posted notification is listed; a tap unlocks and sends its contentIntent.
    @Test
    public void postedNotificationIsListedAndTapOpensIt() throws Exception {
        lock(false);
        install("a.chat");
        Bitmap icon = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
        shadowOf(app.getPackageManager()).setApplicationIcon("a.chat",
                new BitmapDrawable(app.getResources(), icon));
        post("a.chat", "Hi", 0, null);
        View item = list().getChildAt(0);
        assertEquals("a.chat app", text(item, R.id.myTextViewAppName));
        assertEquals("Hi", text(item, R.id.myTextViewTitle));
        assertEquals("Hi text", text(item, R.id.myTextViewDes));
        assertEquals("Just now", text(item, R.id.myTextViewTime));
        // assertSame checks that the bitmap set as the application icon reaches the item
        // unchanged.
        assertSame(icon, icon(item));
        item.findViewById(R.id.myLayourRoot).performClick();
        TestApp.idle();
        // The tap first unlocks, which removes the lock window and sends a broadcast whose action
        // ends in UNLOCK_ACTION, and then starts the notification's content intent.
        assertFalse(window.isAttachedToWindow());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(sent.get(sent.size() - 1).getAction().endsWith("UNLOCK_ACTION"));
        assertEquals("open.Hi", shadowOf(app).getNextStartedActivity().getAction());
    }

    // A swipe with the passcode on goes to the PIN page; the right PIN opens it.
    @Test
    public void swipeWithPasscodeOpensAfterPin() throws Exception {
        lock(true);
        install("a.mail");
        post("a.mail", "Mail", 0, null);
        RecyclerView rv = list();
        // The swipe runs along the vertical middle of the first item.
        float y = rv.getChildAt(0).getBottom() / 2f;
        // Moves right to left from 900 to 50 in steps 10 ms apart. The action is 0 (down) for the
        // first point, 1 (up) for the last and 2 (move) for the rest.
        float[] xs = {900, 880, 700, 300, 50};
        for (int i = 0; i < xs.length; i++) {
            int a = i == 0 ? 0 : i == xs.length - 1 ? 1 : 2;
            rv.dispatchTouchEvent(android.view.MotionEvent.obtain(0, i * 10, a, xs[i], y, 0));
        }
        // Advancing 1000 ms lets the swipe and page change animations finish.
        TestApp.idleFor(1000);
        // With the passcode on, the swipe shows page 0 of the view pager and does not open the
        // notification; the window stays attached.
        assertEquals(0, ((android.support.v4.view.ViewPager) window.findViewById(R.id.myViewPageId)).getCurrentItem());
        assertNull(shadowOf(app).peekNextStartedActivity().getAction());
        assertTrue(window.isAttachedToWindow());
        // Entering 1, 2, 3, 4 matches the PIN stored in lock, so the lock window goes away and the
        // pending content intent is started.
        for (int id : new int[] {R.id.myButton1, R.id.myButton2, R.id.myButton3, R.id.myButton4}) {
            window.findViewById(id).performClick();
        }
        TestApp.idleFor(200);
        assertFalse(window.isAttachedToWindow());
        assertEquals("open.Mail", shadowOf(app).getNextStartedActivity().getAction());
    }

    // Rules: one per app, newest first; only clearable ones from known apps, not forged by another
    // app; removal; icon bytes; a tap on one without contentIntent just unlocks.
    @Test
    public void listKeepsOnePerKnownAppNewestFirst() throws Exception {
        lock(false);
        for (String p : new String[] {"a.a", "a.b", "a.c"}) {
            install(p);
        }
        // A1, B1 and A2 are posted in that order. A2 replaces A1 and moves to the top, so the list
        // becomes A2 then B1. C is dropped because it is ongoing, and X is dropped because no.such
        // is not installed.
        post("a.a", "A1", 0, null);
        post("a.b", "B1", 0, Bitmap.createBitmap(7, 4, Bitmap.Config.ARGB_8888));
        // B1 is newest at this point, and its own 7 by 4 large icon is shown rather than an app
        // icon.
        assertEquals(7, icon(list().getChildAt(0)).getWidth());
        post("a.a", "A2", 0, null);
        post("a.c", "C", Notification.FLAG_ONGOING_EVENT, null);
        post("no.such", "X", 0, null);
        assertEquals(List.of("A2", "B1"), titles());
        NotificationModel forged = new NotificationModel();
        forged.packageName = "a.c";
        forged.title = "F";
        forged.type = 1;
        install("other.app");
        // Sent from the other package's context, a broadcast with the service's action and a model
        // that claims a.c must leave the list unchanged.
        app.createPackageContext("other.app", 0).sendBroadcast(
                new Intent("com.nordenor.lockscreen.service.ACTION_NOTIFICATION").putExtra("NOTI", forged));
        TestApp.idle();
        assertEquals(List.of("A2", "B1"), titles());
        // Removal matches by package, so an empty notification for a.a removes A2.
        listener.onNotificationRemoved(sbn("a.a", new Notification()));
        TestApp.idle();
        assertEquals(List.of("B1"), titles());
        // This notification has no content intent; a tap on it still removes the lock window.
        listener.onNotificationPosted(sbn("a.a", new Notification.Builder(app, "c").setContentTitle("N").build()));
        TestApp.idle();
        list().getChildAt(0).findViewById(R.id.myLayourRoot).performClick();
        TestApp.idle();
        assertFalse(window.isAttachedToWindow());
    }

    // Rules: the adapter's "time ago" and its fallback icon for an unknown package.
    @Test
    public void adapterFormatsTimeAgoAndFallsBackToDefaultIcon() {
        // Each offset is a bit past a boundary so the test clock cannot slip below it. For
        // example, m + 1000 is 61 s and reads "1 minute ago". 25 hours, and a time one hour in the
        // future (-h), both fall back to CommonUtils.formatDate of the item's time.
        long now = System.currentTimeMillis(), m = 60000, h = 60 * m;
        long[] ago = {0, m + 1000, 5 * m + 1000, h + 1000, 3 * h + 1000, 25 * h, -h};
        String[] want = {"Just now", "1 minute ago", "5 minutes ago", "1 hour ago", "3 hours ago",
                CommonUtils.formatDate(new Date(now - 25 * h)), CommonUtils.formatDate(new Date(now + h))};
        List<NotificationModel> models = new ArrayList<>();
        NotificationAdapter adapter = new NotificationAdapter(app, models);
        // One holder is bound again and again, so each pass checks the text the adapter writes on
        // rebinding.
        var holder = adapter.createHolder(new FrameLayout(app), 0);
        for (int i = 0; i < ago.length; i++) {
            NotificationModel n = new NotificationModel();
            n.packageName = "no.such";
            n.time = now - ago[i];
            models.add(n);
            adapter.bindHolder(holder, i);
            assertEquals(want[i], holder.timeView.getText().toString());
        }
        // For the unknown package no.such the adapter shows ic_account_circle_grey600_48dp,
        // checked pixel by pixel against the decoded resource.
        assertTrue(BitmapFactory.decodeResource(app.getResources(),
                R.drawable.ic_account_circle_grey600_48dp).sameAs(icon(holder.itemView)));
    }
}
