/*
 * Checks the stored PIN before toggling the passcode or lock setting, or leads the user through
 * typing and confirming a new PIN. The "MODE" intent extra picks the flow: 0 toggles the passcode
 * setting, 1 toggles the lock setting, and any other value changes the PIN. PassCodeLayout reports
 * a finished entry through two listeners, and the step field decides what each callback does,
 * reconfiguring the layout's mode, expected PIN and title between steps. Settings and the PIN are
 * stored through DeviceUtils, and the background shows the currently selected wallpaper.
 */
package com.nordenor.lockscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nordenor.lockscreen.component.PassCodeLayout;
import com.nordenor.lockscreen.listener.NewPinListener;
import com.nordenor.lockscreen.listener.PinResultListener;
import com.nordenor.lockscreen.util.DeviceUtils;
import com.squareup.picasso.Picasso;
import itool.ads.util.AdHelper;

public class SetPinActivity extends Activity {
    ImageView imageBackground;
    PassCodeLayout passcodeLayout;
    /**
     * Holds the PIN typed in step 1 until the user retypes it in step 2; it is only saved after
     * that match.
     */
    private String newPin = "";
    /**
     * step 0 checks the current PIN, step 1 waits for a new PIN, step 2 waits for it to be
     * confirmed. onNewPinSet acts only in step 1, and onPinCorrect only in steps 0 and 2.
     */
    private int step = 0;
    private int mode = 0; //0, 1: toggle a setting after pin check, 2: change pin

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pin);

        imageBackground = findViewById(R.id.myImageViewBg);
        passcodeLayout = findViewById(R.id.myLayoutPasscode);

        passcodeLayout.setInputPinResult(new PinResultListener() {
            @Override
            public void onPinCorrect() {
                // In modes 0 and 1 a correct PIN at step 0 changes one setting and closes the
                // screen; in mode 2 it only opens new-PIN entry.
                if (step == 0) {
                    if (mode == 0) {
                        boolean isOn = DeviceUtils.isPasscodeEnabled(SetPinActivity.this);
                        DeviceUtils.setPasscodeEnabled(SetPinActivity.this, !isOn);
                        // The flag is read back after writing it: when the passcode ends up on,
                        // the lock is forced on too, so this path never leaves the passcode on
                        // with the lock off.
                        if (DeviceUtils.isPasscodeEnabled(SetPinActivity.this)) {
                            DeviceUtils.setLockEnabled(SetPinActivity.this, true);
                        }
                        finish();
                    } else if (mode == 1) {
                        boolean isOn = DeviceUtils.isLockEnabled(SetPinActivity.this);
                        DeviceUtils.setLockEnabled(SetPinActivity.this, !isOn);
                        // The mirror rule: switching the lock off also switches the passcode off.
                        if (!DeviceUtils.isLockEnabled(SetPinActivity.this)) {
                            DeviceUtils.setPasscodeEnabled(SetPinActivity.this, false);
                        }
                        finish();
                    } else if (mode == 2) {
                        // The current PIN was accepted; the next expected callback is onNewPinSet.
                        step++;
                        // Mode 1 is the same layout mode used below when no PIN exists yet, where
                        // the entry is reported through onNewPinSet.
                        passcodeLayout.setMode(1);
                        passcodeLayout.setTitle(getString(R.string.insert_new_pin));
                        // Clears the digits of the accepted current PIN so the new PIN starts from
                        // an empty field.
                        passcodeLayout.clearInput();
                    }
                } else if (step == 2) {
                    //new pin, save
                    DeviceUtils.setPasscodeEnabled(SetPinActivity.this, true);
                    // newPin was made the right PIN in onNewPinSet, so this stores the value entered
                    // in step 1.
                    DeviceUtils.savePin(SetPinActivity.this, newPin);
                    DeviceUtils.setLockEnabled(SetPinActivity.this, true);
                    finish();
                }
            }

            // A wrong entry leaves step and layout as they are, so the user can simply try again.
            @Override
            public void onPinWrong() {

            }
        });

        passcodeLayout.setInputNewPinResult(new NewPinListener() {
            @Override
            public void onNewPinSet(String pin) {
                if (step == 1) {
                    step = 2;
                    newPin = pin;
                    passcodeLayout.setRightPin(newPin);
                    // Confirmation reuses the checking mode (0), so a matching second entry
                    // arrives as onPinCorrect with step 2, and a mismatch as onPinWrong.
                    passcodeLayout.setMode(0);
                    passcodeLayout.setTitle(getString(R.string.confirm_new_pin));
                    passcodeLayout.clearInput();
                }
            }
        });

        findViewById(R.id.myTextViewCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without touching any setting, after asking AdHelper to show an
                // interstitial.
                AdHelper.showInterstitial(SetPinActivity.this, getString(R.string.facebook_interstitial_id));
                finish();
            }
        });

        findViewById(R.id.myTextViewClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passcodeLayout.clearInput();
            }
        });

        // With no extras the mode defaults to 0; with extras but no "MODE" key, Bundle.getInt also
        // returns 0, so both cases toggle the passcode.
        Bundle extra = this.getIntent().getExtras();
        if (extra != null) {
            mode = extra.getInt("MODE");
        } else {
            mode = 0;
        }
        if (mode == 0 || mode == 1) {
            //turn on/off
            step = 0;
            passcodeLayout.setMode(0);
            passcodeLayout.setRightPin(DeviceUtils.getPin(SetPinActivity.this));
            passcodeLayout.setTitle(getString(R.string.enter_your_pin));
        } else {
            // An empty stored PIN means none has been set, so there is nothing to check and the
            // flow starts directly at step 1.
            if (DeviceUtils.getPin(this).equals("")) {
                step = 1;
                passcodeLayout.setMode(1);
                passcodeLayout.setTitle(getString(R.string.insert_new_pin));
            } else {
                step = 0;
                passcodeLayout.setMode(0);
                passcodeLayout.setRightPin(DeviceUtils.getPin(this));
                passcodeLayout.setTitle(getString(R.string.enter_your_pin));
            }
        }

        loadWallpaper();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the activity by default; the interstitial is requested
        // afterwards.
        AdHelper.showInterstitial(SetPinActivity.this, getString(R.string.facebook_interstitial_id));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void loadWallpaper() {
        // The stored index is 0-based while drawable names start at 01: index 0 gives
        // "wallpaper_01", index 9 gives "wallpaper_10", the same scheme WallpaperAdapter uses.
        int wallpaperDrawableId = getResources().getIdentifier("wallpaper_" + String.format("%02d", (DeviceUtils.getWallpaperIndex(this) + 1)),
                "drawable", getPackageName());
        Picasso.with(this)
                .load(wallpaperDrawableId)
                .placeholder(R.drawable.wallpaper_03)
                .into(imageBackground);
    }
}
