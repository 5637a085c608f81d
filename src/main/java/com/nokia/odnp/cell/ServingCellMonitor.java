/*
 * Decides whether the CellTracker's current serving cell may be reported, returning null while a
 * call, data or screen-off filter is in effect. start copies the delay settings, creates a
 * CellFilterTimer for each filter whose start and stop delays are both set, and subscribes to
 * telephony callbacks and screen broadcasts. Those events move each timer between OFF, STARTING,
 * ONGOING and STOPPING by storing times on the elapsed-realtime clock, which getServingCell
 * compares with now. Call and data filters only start on UTRAN; stop undoes what start registered.
 */
package com.nokia.odnp.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.util.CellIdentity;

public class ServingCellMonitor {

	/**
	 * Supplies the context for system services and the receiver, and the CellTracker whose
	 * readings are passed through.
	 */
	private final LocationServiceComponents locationService;

	private TelephonyManager telephonyManager;
	/**
	 * Null before start and after stop, in which case getServingCell returns null.
	 */
	private CellTracker radioInfo;

	private PhoneStateMonitor phoneListener;

	private FilterConfig filterConfig;
	/**
	 * Each filter stays null unless both of its delays were configured; a null filter never
	 * withholds a reading.
	 */
	private CellFilterTimer callFilter;
	private CellFilterTimer dataFilter;
	private CellFilterTimer screenOffFilter;

	private ScreenStateReceiver screenReceiver;

	private enum ScreenState {
		SCREEN_STATE_OFF, SCREEN_STATE_ON
	}

	public enum FilterType {
		SERVING_CELL_CALL, SERVING_CELL_DATA, SERVING_CELL_SCREEN_OFF
	}

	public ServingCellMonitor(LocationServiceComponents locationService) {
		this.locationService = locationService;
	}

	/**
	 * config must be non-null; its delays are copied at once, so later edits by the caller have no
	 * effect until the next start.
	 */
	public void start(FilterConfig config) {

		filterConfig = new FilterConfig(config);

		// setDelays always sets both values of a pair, e.g. setDelays(SERVING_CELL_CALL, 5000,
		// 10000) enables the call filter.
		if (filterConfig.callStartDelay != null && filterConfig.callStopDelay != null) {
			callFilter = new CellFilterTimer(FilterType.SERVING_CELL_CALL);
		}

		if (filterConfig.dataStartDelay != null && filterConfig.dataStopDelay != null) {
			dataFilter = new CellFilterTimer(FilterType.SERVING_CELL_DATA);
		}

		if (filterConfig.screenOffStartDelay != null && filterConfig.screenOffStopDelay != null) {
			screenOffFilter = new CellFilterTimer(FilterType.SERVING_CELL_SCREEN_OFF);
		}

		radioInfo = locationService.getCellTracker();

		radioInfo.addClient(this);

		telephonyManager = (TelephonyManager) locationService.getContext().getSystemService(Context.TELEPHONY_SERVICE);

		int listenEvents = 0;

		if (callFilter != null) {
			// Cell location changes let a pending call stop end early or make the call state be
			// checked again.
			listenEvents |= PhoneStateListener.LISTEN_CALL_STATE;
			listenEvents |= PhoneStateListener.LISTEN_CELL_LOCATION;
		}

		if (dataFilter != null) {
			listenEvents |= PhoneStateListener.LISTEN_DATA_ACTIVITY;
			// LISTEN_CELL_LOCATION are used for cancelling stopping timer if it has been triggered by non-UTRAN type
			listenEvents |= PhoneStateListener.LISTEN_CELL_LOCATION;
		}

		phoneListener = new PhoneStateMonitor();
		telephonyManager.listen(phoneListener, listenEvents);

		// check initial state and schedule filter if needed
		// this is for the case that we are engaged after a call or a data session has already started
		if (radioInfo.getRadioType() == CellTracker.RadioType.UTRAN) {
			// Delay 0 from OFF puts startTime at now, so the filter is ONGOING at once and
			// readings are withheld immediately; off UTRAN nothing is scheduled.
			if (callFilter != null && isCallActive()) {
				callFilter.scheduleStart(CellFilterTimer.TimerState.OFF, 0);
			}

			if (dataFilter != null && isDataActive()) {
				dataFilter.scheduleStart(CellFilterTimer.TimerState.OFF, 0);
			}
		}

		if (screenOffFilter != null) {
			// register a screen state receiver
			screenReceiver = new ScreenStateReceiver();

			final IntentFilter screenOnOffFilters = new IntentFilter();
			screenOnOffFilters.addAction(Intent.ACTION_SCREEN_OFF);
			screenOnOffFilters.addAction(Intent.ACTION_SCREEN_ON);

			locationService.getContext().registerReceiver(screenReceiver, screenOnOffFilters);

			// Covers a screen that is already off, since otherwise only a later SCREEN_OFF
			// broadcast would start the filter.
			if (getScreenState() == ScreenState.SCREEN_STATE_OFF) {
				screenOffFilter.scheduleStart(CellFilterTimer.TimerState.OFF, 0);
			}
		}
	}

	/**
	 * Every step is null-guarded, so calling stop twice or before start does nothing. Afterwards
	 * getServingCell always returns null because radioInfo is null.
	 */
	public void stop() {
		// remove the phoneState listener
		if (telephonyManager != null) {
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			telephonyManager = null;
		}

		// remove the CellTracker client
		if (radioInfo != null) {
			radioInfo.removeClient(this);
			radioInfo = null;
		}

		// remove the screen state receiver
		if (screenReceiver != null) {
			locationService.getContext().unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}

		filterConfig = null;
		callFilter = null;
		dataFilter = null;
		screenOffFilter = null;
	}

	/**
	 * A reading is returned only when no existing filter is ONGOING or STOPPING; STARTING does not
	 * block. With call delays 2000/3000 ms and a call from t=0 to t=5000: readings at t=1000, null
	 * from t=2000 until t=8000, then readings again.
	 */
	public CellIdentity getServingCell() {

		final long timeNow = SystemClock.elapsedRealtime();

		if (((callFilter == null) || !callFilter.isActive(timeNow))
				&& ((dataFilter == null) || !dataFilter.isActive(timeNow))
				&& ((screenOffFilter == null) || !screenOffFilter.isActive(timeNow)) && (radioInfo != null)) {

			return radioInfo.getReading();
		} else {
			return null;
		}
	}

	/**
	 * The timer state is read first because the schedule methods act on the state passed in.
	 * Leaving UTRAN stops with delay 0, which ends an ONGOING filter at once: stopTime becomes now
	 * and getState already reports OFF.
	 */
	private void handleDataActivity(int direction) {

		if (dataFilter != null) {
			final CellFilterTimer.TimerState timerState = dataFilter.getState(SystemClock.elapsedRealtime());
			if (radioInfo.getRadioType() == CellTracker.RadioType.UTRAN) {
				if (isDataActivityActive(direction)) {
					dataFilter.scheduleStart(timerState, filterConfig.dataStartDelay);
				} else {
					dataFilter.scheduleStop(timerState, filterConfig.dataStopDelay);
				}
			} else {
				dataFilter.scheduleStop(timerState, 0);
			}
		}
	}

	/**
	 * A cell change cuts any STOPPING period short, as delay 0 lowers stopTime to now. Otherwise
	 * call and data state are re-read from the TelephonyManager, which also re-applies the current
	 * radio type. The screen-off filter is not restarted here.
	 */
	private void handleCellLocationChanged(CellLocation location) {

		final long timeNow = SystemClock.elapsedRealtime();

		if (callFilter != null) {
			if (callFilter.getState(timeNow) == CellFilterTimer.TimerState.STOPPING) {
				callFilter.scheduleStop(CellFilterTimer.TimerState.STOPPING, 0);
			}
			// It is not clear what cell type the cell location change there is occurring at.
			// Hence it must be checked whether call is active or not.
			else {
				handleCallStateChanged(telephonyManager.getCallState());
			}
		}

		if (dataFilter != null) {
			if (dataFilter.getState(timeNow) == CellFilterTimer.TimerState.STOPPING) {
				dataFilter.scheduleStop(CellFilterTimer.TimerState.STOPPING, 0);
			}
			// It is not clear what cell type the cell location change there is occurring at.
			// Hence it must be checked whether data is active or not.
			else {
				handleDataActivity(telephonyManager.getDataActivity());
			}
		}

		if (screenOffFilter != null) {
			if (screenOffFilter.getState(timeNow) == CellFilterTimer.TimerState.STOPPING) {
				screenOffFilter.scheduleStop(CellFilterTimer.TimerState.STOPPING, 0);
			}
		}
	}

	/**
	 * Same scheme as handleDataActivity: on UTRAN, OFFHOOK or RINGING schedules a start after
	 * callStartDelay and any other state a stop after callStopDelay; on other radio types the
	 * filter stops at once.
	 */
	private void handleCallStateChanged(int state) {

		if (callFilter != null) {
			final CellFilterTimer.TimerState timerState = callFilter.getState(SystemClock.elapsedRealtime());
			if (radioInfo.getRadioType() == CellTracker.RadioType.UTRAN) {
				if (isCallStateActive(state)) {
					callFilter.scheduleStart(timerState, filterConfig.callStartDelay);
				} else {
					callFilter.scheduleStop(timerState, filterConfig.callStopDelay);
				}
			} else {
				callFilter.scheduleStop(timerState, 0);
			}
		}
	}

	/**
	 * Unlike call and data, the radio type is not checked: screen off schedules a start after
	 * screenOffStartDelay, screen on a stop after screenOffStopDelay.
	 */
	public void handleScreenStateChanged(ScreenState state) {
		if (screenOffFilter != null) {
			final CellFilterTimer.TimerState timerState = screenOffFilter.getState(SystemClock.elapsedRealtime());

			if (state == ScreenState.SCREEN_STATE_OFF) {
				screenOffFilter.scheduleStart(timerState, filterConfig.screenOffStartDelay);
			} else {
				screenOffFilter.scheduleStop(timerState, filterConfig.screenOffStopDelay);
			}
		}
	}

	private boolean isCallActive() {
		return isCallStateActive(telephonyManager.getCallState());
	}

	private static boolean isCallStateActive(int state) {
		switch (state) {
		case TelephonyManager.CALL_STATE_OFFHOOK:
		case TelephonyManager.CALL_STATE_RINGING:
			return true;
		default:
			return false;
		}
	}

	private boolean isDataActive() {
		return isDataActivityActive(telephonyManager.getDataActivity());
	}

	/**
	 * DORMANT counts as active; only DATA_ACTIVITY_NONE and unknown values count as inactive.
	 */
	private static boolean isDataActivityActive(int direction) {
		switch (direction) {
		case TelephonyManager.DATA_ACTIVITY_IN:
		case TelephonyManager.DATA_ACTIVITY_OUT:
		case TelephonyManager.DATA_ACTIVITY_INOUT:
		case TelephonyManager.DATA_ACTIVITY_DORMANT:
			return true;
		default:
			// DATA_ACTIVITY_NONE
			return false;
		}
	}

	private ScreenState getScreenState() {
		final PowerManager manager = (PowerManager) (locationService.getContext())
				.getSystemService(Context.POWER_SERVICE);
		final boolean interactive = manager.isScreenOn();
		return (interactive ? ScreenState.SCREEN_STATE_ON : ScreenState.SCREEN_STATE_OFF);
	}

	/**
	 * An inner, non-static class, so instances are created through a monitor, e.g. monitor.new
	 * FilterConfig(). A null delay pair leaves that filter disabled.
	 */
	public class FilterConfig {
		Long callStartDelay;
		Long callStopDelay;
		Long dataStartDelay;
		Long dataStopDelay;
		Long screenOffStartDelay;
		Long screenOffStopDelay;

		public FilterConfig() {
		}

		public FilterConfig(FilterConfig config) {
			callStartDelay = config.callStartDelay;
			callStopDelay = config.callStopDelay;
			dataStartDelay = config.dataStartDelay;
			dataStopDelay = config.dataStopDelay;
			screenOffStartDelay = config.screenOffStartDelay;
			screenOffStopDelay = config.screenOffStopDelay;
		}

		/**
		 * Delays are milliseconds; zero is allowed, and negatives throw before any field changes.
		 */
		public void setDelays(FilterType type, long startDelay, long stopDelay) {
			if (startDelay < 0 || stopDelay < 0) {
				throw new IllegalArgumentException("Erroneous filter configuration values");
			}

			switch (type) {
			case SERVING_CELL_CALL:
				callStartDelay = startDelay;
				callStopDelay = stopDelay;
				break;
			case SERVING_CELL_DATA:
				dataStartDelay = startDelay;
				dataStopDelay = stopDelay;
				break;
			case SERVING_CELL_SCREEN_OFF:
				screenOffStartDelay = startDelay;
				screenOffStopDelay = stopDelay;
				break;
			default:
				break;
			}
		}

	}

	private class PhoneStateMonitor extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			handleCallStateChanged(state);
		}

		@Override
		public void onCellLocationChanged(CellLocation location) {
			handleCellLocationChanged(location);
		}

		@Override
		public void onDataActivity(int dataActivity) {
			handleDataActivity(dataActivity);
		}
	}

	/**
	 * State is derived on each query from two timestamps; every schedule call clears one of them,
	 * so at most one is ever non-null. A startTime of 5000 reads STARTING at t=4000 and ONGOING
	 * from t=5000.
	 */
	private static class CellFilterTimer {
		private Long startTime;
		private Long stopTime;

		private FilterType type;

		public CellFilterTimer(FilterType type) {
			this.type = type;
			startTime = null;
			stopTime = null;
		}

		public enum TimerState {
			OFF, STARTING, ONGOING, STOPPING
		}

		/**
		 * An expired stopTime is kept but reads as OFF, so STOPPING needs a stop time still in the
		 * future.
		 */
		public TimerState getState(long timeNow) {
			if (startTime != null) {
				if (startTime <= timeNow) {
					return TimerState.ONGOING;
				} else {
					return TimerState.STARTING;
				}
			} else if (stopTime != null) {
				if (timeNow < stopTime) {
					return TimerState.STOPPING;
				}
			}
			return TimerState.OFF;
		}

		public boolean isActive(long timeNow) {
			TimerState timerState = getState(timeNow);
			return timerState == TimerState.ONGOING || timerState == TimerState.STOPPING;
		}

		/**
		 * timerState is the caller's snapshot. OFF starts after the delay; STARTING keeps the
		 * earlier time (start at now+5000 with delay 2000 moves to now+2000); STOPPING resumes at
		 * once with no new delay; ONGOING is unchanged. Any pending stop is cleared.
		 */
		public void scheduleStart(TimerState timerState, long startDelay) {
			final long timeNow = SystemClock.elapsedRealtime();
			switch (timerState) {
			case OFF:
				startTime = timeNow + startDelay;
				break;
			case STARTING:
				if ((timeNow + startDelay) < startTime) {
					startTime = timeNow + startDelay;
				}
				break;
			case STOPPING:
				startTime = timeNow;
				break;
			case ONGOING:
			default:
				break;
			}
			stopTime = null;
		}

		/**
		 * STARTING is cancelled straight to OFF with no stop delay; ONGOING stops after the delay
		 * (t=10000 with delay 3000 is STOPPING until 13000); STOPPING keeps the earlier stop time;
		 * OFF clears a stale one. Any start time is cleared.
		 */
		public void scheduleStop(TimerState timerState, long stopDelay) {
			final long timeNow = SystemClock.elapsedRealtime();
			switch (timerState) {
			case STARTING:
				stopTime = null;
				break;
			case ONGOING:
				stopTime = timeNow + stopDelay;
				break;
			case STOPPING:
				if ((timeNow + stopDelay) < stopTime) {
					stopTime = timeNow + stopDelay;
				}
				break;
			case OFF:
			default:
				stopTime = null;
				break;
			}
			startTime = null;
		}
	}

	/**
	 * A receiver for initiating the state check when SCREEN_ON or SCREEN_OFF messages come.
	 */
	private class ScreenStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				handleScreenStateChanged(ScreenState.SCREEN_STATE_ON);
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				handleScreenStateChanged(ScreenState.SCREEN_STATE_OFF);
			}
		}
	}

}
