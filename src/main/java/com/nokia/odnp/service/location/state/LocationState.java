package com.nokia.odnp.service.location.state;

import com.nokia.odnp.cache2.LookupResult;
import com.nokia.odnp.util.CellIdentity;
import com.nokia.odnp.util.ScanBatch;
import com.nokia.odnp.xml.positioning.PositionResult;

import java.util.List;

/**
 * Interface for the location engine state machine.
 */
public interface LocationState {
    /**
     * Perform any actions requested upon start.
     *
     * @return The next state to transition to.
     */
    LocationState start();

    /**
     * Handle the provider being enabled or disabled.
     *
     * @param enabled <code>true</code> if the provider is enabled.
     * @return The next state to transition to.
     */
    LocationState setEnabled(boolean enabled);

    /**
     * Handle request to transition to the idle state.
     *
     * @param stop if <code>true</code> then this request will be stopped (if applicable).
     * @return The next state to transition to.
     */
    LocationState toIdle(boolean stop);

    /**
     * Handle request to schedule the next request.
     *
     * @param elapsed Requested interval in ms, at least 15 s is used.
     * @return The next state to transition to.
     */
    LocationState scheduleTimeout(long elapsed, boolean cached);

    /**
     * Handle timer triggered.
     *
     * @return The next state to transition to.
     */
    LocationState onTimeout();

    /**
     * Handle a change of the scan state.
     *
     * @return The next state to transition to.
     */
    LocationState onScanResult(boolean wifiEnabled);

    /**
     * Handle resulting Wi-Fi and cell measurements.
     *
     * @param batch The collected access points and cell sites.
     * @return The next state to transition to.
     */
    LocationState onBatch(ScanBatch batch, boolean wifiFirst);

    /**
     * Handle cell identities ready for resolution.
     *
     * @param batch The collected cell identities.
     * @return The next state to transition to.
     */
    LocationState onCellsReady(List<CellIdentity> batch);

    /**
     * Handle cell positions resolved.
     *
     * @param collection The previously collected measurements.
     * @param response   The cell position response.
     * @return The next state to transition to.
     */
    LocationState onPosition(List<CellIdentity> collection,
                             PositionResult response);

    /**
     * Handle a position resolved from cached data.
     *
     * @param result The cached result used to resolve the current position.
     * @param type   The type of position retrieved.
     * @return The next state to transition to.
     */
    LocationState onCellResult(LookupResult.SideResult result,
                               PositionResult.PositionType type);

    /**
     * Handle a scan error.
     *
     * @return The next state to transition to.
     */
    LocationState onError();

    /**
     * Handle any setup required when the state is entered.
     *
     * @param prev The state being transitioned from.
     */
    void onEnter(LocationState prev);

    /**
     * Handle any cleanup required when the state is exited.
     *
     * @param next The state to be transitioned to.
     */
    void onExit(LocationState next);

    /**
     * Handle indication the scan completed.
     *
     * @return The next state to transition to.
     */
    LocationState onComplete();

    /**
     * Handle a database lookup result.
     *
     * @param result The lookup result.
     * @return The next state to transition to.
     */
    LocationState onLookupResult(LookupResult result);
}
