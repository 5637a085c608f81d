/*
 * Android service whose lifetime drives the platform location provider: it is created in onCreate
 * and destroyed in onDestroy, and binding clients reach it through its binder.
 */
package com.nokia.odnp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class OdnpService extends Service {
	private static final String TAG = "odnp.service.OdnpService";

	PlatformIntegratedLocationProvider mProvider;

	@Override
	public void onCreate() {
		super.onCreate();
		mProvider = new PlatformIntegratedLocationProvider(this);
	}

	@Override
	public void onDestroy() {
		mProvider.onDestroy();
		mProvider = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mProvider.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
}
