/*
 * Runs one measurement cycle: entering starts a Wi-Fi scan and enables the scan controller, and
 * leaving cancels outstanding scans. Completion, error, timeout and a scan-state change that did
 * not complete all call measure with no batch, while wifi-first batches go through
 * BaseState.onBatch instead. measure adds a supported serving cell and filters the batch. It then
 * returns IdleState with retry set or hands the batch to engine.createSource.
 */
package com.nokia.odnp.service.location.state;

import android.os.SystemClock;

import com.nokia.odnp.log.ProdLog;
import com.nokia.odnp.service.location.LocationServiceHost;
import com.nokia.odnp.util.CellIdentity;
import com.nokia.odnp.util.ScanBatch;

import java.util.ArrayList;
import java.util.List;

/**
 * State representing the engine in the process of making a measurement. When
 * this state is entered, it starts a scan.
 */
public class ScanState extends BaseState {
    /**
     * Emptied at each scan start.
     */
    final List results = new ArrayList<>();

    public ScanState(final LocationServiceHost main) {
        super(main);
    }

    @Override
    public void onEnter(final LocationState prev) {
        startScan();
    }

    @Override
    public void onExit(final LocationState next) {
        cancelAll();
    }

    @Override
    public LocationState toIdle(final boolean stop) {
        if (!stop) {
            return new ResumedState(host);
        }
        return this;
    }

    @Override
    public LocationState onComplete() {
        return onBatch(null, false);
    }

    @Override
    public LocationState onError() {
        ProdLog.pos("Wi-Fi scan error");
        return onBatch(null, false);
    }

    @Override
    public LocationState onTimeout() {
        ProdLog.pos("Wi-Fi scan timeout");
        return onBatch(null, false);
    }

    @Override
    public LocationState onBatch(ScanBatch batch, final boolean wifiFirst) {
        if (wifiFirst) {
            return super.onBatch(batch, wifiFirst);
        } else {
            return measure(batch, false);
        }
    }

    public LocationState measure(ScanBatch batch, final boolean wifiFirst) {
        // Completion, error and timeout pass a null batch, which is replaced here so the steps
        // below always have one.
        if (batch == null) {
            batch = ScanBatch.newBatch();
        }
        // The last state is set to -1 before the serving cell is read.
        host.setLastState(-1);
        CellIdentity cell = cellMonitor.getServingCell();
        // Only GERAN, UTRAN and EUTRAN cells are kept; any other cell is removed and set to null,
        // so it neither counts as a measurement nor is added back.
        switch (components.getCellTracker().radioTypeOf(cell)) {
            case GERAN:
            case UTRAN:
            case EUTRAN:
                break;
            default:
                // serving cell of an unsupported network is not used
                batch.removeItem(cell);
                cell = null;
                break;
        }
        host.applyProviderState(batch);
        if (host.getPositioningMode() == 1) {
            batch.applyFilter(filterChain);
        }
        // Counted after filtering, so filterChain in mode 1 can drop the batch below two access
        // points.
        final boolean enoughAPs = batch.getAccessPoints().size() >= 2;
        // no measurements, notify main engine and reset timer
        if (!enoughAPs && cell == null) {
            ProdLog.pos("No measurements");
            // retry makes IdleState schedule a retry instead of the default interval.
            return new IdleState(host).setRetry(true);
        }
        if (cell != null) {
            batch.addItem(cell);
        }
        // Example: one access point plus a GERAN cell drops the access point and sends a cell-only
        // batch, while three access points and no cell send a Wi-Fi-only batch.
        if (!enoughAPs) {
            // not enough Wi-Fi access points, clear them
            batch.clearAccessPoints();
        }
        String msg = "Measurements";
        final int apCount = batch.getAccessPoints().size();
        final int cellCount = batch.getCellIdentities().size();
        if (apCount > 0) {
            msg += " " + "WiFi:" + apCount;
        }
        if (cellCount > 0) {
            msg += " " + "Cell:" + cellCount;
        }
        ProdLog.pos(msg);
        // This stamp starts the 30000 ms throttle checked in BaseState.onBatch.
        host.setLastRequestTime(SystemClock.elapsedRealtime());
        // make measure request
        return engine.createSource(host, batch);
    }

    @Override
    public LocationState onScanResult(final boolean completed) {
        // A completed scan-state change restarts scanning and stays here; otherwise the batch is
        // measured with whatever is available.
        LocationState nextState = super.onScanResult(completed);
        if (!completed) {
            nextState = onBatch(null, false);
        } else {
            startScan();
        }
        return nextState;
    }

    /**
     * Called on entry and on each completed scan-state change, so every restart clears results
     * first.
     */
    private void startScan() {
        results.clear();
        wifiScan.beginScan();
        scanController.setEnabled(true);
    }
}
