/*
 * Callback that receives the new on or off state when rotation changes.
 */
package com.nordenor.lockscreen.listener;

public interface RotationListener {
    void onRotationChanged(boolean isEnabled);
}
