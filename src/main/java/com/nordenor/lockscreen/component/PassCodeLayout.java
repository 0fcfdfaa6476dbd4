/*
 * Four-digit PIN pad that takes taps from ten digit buttons, shows progress on four dot images and
 * checks or hands over the code once four digits are in. Each tap goes through appendDigit, which
 * adds the digit while fewer than four are held, redraws the dots and schedules verifyRunnable 100
 * ms later on the UI handler. In mode 0 the runnable compares the input with rightPin and reports
 * through PinResultListener, and a wrong entry also shakes the input row and vibrates. In any
 * other mode the runnable passes the four digits to NewPinListener. The input string is the state
 * shared by the buttons, the runnable and clearInput.
 */
package com.nordenor.lockscreen.component;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenor.lockscreen.R;
import com.nordenor.lockscreen.listener.NewPinListener;
import com.nordenor.lockscreen.listener.PinResultListener;
import com.nordenor.lockscreen.util.DeviceUtils;

public class PassCodeLayout extends RelativeLayout {

    private Context context;
    private LinearLayout inputLayout;
    private TextView titleView;

    private ImageView[] pinViews;
    private ImageButton[] keyButtons;

    private int[] pinIds = new int[] {R.id.myImageViewPin1, R.id.myImageViewPin2,
            R.id.myImageViewPin3, R.id.myImageViewPin4};

    /**
     * Index i holds the button for digit i, so initViews can send the loop index as the digit.
     */
    private int[] keyIds = new int[] {R.id.myButton0, R.id.myButton1, R.id.myButton2, R.id.myButton3,
            R.id.myButton4, R.id.myButton5, R.id.myButton6, R.id.myButton7, R.id.myButton8,
            R.id.myButton9};

    /**
     * Holds 0 to 4 digit characters, because appendDigit never grows it past 4.
     */
    private String input;
    /**
     * Starts empty, so in mode 0 no entry matches until setRightPin is given a four-character
     * code.
     */
    private String rightPin;

    /**
     * 0 means check the entry against rightPin, and any other value means a new PIN is being
     * entered.
     */
    private int mode;

    private PinResultListener inputPinListener;
    private NewPinListener newPinListener;

    /**
     * Kept in a field so that a later correct entry can cancel a vibration started by a wrong one.
     */
    Vibrator vibrator;

    public PassCodeLayout(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.passcode_layout, this, true);
        initViews();
    }

    public PassCodeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.passcode_layout, this, true);
        initViews();
    }

    public PassCodeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.passcode_layout, this, true);
        initViews();
    }

    private void initViews() {
        input = "";
        rightPin = "";

        inputLayout = findViewById(R.id.myLayoutInput);
        titleView = findViewById(R.id.myTextViewTitle);

        pinViews = new ImageView[4];
        keyButtons = new ImageButton[10];

        for (int i = 0; i < 4; i++) {
            pinViews[i] = findViewById(pinIds[i]);
            pinViews[i].setImageResource(R.drawable.bg_circle_empty);
        }

        for (int i = 0; i < 10; i++) {
            keyButtons[i] = findViewById(keyIds[i]);
            // A final copy of the loop index lets each listener capture its own digit.
            final int key = i;
            keyButtons[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("" + key);
                }
            });
        }
    }

    private void appendDigit(String digit) {
        // A fifth tap adds nothing, but it still redraws the dots and schedules the check again.
        if (input.length() < 4)
            input += digit;

        for (int i = 0; i < 4; i++) {
            if (i < input.length())
                pinViews[i].setImageResource(R.drawable.bg_circle_dot);
            else pinViews[i].setImageResource(R.drawable.bg_circle_empty);
        }

        // Removing before posting means quick taps leave only one pending check, which runs 100 ms
        // after the last tap.
        handler.removeCallbacks(verifyRunnable);
        handler.postDelayed(verifyRunnable, 100);
    }

    public void setRightPin(String rightPin) {
        this.rightPin = rightPin;
    }

    public void setInputPinResult(PinResultListener inputPinListener) {
        this.inputPinListener = inputPinListener;
    }

    public void setInputNewPinResult(NewPinListener newPinListener) {
        this.newPinListener = newPinListener;
    }

    public void clearInput() {
        input = "";
        // The dots are reset without scheduling a check; a check that is already queued still runs
        // but finds fewer than four digits.
        for (int i = 0; i < 4; i++) {
            if (i < input.length())
                pinViews[i].setImageResource(R.drawable.bg_circle_dot);
            else pinViews[i].setImageResource(R.drawable.bg_circle_empty);
        }
    }

    Handler handler = new Handler();
    Runnable verifyRunnable = new Runnable() {
        @Override
        public void run() {
            //check pin
            if (input.length() == 4) {
                if (mode == 0) {
                    // A null stored code, or one that is not four characters long, never matches.
                    if (rightPin != null
                            && rightPin.equals(input)
                            && rightPin.length() == 4) {

                        if (inputPinListener != null) {
                            inputPinListener.onPinCorrect();
                            // Stops and drops any vibration from an earlier wrong entry and
                            // ignores errors. The input is not cleared on this path, so the dots
                            // stay filled after a correct code.
                            try {
                                if (vibrator != null) {
                                    vibrator.cancel();
                                    vibrator = null;
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        // The shake and the vibration happen only when a listener is set, but the
                        // input is cleared either way.
                        if (inputPinListener != null) {
                            inputPinListener.onPinWrong();

                            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                            inputLayout.startAnimation(shake);

                            if (DeviceUtils.canVibrate(context)) {
                                try {
                                    // Vibrates for 500 ms only when DeviceUtils allows it and the
                                    // device reports a vibrator, and any exception is ignored.
                                    vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                                    if (vibrator != null && vibrator.hasVibrator())
                                        vibrator.vibrate(500);
                                } catch (Exception ex) {
                                }
                            }
                        }
                        input = "";
                    }
                } else {
                    // Without a NewPinListener the four digits stay, and further taps add nothing
                    // until clearInput is called.
                    if (newPinListener != null) {
                        newPinListener.onNewPinSet(input);
                        input = "";
                    }
                }
            }

            // Redraws after any clearing above, so a rejected or handed-over code shows four empty
            // dots.
            for (int i = 0; i < 4; i++) {
                if (i < input.length())
                    pinViews[i].setImageResource(R.drawable.bg_circle_dot);
                else
                    pinViews[i].setImageResource(R.drawable.bg_circle_empty);
            }

            // Drops any other queued posting of this check.
            handler.removeCallbacks(this);
        }
    };

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Applies from the next check and leaves any digits already entered.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
