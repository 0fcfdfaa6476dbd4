/*
 * Reacts to the screen-off broadcast. When the stored lock setting is on and the stored in-call
 * flag is off, it either starts LockscreenService or, if that service already runs, broadcasts
 * LOCK_ACTION to it. It then launches EmptyScreenActivity and records the lock as showing. Both
 * checks read DeviceUtils preferences, so they reflect whatever was last stored there.
 */
package com.nordenor.lockscreen.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordenor.lockscreen.EmptyScreenActivity;
import com.nordenor.lockscreen.service.LockscreenService;
import com.nordenor.lockscreen.util.CommonUtils;
import com.nordenor.lockscreen.util.DeviceUtils;

/**
 * Shows the lock screen when the screen goes off, unless the lock is off or a call is going on.
 */
public class IosReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                && DeviceUtils.isLockEnabled(context) && !DeviceUtils.isInCall(context)) {
            // Starting the service and sending LOCK_ACTION are alternatives: a service that
            // already runs is told to lock again instead of being started again.
            if (!CommonUtils.isServiceRunning(context, LockscreenService.class.getName())) {
                context.startService(new Intent(context, LockscreenService.class));
            } else {
                context.sendBroadcast(new Intent("com.nordenor.lockscreen.service.LOCK_ACTION"));
            }
            Intent emptyScreen = new Intent(context, EmptyScreenActivity.class);
            // NEW_TASK is required because a receiver's Context is not an Activity.
            emptyScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(emptyScreen);
            DeviceUtils.setLockShowing(context, true);
        }
    }
}
