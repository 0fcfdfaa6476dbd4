/*
 * Keeps the keyguard disabled while the service runs and routes screen on/off broadcasts to
 * IosReceiver. onCreate disables the keyguard, calls DeviceUtils.setState with false and registers
 * the receiver. onDestroy undoes the receiver and the keyguard lock. Binding returns an empty
 * LocalBinder that exposes no methods.
 */
package com.nordenor.lockscreen.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.nordenor.lockscreen.util.DeviceUtils;
import com.nordenor.lockscreen.reciever.IosReceiver;

public class RunningTaskService extends Service {
	private IBinder binder = new LocalBinder();
	private BroadcastReceiver screenReceiver;
	/**
	 * Created in onCreate before anything else, so onDestroy can re-enable it without a null
	 * check.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;

	public class LocalBinder extends Binder {

	}

	@Override
	public void onCreate() {

		super.onCreate();
		disableKeyguard();
		IntentFilter screenStateFilter = new IntentFilter();
		// Screen on/off broadcasts reach only receivers registered at runtime, which is why the
		// filter is built here and not in the manifest.
		screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		DeviceUtils.setState(this,false);

		screenReceiver = new IosReceiver();
		registerReceiver(screenReceiver, screenStateFilter);
	}

	 private void disableKeyguard() {
		KeyguardManager myKeyManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = myKeyManager.newKeyguardLock("IN");
		keyguardLock.disableKeyguard();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(screenReceiver);
		keyguardLock.reenableKeyguard();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
