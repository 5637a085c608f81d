/*
 * Runs a network location provider as a state machine: external calls, scan callbacks, lookup
 * results and timer ticks are posted to the main-thread runner, where the current LocationState
 * handles them and returns the next state, which setSource installs. States reach back into the
 * provider only through hostAdapter, which exposes its components, scheduling helpers and mutable
 * fields such as the request, fix timeout and retry count. A fix reaches clients when a state
 * calls onLocationReady, which stamps, annotates and filters it into the shared lastLocation and
 * hands that object to the LocationConsumer. Timer ticks come from one reused periodic task, and
 * every scheduling path ends in scheduleNext.
 */
package com.nokia.odnp.service.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.WorkSource;

import com.nokia.odnp.cache2.LocationCache;
import com.nokia.odnp.cache2.LookupResult;
import com.nokia.odnp.cell.ServingCellMonitor;
import com.nokia.odnp.cell.ServingCellMonitor.FilterConfig;
import com.nokia.odnp.cell.ServingCellMonitor.FilterType;
import com.nokia.odnp.config.ConfigStore;
import com.nokia.odnp.config.ConfigStore.ConfigKey;
import com.nokia.odnp.config.LocationDefaults;
import com.nokia.odnp.config.LocationDefaults.AccuracyMode;
import com.nokia.odnp.filter.CountFilter;
import com.nokia.odnp.filter.FilterChain;
import com.nokia.odnp.filter.ScanModeFilter;
import com.nokia.odnp.filter.ScanModeFilter.FilterMode;
import com.nokia.odnp.filter.SortFilter;
import com.nokia.odnp.filter.SortFilter.SortMode;
import com.nokia.odnp.filter.UsableFilter;
import com.nokia.odnp.xml.positioning.PositionResult.PositionType;
import com.nokia.odnp.service.accuracy.PassThroughProcessor;
import com.nokia.odnp.service.accuracy.LocInaccuracyIncreaser;
import com.nokia.odnp.service.accuracy.LocationProcessor;
import com.nokia.odnp.service.location.state.ResetState;
import com.nokia.odnp.service.location.state.LocationState;
import com.nokia.odnp.service.scan.WifiScanService;
import com.nokia.odnp.service.session.SessionStore;
import com.nokia.odnp.service.task.ScanController;
import com.nokia.odnp.service.task.ScanStateTracker;
import com.nokia.odnp.service.task.TaskScheduler;
import com.nokia.odnp.service.task.WakeLockHolder;
import com.nokia.odnp.service.task.WorkerThread;
import com.nokia.odnp.tracking.FingerprintCollector;
import com.nokia.odnp.util.LocationHelper;
import com.nokia.odnp.util.LocationHelper.LocationSource;
import com.nokia.odnp.util.LocationHelper.LocationType;
import com.nokia.odnp.util.LocationSettings;
import com.nokia.odnp.util.LocationSettings.SettingKey;
import com.nokia.odnp.util.MainThreadRunner;
import com.nokia.odnp.util.OdnpSystemEventReceiver;
import com.nokia.odnp.util.ScanBatch;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Network location provider. Its behaviour is driven by the current provider state; scan results, system
 * events and timers are posted to the main thread and handed to that state.
 */
public final class NetworkLocationProvider
        implements com.nokia.odnp.service.scan.WifiScanService.Listener, com.nokia.odnp.util.OdnpSystemEventReceiver.Listener {
    /**
     * Used as the provider of lastLocation and of every delivered fix, and as the key for the
     * system setting that enable and disable read.
     */
    private static final String PROVIDER_NAME = "network";

    /**
     * Receives each fix from notifyListener, always the same lastLocation instance, updated in
     * place before each call.
     */
    public interface LocationConsumer {
        void accept(Location l);
    }

    private final LocationEngine engine;

    private final LocationConsumer locationListener;

    // system event receiver
    private final OdnpSystemEventReceiver systemEventReceiver;

    // current location request
    private LocationRequest request;

    // service components
    private final LocationServiceComponents components;

    private final ConfigStore config;

    // network connectivity
    protected final ConnectivityManager connectivityManager;

    // wifi engine
    private final WifiScanService wifiScanService;

    // cell id handling
    private final ServingCellMonitor cellEngine;

    /**
     * Only updateStatus changes this, and only when the value differs. getStatus returns it.
     */
    private int status;
    private long statusUpdateTime;

    /**
     * Written and read only through hostAdapter by the provider states.
     */
    private long lastRequestTime;

    private final Bundle extras;

    /**
     * Set by addListener and consumed once by the next setMinTime, which clears it. Both run on
     * the main thread.
     */
    private boolean forceFix = false;
    private int lastState = -1;

    /**
     * Package-visible so PeriodicTaskImpl can acquire it through its provider reference.
     */
    final WakeLockHolder wakeLock;

    /**
     * Opened in the constructor before the engine that uses it is built; resetLocation purges it.
     */
    private final LocationCache cache;

    final MainThreadRunner mainHandler;
    private final WorkerThread workerThread;

    /**
     * A single task instance that scheduleNext cancels and reschedules, and that cancelTimer
     * cancels.
     */
    private final TaskScheduler.Task periodicTask;

    private final Object lock;

    private final Object syncLock;

    /**
     * Non-null only when positioningMode is 1, which is also the only mode in which applyProvider
     * uses it.
     */
    private final ScanModeFilter rxFilter;
    private final FilterChain filterChain;

    // active location source
    LocationState locationSource;

    /**
     * Chosen once from LocationDefaults.accuracyMode; resetLocation resets it and onLocationReady
     * runs every fix through it.
     */
    private final LocationProcessor locationFilter;

    private final FingerprintCollector fingerprintCollector;

    /**
     * Atomic because stop sets it on the caller's thread while the posted runnables read it on the
     * main thread; no shown code clears it.
     */
    private AtomicBoolean stopped = new AtomicBoolean();

    private final SessionStore sessionStore;

    private final ScanController scanner;

    /**
     * Synchronized swap: the old state's onExit sees the new state before the field changes, then
     * the new state's onEnter sees the old one; either may be null, and the same instance passed
     * again is a no-op.
     */
    private final LocationState setSource(final LocationState s) {
        synchronized (this) {
            final LocationState previous = locationSource;
            if (s == previous) {
                return locationSource;
            } else {
                if (previous != null) {
                    previous.onExit(s);
                }
                locationSource = s;
                if (s != null) {
                    s.onEnter(previous);
                }
                return locationSource;
            }
        }
    }

    // last fix. this is same object as the one passed to clients
    private final Location lastLocation;

    private ScanStateTracker stateTracker;

    /**
     * Recorded by enable and compared by disable to detect the network setting being switched off
     * in between.
     */
    private boolean networkEnabled;

    /**
     * Taken from config.getWifiTailFilter: 1 enables the rx-level filter in applyProvider, 2 adds
     * timestamp filtering to the chain and installs the chain in the Wi-Fi service.
     */
    private final int positioningMode;

    /**
     * Starts at 15000 ms and is changed by states through hostAdapter; isFastFix,
     * scheduleAfterTimeout and scheduleDefault read it.
     */
    private long fixTimeout;

    /**
     * Non-null only between onResume and onPause, and only when a fingerprint collector exists.
     */
    private LocationSettings.SettingsListener settingsListener;

    /**
     * Retries left. scheduleRetry uses one per call with a 5000 ms delay, and onLocationReady sets it
     * to zero.
     */
    private int pendingCount = 0;

    /**
     * Given to every provider state, starting with the ResetState built in the constructor; it is
     * the states' only view of this provider.
     */
    private final LocationServiceHost hostAdapter = new LocationServiceHost() {

        @Override
        public WorkerThread getWorkerThread() {
            return workerThread;
        }

        @Override
        public ServingCellMonitor getCellEngine() {
            return cellEngine;
        }

        @Override
        public WifiScanService getWifiScanService() {
            return wifiScanService;
        }

        @Override
        public Location getLastLocation() {
            return lastLocation;
        }

        @Override
        public MainThreadRunner getMainThread() {
            return mainHandler;
        }

        @Override
        public LocationRequest getLocationRequest() {
            return request;
        }

        @Override
        public void setLocationRequest(LocationRequest l) {
            request = l;
        }

        @Override
        public WakeLockHolder getWakeLock() {
            return wakeLock;
        }

        // Tears down in the reverse of onResume: scheduler, event listener, cell monitor, then
        // shutdown of transport, Wi-Fi and engine; the wake lock is released last.
        @Override
        public void onPause() {
            components.getTaskScheduler().stop();
            systemEventReceiver.removeListener(NetworkLocationProvider.this);


            cellEngine.stop();

            shutdown();

            if (fingerprintCollector != null) {
                components.getPreferences().unregisterObserver(settingsListener);
                settingsListener = null;
                fingerprintCollector.reset();
            }

            wakeLock.release();
        }

        @Override
        public void onResume() {
            components.getTaskScheduler().start();
            systemEventReceiver.addListener(NetworkLocationProvider.this);

            // FilterConfig is an inner class, so it is created through the cellEngine instance it
            // configures.
            FilterConfig filterConfig = cellEngine.new FilterConfig();
            filterConfig.setDelays(FilterType.SERVING_CELL_CALL, 60000L, 10000L);
            cellEngine.start(filterConfig);

            // checkReady starts the Wi-Fi scan service if it is not running and starts the NPS
            // transport.
            if (!checkReady()) {

            }

            // The settings listener re-reads the learning setting on each change and either starts
            // the collector or clears and resets it.
            if (fingerprintCollector != null) {
                settingsListener = new LocationSettings.SettingsListener() {
                    @Override
                    public void onSettingChanged(boolean selfChange, Uri uri) {
                        setFingerprintEnabled(isLearningEnabled());
                    }
                };

                components.getPreferences().registerObserver(SettingKey.LOCATION_LEARNING_ENABLED, settingsListener);
                if (isLearningEnabled()) {
                    fingerprintCollector.start();
                }
            }
        }

        // Re-delivers the last fix through deliverCachedLocation when it is recent enough.
        @Override
        public void onStop() {
            deliverCachedLocation();
        }

        @Override
        public boolean updateStatus(int status) {
            return NetworkLocationProvider.this.updateStatus(status);
        }

        @Override
        public void onLocationReady(Integer localRefId, Location loc, PositionType type, boolean cached) {
            NetworkLocationProvider.this.onLocationReady(localRefId, loc, type, cached);
        }

        @Override
        public ScanController getScanController() {
            return scanner;
        }

        @Override
        public LocationState getState() {
            return locationSource;
        }

        @Override
        public LocationState transitionTo(LocationState s) {
            return setSource(s);
        }

        @Override
        public void cancelTimer() {
            periodicTask.cancel();
        }

        @Override
        public LocationEngine getLocationEngine() {
            return engine;
        }

        @Override
        public ScanModeFilter getRxFilter() {
            return rxFilter;
        }

        @Override
        public FilterChain getFilterChain() {
            return filterChain;
        }

        @Override
        public Bundle getExtras() {
            return extras;
        }

        @Override
        public void postLookupResult(LookupResult result) {
            NetworkLocationProvider.this.postLookupResult(result);
        }

        // Writes lastState. status only changes through updateStatus.
        @Override
        public void setLastState(int s) {
            lastState = s;
        }

        @Override
        public void applyProviderState(ScanBatch batch) {
            NetworkLocationProvider.this.applyProvider(batch);
        }

        @Override
        public void setPendingCount(int pendingCnt) {
            pendingCount = pendingCnt;
        }

        // Retries remain while the count is above zero.
        @Override
        public boolean hasPendingCount() {
            return pendingCount > 0;
        }

        // The next four pass on to the provider's methods of the same name.
        @Override
        public void scheduleCachedFix() {
            NetworkLocationProvider.this.scheduleCachedFix();
        }

        @Override
        public void scheduleRetry() {
            NetworkLocationProvider.this.scheduleRetry();
        }

        @Override
        public void scheduleDefault() {
            NetworkLocationProvider.this.scheduleDefault();
        }

        @Override
        public void scheduleAfterTimeout() {
            NetworkLocationProvider.this.scheduleAfterTimeout();
        }

        @Override
        public ScanStateTracker getScanStateTracker() {
            return stateTracker;
        }

        @Override
        public void setFixTimeout(long timeout) {
            fixTimeout = timeout;
        }

        @Override
        public long getFixTimeout() {
            return fixTimeout;
        }

        @Override
        public int getPositioningMode() {
            return positioningMode;
        }

        @Override
        public void setLastRequestTime(long time) {
            lastRequestTime = time;
        }

        @Override
        public LocationCache getLocationCache() {
            return cache;
        }

        // Returns lastRequestTime as set by setLastRequestTime. The status change time is exposed
        // separately by getStatusUpdateTime.
        @Override
        public long getLastRequestTime() {
            return lastRequestTime;
        }

        @Override
        public LocationServiceComponents getComponents() {
            return components;
        }
    };

    /**
     * Constructor
     *
     * @param context    Android context
     * @param listener   Provider listener
     */
    public NetworkLocationProvider(final Context context, LocationConsumer listener) {
        // Both are required; null for either throws before any field is set.
        if (context == null || listener == null) {
            throw new IllegalArgumentException();
        }

        this.context = context;
        this.locationListener = listener;

        initialize();

        // preload AsyncTask
        try {
            // Class.forName loads and initializes the class on this thread; a
            // ClassNotFoundException is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (final ClassNotFoundException ex) {
        }

        // Bound to the main looper, so every posted runnable, and therefore every state transition
        // it makes, runs on the main thread whatever thread posted it.
        mainHandler = new MainThreadRunner(android.os.Looper.getMainLooper());

        // create service components
        this.components = new LocationServiceComponents(context);

        this.config = components.getConfig();
        lock = null;

        if (LocationDefaults.accuracyMode == AccuracyMode.ACCURACY_INCREASE) {
            locationFilter = new LocInaccuracyIncreaser();
        } else {
            locationFilter = new PassThroughProcessor();
        }

        // create the serving cell monitor
        cellEngine = new ServingCellMonitor(components);

        // initial provider setup
        lastLocation = new Location(PROVIDER_NAME);

        stateTracker = new ScanStateTracker();

        // create WLAN engine and receiver
        wifiScanService = new WifiScanService(components, this);

        systemEventReceiver = new OdnpSystemEventReceiver(context);

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // 15000 equals IMMEDIATE_FIX_TIMEOUT, so isFastFix is true until a state changes the
        // timeout.
        fixTimeout = 15000L;
        extras = new Bundle();

        cache = new LocationCache(context, components);
        cache.open();

        engine = new CachePositionProvider(components, cache);

        positioningMode = config.getWifiTailFilter();

        // Chain order is UsableFilter, then the 9000 ms timestamp filter in mode 2 only, then the
        // RxLevelDescending sort, and last CountFilter(100), which therefore sees the sorted list.
        filterChain = new UsableFilter();

        if (positioningMode == 2) {
            filterChain.addFilter(new ScanModeFilter(FilterMode.TimestampFiltering, 9000L));
        }
        filterChain.addFilter(new SortFilter(SortMode.RxLevelDescending));
        filterChain.addFilter(new CountFilter(100));

        if (positioningMode == 1) {
            rxFilter =
                    new ScanModeFilter(FilterMode.RxLevelFilteringPositioning, 9000L);
        } else {
            rxFilter = null;
        }

        // Only in mode 2 does the Wi-Fi service get the chain; in the other modes it is still
        // handed to states through getFilterChain.
        if (positioningMode == 2) {
            wifiScanService.setFilterChain(filterChain);
        }

        workerThread = new WorkerThread("lp");
        workerThread.start();
        // requireNonNull makes construction fail with NullPointerException if the components
        // return no scheduler.
        periodicTask = new PeriodicTaskImpl(this, Objects.requireNonNull(components.getTaskScheduler()));
        wakeLock = new WakeLockHolder(context);
        // Receives the timeout value at this moment, 15000 ms; later setFixTimeout calls change
        // only the provider's field.
        scanner = new ScanController(components, fixTimeout);

        // initial state
        setSource(new ResetState(hostAdapter));


        fingerprintCollector = createFingerprintCollector(context);
        sessionStore = new SessionStore(mainHandler, components);
        syncLock = null;
    }

    /**
     * Returns null when FINGERPRINT_COLLECTION is false; onPause, onResume and resetLocation check
     * for null before using the collector.
     */
    private FingerprintCollector createFingerprintCollector(Context context) {
        if ((Boolean) config.getValue(ConfigKey.FINGERPRINT_COLLECTION)) {
            return new FingerprintCollector(components, context);
        } else {
            return null;
        }
    }

    /**
     * Defaults to true when the learning setting has not been set.
     */
    private boolean isLearningEnabled() {
        return LocationSettings.getBooleanSetting(
                this.components.getContext(),
                SettingKey.LOCATION_LEARNING_ENABLED,
                true);
    }

    /**
     * Called only from the settings listener that onResume creates when the collector exists, so
     * the collector is non-null here.
     */
    private void setFingerprintEnabled(boolean enabled) {
        if (enabled) {
            fingerprintCollector.start();
        } else {
            fingerprintCollector.clearHistory();
            fingerprintCollector.reset();
        }
    }

    /**
     * Timer callback. It takes the wake lock on the scheduler's thread and then hands onTimer to
     * the main thread. scheduleNext or onPause releases the lock.
     */
    private final class PeriodicTaskImpl extends TaskScheduler.Task {
        final NetworkLocationProvider provider;

        PeriodicTaskImpl(NetworkLocationProvider provider, TaskScheduler holder) {
            // The qualified super call binds this inner Task to the given scheduler instance.
            holder.super();
            this.provider = provider;
        }

        @Override
        public void run() {
            // Acquired on the scheduler's thread, so the device stays awake until the main-thread
            // transition below has run.
            provider.wakeLock.acquire();

            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    provider.setSource(provider.locationSource.start());
                }


            });
        }
    }

    @TargetApi(17)
    private void initialize() {
    }

    /**
     * Sets wall-clock time, and on API 17 and later also the elapsed-realtime nanos used for age
     * comparisons.
     */
    @TargetApi(17)
    protected void stampLocation(Location location) {
        location.setTime(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= 17) {
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }
    }

    /**
     * Returns true only when the status changes. The change time uses elapsedRealtime, so wall-clock
     * changes do not affect it.
     */
    private boolean updateStatus(int newStatus) {
        boolean changed = false;
        if (newStatus != status) {
            status = newStatus;
            statusUpdateTime = SystemClock.elapsedRealtime();
            changed = true;
        }

        return changed;
    }

    /**
     * The lock covers only the post; the lookup result is handed to the current state later on the
     * main thread.
     */
    public synchronized void postLookupResult(final LookupResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setSource(locationSource.onLookupResult(result));
            }
        });
    }

    /**
     * With a count of 2, successive calls wait 5000, then 5000, then fall through to
     * scheduleDefault.
     */
    private void scheduleRetry() {
        if (pendingCount > 0) {
            --pendingCount;
            scheduleNext(5000L);
        } else {
            scheduleDefault();
        }
    }

    /**
     * Waits out the rest of 15 s since the last fix, at least 1 ms; for example, a fix 4000 ms old
     * gives 11000. A fix 15000 ms or older gives 0, and a fix time in the future counts as age 0
     * and gives 15000.
     */
    private void scheduleCachedFix() {
        long timeSinceLastLocation = Math.max(0, System.currentTimeMillis() - lastLocation.getTime());

        long delay = 0;
        if (timeSinceLastLocation < 15000L) {
            delay = Math.max(1, 15000L - timeSinceLastLocation);
        }
        scheduleNext(delay);
    }

    /**
     * Same as scheduleCachedFix but measured against fixTimeout; with fixTimeout 60000 and a fix
     * 20000 ms old, the delay is 40000.
     */
    private void scheduleAfterTimeout() {
        long timeSinceLastLocation = Math.max(0, System.currentTimeMillis() - lastLocation.getTime());

        long delay = 0;
        if (timeSinceLastLocation < fixTimeout) {
            delay = Math.max(1, fixTimeout - timeSinceLastLocation);
        }
        scheduleNext(delay);
    }

    /**
     * A fast-fix timeout with an active tracker gives 15000 ms; otherwise at least 30000. For
     * example, fixTimeout 15000 with an inactive tracker gives 30000, and fixTimeout 120000 gives
     * 120000.
     */
    private void scheduleDefault() {
        long min = fixTimeout;
        if (isFastFix() && stateTracker.isActive()) {
            min = 15000L;
        } else {
            min = Math.max(30000L, fixTimeout);
        }
        scheduleNext(min);
    }

    /**
     * The periodic task is rescheduled only when isScheduled reports false for this delay; the
     * engine is told of the delay either way, and the wake lock taken in PeriodicTaskImpl.run is
     * released.
     */
    private void scheduleNext(long delay) {
        if (!periodicTask.isScheduled(delay)) {
            periodicTask.cancel();
            components.getTaskScheduler().schedule(periodicTask, delay);
        }

        engine.scheduleNext(delay);
        wakeLock.release();
    }

    /**
     * enabled starts as the engine's running state; because &= does not short-circuit,
     * wifiScanService.start still runs when the engine is not running, and the transport is
     * started regardless of the result.
     */
    private boolean checkReady() {
        boolean enabled = true & engine.isRunning();

        if (!wifiScanService.isStarted()) {
            enabled &= wifiScanService.start();
        }

        components.getNpsTransport().start();

        return enabled;
    }


    /**
     * Undoes checkReady: stops the transport, the Wi-Fi service if started, and the engine.
     */
    private void shutdown() {
        components.getNpsTransport().shutdown();

        if (wifiScanService.isStarted()) {
            wifiScanService.stop();
        }

        engine.stop();
    }


    /**
     * Clears the location's extras before marking it CACHED or SERVER and WIFI or CELL; any
     * PositionType other than Wifi is marked CELL.
     */
    private void annotate(Location loc, PositionType type, boolean cached) {
        LocationHelper.resetExtras(loc);
        LocationHelper.setNetworkLocationSource(loc, cached ? LocationSource.CACHED : LocationSource.SERVER);
        LocationHelper.setNetworkLocationType(loc, type == PositionType.Wifi ? LocationType.WIFI : LocationType.CELL);
    }

    /**
     * Re-delivers the last location if it is less than 30 seconds old.
     */
    private void deliverCachedLocation() {
        // Age is measured with wall-clock time against the fix's stamped time; a fix 29999 ms old
        // is sent, one 30000 ms old is not.
        if (lastLocation != null && System.currentTimeMillis() - lastLocation.getTime() < 30000L) {
            notifyListener(lastLocation);
        }
    }

    /**
     * Notify active clients about new location.
     *
     * @param loc new location
     */
    private void notifyListener(final Location loc) {
        // Runs on the calling thread, which for onLocationReady and onStop is whatever thread the
        // state calls from.
        locationListener.accept(loc);
    }


    /**
     * Re-reads the network provider setting and enables the provider.
     */
    public void enable() {
        // Always reports the provider as enabled to the state. networkEnabled is saved so disable()
        // can detect the setting being switched off.
        mainHandler.post(new Runnable() {
            public void run() {
                if (stopped.get()) {
                    return;
                }

                // The setting is read on the main thread when the runnable runs, not when enable
                // is called.
                networkEnabled = LocationSettings.isProviderEnabled(context, PROVIDER_NAME);

                setSource(locationSource.setEnabled(true));
            }
        });
    }

    /**
     * Disables the provider, resetting the last location if the network provider was switched off.
     *
     */
    public void disable() {
        // Last location, cache and learning data are cleared only when the setting went from on to
        // off since enable().
        mainHandler.post(new Runnable() {
            public void run() {
                // Reset happens only when the setting was on at the last enable and is now off; if
                // it was already off at enable, nothing is cleared.
                if (networkEnabled && !LocationSettings.isProviderEnabled(context, PROVIDER_NAME)) {
                    resetLocation();
                }

                // Scanning is turned off before the state is told, so the new state starts with
                // the scan controller disabled.
                scanner.setEnabled(false);

                setSource(locationSource.setEnabled(false));
            }
        });
    }

    /**
     * Stop the provider.
     */
    public void stop() {
        // Set before posting, so queued enable, setActive, setMinTime and addListener runnables
        // return early. disable() has no such check and still runs.
        stopped.set(true);

        mainHandler.post(new Runnable() {
            public void run() {
                // The state goes idle first; disable then posts its own runnable, so disabling
                // happens in a later main-thread turn.
                setSource(locationSource.toIdle(false));

                NetworkLocationProvider.this.disable();
            }
        });
    }

    public void setActive(final boolean active) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (stopped.get()) {
                    return;
                }

                setSource(locationSource.toIdle(active));
            }
        });
    }

    /**
     * Accepts no messages; always returns false.
     */
    public boolean onMessage(String msg, Bundle extras) {
        return false;
    }

    /**
     * Returns the value kept by updateStatus; the bundle is not read or filled.
     */
    public int getStatus(Bundle extras) {
        return status;
    }

    /**
     * Sets the minimum time between fixes.
     */
    public void setMinTime(final long minTime, WorkSource source) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (!stopped.get()) {
                    // forceFix is consumed here: after addListener the next setMinTime passes true
                    // and clears it, and later calls pass false until addListener runs again.
                    setSource(locationSource.scheduleTimeout(minTime, forceFix));
                    forceFix = false;
                }
            }
        });
    }

    public void addListener(final Integer id, final WorkSource source) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (stopped.get()) {
                    return;
                }

                forceFix = true;
            }
        });
    }

    public void removeListener(final Integer id, final WorkSource source) {

        if (!stopped.get()) {
            mainHandler.post(new Runnable() {
                public void run() {
                }
            });
        }
    }


    /**
     * Clears the filter, last fix, cache, engine, learning history and tracker together so no
     * stale data survives the switch-off.
     */
    private void resetLocation() {
        locationFilter.reset();

        // clear last position
        lastLocation.reset();
        // reset clears the provider too, so the name is set again for later deliveries.
        lastLocation.setProvider(PROVIDER_NAME);

        cache.purge();

        // Restarts the engine after the cache purge.
        engine.start();

        if (fingerprintCollector != null) {
            fingerprintCollector.clearHistory();
        }

        stateTracker.reset();
    }

    /**
     * Inclusive bound: 15000 ms is a fast fix, 15001 ms is not.
     */
    private boolean isFastFix() {
        return fixTimeout <= IMMEDIATE_FIX_TIMEOUT;
    }

    public long getStatusUpdateTime() {
        return statusUpdateTime;
    }

    private static final long IMMEDIATE_FIX_TIMEOUT = 15000L;

    private void applyProvider(ScanBatch batch) {
        // The && short-circuit means the tracker is updated only in fast-fix mode; the rx filter
        // is applied only when the tracker reports true and positioningMode is 1, the only mode
        // with a non-null rxFilter.
        if (isFastFix() && stateTracker.update(batch.getAccessPoints())) {

            if (positioningMode == 1) {
                batch.applyFilter(rxFilter);
            }
        }
    }

    private void onLocationReady(Integer localRefId, Location loc, PositionType type, boolean cached) {
        // Any successful fix cancels the remaining retries.
        pendingCount = 0;

        loc.setProvider(PROVIDER_NAME);

        // Stamping precedes filtering, so the filter sees current times and the network
        // annotations.
        stampLocation(loc);
        annotate(loc, type, cached);

        locationFilter.process(loc);
        // Copies the filter's result into the shared lastLocation, so consumers holding that
        // object see the new values.
        lastLocation.set(locationFilter.getResult());

        // Empties the shared extras bundle that states reach through getExtras.
        extras.clear();


        notifyListener(lastLocation);
    }

    @Override
    public synchronized void onUnavailable() {
        mainHandler.post(new Runnable() {
            public void run() {
                setSource(locationSource.onComplete());
            }
        });
    }

    @Override
    public synchronized void onBusy() {
        mainHandler.post(new Runnable() {
            public void run() {
                setSource(locationSource.onError());
            }
        });
    }

    @Override
    public synchronized void deliver(final ScanBatch results, final boolean scanAvailable) {
        mainHandler.post(new Runnable() {
            public void run() {
                setSource(locationSource.onBatch(results, scanAvailable));
            }
        });
    }

    @Override
    public synchronized void onTimeout() {
        mainHandler.post(new Runnable() {
            public void run() {
                setSource(locationSource.onTimeout());
            }
        });
    }

    @Override
    public synchronized void wifiStateChanged(final boolean enabled) {
        mainHandler.post(new Runnable() {
            public void run() {
                setSource(locationSource.onScanResult(enabled));
            }
        });
    }

    /**
     * Declared last but assigned first in the constructor, before the enable and disable runnables
     * that read it can be posted.
     */
    private final Context context;

}
