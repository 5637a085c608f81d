/*
 * Abstract state that turns a measurement batch into a position fix; in the shown code its
 * instances come from engine.createSource. On entry it posts a cache lookup for the whole batch
 * unless disableCache was called, and the host passes the result back. The request's measurements,
 * a positioning response and a cached side result all end in buildResult, which reports the fix,
 * schedules the default interval and returns IdleState. fail takes the same route but schedules a
 * retry, and both keep the host's current state when the host is in ResetState or ResumedState.
 */
package com.nokia.odnp.service.location.state;

import android.location.Location;

import com.nokia.odnp.cache2.LookupResult;
import com.nokia.odnp.log.ProdLog;
import com.nokia.odnp.service.location.LocationServiceHost;
import com.nokia.odnp.service.location.LocationRequest;
import com.nokia.odnp.util.CellIdentity;
import com.nokia.odnp.util.GeranCellIdentity;
import com.nokia.odnp.util.LteCellIdentity;
import com.nokia.odnp.util.ScanBatch;
import com.nokia.odnp.util.UtranCellIdentity;
import com.nokia.odnp.xml.positioning.PositionResult;

import java.util.List;

public abstract class ResolveState extends BaseState {
    /**
     * Its id tags the delivered fix, and its cell identities pick the position type in
     * onCellsReady.
     */
    protected final ScanBatch batch;

    /**
     * Read only in onEnter, so it must be set before the state is entered, as IdleState does with
     * transitionTo(resolve.disableCache()).
     */
    boolean skipCache;

    public ResolveState(final LocationServiceHost main, final ScanBatch bundle) {
        super(main);
        batch = bundle;
    }

    @Override
    public void onEnter(final LocationState prev) {
        // first attempt cell resolution from the cache
        if (!skipCache) {
            // The cache query is posted to the main thread rather than run inside onEnter. Its
            // result is handed to host.postLookupResult, which passes it to the current state.
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the main thread, so the host may be in another state by then;
                    // buildResult checks this through isActiveRequest.
                    host.postLookupResult(cache.queryPositions(batch.getAll()));
                }
            });
        }
    }

    @Override
    public void onExit(final LocationState next) {
    }

    @Override
    public LocationState toIdle(final boolean stop) {
        if (!stop) {
            return new ResumedState(host);
        }
        return this;
    }

    @Override
    public LocationState onCellsReady(final List<CellIdentity> batch) {
        // The argument is ignored: the fix comes from the request's stored measurements, and a
        // missing request or measurement set fails.
        if (getMeasurements() != null) {
            // this.batch is needed because the parameter named batch hides the field.
            final PositionResult.PositionType type = cellType(this.batch
                    .getCellIdentities());
            return buildSuccess(getMeasurements(), type);
        } else {
            return fail("positionResolveFailed");
        }
    }

    @Override
    public LocationState onPosition(final List<CellIdentity> collection,
                                    final PositionResult response) {
        // A positioning response is not cached data, so fromCache is false.
        return buildResult(batch.getId(),
                response.getLocation(), response.getPositionType(),
                false);
    }

    @Override
    public LocationState onCellResult(final LookupResult.SideResult result,
                                      final PositionResult.PositionType type) {
        return buildSuccess(result, type);
    }

    public LocationState onPositionFix(final PositionResult response) {
        return buildResult(batch.getId(),
                response.getLocation(), response.getPositionType(),
                false);
    }

    /**
     * The first recognised cell decides: [LTE, GERAN] gives Eutra, while a null, empty or
     * unrecognised list gives Unknown.
     */
    protected PositionResult.PositionType cellType(final List<CellIdentity> batch) {
        if (batch != null) {
            for (final CellIdentity cell : batch) {
                if (cell instanceof GeranCellIdentity) {
                    return PositionResult.PositionType.Geran;
                } else if (cell instanceof UtranCellIdentity) {
                    return PositionResult.PositionType.UtraFdd;
                } else if (cell instanceof LteCellIdentity) {
                    return PositionResult.PositionType.Eutra;
                }
            }
        }
        return PositionResult.PositionType.Unknown;
    }

    /**
     * A cached side result carries its own location and is reported with fromCache true;
     * resolveSuccess does the same as a public method.
     */
    protected LocationState buildSuccess(final LookupResult.SideResult result,
                                         final PositionResult.PositionType type) {
        return buildResult(batch.getId(), result.getLocation(), type, true);
    }

    public LocationState resolveSuccess(final LookupResult.SideResult result,
                                        final PositionResult.PositionType type) {
        return buildResult(batch.getId(), result.getLocation(), type, true);
    }

    private LocationState buildResult(final Integer batchId,
                                      final Location location, final PositionResult.PositionType type,
                                      final boolean fromCache) {
        // A null location is handed to fail, so a retry is scheduled instead of the default
        // interval.
        if (location == null) {
            // invalid fix
            return fail("location.null");
        } else if (!isActiveRequest()) {
            // pending request cancelled
            return host.getState();
        } else {
            String resultType = null;
            // Unknown and any unlisted type leave resultType null, so the log line reads
            // "Successful null".
            switch (type) {
                case Wifi:
                    resultType = "WiFi";
                    break;
                case Geran:
                case Rnc:
                case UtraFdd:
                case UtraTdd:
                case GeranLocArea:
                case Eutra:
                    resultType = "Cell";
                    break;
            }
            ProdLog.pos("Successful " + resultType
                    + (fromCache ? " Cached" : ""));
            // Order: update the status, deliver the fix, schedule the next request, then go idle.
            updateStatus(2);
            notifyLocation(batchId, location, type, fromCache);
            host.scheduleDefault();
            return new IdleState(host);
        }
    }

    /**
     * Checks the host's current state rather than this one, so a result that arrives after a pause
     * or reset is dropped.
     */
    private boolean isActiveRequest() {
        return !(host.getState() instanceof ResetState)
                && !(host.getState() instanceof ResumedState);
    }

    /**
     * Failure schedules a retry, where success schedules the default interval.
     */
    public LocationState fail(final String reason) {
        // Returning the host's current state turns the transition into a no-op, so no status
        // change, retry or IdleState is produced.
        if (!isActiveRequest()) {
            // pending request cancelled
            return host.getState();
        } else {
            updateStatus(2);
            host.scheduleRetry();
            return new IdleState(host);
        }
    }

    @Override
    protected void setRequest(final LocationRequest r) {
        super.setRequest(r);
        // IdleState checks this completed mark when it leaves ResetState or ResumedState, and then
        // resolves the request again with the cache disabled.
        if (request != null) {
            request.markCompleted();
        }
    }

    protected LookupResult.SideResult getMeasurements() {
        return request != null ? request.measurements : null;
    }

    /**
     * Returns this so it can be chained straight into a transition.
     */
    protected ResolveState disableCache() {
        skipCache = true;
        return this;
    }
}
