/*
 * Removes, in place, every access point whose RSSI is null or outside the inclusive range minRssi
 * to maxRssi; with -90 to -30, readings of -95 or -20 are dropped.
 */
package com.nokia.odnp.filter;

import com.nokia.odnp.util.WifiAccessPoint;

import java.util.Iterator;
import java.util.List;

public class RssiRangeFilter extends FilterChain
{
    private final int minRssi;
    private final int maxRssi;

    public RssiRangeFilter(int minRssi, int maxRssi)
    {

        this.minRssi = minRssi;
        this.maxRssi = maxRssi;
    }

    @Override
    protected List doFilter(List input)
    {
        for (Iterator i = input.iterator(); i.hasNext();)
        {
            Integer rssi = ((WifiAccessPoint)i.next()).getRssi();
            if (rssi == null || rssi < minRssi || rssi > maxRssi)
            {
                i.remove();
            }
        }
        return input;
    }
}
