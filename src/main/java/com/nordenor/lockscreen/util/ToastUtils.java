/*
 * Keeps one process-wide instance holding the application context and the last toast, so that show
 * can cancel the previous toast before posting a new one.
 */
package com.nordenor.lockscreen.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new message cancels the one still on screen.
 */
public class ToastUtils {
    private static ToastUtils instance;

    private final Context context;
    private Toast toast;

    private ToastUtils(Context context) {
        this.context = context;
    }

    public static ToastUtils getInstance(Context context) {
        // Normalizing to the application context means any Activity or Service passed in maps to
        // the same instance, and no short-lived context is held.
        Context appContext = context.getApplicationContext();
        // The instance is rebuilt only when none exists or the application context differs.
        if (instance == null || instance.context != appContext) {
            instance = new ToastUtils(appContext);
        }
        return instance;
    }

    public void show(String message) {
        if (toast != null) {
            toast.cancel();
        }
        // The new toast is kept so the next show call can cancel it.
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
