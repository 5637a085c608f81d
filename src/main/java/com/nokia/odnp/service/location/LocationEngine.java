package com.nokia.odnp.service.location;

import com.nokia.odnp.service.location.state.ProviderState;
import com.nokia.odnp.util.ScanBatch;

/**
 * Position source that the provider starts, stops and schedules. CachePositionProvider implements
 * it.
 */
public interface LocationEngine {
    boolean isProviderEnabled(ScanBatch wlan);

    void start();

    boolean isRunning();

    void scheduleNext(long delayMs);

    void stop();

    ProviderState createSource(LocationServiceHost location, ScanBatch wlan);
}
