package com.nokia.odnp.service.location.state;

import android.os.SystemClock;

import com.nokia.odnp.log.ProdLog;
import com.nokia.odnp.service.location.LocationServiceHost;
import com.nokia.odnp.util.ScanBatch;

/**
 * State representing the engine in a scheduled idle state between positions.
 * Starting from this state transitions to {@link ScanState}.
 */
public class IdleState extends BaseState {
    /**
     * Set only through setRetry. Read when entering from ScanState.
     */
    private boolean retry;

    public IdleState(final LocationServiceHost main) {
        super(main);
    }

    public LocationState setRetry(final boolean value) {
        retry = value;
        return this;
    }

    @Override
    public void onEnter(final LocationState prev) {
        // When leaving a reset or resumed state, a completed request's position is resolved again
        // with the cache disabled. That work is posted to the front of the queue. Otherwise
        // a cached fix is scheduled.
        if (prev instanceof ResumedState || prev instanceof ResetState) {
            stop();
            if (request != null && request.isCompleted()) {
                mainThread.postAtFront(new Runnable() {
                    @Override
                    public void run() {
                        final ResolveState resolve = (ResolveState) engine
                                .createSource(host, request.getBatch());
                        host.transitionTo(resolve.disableCache());
                    }
                });
            } else {
                host.scheduleCachedFix();
            }
        } else if (prev instanceof ScanState) {
            if (retry) {
                host.scheduleRetry();
            } else {
                host.scheduleDefault();
            }
        }
    }

    @Override
    public void onExit(final LocationState next) {
    }

    @Override
    public LocationState scheduleTimeout(final long elapsed, final boolean updateId) {
        scheduleNext(elapsed);
        // With updateId set, the pending count becomes 2 and a cached fix is scheduled. Otherwise
        // the next request is scheduled after the timeout.
        if (updateId) {
            host.setPendingCount(2);
            host.scheduleCachedFix();
        } else {
            host.scheduleAfterTimeout();
        }
        return this;
    }

    @Override
    public LocationState toIdle(final boolean stop) {
        if (stop) {
            stop();
        } else {
            return new ResumedState(host);
        }
        return this;
    }

    @Override
    public LocationState onScanResult(final boolean completed) {
        if (completed) {
            host.scheduleAfterTimeout();
        } else {
            return super.onScanResult(completed);
        }
        return this;
    }

    @Override
    public LocationState onBatch(final ScanBatch batch,
                                 final boolean wifiFirst) {
        if (wifiFirst && hasEnoughMeasurements(batch)) {
            // Clamped at 0 in case the clock readings go backwards.
            final long elapsedTime = Math.max(0, SystemClock.elapsedRealtime()
                    - host.getLastRequestTime());
            if (elapsedTime >= 30000) {
                final long systemLapse = Math.max(0,
                        System.currentTimeMillis() - lastLocation.getTime());
                // When the last fix is older than the fix timeout, timer and scans are stopped and
                // measurement starts at once. measure is called directly, so the new ScanState
                // does not start a scan.
                if (systemLapse >= host.getFixTimeout()) {
                    cancelTimerAndScans();
                    return new ScanState(host).measure(batch, wifiFirst);
                } else {
                    return super.onBatch(batch, wifiFirst);
                }
            }
        }
        return this;
    }

    @Override
    public LocationState start() {
        ProdLog.svc("Start measurements");
        // Always moves to ScanState, whose onEnter begins the scan.
        return new ScanState(host);
    }
}
