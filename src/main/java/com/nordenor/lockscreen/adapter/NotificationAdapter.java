/*
 * Binds a list of NotificationModel entries into rows showing app name, title, description, a
 * relative time and an icon. The icon comes from the entry's own bytes when present, otherwise
 * from the posting app's installed icon, and falls back to a default drawable when neither works.
 * Row taps go to an optional NotificationClickListener. The adapter keeps the list it was given by
 * reference, and getNotifications returns that same list.
 */
package com.nordenor.lockscreen.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nordenor.lockscreen.R;
import com.nordenor.lockscreen.listener.NotificationClickListener;
import com.nordenor.lockscreen.model.NotificationModel;
import com.nordenor.lockscreen.util.CommonUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<NotificationModel> notifications;
    private Context context;
    private NotificationClickListener clickListener;
    /**
     * Refreshed on every formatTimeAgo call, so "now" is the moment each row is bound.
     */
    private Calendar calendar;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only ever builds NotificationViewHolder instances.
        bindHolder((NotificationViewHolder) holder, position);
    }

    public NotificationAdapter(Context context, List<NotificationModel> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    public void setClickListener(NotificationClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public NotificationViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        final NotificationViewHolder holder = new NotificationViewHolder(itemView, viewType);
        return holder;
    }

    public void bindHolder(NotificationViewHolder holder, int position) {
        final NotificationModel notification = notifications.get(position);
        // A null entry is skipped: no text, icon or click handler is set for that row.
        if (notification != null) {
            holder.appNameView.setText(notification.appName);
            holder.titleView.setText(notification.title);
            holder.descriptionView.setText(notification.description);
            holder.timeView.setText(formatTimeAgo(notification.time));

            if (notification.iconBytes == null || notification.iconBytes.length == 0) {
                // no icon bytes: use the posting app's icon
                try {
                    // getApplicationIcon throws NameNotFoundException when no installed package
                    // has this name, which leads to the default icon.
                    Drawable icon = context.getPackageManager().getApplicationIcon(notification.packageName);
                    holder.iconView.setImageDrawable(icon);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    holder.iconView.setImageResource(R.drawable.ic_account_circle_grey600_48dp);
                }
            } else {
                try {
                    // The catch supplies the default icon only when decoding throws.
                    holder.iconView.setImageBitmap(BitmapFactory.decodeByteArray(notification.iconBytes, 0, notification.iconBytes.length));
                } catch (Exception e) {
                    holder.iconView.setImageResource(R.drawable.ic_account_circle_grey600_48dp);
                }
            }

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so a listener set after the rows were
                    // bound still receives clicks.
                    if (clickListener != null) {
                        clickListener.onNotificationClick(notification);
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 always reports type 0; every other position draws a new random type from 1 to
        // 3 on each call. Every type inflates the same item layout.
        int type = 0;
        if (position == 0) {
            type = 0;
        } else {
            // random
            type = new Random().nextInt(3) + 1;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return notifications != null ? notifications.size() : 0;
    }

    public List<NotificationModel> getNotifications() {
        return notifications;
    }

    /**
     * time is epoch milliseconds. For example, 90 000 ms gives "1 minute ago" and 7 200 000 ms
     * gives "2 hours ago". A gap of 24 hours or more, or a time in the future, is shown as a
     * formatted date.
     */
    private String formatTimeAgo(long time) {
        String timeAgo = "";
        calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        long millisAgo = (now - time);
        if (millisAgo >= 0) {
            // The thresholds are 60 000 ms, 3 600 000 ms and 86 400 000 ms; the largest still fits
            // in an int, so the products do not overflow.
            if (millisAgo < 1 * 60 * 1000) {
                timeAgo = "Just now";
            } else if (millisAgo < 60 * 60 * 1000) {
                // Integer division truncates: 119 999 ms gives "1 minute ago" and 3 599 999 ms
                // gives "59 minutes ago".
                int minute = (int) (millisAgo / (1 * 60 * 1000));
                timeAgo = minute == 1 ? minute + " minute ago" : minute + " minutes ago";
            } else if (millisAgo < 24 * 60 * 60 * 1000) {
                // Also truncated: 23 h 59 min gives "23 hours ago".
                int hour = (int) (millisAgo / (60 * 60 * 1000));
                timeAgo = hour == 1 ? hour + " hour ago" : hour + " hours ago";
            } else {
                timeAgo = CommonUtils.formatDate(new Date(time));
            }
        } else {
            timeAgo = CommonUtils.formatDate(new Date(time));
        }
        return timeAgo;
    }

    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView descriptionView;
        public TextView timeView;
        public RoundedImageView iconView;
        public TextView appNameView;
        public LinearLayout rootView;

        public NotificationViewHolder(View itemView, int type) {
            super(itemView);
            titleView = itemView.findViewById(R.id.myTextViewTitle);
            descriptionView = itemView.findViewById(R.id.myTextViewDes);
            timeView = itemView.findViewById(R.id.myTextViewTime);
            iconView = itemView.findViewById(R.id.myImageViewIcon);
            appNameView = itemView.findViewById(R.id.myTextViewAppName);
            // The whole row container carries the click listener set in bindHolder.
            rootView = itemView.findViewById(R.id.myLayourRoot);
        }
    }
}
