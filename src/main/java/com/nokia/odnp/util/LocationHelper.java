package com.nokia.odnp.util;

import android.location.Location;
import android.os.Bundle;

/**
 * Reads and writes network-location metadata as keys in a Location's extras bundle.
 */
public class LocationHelper {

    /**
     * Invalidates given location coordinates; sets latitude and longitude to NaN
     */
    public static void invalidateCoordinates(final Location location) {
        location.setLatitude(Double.NaN);
        location.setLongitude(Double.NaN);
    }

    /**
     * Returns true if at least one coordinate is NaN, since such a location is not valid
     */
    public static boolean hasInvalidCoordinates(final Location location) {
        return Double.isNaN(location.getLatitude()) || Double.isNaN(location.getLongitude());
    }

    /**
     * Stores the given elapsed realtime into the input Location extras' "elapsedRealTime" key, creating the extras if needed
     */
    public static void setElapsedRealtime(final Location location, final long elapsedRealTime) {
        LocationHelper.putExtraLong(location, "elapsedRealTime", elapsedRealTime);
    }

    /**
     * Gets the value stored in the location extra "elapsedRealTime". Returns 0 if Location doesn't have one
     *
     * @return stored value or 0 if there is no extra to read from
     */
    public static long getElapsedRealtime(final Location location) {
        return LocationHelper.getExtraLong(location, "elapsedRealTime");
    }

    /**
     * Replaces the whole bundle, so every existing extra is dropped, not only the keys this helper
     * writes.
     */
    public static void resetExtras(final Location location) {
        location.setExtras(new Bundle());
    }

    /**
     * A null type fails with NullPointerException at the switch. The default branch only fires if
     * an enum constant is added without a mapping here.
     */
    public static void setNetworkLocationType(final Location location, final LocationType networkLocationType) {
        String locationType;
        switch (networkLocationType) {
        case WIFI:
            locationType = "wifi";
            break;
        case CELL:
            locationType = "cell";
            break;
        default:
            throw new IllegalArgumentException("Erroneous location type value detected");
        }
        // Existing extras are kept; only this key is overwritten.
        LocationHelper.putExtraString(location, "networkLocationType", locationType);
    }

    public static void setNetworkLocationSource(final Location location, final LocationSource networkLocationSource) {
        String locationSource;
        switch (networkLocationSource) {
        case SERVER:
            locationSource = "server";
            break;
        case CACHED:
            locationSource = "cached";
            break;
        default:
            throw new IllegalArgumentException("Erroneous location source value detected");
        }
        LocationHelper.putExtraString(location, "networkLocationSource", locationSource);
    }

    // Private methods

    /**
     * Gets extras from the input Location
     *
     * @return Extras of the input Location
     * @throws IllegalArgumentException if extras field of location is null
     */
    private static Bundle requireExtras(final Location location) {
        final Bundle locationExtras = location.getExtras();
        if (locationExtras == null) {
            throw new IllegalArgumentException("Location extra not found");
        }
        return locationExtras;
    }

    /**
     * Gets extras from the input Location or, if not present, instantiates them
     *
     * @return Extras of the input Location
     */
    private static Bundle getOrCreateExtras(final Location location) {
        Bundle locationExtras = location.getExtras();
        // Puts an empty bundle on the Location itself and then reads it back, so later puts go
        // into the bundle the Location holds.
        if (locationExtras == null) {
            resetExtras(location);
            locationExtras = location.getExtras();
        }
        return locationExtras;
    }

    private static void putExtraString(final Location location, final String extraKey, final String extraValue) {
        final Bundle locationExtras = LocationHelper.getOrCreateExtras(location);
        locationExtras.putString(extraKey, extraValue);
        location.setExtras(locationExtras);
    }

    private static void putExtraLong(final Location location, final String extraKey, final long extraValue) {
        final Bundle locationExtras = LocationHelper.getOrCreateExtras(location);
        locationExtras.putLong(extraKey, extraValue);
        location.setExtras(locationExtras);
    }

    private static long getExtraLong(final Location location, final String extraKey) {
        // 0 is returned both for a missing bundle and for a missing key, so a stored 0 cannot be
        // told apart from absence.
        long result = 0;
        try {
            // requireExtras throws when there is no bundle; the catch turns that into the 0
            // default.
            final Bundle extras = LocationHelper.requireExtras(location);
            result = extras.getLong(extraKey);
        } catch (final Exception e) {
        }
        return result;
    }

    // Enumerations

    /**
     * Valid values for the network location type extra value.
     */
    public enum LocationType {
        WIFI, CELL
    }

    /**
     * Valid values for the network location source extra value.
     */
    public enum LocationSource {
        SERVER, CACHED
    }

}
