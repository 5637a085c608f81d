/*
 * Wraps a LocationRequest with a 10000 ms timeout task on the worker thread. A server callback
 * that arrives before the timeout cancels it and posts a transition to the dispatcher. A found
 * position goes to strategy.onPositionFix; not-found and error go to strategy.resolveSuccess with
 * the stored measurements and technology. If the timeout fires first, timedOut is set and later
 * callbacks are dropped. A resolveSuccess transition is then posted only when measurements are
 * present.
 */
package com.nokia.odnp.service.location;

import com.nokia.odnp.cache2.LookupResult;
import com.nokia.odnp.xml.positioning.PositionResult;
import com.nokia.odnp.service.location.state.ResolveState;
import com.nokia.odnp.service.task.WorkerThread;
import com.nokia.odnp.util.ScanBatch;

import java.util.List;
import java.util.Objects;

/**
 * Request that falls back through its ResolveState when no position arrives within the timeout.
 */
class TimedLocationRequest extends LocationRequest
{
    /**
     * Chooses the next state for every transition posted from here.
     */
    ResolveState strategy;
    
    private final WorkerThread.Task timeoutTask;
    
    /**
     * Set when the timeout fires. Once it is true, later server callbacks are ignored.
     */
    boolean timedOut;
    
    TimedLocationRequest(LocationServiceHost host, ScanBatch batch, ResolveState state, LookupResult.SideResult measurements, PositionResult.PositionType technology)
    {
        super(host, batch);
        this.strategy = state;
        this.measurements = measurements;
        this.technology = technology;
        // workerThread must already be set when this constructor runs; requireNonNull throws
        // NullPointerException otherwise.
        this.timeoutTask = Objects.requireNonNull(workerThread).new Task() {
            
            @Override
            public void onCancel() {
                // A cancelled timeout clears timedOut, so the request accepts callbacks again.
                timedOut = false;
            }
            
            @Override
            public void run() {
                // Set before onTimeout runs, so callbacks checked from then on are ignored.
                timedOut = true;
                onTimeout();
            }
        };
    }
    
    /**
     * Arms the 10000 ms timeout. Without this call the timeout never fires.
     */
    void startTimeout()
    {
        workerThread.schedule(timeoutTask, 10000L);
    }
    
    // called when the request timeout fires
    synchronized void onTimeout()
    {
        // Falls back only when side measurements exist. Otherwise the timeout ends without a
        // transition.
        if (measurements != null)
        {
            // Posted to the dispatcher rather than run while this request's lock is held.
            dispatcher.post(new RequestTask()
            {
                
                @Override
                public void execute()
                {
                    transitionTo(strategy.resolveSuccess(measurements, technology));
                }
            });
        }
    }

    @Override
    public synchronized void onNotFound(List requests)
    {
        // Ignored once the timeout has fired. Otherwise it cancels the timeout and runs the
        // transition through the dispatcher.
        if (!timedOut)
        {
            // Cancelled before posting, so a still-waiting timeout does not also fire for this
            // request.
            timeoutTask.cancel();
            
            dispatcher.post(new RequestTask()
            {
                
                @Override
                public void execute()
                {
                    transitionTo(strategy.resolveSuccess(measurements, technology));
                }
            });
        }
    }

    @Override
    public synchronized void onError(List requests)
    
    {
        if (!timedOut)
        {
            timeoutTask.cancel();
            
            dispatcher.post(new RequestTask()
            {
                
                @Override
                public void execute()
                {
                    transitionTo(strategy.resolveSuccess(measurements, technology));
                }
            });
        }
    }

    @Override
    public synchronized void onPositionFound(List requests, final PositionResult positionResult)
    {
        if (!timedOut)
        {
            timeoutTask.cancel();
            
            dispatcher.post(new RequestTask()
            {
                
                @Override
                public void execute()
                {
                    // Position results go to onPositionFix. Failures and empty replies go to
                    // fallback.
                    transitionTo(strategy.onPositionFix(positionResult));
                }
            });
        }
    }
}
