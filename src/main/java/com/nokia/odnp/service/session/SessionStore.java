/*
 * Keeps a main-thread runner and the service components together in one object, both fixed at
 * construction.
 */
package com.nokia.odnp.service.session;

import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.util.MainThreadRunner;

/**
 * Holds the provider's main-thread runner and service components for the provider's lifetime.
 */
public class SessionStore {
    private final MainThreadRunner mainThread;
    private final LocationServiceComponents components;

    public SessionStore(MainThreadRunner mainThread, LocationServiceComponents components) {
        this.mainThread = mainThread;
        this.components = components;
    }
}
