/*
 * Tracks the serving cell identity with a state machine in which each state object owns its
 * reading, so changing state discards the old identity unless the new state looks one up.
 * startTracking enters a search state that registers a PhoneStateListener; the idle state
 * unregisters it, which happens on stopTracking and also when a CDMA cell location arrives while
 * searching. Cell location events pick a GERAN, UTRAN or LTE state from the current network type
 * and read the cell straight away with no delay, while losing service moves to an out-of-service
 * state until service returns. State changes and callbacks run under the tracker's monitor.
 */
package com.nokia.odnp.cell;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.nokia.odnp.cell.CellTracker.RadioType;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.util.CellIdentity;
import com.nokia.odnp.util.GeranCellIdentity;
import com.nokia.odnp.util.LteCellIdentity;
import com.nokia.odnp.util.UtranCellIdentity;

/**
 * A cell tracker that basically follows Android behavior to track cell information.
 *
 * The tracker listens for cell location, service state and signal strength changes to keep track of a current cell
 * identity.
 */
public class PhoneStateTracker implements CellSource {
    /**
     * Used only to reach the Context for the TelephonyManager.
     */
    private final LocationServiceComponents service;
    private TelephonyManager telephony;
    /**
     * Set by SearchState.onEnter and cleared by IdleState.onEnter; whether it is null, not the
     * state, decides if a new one is registered.
     */
    private Listener listener;
    /**
     * Current state; IdleState means not tracking.
     */
    private TrackerState state;

    /**
     * Starts idle, and IdleState.onEnter finds no listener to unregister.
     */
    protected PhoneStateTracker(LocationServiceComponents service) {
        this.service = service;
        telephony = (TelephonyManager) this.service.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        setState(new IdleState());
    }

    @Override
    public RadioType getRadioType() {
        // Only GSM-type phones or PHONE_TYPE_NONE pass this switch, so a CDMA phone is UNKNOWN
        // even on an LTE network.
        switch (telephony.getPhoneType()) {
        case TelephonyManager.PHONE_TYPE_GSM:
        case TelephonyManager.PHONE_TYPE_NONE:
            break;

        default:
            return RadioType.UNKNOWN;
        }
        // Network type picks the family; types not listed, including the unknown one, give
        // UNKNOWN.
        switch (telephony.getNetworkType()) {
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_GPRS:
            return RadioType.GERAN;

        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            return RadioType.UTRAN;

        case TelephonyManager.NETWORK_TYPE_LTE:
            return RadioType.EUTRAN;

        default:
            break;
        }
        return RadioType.UNKNOWN;
    }

    @Override
    public synchronized CellIdentity getReading() {
        // Returns the state's reading with no refresh; idle, search and out-of-service states
        // start with null and never set one.
        return state.getReading();
    }

    @Override
    public synchronized void startTracking() {
        if (!isTracking()) {
            // SearchState registers the listener and requests a cell location; calls while already
            // tracking do nothing.
            setState(new SearchState());
        }
    }

    @Override
    public synchronized void stopTracking() {
        if (isTracking()) {
            // IdleState.onEnter does the unsubscribing, so stopping only needs the state change.
            setState(new IdleState());
        }
    }

    @Override
    public synchronized boolean isTracking() {
        // Any non-idle state counts as tracking, including OutOfServiceState and SearchState.
        return !(state instanceof IdleState);
    }

    /**
     * Null callbacks become an empty GsmCellLocation, so the radio states never call getLac or
     * getCid on null.
     */
    private static CellLocation nonNullLocation(CellLocation location) {
        return location == null ? new GsmCellLocation() : location;
    }

    /**
     * onExit runs on the old state, then the field swaps, then onEnter runs on the new one; a
     * handler returning this skips both hooks, so in-place lookups keep the same state and
     * listener.
     */
    private synchronized void setState(TrackerState newState) {
        if (newState != state) {
            TrackerState oldState = state;
            if (oldState != null) {
                oldState.onExit(newState);
            }
            state = newState;
            if (newState != null) {
                newState.onEnter(oldState);
            }
        }
    }

    /**
     * Handlers return the next state, possibly this; only setState runs onEnter and onExit.
     */
    private interface TrackerState {
        CellIdentity getReading();

        void onEnter(TrackerState oldState);

        void onExit(TrackerState newState);

        TrackerState onCellLocation(CellLocation location);

        TrackerState onServiceState(ServiceState state);

        TrackerState onSignalStrength(SignalStrength signalStrength);
    }

    /**
     * Holds the per-state reading, so every new state instance starts without one; events are
     * ignored by default.
     */
    private abstract class BaseState implements TrackerState {
        private CellIdentity reading;

        @Override
        public CellIdentity getReading() {
            return reading;
        }

        protected void setReading(CellIdentity reading) {
            this.reading = reading;
        }

        @Override
        public TrackerState onCellLocation(CellLocation cellLoc) {
            return this;
        }

        @Override
        public TrackerState onServiceState(ServiceState serviceState) {
            return this;
        }

        @Override
        public TrackerState onSignalStrength(SignalStrength signalStrength) {
            return this;
        }
    }

    /**
     * Each callback takes the tracker lock and passes the event to the current state; null cell
     * locations are replaced first.
     */
    private class Listener extends PhoneStateListener {
        @Override
        public void onCellLocationChanged(CellLocation location) {
            synchronized (PhoneStateTracker.this) {
                setState(state.onCellLocation(nonNullLocation(location)));
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            synchronized (PhoneStateTracker.this) {
                setState(state.onServiceState(serviceState));
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            synchronized (PhoneStateTracker.this) {
                setState(state.onSignalStrength(signalStrength));
            }
        }
    }

    /**
     * Entering idle unregisters and forgets the listener, covering both stopTracking and a CDMA
     * location seen while searching.
     */
    private class IdleState extends BaseState {
        @Override
        public void onEnter(TrackerState oldState) {
            if (listener != null) {
                telephony.listen(listener, PhoneStateListener.LISTEN_NONE);
                listener = null;
            }
        }

        @Override
        public void onExit(TrackerState newState) {
        }
    }

    /**
     * Base of the three radio states; records the radio type at construction so a later service
     * update can tell whether the network family changed.
     */
    private class CheckState extends BaseState {
        private final RadioType radioType;

        @Override
        public void onEnter(TrackerState oldState) {
        }

        @Override
        public void onExit(TrackerState newState) {
        }

        CheckState() {
            super();
            radioType = getRadioType();
        }

        @Override
        public TrackerState onServiceState(ServiceState serviceState) {
            TrackerState newState = this;
            // Losing service moves to OutOfServiceState, dropping the reading; staying in service
            // with an unchanged type keeps both state and reading.
            switch (serviceState.getState()) {
            case ServiceState.STATE_IN_SERVICE:
            case ServiceState.STATE_EMERGENCY_ONLY:
                // re-read the cell when the radio type has changed
                if (radioType != getRadioType()) {
                    // The current cell location goes through the subclass's onCellLocation, which
                    // switches to the state for the new family or re-reads in place.
                    newState = onCellLocation(nonNullLocation(telephony.getCellLocation()));
                }
                break;

            default:
                newState = new OutOfServiceState();
                break;
            }
            return newState;
        }
    }

    /**
     * Holds no reading; only a return to service leaves it.
     */
    private class OutOfServiceState extends BaseState {
        public OutOfServiceState() {
            super();
        }

        @Override
        public void onEnter(TrackerState oldState) {
        }

        @Override
        public void onExit(TrackerState newState) {
        }

        @Override
        public TrackerState onServiceState(ServiceState serviceState) {
            TrackerState newState = this;
            switch (serviceState.getState()) {
            case ServiceState.STATE_IN_SERVICE:
            case ServiceState.STATE_EMERGENCY_ONLY:
                // On return to service, a known cell location is fed straight into a fresh
                // SearchState, so a radio state can be entered at once; SearchState.onEnter then
                // runs only if the search state itself comes back, and the listener stays
                // registered since it is not null.
                CellLocation cellLocation = telephony.getCellLocation();
                if (cellLocation != null) {
                    newState = new SearchState().onCellLocation(cellLocation);
                } else {
                    // With no location yet, the new SearchState waits for the next cell location
                    // callback.
                    newState = new SearchState();
                }
                break;

            default:
                break;
            }
            return newState;
        }
    }

    /**
     * Waits for a cell location to choose a radio state; its reading is always null.
     */
    private class SearchState extends BaseState {
        public SearchState() {
            super();
        }

        @Override
        public void onEnter(TrackerState oldState) {
            // Entered again while tracking, it keeps the listener already registered.
            if (listener == null) {
                listener = new Listener();
                telephony.listen(listener, PhoneStateListener.LISTEN_CELL_LOCATION
                                | PhoneStateListener.LISTEN_SERVICE_STATE
                                | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
            // Requests a cell location update so the listener can report the current cell without
            // waiting for a change.
            CellLocation.requestLocationUpdate();
        }

        @Override
        public void onExit(TrackerState newState) {
        }

        @Override
        public TrackerState onCellLocation(CellLocation cellLocation) {
            // A CDMA location ends tracking through IdleState; otherwise the network type picks
            // the radio state, whose constructor reads the cell from this location, and UNKNOWN
            // keeps searching.
            TrackerState newState = this;
            if (cellLocation instanceof CdmaCellLocation) {
                newState = new IdleState();
            } else {
                switch (getRadioType()) {
                case GERAN:
                    newState = new GeranState((GsmCellLocation) cellLocation);
                    break;

                case UTRAN:
                    newState = new UtranState((GsmCellLocation) cellLocation);
                    break;

                case EUTRAN:
                    newState = new EutranState((GsmCellLocation) cellLocation);
                    break;

                default:
                    break;
                }
            }
            return newState;
        }
    }

    /**
     * Reads a GERAN identity on construction and adds the rx level from GSM signal events.
     */
    private class GeranState extends CheckState {
        GeranState(GsmCellLocation cellLocation) {
            super();
            lookupCell(cellLocation);
        }

        @Override
        public void onEnter(TrackerState oldState) {
        }

        @Override
        public void onExit(TrackerState newState) {
        }

        @Override
        public TrackerState onCellLocation(CellLocation cellLocation) {
            TrackerState newState = this;
            // The same family re-reads in place, replacing the reading and so dropping its rx
            // level until the next signal event; another family moves to that state, and UNKNOWN
            // keeps the current reading.
            switch (getRadioType()) {
            case GERAN:
                lookupCell((GsmCellLocation) cellLocation);
                break;

            case UTRAN:
                newState = new UtranState((GsmCellLocation) cellLocation);
                break;

            case EUTRAN:
                newState = new EutranState((GsmCellLocation) cellLocation);
                break;

            default:
                break;
            }
            return newState;
        }

        @Override
        public TrackerState onSignalStrength(SignalStrength signalStrength) {
            // Converts GSM rxlev to dBm only while a reading exists; a value GeranRxLevels rejects
            // leaves the previous rx level in place.
            if (signalStrength.isGsm() && getReading() != null) {
                try {
                    ((GeranCellIdentity) getReading()).setRxLevel(GeranRxLevels.rxLevelToDbm(signalStrength.getGsmSignalStrength()));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return this;
        }

        /**
         * LAC and CID are passed together; if the constructor rejects them, the reading becomes
         * null instead of keeping the old cell.
         */
        protected void lookupCell(GsmCellLocation location) {
            try {
                setReading(new GeranCellIdentity(telephony.getNetworkOperator(), location.getLac(), location.getCid()));
            } catch (IllegalArgumentException ex) {
                setReading(null);
            }
        }
    }

    /**
     * Reads a UTRAN identity from the CID, with the location area code added when accepted.
     */
    private class UtranState extends CheckState {
        UtranState(GsmCellLocation location) {
            super();
            lookupCell(location);
        }

        @Override
        public void onEnter(TrackerState oldState) {
        }

        @Override
        public void onExit(TrackerState newState) {
        }

        @Override
        public TrackerState onCellLocation(CellLocation cellLocation) {
            TrackerState newState = this;
            // Re-reads in place while the network stays UTRAN, switches state for GERAN or LTE,
            // and ignores UNKNOWN.
            switch (getRadioType()) {
            case GERAN:
                newState = new GeranState((GsmCellLocation) cellLocation);
                break;

            case UTRAN:
                lookupCell((GsmCellLocation) cellLocation);
                break;

            case EUTRAN:
                newState = new EutranState((GsmCellLocation) cellLocation);
                break;

            default:
                break;
            }
            return newState;
        }

        protected void lookupCell(GsmCellLocation location) {
            UtranCellIdentity reading = null;
            try {
                reading = new UtranCellIdentity(telephony.getNetworkOperator(), location.getCid());
            } catch (IllegalArgumentException ignored) {
            }
            // A rejected CID gives a null reading; a rejected LAC only leaves the area code unset
            // on an otherwise valid identity.
            if (reading != null) {
                try {
                    reading.setLocationAreaCode(location.getLac());
                } catch (IllegalArgumentException ignored) {
                }
            }
            setReading(reading);
        }
    }

    /**
     * Reads an LTE identity from the CID and stores the value from getLac as its tracking area
     * code.
     */
    private class EutranState extends CheckState {
        EutranState(GsmCellLocation location) {
            super();
            lookupCell(location);
        }

        @Override
        public void onEnter(TrackerState oldState) {
        }

        @Override
        public void onExit(TrackerState newState) {
        }

        @Override
        public TrackerState onCellLocation(CellLocation cellLocation) {
            TrackerState newState = this;
            // Re-reads in place only while the network stays LTE; GERAN or UTRAN switch state, and
            // UNKNOWN keeps the reading.
            switch (getRadioType()) {
            case GERAN:
                newState = new GeranState((GsmCellLocation) cellLocation);
                break;

            case UTRAN:
                newState = new UtranState((GsmCellLocation) cellLocation);
                break;

            case EUTRAN:
                lookupCell((GsmCellLocation) cellLocation);
                break;

            default:
                break;
            }
            return newState;
        }

        protected void lookupCell(GsmCellLocation location) {
            LteCellIdentity reading = null;
            try {
                reading = new LteCellIdentity(telephony.getNetworkOperator(), location.getCid());
            } catch (IllegalArgumentException ignored) {
            }
            // A rejected TAC keeps the identity without it, while a rejected CID clears the
            // reading.
            if (reading != null) {
                try {
                    reading.setTac(location.getLac());
                } catch (IllegalArgumentException ignored) {
                }
            }
            setReading(reading);
        }
    }
}
