/*
 * Square round button that cycles a mode through 0, 1 and 2 on each click and swaps its icon and
 * background to match. The mode field is shared by setMode, the click handler and
 * updateAppearance. Every constructor paints mode 0 and then installs the click listener. A click
 * advances the mode, repaints and then reports the new value to the SoundModeListener, while
 * setMode only repaints and does not notify.
 */
package com.nordenor.lockscreen.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.nordenor.lockscreen.R;
import com.nordenor.lockscreen.listener.SoundModeListener;

public class DeviceModeButton extends ImageButton {


    /**
     * updateAppearance draws any value other than 0 and 1 with the vibrate icon, and a click on
     * any value of 2 or more goes back to 0.
     */
    int mode = 0;

    private SoundModeListener soundModeListener;

    public DeviceModeButton(Context context) {
        super(context);
        updateAppearance();
        setupClickListener();
    }

    public DeviceModeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateAppearance();
        setupClickListener();
    }

    public DeviceModeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateAppearance();
        setupClickListener();
    }

    public void setMode(int mode) {
        this.mode = mode;
        updateAppearance();
    }

    private void setupClickListener() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cycle runs 0 → 1 → 2 → 0.
                if (mode < 2)
                    mode++;
                else mode = 0;

                updateAppearance();

                // The listener is optional, and without one the button still changes its look.
                if (soundModeListener != null) {
                    soundModeListener.onModeChanged(mode);
                }
            }
        });
    }

    public void setSoundModeListerner(SoundModeListener soundModeListener) {
        this.soundModeListener = soundModeListener;
    }

    private void updateAppearance() {
        if (mode == 0) {
            setImageResource(R.drawable.ic_volume_high_black_24dp);
            setBackgroundResource(R.drawable.bg_circle_button_normal);
        } else if (mode == 1)  {
            setImageResource(R.drawable.ic_volume_off_black_24dp);
            setBackgroundResource(R.drawable.bg_circle_toggle_active);
        } else {
            setImageResource(R.drawable.ic_vibrate_black_24dp);
            setBackgroundResource(R.drawable.bg_circle_toggle_active);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the size in px.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int size;
        // The side is an exact positive width first, then an exact positive height, and otherwise
        // the smaller of the two sizes; for example, AT_MOST 200 wide by AT_MOST 120 high gives
        // 120.
        if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
            size = widthSize;
        }
        else if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
            size = heightSize;
        }
        else {
            size = widthSize < heightSize ? widthSize : heightSize;
        }

        // Set height = width.
        final int finalMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        // Both axes get the same exact spec, so the measured button is square.
        super.onMeasure(finalMeasureSpec, finalMeasureSpec);
    }
}
