package com.nokia.odnp.cell;

import com.nokia.odnp.cell.CellTracker.RadioType;
import com.nokia.odnp.util.CellIdentity;

/**
 * CellTracker reads isTracking to carry the tracking state over when it swaps one implementation
 * for another.
 */
public interface CellSource {
    /** Return the detected type of the current cell network */
    RadioType getRadioType();

    /** Return the current cell identity, if any */
    CellIdentity getReading();

    /** Start scanning for the current cell identity. */
    void startTracking();

    /** Stop scanning for the current cell identity. */
    void stopTracking();

    /** Are we currently scanning for the cell identity? */
    boolean isTracking();
}
