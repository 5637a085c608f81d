/*
 * Bridges the platform's unbundled location-provider API to the positioning engine. Platform
 * callbacks for enable, disable, request changes, status and extra commands are forwarded to the
 * engine. Locations the engine reports are passed back through the provider's reportLocation.
 */
package com.nokia.odnp.service;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.WorkSource;

import com.android.location.provider.LocationProviderBase;
import com.android.location.provider.LocationRequestUnbundled;
import com.android.location.provider.ProviderPropertiesUnbundled;
import com.android.location.provider.ProviderRequestUnbundled;
import com.nokia.odnp.OdnpEngine;
import com.nokia.odnp.OdnpEngineApi;
import com.nokia.odnp.log.ProdLog;
import com.nokia.odnp.service.location.OdnpProviderCriteria;

import java.util.List;
import java.util.Locale;

class PlatformIntegratedLocationProvider {
	private static final String TAG = "odnp.service.PlatformIntegratedLocationProvider";
	private final Provider mProvider;

	public PlatformIntegratedLocationProvider(Context ctx) {
		mProvider = new Provider(ctx);
	}

	public void onDestroy() {
		mProvider.onDestroy();
	}

	public IBinder getBinder() {
		return mProvider.getBinder();
	}

	private static class Provider extends LocationProviderBase {
		private OdnpEngineApi mOdnpEngine;
		/**
		 * Number of location requests in the last applied request. It starts at 0 and is compared
		 * against each new request's count.
		 */
		private int mListenerCount;

		/**
		 * Field initializers run after the super call but before the constructor body, so this
		 * listener already exists when the engine is obtained below.
		 */
		private final OdnpEngine.Listener mListener = new OdnpEngine.Listener() {
			@Override
			public void onReportLocation(Location location) {
				reportLocation(location);
			}
		};

		Provider(Context ctx) {
			super(TAG, ProviderPropertiesUnbundled.create(OdnpProviderCriteria.requiresNetwork(), OdnpProviderCriteria.requiresSatellite(), OdnpProviderCriteria
					.requiresCell(), OdnpProviderCriteria.hasMonetaryCost(), OdnpProviderCriteria.supportsAltitude(), OdnpProviderCriteria.supportsSpeed(),
					OdnpProviderCriteria.supportsBearing(), OdnpProviderCriteria.getPowerRequirement(), OdnpProviderCriteria.getAccuracy()));
			mOdnpEngine = OdnpEngine.getInstance(ctx, mListener);
		}

		public void onDestroy() {
			mOdnpEngine.destroy();
		}

		public void onEnable() {
			ProdLog.svc("On enable");
			mOdnpEngine.enable();
		}

		public void onDisable() {
			ProdLog.svc("On disable");
			mOdnpEngine.enableLocationTracking(false);
			mOdnpEngine.disable();
		}

		public void onSetRequest(ProviderRequestUnbundled request, WorkSource source) {
			int newListenerCount = getListenerCount(request);
			ProdLog.svc(String.format(Locale.US, "Set request clientCount: %d tracking: %s minTime: %d", newListenerCount, request.getReportLocation(),
					request.getInterval()));
			// A count equal to or above the previous one adds the work source as a listener and
			// turns tracking on. A smaller count removes it and leaves tracking as it was. Going
			// from 2 to 1 requests removes, updates the interval and keeps tracking; going from 1
			// to 2 adds and enables. The first reporting request always adds, since the count
			// starts at 0.
			if (request.getReportLocation()) {
				if (newListenerCount >= mListenerCount) {
					mOdnpEngine.addListener(null, source);
				} else {
					mOdnpEngine.removeListener(null, source);
				}
				mOdnpEngine.setMinTime(request.getInterval(), source);
				if (newListenerCount >= mListenerCount) {
					mOdnpEngine.enableLocationTracking(true);
				}
			} else {
				// When no reporting is requested, the source is removed and tracking stopped
				// whatever the count.
				mOdnpEngine.removeListener(null, source);
				mOdnpEngine.enableLocationTracking(false);
			}
			mListenerCount = newListenerCount;
		}

		public int onGetStatus(Bundle extras) {
			return mOdnpEngine.getStatus(extras);
		}

		public long onGetStatusUpdateTime() {
			return mOdnpEngine.getStatusUpdateTime();
		}

		public boolean onSendExtraCommand(String command, Bundle extras) {
			return mOdnpEngine.sendExtraCommand(command, extras);
		}

		private static int getListenerCount(ProviderRequestUnbundled request) {
			// A null request list counts as zero listeners.
			List<LocationRequestUnbundled> listenerRequests = request.getLocationRequests();
			return listenerRequests == null ? 0 : listenerRequests.size();
		}
	}
}
