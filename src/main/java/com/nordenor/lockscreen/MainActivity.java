/*
 * Settings screen for the lock screen. It offers toggles for the lock itself, the PIN, vibration,
 * the 24-hour clock, and notification and music access, plus a wallpaper choice by picker, camera
 * or gallery with cropping. Preferences are read and written through DeviceUtils, and the toggles
 * are refreshed from stored values and system state on every onResume. A camera or gallery result
 * goes into CropImage, and the cropped path is stored as the custom wallpaper. imageUri carries
 * the chosen source between these activity results and survives recreation through the saved
 * instance state. onCreate starts the running-task service, a preview starts the lock screen
 * service, and an interstitial ad is loaded once the ad loader finishes.
 */
package com.nordenor.lockscreen;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.nordenor.lockscreen.dialog.SleepTimeDialog;
import com.nordenor.lockscreen.util.CommonUtils;
import com.nordenor.lockscreen.util.DeviceUtils;
import com.nordenor.lockscreen.util.ToastUtils;
import com.nordenor.lockscreen.service.LockscreenService;
import com.nordenor.lockscreen.service.NotificationService;
import com.nordenor.lockscreen.service.RemoteControllerService;
import com.nordenor.lockscreen.service.RunningTaskService;
import com.nordenor.lockscreen.storage.FilePaths;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import itool.ads.ad.InterstitialAd;
import itool.ads.util.AdHelper;
import itool.ads.network.AdEventListener;
import itool.ads.network.AdLoadCallback;
import itool.ads.network.AdLoader;

import java.io.File;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    Intent runningTaskIntent;
    Toolbar toolbar;
    AlertDialog imageSourceDialog;
    int screenWidth;
    int screenHeight;
    File wallpaperFile;
    InterstitialAd interstitialAd;
    Intent lockscreenIntent;
    private ToggleButton enableSwitch;
    private ToggleButton setPinSwitch;
    private ToggleButton vibrationSwitch;
    private ToggleButton notificationSwitch;
    private ToggleButton musicSwitch;
    private ToggleButton hour24Switch;
    private LinearLayout changePinLayout;
    private SleepTimeDialog timeLockDialog;
    private Uri imageUri;
    /**
     * Set by the first back press and cleared by a delayed task 2000 ms later; a second press
     * while it is set leaves the screen.
     */
    boolean backPressedOnce = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the source Uri saved in onSaveInstanceState, so a camera result that arrives
        // after the activity was recreated can still be cropped.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }
        setContentView(R.layout.activity_setting);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        runningTaskIntent = new Intent(this, RunningTaskService.class);
        lockscreenIntent = new Intent(this, LockscreenService.class);
        // The display's pixel size is kept for startCrop, which uses it as the crop aspect ratio.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // The wallpaper directory on external storage is created on every start if it is missing.
        File dir = new File(Environment.getExternalStorageDirectory() + FilePaths.WALLPAPER_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        wallpaperFile = new File(dir.getAbsolutePath() + File.separator + FilePaths.TEMP_IMAGE_NAME);
        setupViews();
        // Marks the lock screen as not showing, so the preview card can start it again.
        DeviceUtils.setLockShowing(this, false);
        timeLockDialog = new SleepTimeDialog(this);

        // The image source dialog is built once here and reused for every wallpaper click.
        createImageSourceDialog();
        initAds();
    }

    private void startRunningTaskIfNeeded(Context context) {
        // The running-task service is started only when a service with its class name is not
        // already running, so repeated starts of this screen do not issue repeated startService
        // calls.
        if (!CommonUtils.isServiceRunning(context, RunningTaskService.class.getName())) {
            context.startService(runningTaskIntent);
        }
    }

    private void setupViews() {
        // Default settings on first start
        if (!DeviceUtils.isInitialized(this)) {
            DeviceUtils.setLockEnabled(this, true);
            DeviceUtils.setNotificationEnabled(this, false);
            DeviceUtils.setPin(this, "");
            DeviceUtils.setVibrationEnabled(this, true);
            DeviceUtils.setInitialized(this, true);
            DeviceUtils.set24HourFormat(this, true);
            DeviceUtils.setCustomWallpaper(this, false);
            if (DeviceUtils.getShortcutCount(this) == -1)
                DeviceUtils.setShortcutCount(this, 3);

            DeviceUtils.setMusicEnabled(this, false);
        }
        startRunningTaskIfNeeded(this);
        // If the lock screen service is not running, the PIN-enabled flag is cleared before the
        // toggles are read.
        if (!CommonUtils.isServiceRunning(this, LockscreenService.class.getName())) {
            DeviceUtils.setPinEnabled(this, false);
        }
        findViewById(R.id.cardViewPreiew).setOnClickListener(this);
        findViewById(R.id.layoutChangePin).setOnClickListener(this);
        findViewById(R.id.cardViewChangeWallpaper).setOnClickListener(this);
        findViewById(R.id.cardViewTimeLock).setOnClickListener(this);
        findViewById(R.id.myLyoutSetPin).setOnClickListener(this);
        findViewById(R.id.myLyoutEnable).setOnClickListener(this);
        findViewById(R.id.myLyoutVibration).setOnClickListener(this);
        findViewById(R.id.myLyoutEnableNotification).setOnClickListener(this);
        findViewById(R.id.myLyoutEnableMusic).setOnClickListener(this);
        findViewById(R.id.cardViewTimeFormat).setOnClickListener(this);
        findViewById(R.id.cardViewPrivacyPolicy).setOnClickListener(this);
        findViewById(R.id.myTextViewMore).setOnClickListener(this);
        changePinLayout = findViewById(R.id.layoutChangePin);
        enableSwitch = findViewById(R.id.switch_enable);
        setPinSwitch = findViewById(R.id.switch_setpin);
        vibrationSwitch = findViewById(R.id.switch_vibration);
        notificationSwitch = findViewById(R.id.switch_notification);
        musicSwitch = findViewById(R.id.switch_music);
        hour24Switch = findViewById(R.id.myToggle24hour);
        // The 24-hour toggle is set once here rather than in refreshToggles. After that it changes
        // only through clicks on its card.
        hour24Switch.setChecked(DeviceUtils.is24HourFormat(this));
    }

    private void refreshToggles() {
        enableSwitch.setChecked(DeviceUtils.isLockEnabled(this));
        setPinSwitch.setChecked(DeviceUtils.isPinEnabled(this));
        vibrationSwitch.setChecked(DeviceUtils.isVibrationEnabled(this));
        // The change-PIN row is hidden while the stored PIN is the empty string, which is the
        // default written on first run.
        if (DeviceUtils.getPin(this).equals("")) {
            changePinLayout.setVisibility(View.GONE);

        } else {
            changePinLayout.setVisibility(View.VISIBLE);
        }
        updateNotificationSwitch();
        updateMusicSwitch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up changes made in SetPinActivity and in the system
        // notification settings opened from this screen.
        refreshToggles();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", imageUri);
    }

    /**
     * If the lock screen service is not running it is started; otherwise the lock is requested
     * with a LOCK_ACTION broadcast to the running service.
     */
    private void toggleLockScreen() {
        if (!CommonUtils.isServiceRunning(this, LockscreenService.class.getName())) {
            startService(lockscreenIntent);
        } else {
            Intent intent = new Intent("com.nordenor.lockscreen.service.LOCK_ACTION");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myTextViewMore:
                AdHelper.openMore(this, getString(R.string.facebook_interstitial_id));
                break;
            case R.id.cardViewPreiew: {
                // A preview click does nothing while the lock screen is already flagged as
                // showing.
                if (!DeviceUtils.isLockShowing(this)) {
                    toggleLockScreen();
                }
                break;
            }
            case R.id.myLyoutEnable: {
                // When a PIN is enabled, the enable toggle is not flipped here. SetPinActivity is
                // opened in mode 1 instead, and the result shows on resume. Otherwise the switch
                // is flipped and its new state stored.
                if (DeviceUtils.isPinEnabled(this)) {
                    openSetPinScreen(1);
                } else {
                    if (enableSwitch.isChecked())
                        enableSwitch.setChecked(false);
                    else enableSwitch.setChecked(true);
                    DeviceUtils.setLockEnabled(this, enableSwitch.isChecked());
                }
                break;
            }
            case R.id.myLyoutSetPin: {
                // Mode 0 is used when a PIN is enabled or a non-empty PIN is stored; mode 2 is
                // used when neither holds, the same mode as the change-PIN row.
                if (DeviceUtils.isPinEnabled(this) || !DeviceUtils.getPin(this).equals("")) {
                    openSetPinScreen(0);
                } else {
                    openSetPinScreen(2);
                }
                break;
            }
            case R.id.layoutChangePin: {
                openSetPinScreen(2);
                break;
            }
            case R.id.myLyoutEnableNotification: {
                // The notification and music rows both open the system notification-listener
                // settings. Their switches are then updated from the real access state in
                // onResume.
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                break;
            }
            case R.id.myLyoutEnableMusic: {
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                break;
            }
            case R.id.cardViewChangeWallpaper: {
                imageSourceDialog.show();
                break;
            }
            case R.id.cardViewTimeFormat: {
                // The switch is flipped first and its new state is then stored, so the stored
                // value always matches what is shown.
                if (hour24Switch.isChecked())
                    hour24Switch.setChecked(false);
                else hour24Switch.setChecked(true);
                DeviceUtils.set24HourFormat(this, hour24Switch.isChecked());
                break;
            }
            case R.id.myLyoutVibration: {
                if (vibrationSwitch.isChecked())
                    vibrationSwitch.setChecked(false);
                else vibrationSwitch.setChecked(true);
                DeviceUtils.setVibrationEnabled(this, vibrationSwitch.isChecked());
                break;
            }
            case R.id.cardViewTimeLock: {
                // The dialog is told to select the current timeout before it is shown, so it opens
                // on the stored value.
                timeLockDialog.selectCurrentTimeout();
                timeLockDialog.show();
                break;
            }
            case R.id.cardViewPrivacyPolicy: {
                startActivity(new Intent(this, PolicyActivity.class));
                break;
            }
            default:
                break;
        }
    }

    private void openWallpaperPicker() {
        startActivity(new Intent(this, WallPaperActivity.class));
    }

    /**
     * The mode is passed to SetPinActivity as the "MODE" int extra.
     */
    private void openSetPinScreen(int mode) {
        Intent intent = new Intent(this, SetPinActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("MODE", mode);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (interstitialAd != null)
            interstitialAd.destroy();
    }

    private void updateNotificationSwitch() {
        boolean isGranted = false;
        // Notification access is only queried on JELLY_BEAN_MR2 and later; on earlier versions the
        // switch always shows off.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            isGranted = NotificationService.isNotificationAccessEnabled(this);
        }
        if (isGranted) {
            notificationSwitch.setChecked(true);
        } else {
            notificationSwitch.setChecked(false);
        }
    }

    private void updateMusicSwitch() {
        // The system state of the music service wins. If the stored flag differs, the new state is
        // broadcast and stored. For example, a stored false with the service now enabled sends
        // MUSIC_ON=true and stores true; no broadcast is sent when the two agree.
        boolean enabled = RemoteControllerService.isEnabled(getApplicationContext());
        if (enabled != DeviceUtils.isMusicEnabled(this)) {
            sendMusicServiceBroadcast(enabled);
            DeviceUtils.setMusicEnabled(this, enabled);
        }
        if (enabled) {
            musicSwitch.setChecked(true);
        } else {
            musicSwitch.setChecked(false);
        }
    }

    private void sendMusicServiceBroadcast(boolean enabled) {
        final Intent intent = new Intent("com.nordenor.lockscreen.service.ENABLE_MUSIC_ACTION");
        final Bundle bundle = new Bundle();
        bundle.putBoolean("MUSIC_ON", enabled);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    private void createImageSourceDialog() {
        // Item index 0 opens the wallpaper picker, index 1 the camera with request code 1, and
        // index 2 the gallery with request code 2. These codes are matched in onActivityResult.
        final String[] items = new String[]{"Wallpaper", "Take from camera", "Select from gallery"};
        ArrayAdapter<String> dialogAdapter = new ArrayAdapter<>(this, R.layout.item_simple_text, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(dialogAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    openWallpaperPicker();
                } else if (which == 1) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The capture file gets a timestamped name with the tmp_avatar_ prefix. The
                    // crop result handler uses that prefix to recognise and delete it.
                    imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                            "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    try {
                        intent.putExtra("return-data", true);
                        startActivityForResult(intent, 1);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        // If no app handles the capture intent, a toast is shown and imageUri
                        // keeps the new file Uri, which is never written.
                        ToastUtils.getInstance(MainActivity.this).show("No camera app found");
                    }
                } else {
                    try {
                        Intent intentPick = new Intent(Intent.ACTION_PICK);
                        intentPick.setType("image/*");
                        intentPick.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        // The picker is wrapped in a chooser. The Uri it returns replaces imageUri
                        // in onActivityResult under request code 2.
                        startActivityForResult(Intent.createChooser(intentPick, "Complete action using"), 2);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            }
        });
        imageSourceDialog = builder.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so a cancelled camera, gallery or crop step
        // changes no stored wallpaper setting.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The camera writes to the file named by imageUri, so the crop can start from
                    // imageUri unchanged.
                    startCrop();
                    break;
                case 2:   // chọn ảnh trong gallery
                    imageUri = data.getData();
                    startCrop();
                    break;
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    Uri resultUri = result.getUri();
                    // After cropping, the source file is deleted only if it is a temporary camera
                    // capture, recognised by its name prefix. Gallery images are left in place.
                    File file = new File(imageUri.getPath());
                    if (file.exists() && file.getName().startsWith("tmp_avatar_")) {
                        file.delete();
                    }
                    if (resultUri != null) {
                        ToastUtils.getInstance(this).show("Successful");
                        // On success the custom-wallpaper flag and the cropped file's path are
                        // both stored, which switches the lock screen to this image.
                        DeviceUtils.setCustomWallpaper(this, true);
                        DeviceUtils.setWallpaperPath(this, resultUri.getPath());
                    } else {
                        ToastUtils.getInstance(this).show("Unsuccessful");
                    }
                    break;
            }
        }
    }

    private void startCrop() {
        // The aspect ratio follows the screen size; for example, a 1080 by 1920 display yields a
        // 9:16 crop frame.
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(screenWidth, screenHeight)
                .start(this);
    }

    private void initAds() {
        // The interstitial is loaded whether the ad loader reports success or an error.
        AdLoader.getInstance(this).load(new AdLoadCallback() {
            @Override
            public void onError(String message) {
                loadInterstitialAd();
            }

            @Override
            public void onLoaded() {
                loadInterstitialAd();
            }
        });
    }

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        // All four ad events report to AdHelper.onAdEvent in the same way.
        interstitialAd.loadAd(new AdEventListener() {
            @Override
            public void onLoaded() {
                AdHelper.onAdEvent(MainActivity.this);
            }

            @Override
            public void onError() {
                AdHelper.onAdEvent(MainActivity.this);
            }

            @Override
            public void onClosed() {
                AdHelper.onAdEvent(MainActivity.this);
            }

            @Override
            public void onClicked() {
                AdHelper.onAdEvent(MainActivity.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            ToastUtils.getInstance(this).show(getString(R.string.msg_press_back_press_again));
            // The Handler binds to the main thread's looper here, and its Runnable clears the flag
            // after 2000 ms. A back press inside that window exits.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

}
