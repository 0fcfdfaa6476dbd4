/*
 * Inflates a battery indicator into itself and shows a charge level three ways: a fill bar, a
 * percentage text and a charging spark icon. Each constructor inflates the layout and then calls
 * initViews. initViews looks up the three child views, caches the fill bar's layout params and
 * starts the bar at full width. setBatteryStatus picks the fill drawable from the charging flag
 * and level, resizes the bar through updateLevelWidth, rewrites the text and invalidates.
 */
package com.nordenor.lockscreen.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenor.lockscreen.R;
import com.nordenor.lockscreen.util.CommonUtils;

public class BateryLayout extends RelativeLayout {
    private Context context;

    private View levelView;
    private TextView levelText;
    private ImageView sparkView;

    ViewGroup.LayoutParams layoutParams;

    public BateryLayout(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.battery_layout, this, true);
        initViews();
    }

    public BateryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.battery_layout, this, true);
        initViews();
    }

    public BateryLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.battery_layout, this, true);
        initViews();
    }

    private void initViews() {
        levelText = findViewById(R.id.myTextViewBateryLevel);
        levelView = findViewById(R.id.myViewBaterryLevel);
        sparkView = findViewById(R.id.myImageViewSpark);

        // The same params object is changed in place by every updateLevelWidth call, so it must be
        // fetched before the first width update below.
        layoutParams = levelView.getLayoutParams();

        updateLevelWidth(100);
    }

    private void updateLevelWidth(int level) {
        //cala do 30dp odpowiada 100%
        int dpWidth = level * 30 / 100;
        layoutParams.width = CommonUtils.dpToPx(context, dpWidth);
        // Setting the params back makes the bar lay out again at the new width.
        levelView.setLayoutParams(layoutParams);
    }

    public void setBatteryStatus(boolean isCharging, int level) {
        if (isCharging) {
            sparkView.setVisibility(VISIBLE);

            // Levels from 96 up count as full and get a separate charging drawable.
            if (level < 96)
                levelView.setBackgroundResource(R.drawable.battery_fill_charge);
            else
                levelView.setBackgroundResource(R.drawable.battery_fill_charge_100);

        } else {
            sparkView.setVisibility(GONE);
            if (level < 96) {
                // When not charging, a level of 20 or below uses the low drawable and 21 to 95
                // uses the white one.
                if (level <= 20)
                    levelView.setBackgroundResource(R.drawable.battery_fill_low);
                else
                    levelView.setBackgroundResource(R.drawable.battery_fill_white);
            } else {
                levelView.setBackgroundResource(R.drawable.battery_fill_white_100);
            }
        }

        updateLevelWidth(level);
        levelText.setText(level + "%");

        invalidate();
    }
}
