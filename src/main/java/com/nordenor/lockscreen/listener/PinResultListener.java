/*
 * Callback with one method per outcome of a PIN check, matched or not.
 */
package com.nordenor.lockscreen.listener;

/**
 * Result of checking a four-digit entry against the right PIN.
 */
public interface PinResultListener {
    void onPinCorrect();

    void onPinWrong();
}
