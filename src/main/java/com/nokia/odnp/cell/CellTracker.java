package com.nokia.odnp.cell;

import com.nokia.odnp.config.LocationDefaults;
import com.nokia.odnp.service.external.ExternalCellSource;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.util.CellIdentity;
import com.nokia.odnp.util.GeranCellIdentity;
import com.nokia.odnp.util.LteCellIdentity;
import com.nokia.odnp.util.UtranCellIdentity;

import java.util.HashSet;
import java.util.Set;

/**
 * CellIdentity loader/tracker.
 */
public class CellTracker {
    private final LocationServiceComponents service;
    private CellSource source;
    private final Set clients;

    /**
     * Every call builds a new tracker, which chooses its source at once.
     */
    public static synchronized CellTracker create(LocationServiceComponents service) {
        return new CellTracker(service);
    }

    protected CellTracker(LocationServiceComponents service) {
        this.service = service;
        clients = new HashSet();
        refresh();
    }

    /**
     * Updates the cell source based on the current settings.
     */
    public synchronized void refresh() {
        // Only a missing or external source is replaced. A delayed or phone-state source stays
        // even if the location mode changes later.
        if (source == null || source instanceof ExternalCellSource) {
            if (LocationDefaults.locationMode == LocationDefaults.LocationMode.EXTENDED) {
                setSource(new DelayedCellTracker(service));
            } else {
                setSource(new PhoneStateTracker(service));
            }
        }
    }

    private synchronized void setSource(CellSource newSource) {
        // Tracking carries over: the old source stops and the new one starts only if the old one
        // was tracking.
        if (source != null && source.isTracking()) {
            source.stopTracking();
            newSource.startTracking();
        }
        source = newSource;
    }

    public enum RadioType {
        UNKNOWN,
        GERAN,
        UTRAN,
        EUTRAN
    };

    public RadioType getRadioType() {
        return source.getRadioType();
    }

    public RadioType radioTypeOf(CellIdentity id) {
        if (id instanceof GeranCellIdentity)
            return RadioType.GERAN;
        if (id instanceof UtranCellIdentity)
            return RadioType.UTRAN;
        if (id instanceof LteCellIdentity)
            return RadioType.EUTRAN;
        return RadioType.UNKNOWN;
    }

    public CellIdentity getReading() {
        return source.getReading();
    }

    /**
     * Add a client that needs cell tracking.
     *
     * @param client an object that needs cell information
     */
    public synchronized void addClient(Object client) {
        // Duplicate clients are ignored. Tracking starts for the first client and stops in
        // removeClient when the last one leaves.
        if (clients.add(client) && clients.size() == 1) {
            source.startTracking();
        }
    }

    /**
     * Remove a client that no longer needs cell tracking.
     *
     * @param client an object that used to need cell information
     */
    public synchronized void removeClient(Object client) {
        if (clients.remove(client) && clients.size() == 0) {
            source.stopTracking();
        }
    }
}
