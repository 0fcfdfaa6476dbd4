/*
 * Carries one notification's display data, icon bytes, click intent and removal flag as a
 * Parcelable, so it can travel in an Intent or Bundle. writeToParcel flattens the fields in a
 * fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order. Any field added to one side must be added at the same position on the other, or every
 * later field is misread.
 */
package com.nordenor.lockscreen.model;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One posted or removed notification, sent from NotificationService to the lock screen.
 * type is 1 for a clearable notification; removed is non-zero when it was taken down.
 */
public class NotificationModel implements Parcelable {
    public String appName;
    public byte[] iconBytes;
    public String packageName;
    public String title;
    public String description;
    public long time;
    public int id;
    public int type;
    public PendingIntent contentIntent;
    public int removed;

    public NotificationModel() {
    }

    protected NotificationModel(Parcel in) {
        appName = in.readString();
        // createByteArray returns null when a null icon array was written, so a model without an
        // icon still round-trips.
        iconBytes = in.createByteArray();
        packageName = in.readString();
        title = in.readString();
        description = in.readString();
        time = in.readLong();
        id = in.readInt();
        type = in.readInt();
        // The null-tolerant helper pairs with writePendingIntentOrNullToParcel, so a notification
        // without a content intent does not break reading.
        contentIntent = PendingIntent.readPendingIntentOrNullFromParcel(in);
        removed = in.readInt();
    }

    /**
     * The write order must match the reading constructor exactly, ending with removed after the
     * content intent.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appName);
        dest.writeByteArray(iconBytes);
        dest.writeString(packageName);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeLong(time);
        dest.writeInt(id);
        dest.writeInt(type);
        PendingIntent.writePendingIntentOrNullToParcel(contentIntent, dest);
        dest.writeInt(removed);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NotificationModel> CREATOR = new Creator<NotificationModel>() {
        @Override
        public NotificationModel createFromParcel(Parcel in) {
            return new NotificationModel(in);
        }

        @Override
        public NotificationModel[] newArray(int size) {
            return new NotificationModel[size];
        }
    };
}
