/*
 * Callback that receives the new sound mode as an integer code.
 */
package com.nordenor.lockscreen.listener;

/**
 * mode: 0 sound, 1 silent, 2 vibrate.
 */
public interface SoundModeListener {
    void onModeChanged(int mode);
}
