/*
 * doFilter drives one scan pass: resetCurrent stamps lastScanTime and opens a fresh per-scan
 * store, each kept access point is recorded by MAC in that store, and rotateMaps then hands the
 * store over so the next call can compare against it. The mode fixed at construction picks the
 * store: RSSI entries for 1, last-seen entries for 2, or a plain key set for any other value. In
 * modes 1 and 2 the previous map carries state from call to call, so ages depend on call order and
 * on real time between calls. The input list is edited in place and returned.
 */
package com.nokia.odnp.filter;

import android.os.SystemClock;

import com.nokia.odnp.util.WifiAccessPoint;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Filter that drops null, invalid, ad-hoc and repeated access points from a
 * scan. In mode 1 and mode 2 it also sets the age of each remaining access
 * point: the time since its RSSI (mode 1) or its last-seen time (mode 2) was
 * first reported unchanged by consecutive scans.
 */
public class DuplicateScanFilter extends FilterChain
{
    /**
     * Pairs the last-seen value reported for a MAC with the scan time from which that value has
     * stayed unchanged; trackLastSeen carries scanTimeMillis forward while the value repeats.
     */
    private static class LastSeenEntry
    {
        public long lastSeenMillis;
        public long scanTimeMillis;

        public LastSeenEntry(long lastSeenMillis, long scanTimeMillis)
        {
            this.lastSeenMillis = lastSeenMillis;
            this.scanTimeMillis = scanTimeMillis;
        }
    }

    /**
     * Same pairing for mode 1, keyed on RSSI; a missing RSSI is held as Integer.MAX_VALUE.
     */
    private static class RssiEntry
    {
        public int rssi;
        public long scanTimeMillis;

        public RssiEntry(int rssi, long scanTimeMillis)
        {
            this.rssi = rssi;
            this.scanTimeMillis = scanTimeMillis;
        }
    }

    /**
     * Used only when mode is neither 1 nor 2; it lives only during a doFilter call and rotateMaps
     * sets it back to null.
     */
    private Set currentKeys;
    /**
     * Keyed by MAC; the constructor creates the previous map empty for its mode, so on the first
     * scan no entry has a predecessor and every age is 0.
     */
    private SortedMap previousRssi;
    private SortedMap currentRssi;
    private SortedMap previousLastSeen;
    private SortedMap currentLastSeen;

    private final int mode;

    private final int limit;
    /**
     * Elapsed realtime taken at the start of the current doFilter call, shared by every entry
     * stamped in that call.
     */
    private long lastScanTime;

    public DuplicateScanFilter(int mode)
    {
        this.limit = Integer.MAX_VALUE;
        this.mode = mode;
        if (this.mode == 1)
        {
            previousRssi = new TreeMap();
        }
        else if (this.mode == 2)
        {
            previousLastSeen = new TreeMap();
        }
    }

    @Override
    protected List doFilter(List input)
    {
        // Reset current keys.
        resetCurrent();

        int removeCount = 0;
        for (Iterator i = input.iterator(); i.hasNext();)
        {
            String uid = null;
            WifiAccessPoint accessPoint = (WifiAccessPoint)i.next();
            if (accessPoint != null)
            {
                uid = accessPoint.getMacAddress();
            }

            // Invalid, ad-hoc and null entries are dropped before any tracking, so they never
            // reach the maps.
            if (accessPoint == null || !WifiAccessPoint.isValidMac(uid)
                    || accessPoint.isAdHoc())
            {
                i.remove();
                ++removeCount;
            }
            else
            {
                // isKnown looks only at the current scan's store, so a MAC repeated within one
                // scan is dropped after its first occurrence, while MACs from earlier scans are
                // not treated as duplicates.
                if (isKnown(uid))
                {
                    i.remove();
                    ++removeCount;
                }
                else
                {
                    if (mode == 1)
                    {
                        trackRssi(accessPoint);
                    }
                    else if (mode == 2)
                    {
                        trackLastSeen(accessPoint);
                    }
                    else
                    {
                        currentKeys.add(uid);
                    }
                }
            }
        }

        // The current maps become the previous ones.
        rotateMaps();
        return input;
    }

    /**
     * Must run before the loop, since isKnown and the track methods use the store created here.
     */
    private void resetCurrent()
    {
        lastScanTime = SystemClock.elapsedRealtime();
        if (mode == 1)
        {
            currentRssi = new TreeMap();
        }
        else if (mode == 2)
        {
            currentLastSeen = new TreeMap();
        }
        else
        {
            currentKeys = new HashSet();
        }
    }

    /**
     * Make the current maps the previous ones and clear the current handles.
     */
    private void rotateMaps()
    {
        // After rotation the previous map holds only MACs seen in this scan, so a MAC that misses
        // one scan restarts its age at 0 when it returns.
        if (mode == 1)
        {
            previousRssi = currentRssi;
            currentRssi = null;
        }
        else if (mode == 2)
        {
            previousLastSeen = currentLastSeen;
            currentLastSeen = null;
        }
        else
        {
            currentKeys = null;
        }
    }

    private boolean isKnown(String key)
    {
        boolean result = false;
        if (mode == 1)
        {
            if (currentRssi != null)
            {
                result = currentRssi.containsKey(key);
            }
        }
        else if (mode == 2)
        {
            if (currentLastSeen != null)
            {
                result = currentLastSeen.containsKey(key);
            }
        }
        else
        {
            result = currentKeys.contains(key);
        }

        return result;
    }

    private void trackRssi(WifiAccessPoint accessPoint)
    {
        String mac = accessPoint.getMacAddress();

        // A missing RSSI is stored as Integer.MAX_VALUE.
        Integer rssi = accessPoint.getRssi();
        RssiEntry currentEntry = rssi == null
                ? new RssiEntry(Integer.MAX_VALUE, lastScanTime)
                : new RssiEntry(rssi, lastScanTime);

        // Compare to previous.
        RssiEntry previousEntry =
                (RssiEntry)previousRssi.get(mac);
        if (previousEntry != null)
        {
            // Unchanged value: keep the time it was first seen.
            if (previousEntry.rssi == currentEntry.rssi)
            {
                currentEntry.scanTimeMillis = previousEntry.scanTimeMillis;
            }
        }

        // Insert into current.
        currentRssi.put(mac, currentEntry);
        
        // Age is the time since the value was first seen unchanged: scans at 1000 ms and 3000 ms
        // both reporting -60 give 3000 - 1000 = 2000; if the second reported -61 the entry keeps
        // 3000 and the age is 0.
        accessPoint.setTimestampMillis(lastScanTime - currentEntry.scanTimeMillis);
    }

    /**
     * Same scheme as trackRssi, keyed on the reported last-seen value instead of the RSSI.
     */
    private void trackLastSeen(WifiAccessPoint accessPoint)
    {
        String mac = accessPoint.getMacAddress();

        LastSeenEntry currentEntry = new LastSeenEntry(accessPoint.getLastSeenMillis(), lastScanTime);

        // Compare to previous.
        LastSeenEntry previousEntry = (LastSeenEntry)previousLastSeen.get(mac);
        if (previousEntry != null)
        {
            // Unchanged value: keep the time it was first seen.
            if (previousEntry.lastSeenMillis == currentEntry.lastSeenMillis)
            {
                currentEntry.scanTimeMillis = previousEntry.scanTimeMillis;
            }
        }

        // Insert into current.
        currentLastSeen.put(mac, currentEntry);
        
        accessPoint.setTimestampMillis(lastScanTime - currentEntry.scanTimeMillis);
    }
}
