/*
 * Callback that hands over a newly entered PIN string to its collector.
 */
package com.nordenor.lockscreen.listener;

/**
 * Receives a four-digit entry collected as a new PIN.
 */
public interface NewPinListener {
    void onNewPinSet(String pin);
}
