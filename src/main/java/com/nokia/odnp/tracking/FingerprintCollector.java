package com.nokia.odnp.tracking;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.nokia.odnp.cache3.CacheScheduler;
import com.nokia.odnp.cell.ServingCellMonitor;
import com.nokia.odnp.config.ConfigStore;
import com.nokia.odnp.fingerprintstore.PositionCache;
import com.nokia.odnp.filter.CountFilter;
import com.nokia.odnp.filter.FilterChain;
import com.nokia.odnp.filter.RssiRangeFilter;
import com.nokia.odnp.filter.ScanModeFilter;
import com.nokia.odnp.filter.SortFilter;
import com.nokia.odnp.filter.ValidityFilter;
import com.nokia.odnp.location.GpsLocationProvider;
import com.nokia.odnp.protocol.encoder.ReportMessage;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.service.scan.WifiScanService;
import com.nokia.odnp.util.CellIdentity;
import com.nokia.odnp.util.LocationHelper;
import com.nokia.odnp.util.MainThreadRunner;
import com.nokia.odnp.util.ScanBatch;
import com.nokia.odnp.util.Clock;
import com.nokia.odnp.util.UtranCellIdentity;

import java.util.List;

/**
 * Orchestrates the fingerprint collection lifecycle: GNSS location fixes,
 * WiFi scans, and serving cell queries are coordinated through a
 * four-state machine (Init, Search, Active, Idle).
 */
public class FingerprintCollector
        implements GpsLocationProvider.LocationCallback,
        WifiScanService.Listener
{
    private final LocationServiceComponents positioningService;
    private final Context appContext;
    private final Clock clock;
    private final ConfigStore config;
    private final MainThreadRunner mainHandler;
    private final FilterChain filterChain;
    private GpsLocationProvider gpsProvider;
    private ServingCellMonitor cellMonitor;
    private WifiScanService wifiScanner;
    private boolean started = false;
    private Long lastScanTime, lastLocationTime;
    private Long lastGnssFixTime, lastNetworkFixTime;
    private ReportMessage fix;
    private CacheScheduler cacheScheduler;
    private PositionCache positionCache;
    private TrackerState state;

    private FilterChain apCountFilter;
    private long warmUpEndTime;

    public FingerprintCollector(LocationServiceComponents components, Context androidContext) {
        positioningService = components;
        appContext = androidContext;
        clock = positioningService.getClock();
        config = positioningService.getConfig();
        mainHandler = new MainThreadRunner(Looper.getMainLooper()) ;
        // Filters run in the order added: RSSI range, optional tail filter, validity, descending
        // sort, then the AP count cap. The cap therefore works on a strongest-first list.
        filterChain = new RssiRangeFilter(-120, 0);
        // Mode 2 selects timestamp filtering and mode 1 RX-level filtering. Any other value adds
        // no tail filter.
        int mode = config.getWifiTailFilter();
        if (mode == 2) {
            filterChain.addFilter(new ScanModeFilter(ScanModeFilter.FilterMode.TimestampFiltering, 1000L));
        } else if (mode == 1) {
            filterChain.addFilter(new ScanModeFilter(ScanModeFilter.FilterMode.RxLevelFilteringFingerprint, 1000L));
        }
        filterChain.addFilter(new ValidityFilter()) ;
        filterChain.addFilter(new SortFilter(SortFilter.SortMode.RxLevelDescending));
        // The config value must be an Integer, or the cast fails.
        apCountFilter = new CountFilter((Integer) config.getValue(ConfigStore.ConfigKey.FP_WIFI_AP_COUNT_MAX));
        filterChain.addFilter(apCountFilter);
         // state is still null here, so InitState.onEnter skips releaseSensors.
         setState(new InitState());
    }

    /**
     * Starts the fingerprint collection pipeline by allowing the state machine
     * to begin listening for GNSS and WiFi events.
     */
    public synchronized void start() {
        // Location and scan events are ignored for the first 30 seconds
        warmUpEndTime = clock.elapsedRealtime() + 30000L;
        // Push state transitions onto the main thread so setState() always
        // runs on the same thread regardless of which sensor callback fires.
        mainHandler.post(new Runnable() { @Override public void run() {
            // From Init this opens the sensors. Every other state ignores start.
            setState(state.start());
        } }) ;
    }

    /**
     * Resets the state machine back to Init, tearing down active sensors.
     */
    public synchronized void reset() {
        mainHandler.post(new Runnable() { @Override public void run() {
            // Any state except Init moves to a new InitState, which releases the sensors. Init
            // returns itself, and nothing happens.
            setState(state.reset());
        } }) ;
    }


    /**
     * Clears stored timing state and cached location without releasing sensors.
     */
    public synchronized void clearHistory() {
        // Sensors and state are left as they are. With the times null, every isIntervalExpired
        // check passes on the next event.
        if (positionCache != null) { positionCache.reset(); }
        lastLocationTime = lastScanTime = lastGnssFixTime = lastNetworkFixTime = null;
    }

    /**
     * Asks the state machine to go idle and checks whether it is now in the Idle state.
     *
     * @return true if the state machine has reached the Idle state, false otherwise.
     */
    public boolean goIdle() {
        // Only Search and Active go to Idle, so from Init the result is false.
        return(mainHandler.evaluateOnLooper(new MainThreadRunner.BooleanTask() {
            @Override
            public boolean evaluate() {
                setState(state.toIdle()) ;
                return(state instanceof IdleState) ;
            }
        })) ;
    }

    /**
     * Transitions from Idle back to Search, resuming scanning.
     */
    public void wake() {
        // Only Idle moves to Search and other states ignore this. The returned value is unused.
        mainHandler.evaluateOnLooper(new MainThreadRunner.BooleanTask() {
            @Override
            public boolean evaluate() {
                setState(state.toSearch()) ;
                return true;
            }
        }) ;
    }

    /**
     * Handles an updated location from GpsLocationProvider by delivering it
     * to the state machine on the main thread. Part of the LocationCallback contract.
     */
    @Override
    public synchronized void onLocation(final Location location) {
            long now = clock.elapsedRealtime();
            if(now >= warmUpEndTime) {
                // This is recorded before the state sees the location, even if the state then
                // rejects it. SearchState.onScan therefore holds off non-GNSS cycles after any
                // delivered location.
                lastLocationTime = now;
                // Forward to current state on main thread for thread safety
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setState(state.onLocation(location));
                    }
                });
            }
    }

    /**
     * Handles a completed WiFi scan batch from WifiScanService by delivering
     * it to the state machine with a filter chain applied. Part of the Listener contract.
     */
    @Override
    public synchronized void deliver(final ScanBatch batch, final boolean partial) {
        if(clock.elapsedRealtime() >= warmUpEndTime ) {
            // Batches that arrive during the warm-up are dropped without touching lastScanTime.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Filtering runs on the main thread just before the state handles the batch,
                    // so states only see filtered access points.
                    batch.applyFilter(filterChain);
                    setState(state.onScan(batch, partial));
                }
            });
        }
    }

    /**
     * Delivers a scanner-unavailable event to the state machine on the main thread.
     */
    @Override
    public synchronized void onUnavailable() {
        // These three callbacks are not gated by the warm-up. Only ActiveState reacts to them, by
        // ending its cycle.
        mainHandler.post(new Runnable() { public void run() { setState(state.onScanUnavailable()); }});
    }

    /**
     * Delivers a scanner-busy event to the state machine on the main thread.
     */
    @Override
    public synchronized void onBusy() {
        mainHandler.post(new Runnable() { public void run() { setState(state.onScanBusy()); }});
    }

    /**
     * Delivers a scan-timeout event to the state machine on the main thread.
     */
    @Override
    public synchronized void onTimeout() {
        mainHandler.post(new Runnable() { public void run() { setState(state.onScanTimeout()); }});
    }

    /**
     * Opens the position cache, GNSS provider, and WiFi scan service,
     * initializing all sensor resources needed for fingerprint collection.
     *
     * @return true if all sensors were successfully initialized, false otherwise.
     */
    private boolean initSensors() {
        boolean success = false ;

        try {
            // Setup order is position cache, cache scheduler, optional GNSS listener, WiFi
            // scanner, then the serving-cell monitor. Each step runs only after the previous one
            // succeeded.
            positionCache = new PositionCache(appContext, positioningService) ;
            if (positionCache.open()) {
                cacheScheduler = new CacheScheduler(positioningService) ;
                if (cacheScheduler.collect(this, positionCache)) {
                    gpsProvider = positioningService.getGpsLocationProvider() ;
                    // Without GNSS, setup continues and gpsProvider stays null, so
                    // releaseSensors leaves it alone.
                    if (gpsProvider.isGpsAvailable()) {
                        success = gpsProvider.addListener(this) ;
                        if (!success) {
                            gpsProvider = null ;
                            // This return still passes through the finally block, which releases
                            // the cache and scheduler already opened.
                            return(false) ;
                        }
                    } else {
                        gpsProvider = null ;
                    }
                    wifiScanner = new WifiScanService(positioningService, this);// Initiate wifi scanning
                    if (wifiScanner.start()) {
                        // FP_CELL_COLLECTION must hold a Boolean. When it is off, cellMonitor
                        // stays null and processCells does nothing.
                        if ((Boolean) config.getValue(ConfigStore.ConfigKey.FP_CELL_COLLECTION)) {
                            cellMonitor = new ServingCellMonitor(positioningService) ;
                            ServingCellMonitor.FilterConfig cellFilterConfig = cellMonitor.new FilterConfig() ;
                            cellFilterConfig.setDelays(ServingCellMonitor.FilterType.SERVING_CELL_CALL, 0L, 10000L);
                            cellFilterConfig.setDelays(ServingCellMonitor.FilterType.SERVING_CELL_DATA, 5000L, 10000L);
                            cellFilterConfig.setDelays(ServingCellMonitor.FilterType.SERVING_CELL_SCREEN_OFF, 0L, 10000L);
                            cellMonitor.start(cellFilterConfig);
                        }

                        success = true;
                    } else wifiScanner = null ;
                } else {
                    cacheScheduler = null ;
                }
            } else {
                positionCache = null ;
            }
        } finally {
            // This runs on every early return and on exceptions, undoing whatever was opened so
            // far.
            if (!success) { releaseSensors() ; }
        }

        return(success) ;
    }

    /**
     * Stops and releases all sensor resources (serving cell monitor, WiFi scanner,
     * GNSS listener, scan scheduler, and position cache) in reverse order of initialization.
     */
    private void releaseSensors() {
        if (cellMonitor != null) { cellMonitor.stop(); cellMonitor = null; }
        if (wifiScanner != null) {
            if (wifiScanner.isStarted()) { wifiScanner.stop() ; }
            wifiScanner = null ;
        }
        // The GNSS provider comes from positioningService and is not created here, so only this
        // listener is removed.
        if (gpsProvider != null) { gpsProvider.removeListener(this); }
        if (cacheScheduler != null) { cacheScheduler.stop() ; cacheScheduler = null ; }
        if (positionCache != null) { positionCache.close() ; positionCache = null ; }
    }

    /**
     * Determines whether more than the given amount of time has elapsed
     * between two timestamps (null means no prior timestamp exists).
     *
     * @param time The current timestamp to check against.
     * @param last Optional: The previous timestamp, or null if none exists.
     * @param waitTime The minimum number of milliseconds that must have elapsed.
     * @return true if the interval has expired, false otherwise.
     */
    private static boolean isIntervalExpired(long time, Long last, long waitTime) {
        // The test is strictly greater. With last 1000 and waitTime 500, time 1500 has not expired
        // and 1501 has. A null last always counts as expired.
        return (last == null || time >  (last + waitTime));
    }

    /**
     * Validates that a location has acceptable speed, timestamp, and accuracy
     * values before it is allowed to be used for fingerprinting.
     *
     * @param location The location to validate.
     * @return true if the location meets all validity thresholds, false otherwise.
     */
    private boolean isLocationValid(Location location) {
        boolean valid = false ;
        // Speed is required. 41.666668 m/s is 150 km/h, and anything faster is rejected.
        if (location.hasSpeed()) {
            if (!(location.getSpeed() > 41.666668F)) {
                long time = location.getTime() ;
                // The time must lie in 0 .. 2^44-1 ms.
                if (time >= 0 && time <= 17592186044415L) {
                    float accuracy = location.getAccuracy() ;
                    // Accuracy must be present and lie within 0 .. 774.9 inclusive.
                    if (location.hasAccuracy() && !(accuracy < 0) && !(accuracy > 774.9F)) {
                        valid = true ;
                    }
                }
            }
        }
        return valid ;
    }

    /**
     * Checks whether the given location has moved far enough from the last
     * known location in the cache to warrant recording a new fingerprint.
     *
     * @param location The candidate location to check against the last known position.
     * @return true if the device has moved at least the minimum configured distance, false otherwise.
     */
    private boolean isMovedEnough(Location location) {
        // With no cached location, the first fix always counts as moved. The distance is
        // truncated, so 49.9 m counts as 49.
        Location last = positionCache.getLocation() ;
        return(last == null || ((int) last.distanceTo(location)) >= getMinimumDistance()) ;
    }

    /**
     * Calculates the minimum distance (in meters) the device must travel
     * before a new fingerprint location should be recorded, capped at 30 km.
     *
     * @return The minimum distance in meters.
     */
    private int getMinimumDistance() {
        // Requires positionCache, so this only works while sensors are open. Example: scale 2
        // with FP_MINIMUM_DISTANCE_CHANGE 100 gives 200 m; scale 400 gives 40000, which is capped
        // to 30000.
        int scale = this.positionCache.getScale() ;
        int distance = scale * (Integer) config.getValue(ConfigStore.ConfigKey.FP_MINIMUM_DISTANCE_CHANGE) ;
        return (distance > 30000 ? 30000 : distance) ;
    }

    /**
     * Determines whether a WiFi scan should be attempted based on speed,
     * scan interval, and the battery level.
     *
     * @param location The current location (used for speed check).
     * @return true if WiFi scanning is appropriate right now, false otherwise.
     */
    private boolean shouldScanWifi(Location location) {
        boolean shouldScan = false ;
        // 16.666668 m/s is 60 km/h.
        if ((location.getSpeed() > 16.666668F)) {
            // Device is moving too fast for WiFi scanning
        }
        else if (!isIntervalExpired(clock.elapsedRealtime(), lastScanTime, (Long) config.getValue(ConfigStore.ConfigKey.FP_WIFI_SCAN_INTERVAL))) {
            // Too soon since last WiFi scan
        }
        else {
            // Scan only when the battery level is at least 25 percent
            Integer batteryPercent = positioningService.getBatteryLevelReader().getBatteryPercent();
            // An unknown battery level never triggers a scan.
            shouldScan = (batteryPercent != null) && (batteryPercent >= 25) ;
        }
        return(shouldScan) ;
    }

    /**
     * Returns the maximum age (in milliseconds) a GNSS fix is allowed to be
     * for it to be considered usable. Slower speeds allow older fixes.
     *
     * @return 10 seconds for speeds below 10 km/h, 2 seconds otherwise.
     */
    private long getFixTimeout() {
        // Requires a fix with a location set.
        return((fix.getLocation().getSpeed() < 2.777778F) ? 10000L : 2000L) ;
    }

    /**
     * Checks whether the age of the current GNSS fix is within the given
     * maximum age threshold.
     *
     * @param fixTimeout The maximum allowed age of the fix in milliseconds.
     * @return true if the fix is recent enough, false if stale or clock is ahead.
     */
    private boolean isFixAgeWithin(long fixTimeout) {
        // Both sides use elapsed realtime, not wall-clock time. Example: now 20000 and fix at
        // 12000 give 8000, which is within 10000 but not 2000. A fix stamped later than now gives
        // a negative diff and fails.
        long diff = clock.elapsedRealtime() - LocationHelper.getElapsedRealtime(fix.getLocation()) ;
        return(diff >= 0 && diff <= fixTimeout) ;
    }

    /**
     * Returns the size of a list, treating null as zero elements.
     *
     * @param list The list to measure (may be null).
     * @return The number of items, or 0 if list is null.
     */
    private static int sizeOf(List list) { return(list == null ? 0 : list.size()) ; }

    /**
     * Attaches the current serving cell to the fix without a WiFi scan batch.
     */
    private void attachServingCell() { processCells(null);
    }

    /**
     * Retrieves the current serving cell, keeps GSM cells and UMTS cells that
     * have a location area code, and attaches the result to the fix. Discarded
     * cells are removed from the scan batch, if one is given.
     *
     * @param scanBatch Optional: A scan batch from which a discarded serving cell should be removed, or null.
     */
    private void processCells(ScanBatch scanBatch) {
        // This is null when cell collection is off, and then the fix gets no serving cell.
        if(cellMonitor != null ) {
            CellIdentity servingCell = cellMonitor.getServingCell();
            switch( positioningService.getCellTracker().radioTypeOf(servingCell)) {
                case GERAN:
                    /* KEEP */
                    break;
                case UTRAN:
                    // Discard UMTS cells that lack a LAC
                    if (((UtranCellIdentity) servingCell).getLocationAreaCode() == null) {
                        if (scanBatch != null) {
                            scanBatch.removeItem(servingCell) ;
                        }
                        servingCell = null ;
                    }
                    break;
                default:
                    // Discard all other radio types
                    if (scanBatch != null) {
                        scanBatch.removeItem(servingCell) ;
                    }
                    servingCell = null ;
                    break;
            }
            // A discarded cell leaves the fix's serving cell unchanged.
            if (servingCell != null) { fix.setServingCell(servingCell); }
        }
    }

    /**
     * Saves the current fingerprint to the cache if it contains usable data,
     * then resets the fix for the next collection cycle.
     */
    private void finalizeFix() {
        // Both paths leave fix null, so every cycle that creates a fix should end here.
        if (hasUsableData()) { saveFix() ; }
        else { discardFix() ; }
    }

    /**
     * Checks whether the current fix holds enough data to be stored:
     * Wi-Fi access points, or a GNSS location together with a serving cell.
     *
     * @return true if the fix has usable data, false otherwise.
     */
    private boolean hasUsableData() {
        boolean hasData = false ;
        if (fix.getLocation() != null) {
            // The last two branches both reduce to access points being present. A serving cell
            // alone, without a location, is not stored.
            hasData = (fix.getServingCell() != null || fix.getWifiAccessPoints() != null) ;
        } else if (fix.getServingCell() != null) {
            hasData = (fix.getWifiAccessPoints() != null) ;
        } else {
            hasData = (fix.getWifiAccessPoints() != null) ;
        }
        return hasData ;
    }

    /**
     * Encodes the fix and adds it to the position cache, updating the
     * GNSS or non-GNSS timing tracker and clearing the active fix reference.
     */
    private void saveFix() {
        try {
            // Any exception from encode or addFingerprint drops the fix silently. fix is cleared
            // in every case.
            fix.encode();
            // Times advance only on a successful store, so a rejected fix does not delay the next
            // attempt. GNSS and non-GNSS fixes feed separate interval checks.
            if (this.positionCache.addFingerprint(fix)) {
                long timestamp = clock.elapsedRealtime();
                if (fix.getLocation() != null) { lastGnssFixTime = timestamp; }
                else { lastNetworkFixTime = timestamp; }
            }
        } catch (Exception error) {
            // Encoding or storing failed; the fix is dropped
        }
        finally { fix = null ; }
    }

    /**
     * Clears the current fix reference without saving, to be called
     * when no usable data was collected during the collection cycle.
     */
    private void discardFix() {
        fix = null ;
    }

    /**
     * Transitions the state machine from the current state to a new one,
     * invoking exit/enter callbacks in the correct order. No-ops if the
     * target state is already active.
     *
     * @param newState The state to transition into (may be null to shut down).
     * @return The resulting state after the transition completes.
     */
    private synchronized TrackerState setState(TrackerState newState) {
        TrackerState result ;
        TrackerState oldState = state ;

        // The comparison is by identity. Returning the current instance skips onExit and onEnter,
        // while a new instance of the same class runs both.
        if (newState == oldState) { result = this.state ; }
        else {
            // onExit runs while the old state is still current. onEnter runs after the assignment,
            // so it sees the new state as current.
            if (oldState != null) { oldState.onExit(newState); }

            this.state = newState ;

            if (newState != null) { newState.onEnter(oldState); }

            result = this.state ;
        }
        return(result) ;
    }

    /**
     * By default every event keeps the current state. reset leads to Init from every state that
     * does not override it.
     */
    abstract class BaseState implements TrackerState {
        @Override
        public TrackerState start() { return(this) ; }

        @Override
        public TrackerState reset() { return(new InitState()) ; }

        @Override
        public TrackerState onLocation(Location location) { return(this) ; }

        @Override
        public TrackerState onScan(ScanBatch scanBatch, boolean partial) { return(this) ; }

        @Override
        public TrackerState onScanUnavailable() { return(this) ; }

        @Override
        public TrackerState onScanBusy() { return(this) ; }

        @Override
        public TrackerState onScanTimeout() { return(this) ; }

        @Override
        public TrackerState toIdle() { return(this) ; }

        @Override
        public TrackerState toSearch() { return(this) ; }
    }

    class InitState extends BaseState {
        /**
         * oldState is null only for the first state, set in the constructor, when nothing is open
         * yet. Any pending fix is discarded.
         */
        @Override
        public void onEnter(TrackerState oldState) {
            // Releases the sensors when coming from another state
            if (oldState != null) { releaseSensors() ; }
            fix = null;
        }

        @Override
        public void onExit(TrackerState newState) { }

        /**
         * If setup fails, the machine stays in Init with everything released, and start can be
         * tried again.
         */
        @Override
        public TrackerState start() { return(initSensors() ? new SearchState() : this) ; }

        /**
         * Returning the current instance means setState makes no transition, so sensors are not
         * released a second time.
         */
        @Override
        public TrackerState reset() { return(state) ; }
    }

    class SearchState extends BaseState {
        @Override
        public void onEnter(TrackerState oldState) { }

        @Override
        public void onExit(TrackerState newState) { }

        @Override
        public TrackerState onLocation(Location location) {
            // The GNSS interval compares the location's elapsed realtime with lastGnssFixTime,
            // which saveFix takes from clock.elapsedRealtime, so both share one timebase. The fix
            // itself is stamped with wall-clock time.
            TrackerState newState = this;

            // Check if GNSS fix meets all criteria
            if (isIntervalExpired(LocationHelper.getElapsedRealtime(location), lastGnssFixTime,
                    (Long) config.getValue(ConfigStore.ConfigKey.FP_MINIMUM_GNSS_INTERVAL_TIME)) && isLocationValid(location)
                            && isMovedEnough(location)){
                //Start fingerprint collection
                fix = new ReportMessage(clock.currentTimeMillis());
                fix.setLocation(location);
                // ActiveState.onEnter requests a scan, and the fix waits for its result.
                if (shouldScanWifi(location)) { newState = new ActiveState() ; }
                else {
                    // Without a WiFi scan, the fix is kept only if a serving cell attaches to it.
                    attachServingCell() ;
                    finalizeFix() ;
                }
            }

            return(newState) ;
        }

        @Override
        public TrackerState onScan(ScanBatch scanBatch, boolean partial) {
            // A cycle needs at least two access points after filtering, no delivered location
            // within FP_MINIMUM_TIME_AFTER_GNSS_FIX, and an expired non-GNSS interval. partial
            // is not used.
            long currentTime = clock.elapsedRealtime();

            // Non-GNSS cycle, only when no GNSS location arrived recently
            if (sizeOf(scanBatch.getAccessPoints()) >= 2 && isIntervalExpired(currentTime, lastLocationTime,
                    (Long) config.getValue(ConfigStore.ConfigKey.FP_MINIMUM_TIME_AFTER_GNSS_FIX)) && isIntervalExpired(currentTime,
                    lastNetworkFixTime, (Long) config.getValue(ConfigStore.ConfigKey.FP_MINIMUM_NONGNSS_INTERVAL_TIME))) {
                // Record a fingerprint without a GNSS location
                fix = new ReportMessage(clock.currentTimeMillis());
                fix.setWifiAccessPoints(scanBatch.getAccessPoints());
                processCells(scanBatch);
                finalizeFix();
            }

            return(this) ;
        }

        @Override
        public TrackerState toIdle() { return(new IdleState()) ; }
    }

    class ActiveState extends BaseState {
        @Override
        public void onEnter(TrackerState oldState) {
            // Whichever scan result arrives next ends the cycle, not only the one requested here.
            wifiScanner.beginScan();// Requests a WiFi scan for the current location fix
        }

        @Override
        public void onExit(TrackerState newState) { }

        @Override
        public TrackerState onScan(ScanBatch scanBatch, boolean partial) {
            // Update fix with fresh WiFi neighbour data, guarded by age
            recordScanTime();
            // recordScanTime runs first, so the next WiFi interval counts from this result.
            // Example: at 5 m/s the fix must be at most 2000 ms old for its access points to be
            // attached; otherwise the batch is emptied.
            if (sizeOf(scanBatch.getAccessPoints()) > 0 && isFixAgeWithin( getFixTimeout())) {
                fix.setWifiAccessPoints(scanBatch.getAccessPoints());
            } else {
                scanBatch.clearAccessPoints();
            }
            // The serving cell has its own 5000 ms age limit, which does not depend on speed.
            if (isFixAgeWithin(5000)) { processCells(scanBatch); }

            finalizeFix();
            // Every scan result ends the Active cycle, whether or not data was attached.
            return(new SearchState());
        }

        @Override
        public TrackerState onScanUnavailable() { return(returnToSearch()) ; }

        @Override
        public TrackerState onScanBusy(){ return(returnToSearch()) ; }

        @Override
        public TrackerState onScanTimeout() { return(returnToSearch()) ; }

        /**
         * No interval check applies here. A newer valid location that moved far enough from the
         * cached one replaces the fix location and timestamp, which restarts the age limits used
         * in onScan.
         */
        @Override
        public TrackerState onLocation(Location location) {
            // Replace the fix location with a newer valid one
            if (isLocationValid(location) && isMovedEnough(location)) {
                fix.setTimestamp(clock.currentTimeMillis()) ;
                fix.setLocation(location) ;
            }
            return(this) ;
        }

        @Override
        public TrackerState toIdle() {
            // The pending fix is neither saved nor cleared here.
            recordScanTime();
            return(new IdleState());
        }

        /**
         * Records the scan time, attaches the serving cell, stores the fix
         * if it is usable and transitions back to Search.
         */
        private TrackerState returnToSearch() {
            // Unlike onScan, no age limit applies. The fix has a location but no neighbour data,
            // so it is stored only if a serving cell attaches.
            recordScanTime();
            attachServingCell();// Attach the serving cell without neighbour data
            finalizeFix();
            return(new SearchState());
        }
    }

    /**
     * Idle state: ignores events until it is woken back to Search.
     */
    class IdleState extends BaseState {
        /**
         * Sensors stay open while idle. Only toSearch and reset leave this state.
         */
        @Override
        public void onEnter(TrackerState oldState) { }

        @Override
        public void onExit(TrackerState newState) { }

        @Override
        public TrackerState toSearch() { return (new SearchState()) ; }
    }

    /**
     * Records the current time as the most recent WiFi scan timestamp,
     * used to enforce minimum intervals between scans.
     */
    private void recordScanTime() {
        // Only ActiveState calls this, so shouldScanWifi measures its interval from the end of the
        // last Active cycle.
        lastScanTime = clock.elapsedRealtime();
    }
}
