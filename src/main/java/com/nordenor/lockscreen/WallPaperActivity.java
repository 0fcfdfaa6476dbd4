/*
 * Shows the bundled wallpapers as a grid of thumbnails for the user to pick from. The screen width
 * in dp sets the column count, WallpaperAdapter stores the selection when a thumbnail is tapped,
 * and Done closes the screen.
 */
package com.nordenor.lockscreen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;

import com.nordenor.lockscreen.adapter.WallpaperAdapter;
import com.nordenor.lockscreen.component.GridSpacingDecoration;
import com.nordenor.lockscreen.util.CommonUtils;
import itool.ads.util.AdHelper;

public class WallPaperActivity extends AppCompatActivity implements View.OnClickListener {

    Toolbar toolbar;

    private WallpaperAdapter adapter;
    public int screenWidthDp = 360;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Width is converted to dp and raised to at least 360, so narrow screens are laid out as
        // if they were 360 dp wide.
        screenWidthDp = (int) CommonUtils.pxToDp(displayMetrics.widthPixels, this);
        if (screenWidthDp < 360) {
            screenWidthDp = 360;
        }
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        findViewById(R.id.myTextViewDone).setOnClickListener(this);


        adapter = new WallpaperAdapter(this);
        recyclerView = findViewById(R.id.myRecycleView);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        // One column per 180 dp, kept between 2 and 4: 360 dp gives 2 columns, 600 dp gives 3, and
        // 900 dp gives 5, which is capped to 4.
        int columnCount = screenWidthDp / 180;
        if (columnCount >= 4) {
            columnCount = 4;
        } else if (columnCount <= 1) {
            columnCount = 2;
        }


        // This grid manager replaces the linear one created above and is the manager actually set
        // on the list.
        layoutManager = new GridLayoutManager(this, columnCount);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingDecoration(1, CommonUtils.dpToPx(this, 1), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The activity is already finishing through super; the interstitial is requested after
        // that.
        AdHelper.showInterstitial(this, getString(R.string.facebook_interstitial_id));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Only the Done view is registered with this listener, so every other id is ignored.
        switch (v.getId()) {
            case R.id.myTextViewDone:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
