/*
 * Tracks the serving cell identity with a small state machine driven by telephony callbacks,
 * getReading calls and a delayed poll task on the main looper. startTracking registers a
 * PhoneStateListener and enters a searching or ready state; stopTracking unregisters it and
 * returns to idle. In the ready state, cell location changes and in-service updates do not read
 * the cell directly: they schedule a re-read 2.5 seconds later and give an existing reading a 4
 * second expiry, so a stale identity disappears if no fresh read replaces it. Every state change
 * goes through synchronized setState, so callbacks, polls and client calls are serialized.
 */
package com.nokia.odnp.cell;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.nokia.odnp.cell.CellTracker.RadioType;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.util.CellIdentity;
import com.nokia.odnp.util.GeranCellIdentity;
import com.nokia.odnp.util.LteCellIdentity;
import com.nokia.odnp.util.UtranCellIdentity;

/**
 * Cell tracking that re-reads the cell a short while after cell location or service state changes.
 *
 * If possible, it also sets a signal strength in the cell identity, but it cannot guarantee that the signal was
 * actually measured as part of the current connection to the reported cell location.
 */
public class DelayedCellTracker implements CellSource {
    /**
     * Used only to reach the Context from which the TelephonyManager is fetched.
     */
    private final LocationServiceComponents service;
    /**
     * Supplies phone type, network type, operator and cell location for every reading.
     */
    private final TelephonyManager telephony;
    /**
     * Bound to the main looper, so pollTask runs on the main thread whichever thread scheduled it.
     */
    private final Handler handler;
    /**
     * Non-null only while tracking; kept so stopTracking can pass the same instance to listen with
     * LISTEN_NONE.
     */
    private Listener listener;
    /**
     * Current state; IdleState means not tracking, and only setState replaces it.
     */
    private CellState state;
    /**
     * Posted by ReadyState.postCheck; it takes the tracker lock before polling because it runs on
     * the handler's looper rather than on the thread that posted it.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            synchronized (DelayedCellTracker.this) {
                setState(state.poll());
            }
        }
    };

    /**
     * Starts idle, with no listener registered until startTracking.
     */
    protected DelayedCellTracker(LocationServiceComponents service) {
        this.service = service;
        telephony = (TelephonyManager) this.service.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        // With no previous state, setState only calls onEnter, which does nothing for IdleState.
        setState(new IdleState());
    }

    @Override
    public RadioType getRadioType() {
        // Only GSM-type phones or PHONE_TYPE_NONE pass this switch; a CDMA phone is UNKNOWN
        // whatever its network type.
        switch (telephony.getPhoneType()) {
        case TelephonyManager.PHONE_TYPE_GSM:
        case TelephonyManager.PHONE_TYPE_NONE:
            break;
        default:
            return RadioType.UNKNOWN;
        }
        // Maps network type to radio family; e.g. NETWORK_TYPE_HSPAP gives UTRAN, and any type not
        // listed gives UNKNOWN.
        switch (telephony.getNetworkType()) {
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_GPRS:
            return RadioType.GERAN;

        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_UMTS:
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
        // Polling first lets a re-read that is already due happen now instead of waiting for the
        // posted task; every poll returns the same state, so only ReadyState's fields can change.
        setState(state.poll());
        return state.getReading();
    }

    @Override
    public synchronized void startTracking() {
        // A second call while tracking does nothing.
        if (!isTracking()) {
            listener = new Listener();
            // Subscribes to the three events the states react to.
            telephony.listen(listener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SERVICE_STATE
                            | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            // An UNKNOWN radio type at start means waiting in SearchingState for an in-service
            // update before reading anything.
            if (getRadioType() == RadioType.UNKNOWN) {
                setState(new SearchingState());
            } else {
                setState(new ReadyState());
            }
        }
    }

    @Override
    public synchronized void stopTracking() {
        // Unsubscribes, then switches to IdleState; leaving ReadyState removes any queued
        // pollTask, so no re-read stays scheduled after tracking stops.
        if (isTracking()) {
            if (listener != null) {
                telephony.listen(listener, PhoneStateListener.LISTEN_NONE);
                listener = null;
            }
            setState(new IdleState());
        }
    }

    @Override
    public synchronized boolean isTracking() {
        // Derived from the state alone, so SearchingState and ReadyState both count as tracking.
        return !(state instanceof IdleState);
    }

    /**
     * A null location becomes an empty GsmCellLocation, so loadCell always gets an object and
     * takes the same GSM path for it as for a real one.
     */
    private static CellLocation nonNullLocation(CellLocation location) {
        return (location != null) ? location : (new GsmCellLocation());
    }

    /**
     * Exit runs before the field changes and enter after, so each hook sees the other state; a
     * handler returning the same instance causes no hooks, which is how handlers stay put.
     * Example: ReadyState to SearchingState cancels the queued poll in onExit, then
     * SearchingState.onEnter does nothing.
     */
    private synchronized void setState(CellState newState) {
        CellState oldState = state;
        if (newState != oldState) {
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
     * A null expiry never expires; otherwise elapsedRealtime, which keeps counting through deep
     * sleep, is compared, so wall-clock changes have no effect.
     */
    private static boolean isExpired(Long expiry) {
        return (expiry != null && SystemClock.elapsedRealtime() > expiry);
    }

    /**
     * Each event handler returns the state to switch to, possibly this; poll is called by
     * getReading and pollTask, and onEnter and onExit only by setState.
     */
    private interface CellState {
        public CellIdentity getReading();

        public void onEnter(CellState oldState);

        public void onExit(CellState newState);

        public CellState poll();

        public CellState onCellLocation(CellLocation location);

        public CellState onServiceState(ServiceState state);

        public CellState onSignalStrength(SignalStrength signalStrength);
    }

    /**
     * Defaults of no reading and ignored events, so a state overrides only what it reacts to.
     */
    private abstract class BaseState implements CellState {
        @Override
        public CellIdentity getReading() {
            return null;
        }

        @Override
        public CellState poll() {
            return this;
        }

        @Override
        public CellState onCellLocation(CellLocation cellLoc) {
            return this;
        }

        @Override
        public CellState onServiceState(ServiceState serviceState) {
            return this;
        }

        @Override
        public CellState onSignalStrength(SignalStrength signalStrength) {
            return this;
        }
    }

    /**
     * Each callback locks the tracker and feeds the current state, so an event arriving after
     * stopTracking reaches IdleState and is dropped.
     */
    private class Listener extends PhoneStateListener {
        @Override
        public void onCellLocationChanged(CellLocation location) {
            synchronized (DelayedCellTracker.this) {
                setState(state.onCellLocation(nonNullLocation(location)));
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            synchronized (DelayedCellTracker.this) {
                setState(state.onServiceState(serviceState));
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            synchronized (DelayedCellTracker.this) {
                setState(state.onSignalStrength(signalStrength));
            }
        }
    }

    /**
     * Not tracking: hooks are empty, every event keeps this state and getReading returns null.
     */
    private class IdleState extends BaseState {
        public IdleState() {
            super();
        }

        @Override
        public void onEnter(CellState oldState) {
        }

        @Override
        public void onExit(CellState newState) {
        }

        @Override
        public CellState onCellLocation(CellLocation location) {
            return this;
        }

        @Override
        public CellState onServiceState(ServiceState serviceState) {
            return this;
        }
    }

    /**
     * Waits for a usable service state; cell location and signal events are ignored and getReading
     * returns null until ReadyState is entered.
     */
    private class SearchingState extends BaseState {
        public SearchingState() {
            super();
        }

        @Override
        public void onEnter(CellState oldState) {
        }

        @Override
        public void onExit(CellState newState) {
        }

        @Override
        public CellState onCellLocation(CellLocation cellLoc) {
            return this;
        }

        @Override
        public CellState onServiceState(ServiceState serviceState) {
            CellState newState = this;
            // In service or emergency-only moves to ReadyState, whose onEnter reads the cell at
            // once; out of service, power off and any other value stay here.
            switch (serviceState.getState()) {
            case ServiceState.STATE_IN_SERVICE:
            case ServiceState.STATE_EMERGENCY_ONLY:
                newState = new ReadyState();
                break;

            case ServiceState.STATE_OUT_OF_SERVICE:
                break;

            case ServiceState.STATE_POWER_OFF:
                break;
            }
            return newState;
        }
    }

    /**
     * In this state, the cell is re-read shortly after each cell location or service state change.
     */
    private class ReadyState extends BaseState {
        /**
         * elapsedRealtime at which the pending re-read is due; null when none is pending.
         */
        private Long retryTime;
        /**
         * elapsedRealtime after which the reading is hidden; null until a change is seen, and
         * cleared by each successful read.
         */
        private Long expiry;
        /**
         * Last identity loadCell built; kept when a later read fails.
         */
        private CellIdentity reading;
        /**
         * GERAN signal in dBm from the last signal strength event, or null when that event gave no
         * usable GSM value.
         */
        private Integer lastSignal;

        @Override
        public void onEnter(CellState oldState) {
            // Reads the cell immediately so a reading exists as soon as the state is entered, then
            // requests a cell location update so a later callback can schedule a re-read.
            loadCell();
            CellLocation.requestLocationUpdate();
        }

        @Override
        public void onExit(CellState newState) {
            // Removes the queued pollTask so no stale re-read stays on the handler after leaving.
            cancelPending();
        }

        @Override
        public CellState onCellLocation(CellLocation cellLocation) {
            // The passed location is unused; the cell is read again from the TelephonyManager once
            // due, so several quick changes collapse into one read 2.5 seconds after the last of
            // them.
            scheduleRetry();
            return this;
        }

        @Override
        public CellState onServiceState(ServiceState serviceState) {
            CellState newState = this;
            // In service keeps this state and schedules a re-read; any other value drops to
            // SearchingState, whose getReading returns null.
            switch (serviceState.getState()) {
            case ServiceState.STATE_IN_SERVICE:
            case ServiceState.STATE_EMERGENCY_ONLY:
                scheduleRetry();
                break;

            default:
                newState = new SearchingState();
                break;
            }
            return newState;
        }

        @Override
        public CellState onSignalStrength(SignalStrength signalStrength) {
            // Recomputed on every event: a non-GSM strength, a non-GERAN network, or an rxlev
            // value GeranRxLevels rejects leaves lastSignal null, and that null is then written
            // into a current GERAN reading too.
            lastSignal = null;
            if (signalStrength != null && signalStrength.isGsm() && getRadioType() == RadioType.GERAN) {
                try {
                    lastSignal = GeranRxLevels.rxLevelToDbm(signalStrength.getGsmSignalStrength());
                } catch (IllegalArgumentException ignored) {
                }
            }
            applySignal(reading);
            return this;
        }

        @Override
        public CellIdentity getReading() {
            // Returns the last reading unless its expiry has passed: a change at 10000 ms sets
            // expiry 14000 ms, and if no read succeeds by then a call at 14001 ms gets null.
            if (isExpired(expiry)) {
                return null;
            } else {
                return reading;
            }
        }

        @Override
        public CellState poll() {
            // A pending but not yet due re-read reposts the check for the remaining time, e.g.
            // retry at 5000 and now 4200 posts 800 ms; once due, it clears the retry and reads the
            // cell.
            if (retryTime != null) {
                long now = SystemClock.elapsedRealtime();
                if (now < retryTime) {
                    postCheck(retryTime - now);
                } else {
                    retryTime = null;
                    loadCell();
                }
            }
            return this;
        }

        /**
         * Builds an identity from the operator string and a GsmCellLocation for the current radio
         * type; any other location class is ignored.
         */
        private void loadCell() {
            String networkOperator = telephony.getNetworkOperator();
            RadioType radioType = getRadioType();
            CellLocation cellLocation = nonNullLocation(telephony.getCellLocation());
            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation location = (GsmCellLocation) cellLocation;
                CellIdentity newReading = null;
                switch (radioType) {
                case EUTRAN:
                    try {
                        newReading = new LteCellIdentity(networkOperator, location.getCid());
                    } catch (IllegalArgumentException ignored) {
                    }
                    // The CID alone makes the LTE identity; the value from getLac is added as TAC
                    // when accepted, and a rejected TAC still keeps the identity.
                    if (newReading != null) {
                        try {
                            ((LteCellIdentity) newReading).setTac(location.getLac());
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    break;

                case GERAN:
                    try {
                        // LAC and CID go into the constructor together, so a rejected value yields
                        // no new reading.
                        newReading = new GeranCellIdentity(networkOperator, location.getLac(), location.getCid());
                    } catch (IllegalArgumentException e) {
                    }
                    break;

                case UTRAN:
                    try {
                        newReading = new UtranCellIdentity(networkOperator, location.getCid());
                    } catch (IllegalArgumentException ignored) {
                    }
                    // As for LTE, the CID makes the identity and a rejected LAC only leaves the
                    // area code unset.
                    if (newReading != null) {
                        try {
                            ((UtranCellIdentity) newReading).setLocationAreaCode(location.getLac());
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    break;

                default:
                    break;
                }
                // A failed or UNKNOWN-type read leaves the previous reading and its expiry
                // untouched, so that expiry can still hide it later.
                if (newReading != null) {
                    setReading(newReading);
                }
            }
        }

        private void setReading(CellIdentity reading) {
            // A fresh read clears the expiry and reapplies lastSignal, so the new identity carries
            // the signal without waiting for another signal event.
            this.reading = reading;
            expiry = null;
            applySignal(reading);
        }

        private void scheduleRetry() {
            // Each change pushes the re-read to 2.5 s after it, but the expiry is set only once
            // per reading: changes at 0 and 1000 ms give a re-read at 3500 ms and expiry at 4000
            // ms, so repeated changes cannot keep an old reading alive.
            long now = SystemClock.elapsedRealtime();
            // re-read the cell after 2.5 seconds; an old reading expires after 4 seconds
            retryTime = now + 2500L;
            if (reading != null && expiry == null) {
                expiry = now + 4000L;
            }
            postCheck(2500L);
        }

        private void postCheck(long delay) {
            // Cancelling before posting keeps at most one pollTask queued, with the latest delay
            // replacing earlier ones.
            cancelPending();
            handler.postDelayed(pollTask, delay);
        }

        private void cancelPending() {
            handler.removeCallbacks(pollTask);
        }

        private void applySignal(CellIdentity id) {
            // Only a GeranCellIdentity takes a signal; other identities and null are left as they
            // are.
            if (id instanceof GeranCellIdentity) {
                ((GeranCellIdentity) id).setRxLevel(lastSignal);
            }
        }
    }
}
