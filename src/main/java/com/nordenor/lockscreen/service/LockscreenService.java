/*
 * Draws a full-screen lock screen as a system overlay window and keeps it in step with the device:
 * clock, battery, signal, Wi-Fi, Bluetooth, rotation, brightness, volume, notifications and music
 * playback. onCreate inflates the view, builds a two-page pager (PIN pad on page 0, home on page
 * 1), registers receivers, telephony listeners and settings observers, and binds
 * RemoteControllerService; onDestroy undoes each of these. Broadcasts guarded by the app
 * permission add or remove notifications, re-show or refresh the overlay, and switch music control
 * on. Unlocking removes the window and broadcasts an unlock action, while calls hide the overlay
 * and restore it when the call ends.
 */
package com.nordenor.lockscreen.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nordenor.lockscreen.EmptyScreenActivity;
import com.nordenor.lockscreen.R;
import com.nordenor.lockscreen.component.BateryLayout;
import com.nordenor.lockscreen.component.DeviceModeButton;
import com.nordenor.lockscreen.component.OperatorLayout;
import com.nordenor.lockscreen.component.PassCodeLayout;
import com.nordenor.lockscreen.component.ScreenRotationButton;
import com.nordenor.lockscreen.listener.SoundModeListener;
import com.nordenor.lockscreen.listener.NotificationClickListener;
import com.nordenor.lockscreen.listener.RotationListener;
import com.nordenor.lockscreen.listener.PinResultListener;
import com.nordenor.lockscreen.util.CommonUtils;
import com.nordenor.lockscreen.util.DeviceUtils;
import com.nordenor.lockscreen.adapter.NotificationAdapter;
import com.nordenor.lockscreen.model.NotificationModel;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Started service that offers no binding of its own. Most view fields are filled only when the
 * pager instantiates their page, so code that can run earlier either null-checks them or relies on
 * both pages already existing.
 */
public class LockscreenService extends Service {
    // Held only by this app (signature); the app's own broadcasts need it to reach its receivers
    public static final String BROADCAST_PERMISSION = "com.nordenor.lockscreen.permission.BROADCAST";

    /**
     * Adds and removes lockscreenView; removing a view that is not attached throws, which is why
     * every removeView call here sits in a try block.
     */
    WindowManager windowManager;
    LayoutInflater layoutInflater;
    /**
     * Assigned by VolumeObserver's constructor and again in setupControls; the volume slider and
     * syncVolumeSlider read the music stream through it.
     */
    AudioManager audioManager;
    /**
     * Found on the home page, so it is null until page 1 is instantiated; refreshLockscreen
     * collapses it on every refresh.
     */
    public SlidingUpPanelLayout slidingPanel;
    WifiManager wifiManager;
    private HomePagerAdapter pagerAdapter;
    RecyclerView notificationList;
    private LinearLayoutManager layoutManager;
    NotificationAdapter notificationAdapter;
    /**
     * Shared list behind notificationAdapter. notificationReceiver keeps at most one entry per
     * package, newest at index 0, and changes the list in place before calling
     * notifyDataSetChanged.
     */
    List<NotificationModel> notifications;
    /**
     * Bound when page 0 is instantiated; refreshLockscreen and the page-selected callback call
     * into it without a null check.
     */
    PassCodeLayout passCodeLayout;
    /**
     * Set in onServiceConnected; the music buttons check serviceBound before using it.
     */
    protected RemoteControllerService remoteControllerService;
    AlarmManager alarmManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Ordered Monday first, unlike Calendar's Sunday-first DAY_OF_WEEK constants; getDayName does
     * the translation.
     */
    private final String[] weekdayNames = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday",
            "Sunday"};
    /**
     * Indexed directly by Calendar.MONTH, which starts at 0, so index 0 is January and index 11 is
     * December.
     */
    private final String[] monthNames = new String[]{"January", "February", "March",
            "April", "May", "June", "July", "August", "September", "October",
            "November", "December"};
    /**
     * True between onServiceConnected and onServiceDisconnected; it gates the previous, play and
     * next buttons and the unregisterClient call in onDestroy.
     */
    protected boolean serviceBound = false;
    /**
     * Last known playback state, in RemoteControlClient PLAYSTATE values, set by the remote
     * controller callbacks and by the play button; it picks the play or pause icon and whether the
     * music block or the clock block is shown.
     */
    private int playbackState = RemoteControlClient.PLAYSTATE_STOPPED;
    private boolean hasNextAlarm = false;
    /**
     * Refreshed by updateClock, which the minute tick drives, from getNextAlarmText.
     */
    private String nextAlarmText = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means callers can start this service but cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // -1 marks that no wallpaper has been chosen yet. Index 3 is stored, and updateWallpaper
        // adds one before formatting, so this default resolves to the drawable wallpaper_04.
        if (DeviceUtils.getWallpaperIndex(LockscreenService.this) == -1) {
            DeviceUtils.setWallpaperIndex(LockscreenService.this, 3);
        }

        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (lockscreenView == null) {
            // Inflated with a null parent because the view becomes the root of its own window, not
            // part of an existing layout.
            lockscreenView = (RelativeLayout) layoutInflater.inflate(R.layout.activity_lockscreen, null);
        }

        try {
            // Detaches the view if an earlier start left it attached; when it is not attached the
            // exception is ignored, so addView below always starts from a detached view.
            windowManager.removeView(lockscreenView);
        } catch (Exception e) {

        }

        // Switches off the system keyguard so this overlay is the only lock screen the user sees.
        disableKeyguard();

        // Full-screen overlay window shown above the system lock screen
        lockscreenLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // This assignment replaces the whole flags value given to the constructor, so
        // FLAG_NOT_FOCUSABLE is dropped and FLAG_TRANSLUCENT_STATUS is the only flag left on the
        // window.
        lockscreenLayoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        notifications = new ArrayList<>();
        notificationAdapter = new NotificationAdapter(this, notifications);
        playbackState = RemoteControlClient.PLAYSTATE_STOPPED;
        // Tapping a notification unlocks at once when no passcode is set, and unlockScreen then
        // fires that notification's contentIntent. With a passcode it moves to the PIN page and
        // keeps the notification until the correct PIN unlocks.
        notificationAdapter.setClickListener(new NotificationClickListener() {
            @Override
            public void onNotificationClick(NotificationModel notification) {
                if (!DeviceUtils.isPasscodeEnabled(LockscreenService.this)) {
                    currentNotification = notification;
                    unlockScreen();
                } else {
                    // currentNotification is assigned after the page change because selecting page
                    // 0 clears it in onPageSelected; in the reverse order the notification would
                    // be lost before the PIN is entered.
                    pager.setCurrentItem(0);
                    currentNotification = notification;
                }
            }
        });
        // Null on devices without Bluetooth; setupControls then disables the Bluetooth toggle.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // setupViews runs before addView so that the pager adapter, wallpaper loads and telephony
        // listeners are in place when the window is first laid out; the pages themselves are
        // created by the adapter.
        setupViews();
        windowManager.addView(lockscreenView, lockscreenLayoutParams);

        // Registered before any page exists, which is why its callback null-checks
        // screenRotationButton.
        registerRotationObserver();

        // These two system broadcasts keep the Wi-Fi and Bluetooth toggles in step with changes
        // made outside the lock screen.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Passing BROADCAST_PERMISSION means a sender must hold that permission for its broadcast
        // to reach these receivers.
        registerReceiver(notificationReceiver, new IntentFilter("com.nordenor.lockscreen.service.ACTION_NOTIFICATION"), BROADCAST_PERMISSION, null);
        registerReceiver(lockReceiver, new IntentFilter("com.nordenor.lockscreen.service.LOCK_ACTION"), BROADCAST_PERMISSION, null);
        // ACTION_TIME_TICK arrives once a minute and only to receivers registered in code, so it
        // cannot be moved to the manifest.
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        registerReceiver(musicReceiver, new IntentFilter("com.nordenor.lockscreen.service.ENABLE_MUSIC_ACTION"), BROADCAST_PERMISSION, null);

        // Listens for both the older alarm-changed action and ACTION_NEXT_ALARM_CLOCK_CHANGED; new
        // IntentFilter(filter) copies both actions into the filter that is registered.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.ALARM_CHANGED");
        filter.addAction(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED);
        registerReceiver(alarmChangedReceiver, new IntentFilter(filter));


        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        // BIND_AUTO_CREATE starts RemoteControllerService if it is not running; the connection
        // callback sets remoteControllerService and serviceBound once it is up.
        bindService(new Intent(this, RemoteControllerService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);

        // Watches every Settings.System key, descendants included, and resyncs the volume slider
        // on any change; the observer's constructor also assigns audioManager.
        volumeObserver = new VolumeObserver(this, new Handler());
        getContentResolver().registerContentObserver(
                android.provider.Settings.System.CONTENT_URI, true, volumeObserver);

        // getNextAlarmText returns null while this field is still unset.
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    /**
     * Returns the next alarm as display text. On Lollipop and later it formats the trigger time of
     * AlarmManager.getNextAlarmClock with CommonUtils.formatTime; on older releases it reads the
     * NEXT_ALARM_FORMATTED system setting string. The result is null when alarmManager is unset or
     * when the Lollipop path throws, since the exception is only printed.
     */
    private String getNextAlarmText() {
        String alarmText = null;
        if (alarmManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    AlarmManager.AlarmClockInfo info = alarmManager.getNextAlarmClock();

                    long nextAlarm = 0;
                    if (info != null) {
                        nextAlarm = info.getTriggerTime();
                    }
                    alarmText = CommonUtils.formatTime(new Date(nextAlarm));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                alarmText = android.provider.Settings.System.getString(getContentResolver(),
                        android.provider.Settings.System.NEXT_ALARM_FORMATTED);
            }

        }
        return alarmText;
    }

    BroadcastReceiver alarmChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean alarmSet = intent.getBooleanExtra("alarmSet", false);
        }
    };

    /**
     * Attaches left-swipe handling to notificationList, so it must run after page 1 has created
     * the list. A swipe opens the notification the same way a tap does.
     */
    private void setupNotificationSwipe() {
        // Zero drag directions and LEFT as the only swipe direction: items cannot be reordered and
        // right swipes are ignored.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            Drawable background;
            boolean initiated;

            // Creates the white backdrop once, on the first draw, instead of allocating it on
            // every frame.
            private void init() {
                background = new ColorDrawable(0xFFFFFFFF);
                initiated = true;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The adapter position indexes the adapter's own list. The passcode branch mirrors
                // the tap listener, including setting currentNotification after the page change so
                // onPageSelected does not clear it.
                int position = viewHolder.getAdapterPosition();
                NotificationModel notification = notificationAdapter.getNotifications().get(position);
                if (notification != null) {
                    if (!DeviceUtils.isPasscodeEnabled(LockscreenService.this)) {
                        currentNotification = notification;
                        unlockScreen();
                    } else {
                        pager.setCurrentItem(0);
                        currentNotification = notification;
                    }
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Paints the white backdrop in the gap the item leaves while sliding, then lets
                // the default drawing move the item. dX is negative for a left swipe: with a right
                // edge of 1080 and dX of -300 the rectangle spans x 780 to 1080.
                View itemView = viewHolder.itemView;

                // -1 means the holder is no longer bound to an adapter item, for instance during
                // its removal, so nothing is drawn for it.
                if (viewHolder.getAdapterPosition() == -1) {
                    return;
                }
                if (!initiated) {
                    init();
                }
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(notificationList);
    }

    /**
     * Notification to open once the screen unlocks; null means unlock without launching anything.
     * Taps and swipes set it, and selecting page 0 clears it.
     */
    private NotificationModel currentNotification;
    /**
     * Root of the overlay window. It can be removed and added again many times, and during calls
     * it is hidden rather than removed.
     */
    private RelativeLayout lockscreenView;
    /**
     * Built once in onCreate and reused by lockReceiver whenever it adds the view again.
     */
    private WindowManager.LayoutParams lockscreenLayoutParams;
    private ImageView backgroundImageView;
    private TextView dateText;
    private TextView hourText;
    private TextView amPmText;
    private OperatorLayout operatorLayout;
    private BateryLayout batteryLayout;
    private ToggleButton bluetoothToggle;
    private ToggleButton wifiToggle;
    private ScreenRotationButton screenRotationButton;
    private SeekBar brightnessSeekBar;
    private TextView hourSmallText;
    private ViewPager pager;
    private ImageView blurImageView;
    private LinearLayout musicLayout;
    private TextView songTitleText;
    private TextView artistText;
    private ImageButton playButton;
    private SeekBar volumeSeekBar;
    private ImageView artworkImageView;
    private RelativeLayout hourLayout;
    private RelativeLayout passCodeInputLayout;
    private ImageView lockImageView;
    /**
     * Recreated on every updateClock call so it always holds the current time.
     */
    private Calendar calendar;
    private ToggleButton flashToggle;
    private DeviceModeButton deviceModeButton;
    /**
     * Kept in fields so onDestroy can pass the same listener objects to listen with LISTEN_NONE.
     */
    private SignalStrengthListener signalStrengthListener;
    private CallStateListener callStateListener;

    /**
     * Binds the overlay-level views, installs the two-page adapter, loads the wallpaper and starts
     * the battery and telephony listeners. Views that belong to a page are bound separately when
     * the adapter instantiates that page.
     */
    private void setupViews() {
        backgroundImageView = lockscreenView.findViewById(R.id.myImageViewBg);
        blurImageView = lockscreenView.findViewById(R.id.myImageViewBlur);
        lockImageView = lockscreenView.findViewById(R.id.myImageViewLock);
        hourSmallText = lockscreenView.findViewById(R.id.myTextViewHourSmall);
        operatorLayout = lockscreenView.findViewById(R.id.myOperatorLayout);
        batteryLayout = lockscreenView.findViewById(R.id.myBatteryLayout);
        pager = lockscreenView.findViewById(R.id.myViewPageId);
        pagerAdapter = new HomePagerAdapter();
        pager.setAdapter(pagerAdapter);
        // Starts on the home page; page 0, the PIN page, is reached by swiping.
        pager.setCurrentItem(1);
        backgroundImageView.setAlpha(1.0f);
        updateWallpaper();

        // The blur layer and the lock icon are only used with a passcode. The blur starts fully
        // transparent and fades in as the user swipes toward the PIN page.
        if (DeviceUtils.isPasscodeEnabled(LockscreenService.this)) {
            blurImageView.setVisibility(View.VISIBLE);
            blurImageView.setAlpha(0.0f);
            lockImageView.setVisibility(View.VISIBLE);
        } else {
            blurImageView.setVisibility(View.GONE);
            lockImageView.setVisibility(View.GONE);
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fade the background or blur layer while swiping between the pin page and the home page
                if (!DeviceUtils.isPasscodeEnabled(LockscreenService.this)) {
                    // position is the left page of the pair on screen and positionOffset the
                    // fraction scrolled past it. Moving from home to page 0 gives position 0 with
                    // the offset falling from 1 to 0, so the wallpaper alpha falls with it and the
                    // wallpaper fades out as page 0 comes in.
                    if (position == 1 && positionOffset == 0.0f) {
                        backgroundImageView.setAlpha(1.0f);
                    } else {
                        backgroundImageView.setAlpha(positionOffset);
                    }
                } else if (position == 1) {
                    // With only two pages, position 1 only occurs at rest on the home page with
                    // offset 0, which clears the blur.
                    if (positionOffset == 0.0f) {
                        blurImageView.setAlpha(0.0f);
                    } else {
                        blurImageView.setAlpha(positionOffset);
                    }
                } else if (positionOffset == 0.0f) {
                    blurImageView.setAlpha(1.0f);
                } else {
                    // At offset 0.25, three quarters of the way onto the PIN page, the blur alpha
                    // is 0.75; it reaches 1 on the PIN page and 0 back at home.
                    blurImageView.setAlpha(1.0f - positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (!DeviceUtils.isPasscodeEnabled(LockscreenService.this)) {
                    if (position == 0) {
                        currentNotification = null;
                        unlockScreen();
                    } else {
                        blurImageView.setAlpha(1.0f);
                    }
                } else if (position == 0) {
                    currentNotification = null;
                    passCodeLayout.clearInput();
                } else {
                    notificationAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so batteryReceiver gets the current level as soon as
        // it is registered instead of waiting for the next change.
        registerReceiver(batteryReceiver, batteryFilter);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        signalStrengthListener = new SignalStrengthListener();
        callStateListener = new CallStateListener();
        // Both listeners stay active for the life of the service, until onDestroy passes
        // LISTEN_NONE.
        telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        updateOperatorName();
    }

    /**
     * Resets the overlay for a new lock: home page, full wallpaper, collapsed panel, flash off,
     * the PIN reloaded from settings, and the clock, operator and music views redrawn. It uses
     * views from both pages without null checks, so both pages must already have been
     * instantiated.
     */
    private void refreshLockscreen(Context context) {
        updateWallpaper();

        if (DeviceUtils.isPasscodeEnabled(LockscreenService.this)) {
            passCodeInputLayout.setVisibility(View.VISIBLE);
            blurImageView.setVisibility(View.VISIBLE);
            blurImageView.setAlpha(0.0f);
            lockImageView.setVisibility(View.VISIBLE);
        } else {
            passCodeInputLayout.setVisibility(View.GONE);
            blurImageView.setVisibility(View.GONE);
            lockImageView.setVisibility(View.GONE);

        }
        pager.setCurrentItem(1);
        backgroundImageView.setAlpha(1.0f);
        notificationAdapter.notifyDataSetChanged();
        // Reloads the stored PIN every time, so a passcode changed in settings takes effect from
        // the next lock.
        passCodeLayout.setRightPin(DeviceUtils.getPasscode(LockscreenService.this));
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        updateOperatorName();
        updateClock();
        updateMusicView(true);
        // Unchecking a toggle that was checked fires its listener, so this also broadcasts a
        // flash-off action.
        flashToggle.setChecked(false);

        // Artwork shows only when audio is active, playback is known to be playing, the
        // notification list is empty and remote control is enabled; notificationReceiver applies
        // the same rule.
        if (artworkImageView != null) {
            if (!isMusicPlaying()) {
                artworkImageView.setVisibility(View.GONE);
            } else {
                if (playbackState == RemoteControlClient.PLAYSTATE_PLAYING) {
                    if (notificationAdapter.getNotifications().size() > 0 || !RemoteControllerService.isRemoteControlEnabled(context)) {
                        artworkImageView.setVisibility(View.GONE);
                    } else {
                        artworkImageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    artworkImageView.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Asks AudioManager whether any app is playing music right now, independent of playbackState,
     * which only reflects what the remote controller has reported.
     */
    private boolean isMusicPlaying() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isMusicActive();
    }

    /**
     * Shows the SIM operator name, or an empty label when the name is null or empty.
     */
    private void updateOperatorName() {
        String operator = getOperatorName();
        boolean isOperatorNameExists = operator != null && !operator.equals("");
        if (isOperatorNameExists) {
            operatorLayout.setOperatornameTv(operator);
        } else {
            operatorLayout.setOperatornameTv("");
        }
    }

    /**
     * Writes the large clock, the small clock and the date from one Calendar reading, following
     * the 24-hour setting, then reads the next alarm again. The view part is skipped until page 1
     * exists and hourText is bound.
     */
    private void updateClock() {
        if (hourText != null) {
            calendar = Calendar.getInstance();
            if (DeviceUtils.is24HourFormat(LockscreenService.this)) {
                amPmText.setVisibility(View.GONE);

                // A 24-hour example: at 09:05 the large clock reads 09:05 and the small one reads
                // 09 : 05.
                String hour = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d",
                        calendar.get(Calendar.MINUTE));

                hourText.setText(hour);
                hourSmallText.setText(String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + " : " + String.format("%02d",
                        calendar.get(Calendar.MINUTE)));

            } else {
                amPmText.setVisibility(View.VISIBLE);
                // HOUR_OF_DAY modulo 12 maps 13 to 1 and both 0 and 12 to 0, which is then shown
                // as 12, so 00:30 becomes 12:30 AM and 12:30 becomes 12:30 PM.
                int hour12format = calendar.get(Calendar.HOUR_OF_DAY) % 12;
                if (hour12format == 0) {
                    hour12format = 12;
                }

                String hour = String.format("%02d", hour12format) + ":" + String.format("%02d",
                        calendar.get(Calendar.MINUTE));

                hourText.setText(hour);

                String amPm = calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
                amPmText.setText(amPm);
                hourSmallText.setText(String.format("%02d", hour12format) + " : " + String.format("%02d",
                        calendar.get(Calendar.MINUTE)) + " " + amPm);
            }

            // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7 and MONTH starts at 0, so a
            // Wednesday on 5 March is written as Wednesday, March 5.
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            int month = calendar.get(Calendar.MONTH);

            String dateValue = getDayName(day) + ", " + monthNames[month] + " " + calendar.get(Calendar.DAY_OF_MONTH);

            dateText.setText(dateValue);

        }

        // Runs even when the clock views are not bound yet.
        nextAlarmText = getNextAlarmText();
        if (nextAlarmText != null && !nextAlarmText.equals("")) {

            if (nextAlarmText != null && !nextAlarmText.equals("")) {

            }
            hasNextAlarm = true;
        }

    }

    /**
     * Maps Calendar's Sunday-first constants onto the Monday-first weekdayNames array, for example
     * Calendar.SUNDAY, value 1, to index 6; any other value falls back to index 0.
     */
    private String getDayName(int day) {
        String dayName = weekdayNames[0];
        switch (day) {
            case Calendar.MONDAY:
                dayName = weekdayNames[0];
                break;
            case Calendar.TUESDAY:
                dayName = weekdayNames[1];
                break;
            case Calendar.WEDNESDAY:
                dayName = weekdayNames[2];
                break;
            case Calendar.THURSDAY:
                dayName = weekdayNames[3];
                break;
            case Calendar.FRIDAY:
                dayName = weekdayNames[4];
                break;
            case Calendar.SATURDAY:
                dayName = weekdayNames[5];
                break;
            case Calendar.SUNDAY:
                dayName = weekdayNames[6];
                break;
        }
        return dayName;
    }

    /**
     * Loads the same image into both the sharp background and the blur layer, then schedules the
     * blur pass a second later. A built-in wallpaper is looked up by name from the stored 0-based
     * index; a custom one is loaded from its saved file path, and a missing path or file falls
     * back to wallpaper_03.
     */
    private void updateWallpaper() {
        if (!DeviceUtils.isCustomWallpaper(LockscreenService.this)) {

            // %02d pads the 1-based number to two digits, so index 8 gives wallpaper_09 and index
            // 9 gives wallpaper_10.
            int identifier = getResources().getIdentifier("wallpaper_" + (String.format("%02d",
                            DeviceUtils.getWallpaperIndex(LockscreenService.this) + 1)),
                    "drawable", getPackageName());
            Picasso
                    .with(this)
                    .load(identifier)
                    .placeholder(R.drawable.wallpaper_03)
                    .into(backgroundImageView);
            Picasso
                    .with(this)
                    .load(identifier)
                    .placeholder(R.drawable.wallpaper_03)
                    .into(blurImageView);

        } else {
            String imagePath = DeviceUtils.getCustomWallpaperPath(LockscreenService.this);
            if (imagePath != null && !imagePath.equals("")) {
                File imageFile = new File(imagePath);
                if (imageFile != null && imageFile.exists()) {
                    Picasso
                            .with(this)
                            .load(imageFile)
                            .placeholder(R.drawable.wallpaper_03)
                            .into(backgroundImageView);
                    Picasso
                            .with(this)
                            .load(imageFile)
                            .placeholder(R.drawable.wallpaper_03)
                            .into(blurImageView);
                } else {
                    Picasso
                            .with(this)
                            .load(R.drawable.wallpaper_03)
                            .placeholder(R.drawable.wallpaper_03)
                            .into(backgroundImageView);
                    Picasso
                            .with(this)
                            .load(R.drawable.wallpaper_03)
                            .placeholder(R.drawable.wallpaper_03)
                            .into(blurImageView);
                }
            } else {
                Picasso
                        .with(this)
                        .load(R.drawable.wallpaper_03)
                        .placeholder(R.drawable.wallpaper_03)
                        .into(backgroundImageView);
                Picasso
                        .with(this)
                        .load(R.drawable.wallpaper_03)
                        .placeholder(R.drawable.wallpaper_03)
                        .into(blurImageView);
            }
        }
        // The blur captures whatever blurImageView shows when it runs, so the one-second delay
        // lets the load finish first. Each call posts its own run, so every refresh blurs again.
        handler.postDelayed(wallpaperBlurRunnable, 1000);
    }

    Handler handler = new Handler();
    /**
     * Captures blurImageView's current image, blurs it asynchronously with radius 10 after
     * downsampling by 6, tints it with a translucent cyan and writes the result back into the same
     * view.
     */
    Runnable wallpaperBlurRunnable = new Runnable() {
        @Override
        public void run() {
            jp.wasabeef.blurry.Blurry.with(LockscreenService.this).radius(10).sampling(6)

                    .color(Color.argb(66, 0, 192, 192))
                    .async()

                    .capture(blurImageView)
                    .into(blurImageView);
        }
    };
    /**
     * Runs the in-call hide loop; removeCallbacks on this handler ends it.
     */
    Handler hideHandler = new Handler();
    /**
     * While a call is ringing or active, hides the overlay and broadcasts the unlock action, then
     * posts itself again a second later, so the overlay stays hidden until CALL_STATE_IDLE removes
     * the callback.
     */
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (lockscreenView != null) {
                lockscreenView.setVisibility(View.GONE);
            }
            sendUnlockBroadcast();
            hideHandler.postDelayed(hideRunnable, 1000);
        }
    };

    BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the clock, the date and the alarm text once a minute.
            updateClock();
        }
    };

    /**
     * Handles the lock action. With REFRESH true it only redraws the overlay that is already
     * attached; otherwise the view is detached, attached again on top and refreshed. The keyguard
     * is disabled in both cases.
     */
    BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            boolean isRefresh = extras != null ? extras.getBoolean("REFRESH") : false;
            disableKeyguard();
            if (!isRefresh) {
                if (lockscreenView == null) {
                    lockscreenView = (RelativeLayout) layoutInflater.inflate(R.layout.activity_lockscreen, null);
                }
                // finally runs even after the catch returns, so addView and refreshLockscreen
                // happen whether or not the view was attached.
                try {
                    windowManager.removeView(lockscreenView);
                } catch (Exception e) {
                    return;
                } finally {
                    windowManager.addView(lockscreenView, lockscreenLayoutParams);
                    refreshLockscreen(context);
                }
            } else {
                refreshLockscreen(context);
            }
        }
    };

    /**
     * Converts level and scale to a percentage: 45 of 100 gives 45, and 150 of 200 gives 75; a
     * missing level or a scale of 0 or less leaves -1. The battery is shown as charging when the
     * status is charging or full, or when it is plugged into USB or AC.
     */
    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            int rawLevel = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            int level = -1;
            if (rawLevel >= 0 && scale > 0) {
                level = (rawLevel * 100) / scale;
            }

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            if (isCharging || usbCharge || acCharge) {
                batteryLayout.setBatteryStatus(true, level);
            } else {
                batteryLayout.setBatteryStatus(false, level);
            }
        }
    };
    /**
     * Mirrors the adapter's state into the toggle after any Bluetooth state change, including
     * changes the toggle itself started.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (bluetoothToggle != null) {
                bluetoothToggle.setChecked(bluetoothAdapter.isEnabled());
            }
        }
    };

    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wifiToggle != null) {
                // Re-reads the Wi-Fi enabled state on every connectivity change; the toggle is
                // null until page 1 exists.
                wifiToggle.setChecked(wifiManager.isWifiEnabled());
            }
        }
    };

    /**
     * Takes a NotificationModel from the NOTI extra. A nonzero removed deletes the first entry
     * from the same package; otherwise a type 1 notification with a non-empty package and a
     * resolvable app label replaces that package's entry. Other types and unknown packages are
     * dropped, and artwork visibility is then worked out again because it depends on the list
     * being empty.
     */
    BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                NotificationModel notification = extras.getParcelable("NOTI");
                if (notification != null) {
                    if (notification.removed != 0) {
                        for (int i = 0; i < notifications.size(); i++) {
                            // Entries in the list always have a non-empty packageName because of
                            // the check below, so equals is never called on null here.
                            if (notifications.get(i).packageName.equals(notification.packageName)) {
                                notifications.remove(i);
                                break;
                            }
                        }
                        notificationAdapter.notifyDataSetChanged();
                    } else {
                        if (notification.packageName != null && !notification.packageName.equals("")) {
                            if (notification.type == 1) {
                                String appName = getAppLabel(notification.packageName);
                                if (appName != null) {
                                    notification.appName = appName;
                                    for (int i = 0; i < notifications.size(); i++) {
                                        if (notifications.get(i).packageName.equals(notification.packageName)) {
                                            notifications.remove(i);
                                            break;
                                        }
                                    }
                                    // Index 0 puts the newest notification at the top of the list.
                                    notifications.add(0, notification);
                                    notificationAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    if (artworkImageView != null) {
                        if (!isMusicPlaying()) {
                            artworkImageView.setVisibility(View.GONE);
                        } else {
                            if (playbackState == RemoteControlClient.PLAYSTATE_PLAYING) {
                                if (notificationAdapter.getNotifications().size() > 0 || !RemoteControllerService.isRemoteControlEnabled(context)) {
                                    artworkImageView.setVisibility(View.GONE);
                                } else {
                                    artworkImageView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                artworkImageView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Returns the label the user sees for an installed package, or null when the package is not
     * installed; notificationReceiver drops notifications for which this is null.
     */
    private String getAppLabel(String pkg) {
        String appName = null;
        try {
            PackageManager pm = getApplicationContext().getPackageManager();
            appName = (String) pm.getApplicationLabel(pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * Removes the overlay, records the unlocked state and broadcasts the unlock action, then fires
     * the chosen notification's contentIntent if there is one. If removeView throws, the state
     * update and the broadcast are skipped, but the finally block still sends the intent.
     */
    private void unlockScreen() {
        try {
            windowManager.removeView(lockscreenView);
            DeviceUtils.setLocked(LockscreenService.this, false);
            sendUnlockBroadcast();
        } catch (Exception e) {
        } finally {
            if (currentNotification != null && currentNotification.contentIntent != null) {
                try {
                    // A PendingIntent that was cancelled is printed and otherwise ignored.
                    currentNotification.contentIntent.send();
                } catch (PendingIntent.CanceledException e1) {
                    e1.printStackTrace();
                }
            }
        }

    }

    /**
     * Returns the SIM operator name, which can be empty when no SIM is available.
     */
    private String getOperatorName() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager.getSimOperatorName();
    }

    /**
     * Two pages: page 0 holds the PIN pad, page 1 the clock, music controls, quick toggles and
     * notification list. instantiateItem binds the service's view fields for its page and wires
     * their listeners, so those fields stay null until the pager creates the page.
     */
    public class HomePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater = null;
        com.romainpiel.shimmer.ShimmerTextView shimmerView;
        com.romainpiel.shimmer.Shimmer shimmerAnimator;

        @Override
        public int getCount() {
            // Fixed page count; onPageSelected, onPageScrolled and the handlers that jump to page
            // 0 all depend on page 0 being the PIN page and page 1 the home page.
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (position == 0) {
                itemView = inflater.inflate(R.layout.page_pin, null);
                passCodeLayout = itemView.findViewById(R.id.myLayoutPasscode);
                passCodeLayout.setMode(0);
                itemView.findViewById(R.id.myTextViewCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel returns to the home page, discards the typed digits and redraws
                        // the notifications.
                        pager.setCurrentItem(1);
                        passCodeLayout.clearInput();
                        notificationAdapter.notifyDataSetChanged();
                    }
                });
                itemView.findViewById(R.id.myTextViewClear).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        passCodeLayout.clearInput();
                    }
                });

                // Input area shown only when a passcode is set; refreshLockscreen sets it again on
                // each refresh.
                passCodeInputLayout = itemView.findViewById(R.id.myLayoutPassCodeInput);
                if (DeviceUtils.isPasscodeEnabled(LockscreenService.this)) {
                    passCodeInputLayout.setVisibility(View.VISIBLE);
                } else {
                    passCodeInputLayout.setVisibility(View.GONE);
                }
                setupPin();
            } else {
                itemView = inflater.inflate(R.layout.page_2, null);

                shimmerView = itemView.findViewById(R.id.shimmer_tv);
                startShimmer();

                musicLayout = itemView.findViewById(R.id.myLayoutMusic);
                hourLayout = itemView.findViewById(R.id.myLayoutHour);
                songTitleText = itemView.findViewById(R.id.myTextVieSongTitle);
                artistText = itemView.findViewById(R.id.myTextVieArtist);

                itemView.findViewById(R.id.myImageButtonPre).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (serviceBound) {
                            remoteControllerService.skipPrevious();
                        }
                    }
                });
                playButton = itemView.findViewById(R.id.myImageButtonPlay);
                // Toggles from the locally known playbackState and updates it at once so the icon
                // flips before the remote controller reports back; any state other than playing is
                // treated as paused and sends play.
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (serviceBound) {
                            if (playbackState == RemoteControlClient.PLAYSTATE_PLAYING) {
                                playbackState = RemoteControlClient.PLAYSTATE_PAUSED;
                                remoteControllerService.pause();
                            } else {
                                remoteControllerService.play();
                                playbackState = RemoteControlClient.PLAYSTATE_PLAYING;
                            }
                            updatePlayButton();
                        }
                    }
                });

                itemView.findViewById(R.id.myImageButtonNext).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (serviceBound) {
                            remoteControllerService.skipNext();
                        }
                    }
                });

                volumeSeekBar = itemView.findViewById(R.id.mySeekBarVolume);
                // The slider range is the music stream's own 0 to max volume, so each slider step
                // is one volume step.
                volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Flags of 0 change the volume without showing system volume UI or playing
                        // a sound.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                artworkImageView = itemView.findViewById(R.id.myImageViewAtwork);
                hourText = itemView.findViewById(R.id.myTextViewHour);
                amPmText = itemView.findViewById(R.id.myTextViewAm);
                dateText = itemView.findViewById(R.id.myTextViewDate);
                deviceModeButton = itemView.findViewById(R.id.myDeviceModeButton);
                wifiToggle = itemView.findViewById(R.id.myToogleWifi);
                bluetoothToggle = itemView.findViewById(R.id.myToogleBluetooth);
                flashToggle = itemView.findViewById(R.id.myToogleFlash);
                screenRotationButton = itemView.findViewById(R.id.myScreenRotationButton);
                brightnessSeekBar = itemView.findViewById(R.id.mySeekBar);
                notificationList = itemView.findViewById(R.id.myRecycleView);

                // The list reuses the single notificationAdapter created in onCreate, so
                // notifications received before this page existed show up at once.
                layoutManager = new LinearLayoutManager(LockscreenService.this);
                notificationList.setLayoutManager(layoutManager);
                notificationList.setItemAnimator(new DefaultItemAnimator());
                notificationList.setAdapter(notificationAdapter);

                // Needs notificationList, which is bound just above.
                setupNotificationSwipe();

                slidingPanel = itemView.findViewById(R.id.sliding_layout);
                slidingPanel.setParallaxOffset(0);
                setupSlidingPanel();
                setupControls();

                // Fills the page from the current state as soon as it exists, since earlier
                // updates skipped the views that were not bound.
                updateOperatorName();
                updateClock();
                updateMusicView(true);

            }
            // The page view itself is returned as the key that isViewFromObject compares against.
            container.addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return itemView;
        }

        /**
         * Wires the quick toggles to system state. Each control is first set from the current
         * value and only then given a listener that writes back, so the initial setChecked calls
         * do not trigger writes.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        private void setupControls() {
            audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
            deviceModeButton.setSoundModeListerner(new SoundModeListener() {
                @Override
                public void onModeChanged(int mode) {
                    audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                    // Button modes: 0 = sound, 1 = silent, 2 = vibrate
                    switch (mode) {
                        case 1:
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            break;
                        case 2:
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            break;
                        case 0:
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            break;
                    }
                }
            });
            // Shows the current ringer mode using the same 0, 1, 2 numbering the listener uses.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    deviceModeButton.setMode(0);
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    deviceModeButton.setMode(1);
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    deviceModeButton.setMode(2);
                    break;
            }

            if (bluetoothAdapter != null) {
                bluetoothToggle.setChecked(bluetoothAdapter.isEnabled());
                // Turning the toggle on or off asks the adapter to change state;
                // bluetoothStateReceiver then sets the toggle from the adapter's actual state.
                bluetoothToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            bluetoothAdapter.enable();
                        } else {
                            bluetoothAdapter.disable();
                        }
                    }
                });
            } else {
                // Without an adapter the toggle is disabled, unchecked and left with no listener.
                bluetoothToggle.setEnabled(false);
                bluetoothToggle.setChecked(false);
                bluetoothToggle.setOnCheckedChangeListener(null);
            }

            wifiToggle.setChecked(wifiManager.isWifiEnabled());
            wifiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    wifiManager.setWifiEnabled(isChecked);
                }
            });

            // The button starts from the current auto-rotation setting, and rotationObserver keeps
            // it in step afterwards.
            screenRotationButton.setRotationEnabled(isAutoRotationEnabled(LockscreenService.this));
            screenRotationButton.setScreenRotationListerner(new RotationListener() {
                @Override
                public void onRotationChanged(boolean isEnabled) {
                    setAutoRotation(LockscreenService.this, isEnabled);
                }
            });

            // Starts from the stored brightness, or 127 when the setting is missing.
            brightnessSeekBar.setProgress(getScreenBrightness());
            brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Switches brightness to manual on every change, then stores the slider value
                    // as SCREEN_BRIGHTNESS.
                    android.provider.Settings.System.putInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    android.provider.Settings.System.putInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS,
                            progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });


            // Flash always starts off on a new page; the service only broadcasts the requested
            // state.
            flashToggle.setChecked(false);
            flashToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    sendFlashAction(isChecked);
                }
            });
        }

        /**
         * Tapping the dimmed area outside the expanded panel collapses it; the slide callbacks do
         * nothing.
         */
        private void setupSlidingPanel() {
            slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                }

                @Override
                public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                        SlidingUpPanelLayout.PanelState newState) {
                }
            });

            slidingPanel.setFadeOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            });
        }

        /**
         * Loads the stored PIN into the pad. A correct entry unlocks and opens any chosen
         * notification; a wrong one shakes the lock icon.
         */
        private void setupPin() {
            passCodeLayout.setRightPin(DeviceUtils.getPasscode(LockscreenService.this));
            passCodeLayout.setInputPinResult(new PinResultListener() {
                @Override
                public void onPinCorrect() {
                    unlockScreen();
                }

                @Override
                public void onPinWrong() {
                    Animation shake = AnimationUtils.loadAnimation(LockscreenService.this, R.anim.shake);
                    lockImageView.startAnimation(shake);
                }
            });
        }

        /**
         * Toggles the shimmer: a running animation is cancelled, otherwise a new one is created
         * and started on shimmerView. It is called each time page 1 is instantiated.
         */
        public void startShimmer() {
            if (shimmerAnimator != null && shimmerAnimator.isAnimating()) {
                shimmerAnimator.cancel();
            } else {
                shimmerAnimator = new com.romainpiel.shimmer.Shimmer();
                shimmerAnimator.start(shimmerView);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Casts to RelativeLayout, so both page layouts must have a RelativeLayout root.
            container.removeView((RelativeLayout) object);
        }
    }

    /**
     * When MUSIC_ON is true and remote control is enabled, registers the remote controller client
     * and routes its updates to remoteUpdateListener, the same steps onServiceConnected takes when
     * the service binds.
     */
    BroadcastReceiver musicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            boolean isOn = extras != null ? extras.getBoolean("MUSIC_ON", false) : false;
            if (isOn && RemoteControllerService.isRemoteControlEnabled(LockscreenService.this)) {
                remoteControllerService.registerClient();
                remoteControllerService.setUpdateListener(remoteUpdateListener);
            }
        }
    };

    /**
     * Receives client, playback and metadata changes from the remote controller; each one updates
     * playbackState or the track details and then redraws the music area and the play icon.
     */
    private RemoteController.OnClientUpdateListener remoteUpdateListener = new RemoteController.OnClientUpdateListener() {
        @Override
        public void onClientChange(boolean clearing) {
            // A clearing change means the client went away, so the state becomes stopped; a new
            // client counts as playing until it reports otherwise.
            if (clearing) {
                playbackState = RemoteControlClient.PLAYSTATE_STOPPED;
            } else {
                playbackState = RemoteControlClient.PLAYSTATE_PLAYING;
            }
            updateMusicView(false);
            updatePlayButton();
        }

        @Override
        public void onClientPlaybackStateUpdate(int state) {
            playbackState = state;
            updateMusicView(false);
            updatePlayButton();
        }

        @Override
        public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
            playbackState = state;
            updateMusicView(false);
            updatePlayButton();
        }

        @Override
        public void onClientTransportControlUpdate(int transportControlFlags) {

        }

        @Override
        public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
            // Title and artist are null when missing, and the artwork falls back to the app's
            // music icon. The values are only applied once page 1 exists and songTitleText is
            // bound.
            String songTitle = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, null);
            String artist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, null);
            if (songTitleText != null) {
                songTitleText.setText(songTitle);
                artistText.setText(artist);
                Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_home_music);
                final Bitmap bitmap = metadataEditor.getBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK,
                        defaultBitmap);
                artworkImageView.setImageBitmap(bitmap);

                updateMusicView(false);
            }
        }
    };

    /**
     * Shows the pause icon while playing and the play icon in any other state; it does nothing
     * before page 1 exists.
     */
    private void updatePlayButton() {
        if (playButton != null) {
            if (playbackState == RemoteControlClient.PLAYSTATE_PLAYING) {
                playButton.setImageResource(R.drawable.ic_pause_white_48dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_white_48dp);
            }
        }
    }

    /**
     * Chooses between the music block and the clock block from playbackState. Playing shows music.
     * Paused shows music for live updates but the clock when isStart is true, which is how page
     * creation and refresh call it. Any other state shows the clock and hides the artwork. Any
     * exception, for example from a view not yet bound, is swallowed and the views stay as they
     * were.
     */
    private void updateMusicView(boolean isStart) {
        try {
            if (playbackState == RemoteControlClient.PLAYSTATE_PLAYING) {
                if (notificationAdapter.getNotifications().size() > 0 || !RemoteControllerService.isRemoteControlEnabled(this)) {
                    artworkImageView.setVisibility(View.GONE);
                } else {
                    artworkImageView.setVisibility(View.VISIBLE);
                }
                musicLayout.setVisibility(View.VISIBLE);
                hourLayout.setVisibility(View.INVISIBLE);
                if (songTitleText != null) {
                    songTitleText.setSelected(true);
                }
            } else if (playbackState == RemoteControlClient.PLAYSTATE_PAUSED) {
                if (isStart) {
                    artworkImageView.setVisibility(View.GONE);
                    musicLayout.setVisibility(View.INVISIBLE);
                    hourLayout.setVisibility(View.VISIBLE);
                    if (songTitleText != null) {
                        songTitleText.setSelected(false);
                    }
                } else {
                    musicLayout.setVisibility(View.VISIBLE);
                    hourLayout.setVisibility(View.INVISIBLE);
                    if (notificationAdapter.getNotifications().size() > 0 || !RemoteControllerService.isRemoteControlEnabled(this)) {
                        artworkImageView.setVisibility(View.GONE);
                    } else {
                        artworkImageView.setVisibility(View.VISIBLE);
                    }
                    hourLayout.setVisibility(View.INVISIBLE);
                    if (songTitleText != null) {
                        songTitleText.setSelected(true);
                    }
                }
            } else {
                musicLayout.setVisibility(View.INVISIBLE);
                hourLayout.setVisibility(View.VISIBLE);
                if (songTitleText != null) {
                    songTitleText.setSelected(false);
                    artworkImageView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Connects to RemoteControllerService and, on JELLY_BEAN_MR2 and later with remote control
     * enabled, registers the client and routes its updates to remoteUpdateListener.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            RemoteControllerService.LocalBinder service = (RemoteControllerService.LocalBinder) binder;
            remoteControllerService = service.getService();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (RemoteControllerService.isRemoteControlEnabled(LockscreenService.this)) {
                    remoteControllerService.registerClient();
                    remoteControllerService.setUpdateListener(remoteUpdateListener);
                }
            }
            // Set last, after the client registration above.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Turns the GSM signal into a bar level for operatorLayout. 99 is treated as no service; any
     * other value is scaled against maxSignal to a percentage, and each full 20 percent adds one
     * bar on top of a base of 1, giving levels 1 to 6.
     */
    public class SignalStrengthListener extends PhoneStateListener {
        /**
         * Top of the GSM signal range the raw value is scaled against.
         */
        int maxSignal = 31;

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            if (signalStrength != null && signalStrength.getGsmSignalStrength() != 99) {
                int actual = toPercent(signalStrength.getGsmSignalStrength());
                // Raw 15 gives 48 percent and level 48/20+1 = 3; raw 31 gives 100 and level 6; raw
                // 0 gives 0 percent and falls through to level 0.
                if (actual > 0 && actual <= 100) {
                    operatorLayout.setSignalLevel(actual / 20 + 1);
                } else {
                    operatorLayout.setSignalLevel(0);
                }

                updateOperatorName();
            } else {
                operatorLayout.setSignalLevel(0);
                operatorLayout.setOperatornameTv("No Service");
            }
        }

        /**
         * Float division then truncation: 15 of 31 is 48.38, cut to 48. Raw values above 31 give
         * more than 100, which the caller maps to level 0.
         */
        private int toPercent(int actual) {
            return (int) ((float) actual / (float) maxSignal * 100);
        }
    }

    /**
     * Announces an unlock to other components; it is sent without a permission, both on a real
     * unlock and while the overlay is hidden for a call.
     */
    private void sendUnlockBroadcast() {
        Intent intent = new Intent("com.nordenor.lockscreen.service.UNLOCK_ACTION");
        sendBroadcast(intent);
    }

    /**
     * Hides the overlay during calls and restores it afterwards. Ringing and off-hook start the
     * hide loop a second later; idle shows the overlay again, starts EmptyScreenActivity and stops
     * the loop. Every branch records the in-call flag through DeviceUtils, and the enabled check
     * limits showing and hiding to when the lock screen feature is on.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    DeviceUtils.setInCall(LockscreenService.this, false);
                    if (DeviceUtils.isLockscreenEnabled(LockscreenService.this)) {
                        if (lockscreenView != null) {
                            lockscreenView.setVisibility(View.VISIBLE);
                        }
                        openEmptyScreen();
                        // Ending hideRunnable's loop here is what keeps the overlay visible;
                        // otherwise it would be hidden again within a second.
                        hideHandler.removeCallbacks(hideRunnable);
                    }
                    break;
                }

                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    DeviceUtils.setInCall(LockscreenService.this, true);
                    if (DeviceUtils.isLockscreenEnabled(LockscreenService.this)) {
                        // Ringing followed by off-hook posts the runnable twice, so two loops can
                        // run at once; removeCallbacks on idle removes every pending copy.
                        hideHandler.postDelayed(hideRunnable, 1000);
                    }
                    break;
                }
                case TelephonyManager.CALL_STATE_RINGING: {
                    DeviceUtils.setInCall(LockscreenService.this, true);
                    if (DeviceUtils.isLockscreenEnabled(LockscreenService.this)) {
                        hideHandler.postDelayed(hideRunnable, 1000);
                    }
                    break;
                }
                // Any other state hides the overlay at once and broadcasts the unlock, without
                // checking whether the lock screen is enabled.
                default: {
                    DeviceUtils.setInCall(LockscreenService.this, false);
                    if (lockscreenView != null) {
                        lockscreenView.setVisibility(View.GONE);
                    }
                    sendUnlockBroadcast();
                }
            }
        }
    }

    /**
     * A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
     */
    private void openEmptyScreen() {
        Intent intent = new Intent(this, EmptyScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Undoes onCreate and setupViews: receivers, the remote controller client, the service
     * binding, both observers, both telephony listeners and the overlay window. Each receiver
     * registered in onCreate or setupViews is unregistered once here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(bluetoothStateReceiver);
        unregisterReceiver(notificationReceiver);
        unregisterReceiver(musicReceiver);
        unregisterReceiver(alarmChangedReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockReceiver);
        if (timeTickReceiver != null) {
            unregisterReceiver(timeTickReceiver);
        }

        // unregisterClient is called only when bound and on the same API levels where
        // onServiceConnected registered the client.
        if (serviceBound && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            remoteControllerService.unregisterClient();
        }

        unbindService(serviceConnection);
        getContentResolver().unregisterContentObserver(volumeObserver);
        getContentResolver().unregisterContentObserver(rotationObserver);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_NONE);
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        // The view may already be gone after an unlock, so the exception from removeView is
        // ignored.
        try {
            windowManager.removeView(lockscreenView);
        } catch (Exception e) {

        }
    }

    /**
     * Gets a new KeyguardLock tagged IN on every call and disables the keyguard through it.
     */
    private void disableKeyguard() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("IN");
        kl.disableKeyguard();
    }

    /**
     * Broadcasts the requested torch state as the STATUS boolean; this service never drives the
     * flash itself.
     */
    private void sendFlashAction(boolean status) {
        Intent intent = new Intent("com.nordenor.lockscreen.service.FLASH_ACTION");
        Bundle bundle = new Bundle();
        bundle.putBoolean("STATUS", status);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    /**
     * True only when ACCELEROMETER_ROTATION reads 1; a missing setting leaves result at 0 and
     * gives false.
     */
    public static boolean isAutoRotationEnabled(Context context) {
        boolean rotationEnabled = false;
        int result = 0;
        try {
            result = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if (result == 1) {
            rotationEnabled = true;
        }

        return rotationEnabled;
    }

    /**
     * Leaves ACCELEROMETER_ROTATION at flag ? 1 : 0. When auto-rotation was on, it first stores
     * the display's current rotation as USER_ROTATION, so turning it off keeps the screen in that
     * orientation. The intermediate write that flips the setting is overwritten by the last write,
     * and each write notifies rotationObserver. A missing setting throws before any write and is
     * only printed.
     */
    public static void setAutoRotation(Context context, boolean flag) {
        try {
            int currentState = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION);
            if (currentState == 1) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                android.provider.Settings.System.putInt(context.getContentResolver(),
                        Settings.System.USER_ROTATION, display.getRotation());
                android.provider.Settings.System.putInt(context.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION,
                        0);
            } else {
                android.provider.Settings.System.putInt(context.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION,
                        1);
            }
            android.provider.Settings.System.putInt(context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION,
                    flag ? 1 : 0);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    private ContentObserver rotationObserver;

    /**
     * Keeps the rotation button in step with ACCELEROMETER_ROTATION, including changes
     * setAutoRotation makes on the button's behalf. The Handler is created on the thread that runs
     * onCreate, so onChange is delivered there.
     */
    private void registerRotationObserver() {
        final ContentResolver resolver = getContentResolver();
        rotationObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (screenRotationButton != null) {
                    screenRotationButton.setRotationEnabled(isAutoRotationEnabled(LockscreenService.this));
                }
            }
        };

        final Uri uri = android.provider.Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
        resolver.registerContentObserver(uri, true, rotationObserver);
    }

    /**
     * Reads SCREEN_BRIGHTNESS, falling back to 127 when the setting is missing.
     */
    private int getScreenBrightness() {
        int brightness = 127;
        try {
            brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return brightness;
    }

    private VolumeObserver volumeObserver;

    /**
     * Sets the slider from the music stream volume; it does nothing until page 1 has bound
     * volumeSeekBar.
     */
    private void syncVolumeSlider() {
        if (volumeSeekBar != null) {
            volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * Resyncs the volume slider whenever any system setting changes. Its constructor also assigns
     * the service's audioManager, which the slider code reads.
     */
    public class VolumeObserver extends ContentObserver {
        public VolumeObserver(Context context, Handler handler) {
            super(handler);
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning false means changes made through this observer itself are not delivered
            // back to it.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            syncVolumeSlider();
        }
    }

}
