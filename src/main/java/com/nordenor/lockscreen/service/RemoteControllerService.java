/*
 * Gives the lock screen media controls. registerClient creates a RemoteController that uses this
 * service as its client listener and registers it with AudioManager. Player callbacks are then
 * relayed to whichever listener setUpdateListener stored. play, pause and the skip methods send
 * media key presses through the same controller. remoteController stays null until registerClient
 * runs, so the media key methods and unregisterClient must come after it. isRemoteControlEnabled
 * checks the secure setting that lists enabled notification listeners.
 */
package com.nordenor.lockscreen.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RemoteController;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.view.KeyEvent;

/**
 * The lock screen's music controls. RemoteController only works inside an enabled notification
 * listener, so this service is one; the lock screen binds to it locally through LocalBinder.
 */
public class RemoteControllerService extends NotificationListenerService
        implements RemoteController.OnClientUpdateListener {
    /**
     * Returned to local binders. getService hands back this live instance, so clients call its
     * methods directly in the same process.
     */
    private final IBinder binder = new LocalBinder();
    private RemoteController remoteController;
    /**
     * May stay null. Every callback checks it before forwarding, so updates that arrive before a
     * listener is set are dropped rather than queued.
     */
    private RemoteController.OnClientUpdateListener updateListener;

    public class LocalBinder extends Binder {
        public RemoteControllerService getService() {
            return RemoteControllerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE to deliver notifications; the lock screen binds
        // with a plain intent for this class.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    /*
     * Player updates, forwarded to the listener set by setUpdateListener, if any. The service is
     * its own RemoteController listener because RemoteController takes the listener's class as the
     * notification listener that is allowed to control media.
     */
    @Override
    public void onClientChange(boolean clearing) {
        if (updateListener != null) {
            updateListener.onClientChange(clearing);
        }
    }

    @Override
    public void onClientPlaybackStateUpdate(int state) {
        if (updateListener != null) {
            updateListener.onClientPlaybackStateUpdate(state);
        }
    }

    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
        if (updateListener != null) {
            updateListener.onClientPlaybackStateUpdate(state, stateChangeTimeMs, currentPosMs, speed);
        }
    }

    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {
        if (updateListener != null) {
            updateListener.onClientTransportControlUpdate(transportControlFlags);
        }
    }

    @Override
    public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
        if (updateListener != null) {
            updateListener.onClientMetadataUpdate(metadataEditor);
        }
    }

    public void registerClient() {
        // The service is both the context and the client listener. Each call creates a new
        // controller and replaces the field.
        remoteController = new RemoteController(this, this);
        // Without an artwork size the player's metadata comes without the artwork.
        remoteController.setArtworkConfiguration(512, 512);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerRemoteController(remoteController);
    }

    public void unregisterClient() {
        // Unregisters whichever controller the most recent registerClient call stored.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.unregisterRemoteController(remoteController);
    }

    /**
     * Replaces any earlier listener, and passing null stops forwarding.
     */
    public void setUpdateListener(RemoteController.OnClientUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public void play() {
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
    }

    public void pause() {
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
    }

    public void skipNext() {
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    public void skipPrevious() {
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    /**
     * Sends one full press: ACTION_DOWN and then ACTION_UP with the same key code, for example
     * KEYCODE_MEDIA_NEXT for skipNext.
     */
    private void sendMediaKey(int keyCode) {
        remoteController.sendMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        remoteController.sendMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    public static boolean isRemoteControlEnabled(Context context) {
        final ComponentName cn = new ComponentName(context, RemoteControllerService.class);
        // The setting holds a colon-separated list of flattened component names. It is null when
        // no listener was ever enabled, and the null check turns that case into false.
        final String flat = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        // A substring match on this service's flattened name is enough to count it as enabled.
        return flat != null && flat.contains(cn.flattenToString());
    }

    /**
     * Gives the same result as isRemoteControlEnabled under a second name.
     */
    public static boolean isEnabled(Context context) {
        return isRemoteControlEnabled(context);
    }
}
