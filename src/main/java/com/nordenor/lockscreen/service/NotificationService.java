/*
 * Mirrors system notifications into in-app broadcasts and lets the app cancel them by id. When a
 * notification is posted or removed, the listener copies its fields into a NotificationModel,
 * stores it under "NOTI" and sends ACTION_NOTIFICATION only to this package, with removed set to 1
 * for removals. Cancellation runs the other way: a receiver registered in onCreate and
 * unregistered in onDestroy takes ACTION_CANCEL_NOTIFICATION with an "id" extra. A static check
 * reads the secure setting to see whether the listener is enabled.
 */
package com.nordenor.lockscreen.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.nordenor.lockscreen.model.NotificationModel;

import java.io.ByteArrayOutputStream;

public class NotificationService extends NotificationListenerService {
	NotificationManager notificationManager;

	/**
	 * Only senders holding LockscreenService.BROADCAST_PERMISSION reach this receiver. If the
	 * extras lack "id", getInt returns 0, so notifications with id 0 are cancelled.
	 */
	private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				int notificationId = extras.getInt("id");
				cancelNotification(notificationId);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		registerReceiver(cancelReceiver, new IntentFilter(
				"com.nordenor.lockscreen.service.ACTION_CANCEL_NOTIFICATION"),
				LockscreenService.BROADCAST_PERMISSION, null);
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		/** API >=19 support only **/
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || sbn == null
				|| sbn.getNotification() == null) return;
		int id = sbn.getId();
		boolean clearable = sbn.isClearable();
		String pkg = sbn.getPackageName();
		Bundle extras = sbn.getNotification().extras;
		String title = extras.getString("android.title");
		String content = "";

		// A notification without text makes getCharSequence return null, and toString then throws;
		// the catch leaves content as "".
		try {
			content = sbn.getNotification().extras.getCharSequence("android.text")
					.toString();
		} catch (Exception e) {
		}
		long when = sbn.getPostTime();

		// When there is no large icon, iconBytes is never assigned.
		Bitmap appIcon = sbn.getNotification().largeIcon;
		Intent i = new Intent("com.nordenor.lockscreen.service.ACTION_NOTIFICATION");
		Bundle bundle = new Bundle();
		NotificationModel model = new NotificationModel();

		model.appName = "";

		if (appIcon != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect here.
			appIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);
			model.iconBytes = stream.toByteArray();
		}

		model.packageName = pkg;
		model.title = title;
		model.description = content;
		model.time = when;
		model.id = id;
		// Clearable notifications get type 1; ongoing or otherwise non-clearable ones get 0.
		model.type = (clearable) ? 1 : 0;
		model.contentIntent = sbn.getNotification().contentIntent;
		model.removed = 0;
		bundle.putParcelable("NOTI", model);
		i.putExtras(bundle);
		i.setPackage(getPackageName());
		sendBroadcast(i);
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || sbn == null
				|| sbn.getNotification() == null) return;

		String pkg = sbn.getPackageName();

		Intent i = new Intent("com.nordenor.lockscreen.service.ACTION_NOTIFICATION");
		Bundle bundle = new Bundle();
		NotificationModel model = new NotificationModel();
		// A removal carries only the package and contentIntent, with id and time set to -1 and
		// blank text, so listeners can match it only on those two fields.
		model.appName = "";
		model.iconBytes = null;
		model.packageName = pkg;
		model.title = "";
		model.description = "";
		model.time = -1;
		model.id = -1;
		model.type = 1;
		model.contentIntent = sbn.getNotification().contentIntent;
		model.removed = 1;
		bundle.putParcelable("NOTI", model);
		i.putExtras(bundle);
		i.setPackage(getPackageName());
		sendBroadcast(i);
	}

	private void cancelNotification(int notificationId) {
		// Only the id is compared, so every active notification with that id is cancelled,
		// whatever package posted it.
		for (StatusBarNotification sbn : getActiveNotifications()) {
			if (sbn.getId() == notificationId) {
				cancelNotification(sbn.getKey());
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(cancelReceiver);
	}

	public static boolean isNotificationAccessEnabled(Context context) {
		final ComponentName cn = new ComponentName(context, NotificationService.class);
		final String flat = Settings.Secure.getString(context.getContentResolver(),
				"enabled_notification_listeners");
		// The setting holds a colon-separated list of flattened component names, and a substring
		// match finds this service in it.
		if (flat != null && flat.contains(cn.flattenToString())) {
			return true;
		}
		return false;
	}
}
