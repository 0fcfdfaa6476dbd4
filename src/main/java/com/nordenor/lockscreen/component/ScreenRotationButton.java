/*
 * Square round toggle button for a rotation-enabled flag that shows a locked or an unlocked
 * rotation icon to match. Each constructor paints the initial disabled state and then attaches a
 * click listener. The listener flips the flag, repaints and reports the new value to the
 * RotationListener if one is set. setRotationEnabled changes the flag and repaints but does not
 * notify the listener.
 */
package com.nordenor.lockscreen.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.nordenor.lockscreen.R;
import com.nordenor.lockscreen.listener.RotationListener;

public class ScreenRotationButton extends ImageButton {

    private RotationListener rotationListener;

    /**
     * Shared by the click handler, setRotationEnabled and updateAppearance, and false until one of
     * them changes it.
     */
    boolean rotationEnabled = false;

    public ScreenRotationButton(Context context) {
        super(context);
        updateAppearance();
        setupClickListener();
    }

    public ScreenRotationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateAppearance();
        setupClickListener();
    }

    public ScreenRotationButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateAppearance();
        setupClickListener();
    }

    public void setRotationEnabled(boolean rotationEnabled) {
        this.rotationEnabled = rotationEnabled;
        updateAppearance();
    }

    private void setupClickListener() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rotationEnabled = !rotationEnabled;

                updateAppearance();

                // With no listener registered, a click only changes the icon and background.
                if (rotationListener != null) {
                    rotationListener.onRotationChanged(rotationEnabled);
                }
            }
        });
    }

    public void setScreenRotationListerner(RotationListener rotationListener) {
        this.rotationListener = rotationListener;
    }

    private void updateAppearance() {
        // A disabled flag shows the lock icon on the normal background, and an enabled flag shows
        // the rotation icon on the active background.
        if (!rotationEnabled) {
            setImageResource(R.drawable.ic_screen_rotation_lock_black_24dp);
            setBackgroundResource(R.drawable.bg_circle_button_normal);
        } else {
            setImageResource(R.drawable.ic_screen_rotation_black_24dp);
            setBackgroundResource(R.drawable.bg_circle_rotation_active);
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
        // An exact positive width wins, then an exact positive height, and otherwise the smaller
        // size is used; for example, EXACTLY 48 wide by AT_MOST 300 high gives 48.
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
        // One exact spec for both axes keeps the button square.
        super.onMeasure(finalMeasureSpec, finalMeasureSpec);
    }
}
