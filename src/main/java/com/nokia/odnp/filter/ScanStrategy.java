package com.nokia.odnp.filter;

import com.nokia.odnp.filter.ScanManager.ScanListener;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.util.ScanBatch;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Strategies and their implementations for scanning for networks and publishing
 * the results.
 */
public abstract class ScanStrategy
{
    /**
     * Listeners are kept in a set: adding the same listener twice registers it once, and the order
     * of notification is unspecified.
     */
    private final Set listeners;
    private ScanBatch result;

    protected final LocationServiceComponents locationService;

    private final DuplicateScanFilter duplicateFilter;

    protected ScanStrategy(LocationServiceComponents components)
    {
        locationService = components;
        listeners = new HashSet();
        // The filter mode is read from the config only once, when the strategy is built.
        duplicateFilter = new DuplicateScanFilter(components.getConfig().getWifiTailFilter());
    }

    // -------------------- STRATEGY --------------------

    public synchronized ScanBatch getResult()
    {
        return result;
    }

    public synchronized void addListener(ScanListener l)
    {
        listeners.add(l);
    }

    public synchronized void removeListener(ScanListener l)
    {
        listeners.remove(l);
    }

    public synchronized void switchTo(ScanStrategy strategy)
    {
        // Move listeners over.
        Set moved = new HashSet(listeners);
        // The loop works on a copy because removeListener changes the set. All listeners are
        // removed before any is added, so subclass hooks on this strategy run first.
        for (Iterator it = moved.iterator(); it.hasNext();)
        {
            ScanListener l = (ScanListener)it.next();
            removeListener(l);
        }
        for (Iterator it = moved.iterator(); it.hasNext();)
        {
            ScanListener l = (ScanListener)it.next();
            strategy.addListener(l);
        }
        onStrategySwitched();
    }

    // -------------------- IMPLEMENTATION MATTERS --------------------

    public abstract boolean isWifiEnabled();

    public abstract boolean startScan();

    // -------------------- INTERNAL METHODS --------------------

    /**
     * Hook for subclasses, called on this strategy after its listeners have
     * been moved to another strategy.
     */
    protected synchronized void onStrategySwitched()
    {
    }

    protected synchronized void publishResults(List results)
    {
        // The duplicate filter removes entries from the passed list in place. The new batch
        // replaces the previous one.
        result = ScanBatch.fromList(duplicateFilter.filter(results));
    }

    protected synchronized int listenerCount()
    {
        return listeners.size();
    }

    protected synchronized void notifyListeners()
    {
        // Callbacks run while this strategy's lock is held. A copy is iterated, so a listener may
        // unregister from inside its callback.
        for (Iterator it = new HashSet(listeners).iterator(); it.hasNext();)
        {
            ScanListener l = (ScanListener)it.next();
            l.onScanComplete();
        }
    }
}
