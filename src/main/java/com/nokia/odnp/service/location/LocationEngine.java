/*
 * Declares what a positioning engine offers: start, stop, run state and scheduling, Wi-Fi batch
 * submission, and creating provider states.
 */
package com.nokia.odnp.service.location;

import com.nokia.odnp.service.location.state.LocationState;
import com.nokia.odnp.util.ScanBatch;

public interface LocationEngine {
    boolean submitWifiRequest(ScanBatch batch);

    void start();

    boolean isRunning();

    void scheduleNext(long delayMs);

    void stop();

    LocationState createSource(LocationServiceHost host, ScanBatch batch);
}
