/*
 * Stand-in for the platform's unbundled location provider library (com.android.location.provider):
 * the merged request that the platform hands the provider.
 */
package com.android.location.provider;

import java.util.List;

public final class ProviderRequestUnbundled {
    private final boolean mReportLocation;
    private final long mInterval;
    private final List<LocationRequestUnbundled> mLocationRequests;

    /**
     * Stores plain values; the platform class instead wraps a ProviderRequest and reads from it.
     */
    public ProviderRequestUnbundled(boolean reportLocation, long interval, List<LocationRequestUnbundled> locationRequests) {
        mReportLocation = reportLocation;
        mInterval = interval;
        mLocationRequests = locationRequests;
    }

    public boolean getReportLocation() {
        return mReportLocation;
    }

    public long getInterval() {
        return mInterval;
    }

    public List<LocationRequestUnbundled> getLocationRequests() {
        return mLocationRequests;
    }
}
