package com.nokia.odnp.service.location.state;

import com.nokia.odnp.service.location.LocationServiceHost;

/**
 * State representing the engine being temporarily halted by the client. The
 * engine transitions to {@link IdleState} when asked to go idle and to
 * {@link ResetState} when the request is restarted.
 */
public class ResumedState extends BaseState {
    public ResumedState(final LocationServiceHost main) {
        super(main);
    }

    @Override
    public void onEnter(final LocationState prev) {
        // The wake lock is released on every entry. Coming from ResetState resumes the host; any
        // other predecessor turns the scan controller off.
        wakeLock.release();
        if (prev instanceof ResetState) {
            host.onResume();
        } else {
            scanController.setEnabled(false);
        }
    }

    @Override
    public void onExit(final LocationState next) {
    }

    @Override
    public LocationState setEnabled(final boolean enabled) {
        // setEnabled(false) moves to a fresh ResetState; true stays here.
        if (!enabled) {
            return new ResetState(host);
        }
        return this;
    }

    @Override
    public LocationState toIdle(final boolean stop) {
        if (stop) {
            return new IdleState(host);
        }
        return this;
    }
}
