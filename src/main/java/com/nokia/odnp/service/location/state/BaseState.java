/*
 * Shared base for the states of the location engine's state machine. Each event handler returns
 * the state to move to, and the defaults here return this, so a subclass changes behaviour only
 * for the events it overrides. The constructor reads each collaborator from the host once, while
 * request can be refreshed through setRequest. onBatch holds the throttled Wi-Fi path for
 * wifi-first batches: it needs at least two access points and 30 s since the last request, may
 * filter the batch, stamps the request time and queries the cache.
 */
package com.nokia.odnp.service.location.state;

import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;

import com.nokia.odnp.cache2.LocationCache;
import com.nokia.odnp.cache2.LookupResult;
import com.nokia.odnp.cell.ServingCellMonitor;
import com.nokia.odnp.filter.FilterChain;
import com.nokia.odnp.filter.ScanModeFilter;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.service.location.LocationServiceHost;
import com.nokia.odnp.service.location.LocationRequest;
import com.nokia.odnp.service.location.LocationEngine;
import com.nokia.odnp.service.task.ScanController;
import com.nokia.odnp.service.task.WakeLockHolder;
import com.nokia.odnp.service.task.ScanStateTracker;
import com.nokia.odnp.service.scan.WifiScanService;
import com.nokia.odnp.util.CellIdentity;
import com.nokia.odnp.util.MainThreadRunner;
import com.nokia.odnp.util.ScanBatch;
import com.nokia.odnp.xml.positioning.PositionResult;

import java.util.List;

abstract class BaseState implements LocationState {
    protected final MainThreadRunner mainThread;
    protected final LocationServiceHost host;
    /**
     * Holds the object the host returned at construction, so if the host later swaps in a
     * different Location object, this state still sees the old one.
     */
    protected final Location lastLocation;
    protected final LocationServiceComponents components;
    protected final LocationCache cache;
    protected final ScanStateTracker scanStateTracker;
    protected final ScanModeFilter modeFilter;
    protected final FilterChain filterChain;
    protected final LocationEngine engine;
    protected final ScanController scanController;
    protected final WakeLockHolder wakeLock;
    protected final WifiScanService wifiScan;
    protected final ServingCellMonitor cellMonitor;
    protected final Bundle extras;
    // updated when location request set
    protected LocationRequest request;

    /**
     * The shown code creates states afresh on each transition, so every new state reads the host's
     * current collaborators and request.
     */
    BaseState(final LocationServiceHost main) {
        host = main;
        components = host.getComponents();
        cache = host.getLocationCache();
        scanStateTracker = host.getScanStateTracker();
        modeFilter = host.getRxFilter();
        filterChain = host.getFilterChain();
        engine = host.getLocationEngine();
        scanController = host.getScanController();
        wakeLock = host.getWakeLock();
        request = host.getLocationRequest();
        mainThread = host.getMainThread();
        lastLocation = host.getLastLocation();
        wifiScan = host.getWifiScanService();
        cellMonitor = host.getCellEngine();
        extras = host.getExtras();
    }

    /**
     * Writes through the host and then reads back, so request is whatever the host stores rather
     * than r itself; ResolveState extends this to mark the request completed.
     */
    protected void setRequest(final LocationRequest r) {
        host.setLocationRequest(r);
        request = host.getLocationRequest();
    }

    @Override
    public LocationState onScanResult(final boolean completed) {
        return this;
    }

    @Override
    public LocationState scheduleTimeout(final long interval, final boolean updateId) {
        scheduleNext(interval);
        return this;
    }

    @Override
    public LocationState setEnabled(final boolean enabled) {
        return this;
    }

    @Override
    public LocationState toIdle(final boolean stop) {
        return this;
    }

    @Override
    public LocationState onCellsReady(final List<CellIdentity> batch) {
        return this;
    }

    @Override
    public LocationState onPosition(final List<CellIdentity> collection,
                                    final PositionResult response) {
        return this;
    }

    @Override
    public LocationState onCellResult(final LookupResult.SideResult result,
                                      PositionResult.PositionType type) {
        return this;
    }

    @Override
    public LocationState onComplete() {
        return this;
    }

    @Override
    public LocationState onError() {
        return this;
    }

    /**
     * Every path returns this, so the base handling never changes state. Example: wifiFirst with
     * three access points but only 20000 ms since the last request fails the 30000 ms check, and
     * the batch is dropped.
     */
    @Override
    public LocationState onBatch(final ScanBatch batch,
                                 final boolean wifiFirst) {
        // check if enough measurements available
        if (wifiFirst && hasEnoughMeasurements(batch)) {
            // require at least 30 s since the last request
            final long elapsedTime = (SystemClock.elapsedRealtime()
                    - host.getLastRequestTime());
            // 30000 ms is 30 s since the last request.
            if (elapsedTime >= 30000) {
                // Mode 1 always runs filterChain but runs modeFilter only inside the time window
                // below.
                if (host.getPositioningMode() == 1) {
                    // The threshold is the end of the active period minus 45000 ms. For example,
                    // with the period ending at 100000 it is 55000, and the mode filter runs only
                    // while elapsedRealtime is at or below that.
                    final long cacheAge = scanStateTracker.getActiveUntil() - 60000L + 15000L;
                    if (SystemClock.elapsedRealtime() <= cacheAge) {
                        batch.applyFilter(modeFilter);
                    }
                    batch.applyFilter(filterChain);
                    // stop if filtering left too few access points
                    if (!hasEnoughMeasurements(batch)) {
                        return this;
                    }
                }
                // Stamped before the lookup, so any batch in the next 30000 ms is skipped whatever
                // the lookup gives.
                host.setLastRequestTime(SystemClock.elapsedRealtime());
                final LookupResult result = host
                        .getLocationCache().queryWifi(batch.getAccessPoints());
                final LookupResult.SideResult wifi = result.wifi;
                // Because of short-circuit evaluation, submitWifiRequest is called only when the
                // cache check fails. The check passes when unmatched rows are under 20% of all
                // rows and the oldest entry is at most 2419200000 ms (28 days) old. Example: 10
                // rows with 9 matches gives 100 < 200, so a recent cache skips the submit; 7
                // matches gives 300 < 200, which is false, so the batch is submitted.
                if ((wifi.getRowCount() - wifi.getMatchCount())
                        * 100 < wifi.getRowCount() * 20
                        && 2419200000L >= System.currentTimeMillis()
                        - wifi.getOldestTimestamp()
                        || !engine.submitWifiRequest(batch)) {
                    // the outcome of these checks is not acted upon
                }
            }
        }
        return this;
    }

    @Override
    public LocationState onTimeout() {
        return this;
    }

    @Override
    public synchronized LocationState start() {
        // The wake lock is released before the state is returned.
        wakeLock.release();
        return this;
    }

    @Override
    public LocationState onLookupResult(final LookupResult result) {
        return this;
    }

    // helper methods
    protected boolean scheduleNext(final long interval) {
        // Intervals under 15000 ms are raised: 5000 becomes 15000, while 20000 stays 20000.
        final long timeout = Math.max(15000L, interval);
        // Scheduling counts as inactive when the host has no state yet or is in ResetState.
        final boolean active = host.getState() != null
                && !(host.getState() instanceof ResetState);
        // The controller gets the old timeout and the new one, because the host is only updated
        // below.
        scanController.update(host.getFixTimeout(), timeout, active);
        // update the scheduler interval only if it changed
        final boolean changed = host.getFixTimeout() != timeout;
        // The return value tells callers whether the host's fix timeout changed; an equal timeout
        // leaves the host untouched, although the controller was still updated above.
        if (changed) {
            host.setFixTimeout(timeout);
        }
        return changed;
    }

    protected void notifyLocation(final Integer batchId, final Location location,
                                  final PositionResult.PositionType type,
                                  final boolean fromCache) {
        host.onLocationReady(batchId, location, type, fromCache);
    }

    protected void stop() {
        host.onStop();
    }

    protected boolean updateStatus(final int status) {
        return host.updateStatus(status);
    }

    protected void cancelAll() {
        wifiScan.cancelAll();
    }

    protected void cancelTimerAndScans() {
        host.cancelTimer();
        cancelAll();
    }

    /**
     * A null batch counts as not enough; two access points is the same threshold ScanState.measure
     * uses.
     */
    protected boolean hasEnoughMeasurements(final ScanBatch batch) {
        return batch != null && batch.getAccessPoints().size() >= 2;
    }
}
