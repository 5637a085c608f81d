/*
 * Tracks whether WiFi is usable and tells registered listeners each time that boolean flips. The
 * platform receiver is registered only while at least one listener exists: the first addListener
 * registers it, and the removeListener that empties the set unregisters it. Broadcasts update the
 * stored WiFi and supplicant states and recompute the flag. All of this happens under one lock
 * that listener changes also use.
 */
package com.nokia.odnp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility class to {@linkplain Listener listen to} certain platform events.
 */
public class OdnpSystemEventReceiver
	{
	/**
	 * Guards listeners, registered, wifiEnabled and the two stored states.
	 */
	private final Object lock;
	private final Context context;
	private final WifiStateReceiver receiver;
	private final Set listeners;
	private boolean registered;
	private boolean wifiEnabled;
	private int wifiState;
	private SupplicantState supplicantState;

	/**
	 * Initializes this instance for given application context.
	 * @param context application context.
	 */

	public OdnpSystemEventReceiver(Context context)
		{
		if (context == null)
			throw new IllegalArgumentException();
		this.lock = new Object();
		this.context = context;
		this.receiver = new WifiStateReceiver();
		this.listeners = new HashSet();
		WifiManager wm = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
		this.wifiState = wm.getWifiState();
		// Starting from INACTIVE, the initial flag depends on the WiFi state alone, since only
		// DORMANT clears it.
		this.supplicantState = SupplicantState.INACTIVE;
		this.wifiEnabled = isWifiActive(wifiState, supplicantState);
		}

	/**
	 * Adds listener interested in platform events.
	 * @param l listener to be added.
	 * @return true if @p l was not registered before.
	 */

	public boolean addListener(Listener l)
		{
		if (l == null)
			throw new IllegalArgumentException();
		synchronized (lock)
			{
			boolean added = listeners.add(l);
			// Adding a duplicate listener returns false and changes nothing.
			if (added && listeners.size() == 1 && !registered)
				register();
			return added;
			}
		}

	public void removeListener(Listener l)
		{
		if (l == null)
			throw new IllegalArgumentException();
		synchronized (lock)
			{
			listeners.remove(l);
			// Removing a listener that was never added still unregisters if the set is empty and
			// the receiver is registered.
			if (listeners.size() == 0 && registered)
				unregister();
			}
		}

	private void register()
		{
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		context.registerReceiver(receiver, filter);
		registered = true;
		}

	private void unregister()
		{
		context.unregisterReceiver(receiver);
		registered = false;
		}

	private void notifyIfChanged(int wifiState, SupplicantState supplicantState)
		{
		boolean wifiActive = isWifiActive(wifiState, supplicantState);
		// The lock is reentrant, and it is already held when this runs from onReceive. Listeners
		// are called with the lock held, so a listener must not add or remove listeners from its
		// callback. Changing the HashSet during this loop throws ConcurrentModificationException.
		synchronized (lock)
			{
			if (wifiActive != wifiEnabled)
				{
				wifiEnabled = wifiActive;
				for (Object o : listeners)
					((Listener)o).wifiStateChanged(wifiEnabled);
				}
			}
		}

	private boolean isWifiActive(int wifiState, SupplicantState supplicantState)
		{
		// WiFi counts as active when it is enabled and the supplicant is not DORMANT. ENABLED with
		// COMPLETED gives true, and ENABLED with DORMANT gives false.
		return wifiState == WifiManager.WIFI_STATE_ENABLED && supplicantState != SupplicantState.DORMANT;
		}

	/**
	 * {@link BroadcastReceiver} interested WiFi state changes.
	 */

	private class WifiStateReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			synchronized (lock) // wait for notifyIfChanged() if necessary
				{
				String action = intent.getAction();
				if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
					wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
					supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				// Runs for every filtered action, including NETWORK_STATE_CHANGED_ACTION, which
				// updates neither state. Listeners hear nothing unless the flag actually changed.
				notifyIfChanged(wifiState, supplicantState);
				}
			}
		}

	/**
	 * Interface providing notification of certain platform events.
	 */

	public interface Listener
		{
		/**
		 * Acts on WiFi enabled state changes. Such change occurs when WiFi is turned on/off or when its
		 * supplicant becomes dormant.
		 * @param enabled new state of WiFi.
		 */

		public void wifiStateChanged(boolean enabled);
		}
	}
