/*
 * Lists the 26 bundled wallpaper drawables as 300×300 thumbnails and lets the user pick one.
 * Tapping a thumbnail stores its index through DeviceUtils, switches off the custom wallpaper and
 * rebinds every row. Each row then compares its position with the stored index to show or hide the
 * highlight and check mark. SetPinActivity reads the same index to draw its background.
 */
package com.nordenor.lockscreen.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nordenor.lockscreen.R;
import com.nordenor.lockscreen.util.DeviceUtils;
import com.squareup.picasso.Picasso;

public class WallpaperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context context;
    protected int[] wallpaperIds;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindThumb((ThumbViewHolder) holder, position);
    }

    public WallpaperAdapter(Context context) {
        this.context = context;

        // Position i maps to the drawable named "wallpaper_" plus i + 1 in two digits, so
        // positions 0 to 25 cover "wallpaper_01" to "wallpaper_26".
        wallpaperIds = new int[26];
        for (int i = 0; i < wallpaperIds.length; i++) {
            // getIdentifier returns 0 when no drawable has that name.
            wallpaperIds[i] = context.getResources().getIdentifier("wallpaper_" + String.format("%02d", (i + 1)),
                    "drawable", context.getPackageName());
        }
    }

    public ThumbViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_thumd, parent, false);
        final ThumbViewHolder holder = new ThumbViewHolder(itemView, viewType);
        return holder;
    }

    public void bindThumb(ThumbViewHolder holder, final int position) {
        // Thumbnails are scaled to 300×300 pixels, and a loading drawable is shown until the image
        // arrives.
        Picasso.with(context)
                .load(wallpaperIds[position])
                .resize(300, 300)
                .placeholder(R.drawable.ic_loading)
                .into(holder.thumbView);

        holder.thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing a bundled wallpaper turns off the custom-wallpaper setting, so the
                // bundled image is used.
                DeviceUtils.setUseCustomWallpaper(context, false);
                DeviceUtils.setWallpaperIndex(context, position);
                // Rebinding every row moves the highlight: the previously selected row clears it
                // and the tapped row gains it.
                notifyDataSetChanged();
            }
        });

        // The 0-based position is compared with the stored 0-based index.
        if (position == DeviceUtils.getWallpaperIndex(context)) {
            holder.rootView.setBackgroundColor(Color.parseColor("#4caf50"));
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            // Alpha 00 makes the background fully transparent, removing any highlight the reused
            // holder carried.
            holder.rootView.setBackgroundColor(Color.parseColor("#00ffffff"));
            holder.checkView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return wallpaperIds != null ? wallpaperIds.length : 0;
    }

    public static class ThumbViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbView;
        public RelativeLayout rootView;
        public ImageView checkView;

        public ThumbViewHolder(View itemView, int type) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.myImageViewThumb);
            rootView = itemView.findViewById(R.id.myLayourRoot);
            checkView = itemView.findViewById(R.id.myImageViewCheck);
        }
    }
}
