/*
 * Title-less, non-cancelable dialog that shows the system screen-off timeout as a radio choice and
 * writes each new choice straight to system settings. The constructor sets the content view before
 * initViews. initViews wires the cancel text and the radio group listener and then checks the
 * radio that matches the current setting. The listener turns the checked radio into an index from
 * 0 to 6, and saveTimeout turns that index into milliseconds and stores it. Those two switches
 * must stay in step with the table in selectCurrentTimeout.
 */
package com.nordenor.lockscreen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;

import com.nordenor.lockscreen.R;

public class SleepTimeDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private RadioGroup timeoutGroup;
    private int currentTimeout;

    public SleepTimeDialog(Context context) {
        super(context);
        this.context = context;

        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_set_sleeptime);
        setCancelable(false);

        this.context = context;
        initViews();
    }

    @Override
    public void onBackPressed() {
        // With cancelable turned off the super call does not close the dialog, so the explicit
        // dismiss is what lets the back key close it.
        super.onBackPressed();
        dismiss();
    }

    private void initViews() {
        findViewById(R.id.myTextViewCancel).setOnClickListener(this);

        timeoutGroup = findViewById(R.id.myRadioGroup);
        timeoutGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.myRadio15Secs:
                        // saveTimeout turns this index into milliseconds, so 1 minute becomes
                        // index 2 and then 60000.
                        saveTimeout(0);
                        break;
                    case R.id.myRadio30Secs:
                        saveTimeout(1);
                        break;
                    case R.id.myRadio1Mins:
                        saveTimeout(2);
                        break;
                    case R.id.myRadio2Mins:
                        saveTimeout(3);
                        break;
                    case R.id.myRadio5Mins:
                        saveTimeout(4);
                        break;
                    case R.id.myRadio10Mins:
                        saveTimeout(5);
                        break;
                    case R.id.myRadio30Mins:
                        saveTimeout(6);
                        break;
                }
            }
        });

        // Runs after the listener is attached, so check() fires it and writes the matching value
        // back; an unlisted timeout is not written.
        selectCurrentTimeout();
    }

    public void selectCurrentTimeout() {
        // Gives the current timeout in milliseconds, or 15000 when the setting is absent.
        currentTimeout = Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, 15000);

        // Only the seven listed values select a radio, so a value such as 45000 leaves none
        // checked.
        switch (currentTimeout) {
            case 15000:     //15 seconds
                timeoutGroup.check(R.id.myRadio15Secs);
                break;

            case 30000:     //30 seconds
                timeoutGroup.check(R.id.myRadio30Secs);
                break;

            case 60000:     //1 minute
                timeoutGroup.check(R.id.myRadio1Mins);
                break;

            case 120000:    //2 minutes
                timeoutGroup.check(R.id.myRadio2Mins);
                break;

            case 300000:    //5 minutes
                timeoutGroup.check(R.id.myRadio5Mins);
                break;

            case 600000:    //10 minutes
                timeoutGroup.check(R.id.myRadio10Mins);
                break;

            case 1800000:    //30 minutes
                timeoutGroup.check(R.id.myRadio30Mins);
                break;

            default:
                break;
        }
    }

    /**
     * Writing this system setting needs the app to hold the write-settings permission.
     */
    private void saveTimeout(int checkedIndex) {

        // The value stays -1 only for an index outside 0 to 6, and the listener never passes one.
        int timeout = -1;

        switch (checkedIndex) {
            case 0:     //15 seconds
                timeout = 15000;
                break;

            case 1:     //30 seconds
                timeout = 30000;
                break;

            case 2:     //1 minute
                timeout = 60000;
                break;

            case 3:    //2 minutes
                timeout = 120000;
                break;

            case 4:    //5 minutes
                timeout = 300000;
                break;

            case 5:    //10 minutes
                timeout = 600000;
                break;

            case 6:    //30 minutes
                timeout = 1800000;
                break;
        }

        //save the sleep time
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);

    }

    @Override
    public void onClick(View v) {
        // The cancel text is the only view registered with this listener.
        switch (v.getId()) {
            case R.id.myTextViewCancel:
                dismiss();
                break;
        }
    }
}
