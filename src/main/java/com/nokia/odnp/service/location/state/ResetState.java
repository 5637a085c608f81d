package com.nokia.odnp.service.location.state;

import com.nokia.odnp.service.location.LocationServiceHost;

/**
 * State representing the engine in a reset state. Default behavior is to
 * transition to the {@link ResumedState} state.
 */
public class ResetState extends BaseState {
    public ResetState(final LocationServiceHost main) {
        super(main);
    }

    @Override
    public void onEnter(final LocationState prev) {
        // A null predecessor means this is the first state, so the status is updated. Otherwise
        // the host is paused.
        if (prev == null) {
            updateStatus(2);
        } else {
            host.onPause();
        }
    }

    @Override
    public void onExit(final LocationState next) {
    }

    @Override
    public LocationState setEnabled(final boolean enabled) {
        if (enabled) {
            return new ResumedState(host);
        }
        return this;
    }

    @Override
    public LocationState toIdle(final boolean stop) {
        if (stop) {
            // Stopping passes through a host-wrapped ResumedState, whose toIdle(true) yields the
            // IdleState.
            return host.transitionTo(setEnabled(true)).toIdle(true);
        }
        return this;
    }
}
