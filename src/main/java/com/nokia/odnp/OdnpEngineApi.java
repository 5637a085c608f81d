package com.nokia.odnp;

import android.os.Bundle;
import android.os.WorkSource;

/**
 * Facade to the positioning engine.
 */
public interface OdnpEngineApi {

    /**
     * Enables the engine.
     */
    void enable();


    /**
     * Disables the engine.
     */
    void disable();


    /**
     * Destroys the engine.
     */
    void destroy();


    /**
     * Extracts the current location provider state.
     *
     * @return availability code
     */
    int getStatus(Bundle bundle);


    /**
     * Retrieves the time when the location provider state last changed.
     */
    long getStatusUpdateTime();


    /**
     * Enables or disables location tracking.
     */
    void enableLocationTracking(boolean enabled);


    /**
     * Sets the minimum time between fixes.
     *
     * @param minTime the minimum time between fixes
     * @param workSource the attribution of the consumer request
     */
    void setMinTime(long minTime, WorkSource workSource);


    /**
     * Sends an extra command to the location provider.
     *
     * @param command name of the command
     * @param extras optional arguments
     * @return true if the command succeeded
     */
    boolean sendExtraCommand(String command, Bundle extras);


    /**
     * Adds a listener.
     *
     * @param listenerHandle id that identifies the listener
     * @param workSource the attribution of the consumer request
     */
    void addListener(Integer listenerHandle, WorkSource workSource);


    /**
     * Removes a listener.
     *
     * @param listenerHandle id used when the listener was added
     * @param workSource the attribution of the consumer request
     */
    void removeListener(Integer listenerHandle, WorkSource workSource);

}
