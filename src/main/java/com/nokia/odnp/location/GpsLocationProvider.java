/*
 * Shares one passive location subscription among any number of callbacks: the first callback added
 * starts updates and removing the last one stops them. Fixes arrive through GpsListener, which
 * keeps only those from the GPS provider. Each kept fix is stamped with the current elapsed
 * realtime and delivered to every callback, unless it is a mock location or has out-of-range
 * coordinates. The callback set is guarded by this object's monitor, which add, remove and the
 * delivery path all take.
 */
package com.nokia.odnp.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.util.LocationHelper;
import com.nokia.odnp.util.LocationSettings;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GpsLocationProvider {
    /**
     * Returns a new provider on each call; nothing is cached between calls.
     */
    public static synchronized GpsLocationProvider create(LocationServiceComponents components) {
        return new GpsLocationProvider(components);
    }

    public interface LocationCallback {
        void onLocation(Location location);
    }

    private final LocationServiceComponents locationContext;
    /**
     * Registered callbacks. Being a HashSet, adding the same callback twice has no effect and
     * delivery order is unspecified.
     */
    private final Set listeners;
    private LocationManager locationManager;
    private GpsListener gpsListener;

    protected GpsLocationProvider(LocationServiceComponents context) {
        locationContext = context;
        listeners = new HashSet();
    }

    public boolean isGpsAvailable() {
        return locationContext.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Returns false without registering when the device lacks the GPS feature, and true otherwise,
     * even if the callback was already present. Only the change from zero to one callback starts
     * updates.
     */
    public synchronized boolean addListener(LocationCallback callback) {
        boolean result = true;
        if (!isGpsAvailable()) {
            result = false;
        } else if (listeners.add(callback) && listeners.size() == 1) {
            startUpdates();
        }
        return result;
    }

    public synchronized void removeListener(LocationCallback callback) {
        // Updates stop only when a registered callback is removed and none remain; removing an
        // unknown callback does nothing.
        if (listeners.remove(callback) && listeners.size() == 0) {
            stopUpdates();
        }
    }

    /**
     * Synchronized so the callback set cannot change from another thread while notifyListeners
     * iterates it.
     */
    private synchronized void onLocationReceived(Location location) {
        LocationHelper.setElapsedRealtime(location, SystemClock.elapsedRealtime());
        notifyListeners(location);
    }

    private void notifyListeners(Location location) {
        // Mock and out-of-range fixes are dropped without telling any callback.
        if (!isMockLocation(location) && isValidCoordinate(location))
            for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                LocationCallback callback = (LocationCallback) iterator.next();
                callback.onLocation(location);
            }
    }

    private void startUpdates() {
        locationManager = (LocationManager) locationContext.getContext().getSystemService(Context.LOCATION_SERVICE);
        gpsListener = new GpsListener();
        // The passive provider with a 1000 ms minimum interval and no minimum distance receives
        // fixes other apps request, without turning GPS on itself. GpsListener then keeps only the
        // GPS ones.
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000L, 0.0F, gpsListener);
    }

    /**
     * Does nothing when updates were never started. Both references are cleared, so a later
     * startUpdates creates them again.
     */
    private void stopUpdates() {
        if (locationManager != null) {
            if (gpsListener != null) {
                locationManager.removeUpdates(gpsListener);
                gpsListener = null;
            }
            locationManager = null;
        }
    }

    @TargetApi(18)
    private boolean isMockLocation(Location location) {
        // On API 18 and above, the fix's own mock flag decides. Before that, every fix counts as
        // mock whenever the allow-mock-location setting reads true, with true passed as the
        // default.
        return Build.VERSION.SDK_INT >= 18 ? location.isFromMockProvider() : isMockLocationAllowed();
    }

    private boolean isMockLocationAllowed() {
        return LocationSettings.getBooleanSetting(locationContext.getContext(), LocationSettings.SettingKey.ALLOW_MOCK_LOCATION, true);
    }

    private static boolean isValidCoordinate(Location location) {
        boolean valid = false;
        double lat = location.getLatitude();
        // The negated comparisons let NaN through, because every comparison with NaN is false.
        // Bounds are inclusive, so a latitude of -90 or a longitude of 180 is accepted.
        if (!(lat < -90.0) && !(lat > 90.0)) {
            double lng = location.getLongitude();
            if (!(lng < -180.0) && !(lng > 180.0))
                valid = true;

        }
        return valid;
    }

    private class GpsListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Fixes from other providers, such as network fixes seen through the passive provider,
            // are ignored here.
            if (null != location && LocationManager.GPS_PROVIDER.equals(location.getProvider()))
                onLocationReceived(location);
        }

        @Override
        public void onProviderDisabled(String s) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }
    }
}
