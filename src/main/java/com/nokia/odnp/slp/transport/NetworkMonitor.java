/*
 * Tracks the device's network state as NetworkFlags bits, logs each change, and tells a listener
 * when a connectivity broadcast reports disconnection or a changed state. The constructor reads
 * the initial state. register() and unregister() add and remove a broadcast receiver for
 * connectivity changes on the service context. The cached state field is shared by refreshState()
 * and the receiver; each compares freshly read flags with it before logging and overwriting it.
 * currentFlags() is separate from that state: it reports whether WiFi and mobile are each
 * available, whichever of them is active.
 */
package com.nokia.odnp.slp.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nokia.odnp.log.ProdLog;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.transfer.NetworkFlags;

public class NetworkMonitor {
	private final LocationServiceComponents serviceContext;
	private final ConnectivityManager connectivity;
	private Receiver receiver;
	private final MonitorListener listener;
	/**
	 * Last flags read; new readings are compared against it to decide whether to log and notify.
	 */
	private int state;

	interface MonitorListener {
		void onDisconnected();

		void onStateChanged(int state);
	}

	NetworkMonitor(LocationServiceComponents serviceContext, MonitorListener listener) {
		this.serviceContext = serviceContext;
		this.listener = listener;
		this.connectivity = (ConnectivityManager) serviceContext.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Gives state real flags before any broadcast arrives.
		state = refreshState();
		logState(state);

	}

	void register() {
		// The null check makes repeated register calls harmless, so at most one receiver is
		// registered at a time.
		if (receiver == null) {
			receiver = new Receiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			serviceContext.getContext().registerReceiver(receiver, filter);

		}
	}

	void unregister() {
		if (receiver != null) {
			serviceContext.getContext().unregisterReceiver(receiver);
			// Cleared so that a later register() creates and registers a new receiver.
			receiver = null;
		}
	}

	/**
	 * Reads the current flags, logs them if they differ from the cached state, then stores and
	 * returns them.
	 */
	int refreshState() {
		int newState = readState();
		if (state != newState) {
			logState(newState);
		}
		return (state = newState);
	}

	/**
	 * Example: available WiFi plus available roaming mobile gives WIFI | MOBILE | ROAMING.
	 */
	int currentFlags() {
		int flags = 0;

		NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi != null && wifi.isAvailable()) {
			flags |= NetworkFlags.WIFI;
		}

		NetworkInfo cell = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (cell != null && cell.isAvailable()) {
			flags |= NetworkFlags.MOBILE;
			if (cell.isRoaming()) {
				flags |= NetworkFlags.ROAMING;
			}
		}
		return flags;
	}

	private int readState() {
		int result;
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// With no active network, or one that is not available, the result is UNAVAILABLE alone
		// with no other bits.
		if (info != null && info.isAvailable()) {
			result = 0;
			if (info.isConnectedOrConnecting()) {
				result |= NetworkFlags.CONNECTED;
			}
			if (info.isRoaming()) {
				result |= NetworkFlags.ROAMING;
			}
			// Exactly one of WIFI or MOBILE is set for those two network types; any other type
			// sets neither.
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				result |= NetworkFlags.WIFI;
			}
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				result |= NetworkFlags.MOBILE;
			}
		} else {
			result = NetworkFlags.UNAVAILABLE;
		}
		return result;
	}

	private void logState(int flags) {
		StringBuilder dump = new StringBuilder();
		if (NetworkFlags.isUnavailable(flags)) {
			dump.append("Not available");
		} else {
			dump.append("Available");
			// WiFi takes precedence in the log text, and roaming is printed only for mobile.
			if (NetworkFlags.isWifi(flags)) {
				dump.append(" ").append("WiFi");
			} else if (NetworkFlags.isMobile(flags)) {
				dump.append(" ").append("Mobile");
				if (NetworkFlags.isRoaming(flags)) {
					dump.append(" ").append("Roaming");
				}
			}
			if (NetworkFlags.isOpen(flags)) {
				dump.append(" ").append("Open");
			}
		}
		ProdLog.con(dump.toString());
	}

	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
				boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
				int newState = readState();
				if (state != newState) {
					logState(newState);
				}
				// A disconnect broadcast stores the state and calls onDisconnected even if the
				// flags are unchanged; with no listener, state is left as it was on this path.
				if (noConnectivity) {
					if (listener != null) {
						state = newState;
						listener.onDisconnected();
					}
				} else if (state != newState) {
					state = newState;
					if (listener != null) {
						listener.onStateChanged(state);
					}
				}
			}
		}
	}

}
