/*
 * Front for the current ScanStrategy: the constructor installs a WifiScanStrategy and each call is
 * forwarded to it. Result, listener and strategy calls hold this manager's lock; isEnabled and
 * startScan do not.
 */
package com.nokia.odnp.filter;

import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.util.ScanBatch;

public class ScanManager
{

    public interface ScanListener
    {
        void onScanComplete();
    }

    public static synchronized ScanManager create(LocationServiceComponents components)
    {
        return new ScanManager(components);
    }

    private ScanStrategy strategy;

    private final LocationServiceComponents locationService;

    protected ScanManager(LocationServiceComponents components)
    {
        locationService = components;
        ensureStrategy();
    }

    // -------------------- STRATEGY --------------------

    /**
     * Ensure that the implementation is current given the current operating
     * mode.
     */
    public synchronized void ensureStrategy()
    {
        // Replaces the strategy only when it is not already a WifiScanStrategy, so repeated calls
        // keep the same instance and its listeners.
        if (!(strategy instanceof WifiScanStrategy))
        {
            setStrategy(new WifiScanStrategy(locationService));
        }
    }

    private synchronized void setStrategy(ScanStrategy strategy)
    {
      // On a switch the old strategy hands its listeners to the new one before the field changes;
      // on first install there is nothing to move.
      if(this.strategy != null)
        this.strategy.switchTo(strategy);
      this.strategy = strategy;
    }

    public synchronized ScanBatch getResult()
    {
        return strategy.getResult();
    }

    // -------------------- IMPLEMENTATION MATTERS --------------------

    public boolean isEnabled()
    {
        return strategy.isWifiEnabled();
    }

    public boolean startScan()
    {
        return strategy.startScan();
    }

    public synchronized void addListener(ScanListener l)
    {
        strategy.addListener(l);
    }

    public synchronized void removeListener(ScanListener l)
    {
        strategy.removeListener(l);
    }
}
