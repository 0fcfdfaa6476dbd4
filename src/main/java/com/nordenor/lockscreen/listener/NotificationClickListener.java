/*
 * Callback that passes the NotificationModel the user clicked to its handler.
 */
package com.nordenor.lockscreen.listener;

import com.nordenor.lockscreen.model.NotificationModel;

public interface NotificationClickListener {
    void onNotificationClick(NotificationModel notification);
}
