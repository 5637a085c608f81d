package com.nokia.odnp.service.accuracy;

import android.location.Location;

/**
 * Post-processes each fix before it is reported. The provider chooses one implementation from
 * LocationDefaults.accuracyMode.
 */
public interface LocationProcessor {

    /**
     * Forgets every earlier fix.
     */
    void reset();

    /**
     * Processes a new fix. The fix passed in is not changed.
     */
    void process(Location location);

    /**
     * The result of the last process() call. Never null; before the first call, and after reset,
     * it is a location with no fields set.
     */
    Location getResult();
}
