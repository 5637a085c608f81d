/*
 * Removes, in place, null entries and access points whose SSID
 * NetworkNameFilter.endsWithKnownSuffix accepts, returning the same list; the remaining entries
 * keep their order.
 */
package com.nokia.odnp.filter;

import com.nokia.odnp.util.NetworkNameFilter;
import com.nokia.odnp.util.WifiAccessPoint;

import java.util.Iterator;
import java.util.List;

public class ValidityFilter extends FilterChain
{

    @Override
    protected List doFilter(List input)
    {
        Iterator i = input.iterator();
        while (i.hasNext())
        {
            WifiAccessPoint wap = (WifiAccessPoint)i.next();

            if (wap == null ||
                    NetworkNameFilter.endsWithKnownSuffix(wap.getSsid()))
            {
                i.remove();
            }
        }
        return input;
    }
}
