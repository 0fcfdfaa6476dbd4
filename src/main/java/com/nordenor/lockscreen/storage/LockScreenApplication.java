/*
 * Application class whose onCreate only calls through to its superclass c.
 */
package com.nordenor.lockscreen.storage;

import itool.ads.view.c;

public class LockScreenApplication extends c {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
