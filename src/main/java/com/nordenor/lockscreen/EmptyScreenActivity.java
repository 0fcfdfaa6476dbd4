/*
 * Full-screen activity that provides a surface for FlashController, switches the camera flash in
 * response to broadcasts, and closes when an unlock broadcast arrives. Both receivers are
 * registered in onCreate and require the service's broadcast permission. onDestroy unregisters
 * them, turns the flash off and releases the controller. The surface callback is registered only
 * when the device reports a camera flash and its device code is not one of three excluded ones.
 * surfaceCreated then hands the holder to the controller.
 */
package com.nordenor.lockscreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.nordenor.lockscreen.service.LockscreenService;
import com.nordenor.lockscreen.util.flash.FlashController;

public class EmptyScreenActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Any broadcast on the unlock action finishes this activity, which in turn runs the flash
     * cleanup in onDestroy.
     */
    BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * A true "STATUS" extra turns the flash on, while false or missing turns it off. An intent
     * with no extras changes nothing. Any exception from the controller is swallowed, so a failing
     * flash never crashes the activity.
     */
    BroadcastReceiver flashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (flashController != null) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        if (bundle.getBoolean("STATUS"))
                            flashController.turnOn();
                        else flashController.turnOff();
                    }
                }
            } catch (Exception e) {
            }
        }
    };
    SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    FlashController flashController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_empty);
        surfaceView = findViewById(R.id.mySurfaceView);
        surfaceHolder = surfaceView.getHolder();
        // Třída, která se stará o rozsvícení a zhasnutí blesku
        flashController = new FlashController(this);

        // Inicializce povrchu pro blikání blesku
        if (hasCameraFlash()) {
            // The device code is compared ignoring case. On the three excluded codes no callback
            // is added, so surfaceCreated never runs and no surface is attached.
            String device = Build.DEVICE;
            // The surface is not set up on these devices
            if (!device.equalsIgnoreCase("GT-I9100") && !device.equalsIgnoreCase("GT-I9600")
                    && !device.equalsIgnoreCase("GT-I9500")) {
                // The push-buffer type is set before the callback is added, so the surface is
                // created with that type when the controller receives it.
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                surfaceHolder.addCallback(this);
            }
        }
        // Registrace receiverů
        registerReceiver(unlockReceiver
                , new IntentFilter("com.nordenor.lockscreen.service.UNLOCK_ACTION"),
                LockscreenService.BROADCAST_PERMISSION, null);
        // Like the unlock receiver, this one only accepts broadcasts from senders that hold
        // LockscreenService.BROADCAST_PERMISSION.
        registerReceiver(flashReceiver
                , new IntentFilter("com.nordenor.lockscreen.service.FLASH_ACTION"),
                LockscreenService.BROADCAST_PERMISSION, null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These unregister calls pair with the two registrations in onCreate.
        unregisterReceiver(unlockReceiver);
        unregisterReceiver(flashReceiver);
        if (flashController != null) {
            try {
                // turnOff and release sit in separate try blocks, so a failure while switching the
                // flash off still lets the controller be released.
                flashController.turnOff();
            } catch (Exception e) {
            }
            try {
                flashController.release();
            } catch (Exception e) {
            }
        }
    }

    private boolean hasCameraFlash() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            surfaceHolder = holder;
            // The holder passed in replaces the one taken in onCreate before it is attached to the
            // controller.
            flashController.attachSurface(surfaceHolder);
        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

}
