/*
 * Inflates a carrier indicator that shows the operator name and five dot images as signal
 * strength. Each constructor inflates the layout, then initViews looks up the name text and a dot
 * for each id in dotIds and draws every dot empty. setSignalLevel fills the first level dots and
 * empties the rest, and setOperatornameTv sets the name text.
 */
package com.nordenor.lockscreen.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenor.lockscreen.R;

public class OperatorLayout extends RelativeLayout {

    private ImageView[] dotViews;
    private TextView carrierNameView;

    /**
     * The order of the ids sets the fill order, because setSignalLevel fills from index 0 upward.
     */
    private int[] dotIds = new int[] {R.id.myImageViewDot1, R.id.myImageViewDot2,
            R.id.myImageViewDot3, R.id.myImageViewDot4, R.id.myImageViewDot5};

    private Context context;

    public OperatorLayout(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.operator_layout, this, true);
        initViews();
    }

    public OperatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.operator_layout, this, true);
        initViews();
    }

    public OperatorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.operator_layout, this, true);
        initViews();
    }

    private void initViews() {
        carrierNameView = findViewById(R.id.myTextViewCarrierName);

        // The array length follows dotIds, so an extra id gives an extra dot as long as the layout
        // defines it.
        dotViews = new ImageView[dotIds.length];
        for (int i = 0; i <dotIds.length; i++) {
            dotViews[i] = findViewById(dotIds[i]);
            dotViews[i].setImageResource(R.drawable.bg_circle_empty_light);
        }
    }

    public void setSignalLevel(int level) {
        for (int i = 0; i < dotIds.length; i++) {
            // Level 3 fills dots 0 to 2 and empties 3 and 4. A level of 0 or below empties all
            // dots, and a level of 5 or more fills all of them.
            if (i < level)
                dotViews[i].setImageResource(R.drawable.bg_circle_dot);
            else dotViews[i].setImageResource(R.drawable.bg_circle_empty_light);
        }
    }

    public void setOperatornameTv(String name) {
        carrierNameView.setText(name);
    }
}
