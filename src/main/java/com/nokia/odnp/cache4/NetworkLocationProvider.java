/*
 * Answers a network-location lookup from the local cell cache. start creates the cache and opens
 * it, or starts its background copy, and stop closes and drops it. fillLocation writes the first
 * cached match for the given items into the lookup result, or leaves the coordinates as
 * invalidateCoordinates set them when the cache is not ready or finds nothing.
 */
package com.nokia.odnp.cache4;

import android.location.Location;

import com.nokia.odnp.cache2.LookupResult;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.util.LocationHelper;
import com.nokia.odnp.util.SecureCodec;

import java.util.List;

public class NetworkLocationProvider {
    private final LocationServiceComponents locationContext;
    private final SecureCodec codec;
    private LocalCacheDatabase cache;

    public NetworkLocationProvider(LocationServiceComponents locationContext) {
        this.locationContext = locationContext;
        codec = locationContext.getGlobalCodec();
    }

    public void start() {
        cache = new LocalCacheDatabase(locationContext.getContext(), codec);
        cache.ensureOpen();
    }

    public boolean isCacheReady() {
        return cache != null && cache.isOpen();
    }

    public void stop() {
        if (cache != null) {
            cache.close();
            cache = null;
        }
    }

    public void fillLocation(List list, LookupResult.SideResult result) {
        // The location gets the current time and passes through invalidateCoordinates before any
        // cached values. A cache miss, or a cache still copying, therefore leaves it in that
        // state.
        Location networkLocation = new Location("network");
        LocationHelper.invalidateCoordinates(networkLocation);
        networkLocation.setTime(System.currentTimeMillis());
        if (isCacheReady()) {
            List locations = cache.queryLocations(list);
            if (locations.size() > 0) {
                // Only the first row is used, in whatever order the database cursor returned the
                // rows.
                DecodedPosition location = (DecodedPosition) locations.get(0);
                networkLocation.setLatitude(location.latitude);
                networkLocation.setLongitude(location.longitude);
                networkLocation.setAccuracy(location.accuracy);
            }
        }
        // The match count is copied from the result's own row count whether or not the cache had a
        // hit.
        result.setMatchCount(result.getRowCount());
        result.updateFrom(networkLocation);
    }
}
