/*
 * Keeps one previous result and compares each new fix with it. The new fix always replaces the
 * result. When there was a result and the fix has an accuracy, its accuracy is raised if the
 * distance between them exceeds the reach. All methods synchronize on the instance.
 */
package com.nokia.odnp.service.accuracy;

import android.location.Location;

/**
 * Processor of accuracy mode ACCURACY_INCREASE. When a fix lies further from the previous result
 * than both accuracy radii plus the distance that can be travelled in between at 50 m/s, the two
 * cannot both be right, so the new fix's accuracy is raised to that distance.
 */
public class LocInaccuracyIncreaser implements LocationProcessor {
    /**
     * Highest speed, in metres per second, taken as a plausible movement between two fixes.
     */
    private static final float MAX_SPEED = 50.0f;

    /**
     * The same object is returned by getResult on every call, so a caller holding it sees it
     * change on the next process().
     */
    private final Location result = new Location((String) null);
    private boolean hasResult;

    @Override
    public synchronized void reset() {
        result.reset();
        hasResult = false;
    }

    @Override
    public synchronized void process(Location location) {
        if (hasResult && location.hasAccuracy()) {
            final float distance = result.distanceTo(location);
            // A fix older than the result gets no travel allowance. E.g. radii 20 and 30 m, 2 s
            // apart: reach is 20 + 30 + 100 = 150 m, and a fix 400 m away gets accuracy 400.
            final long elapsed = Math.max(0, location.getTime() - result.getTime());
            final float reach = (result.hasAccuracy() ? result.getAccuracy() : 0f)
                    + location.getAccuracy() + MAX_SPEED * elapsed / 1000f;
            // distance and reach are taken first because set() overwrites the previous result.
            result.set(location);
            if (distance > reach) {
                result.setAccuracy(distance);
            }
        } else {
            result.set(location);
        }
        hasResult = true;
    }

    @Override
    public synchronized Location getResult() {
        return result;
    }
}
