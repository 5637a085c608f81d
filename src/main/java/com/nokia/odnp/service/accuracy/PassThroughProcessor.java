/*
 * Copies each fix into one reused Location and returns that same object from getResult(), so the
 * result changes with the next process(); reset() clears its fields.
 */
package com.nokia.odnp.service.accuracy;

import android.location.Location;

/**
 * Processor of accuracy mode NONE: the result is a copy of the last fix, unchanged.
 */
public class PassThroughProcessor implements LocationProcessor {
    private final Location result = new Location((String) null);

    @Override
    public synchronized void reset() {
        result.reset();
    }

    @Override
    public synchronized void process(Location location) {
        result.set(location);
    }

    @Override
    public synchronized Location getResult() {
        return result;
    }
}
