/*
 * Removes, in place, null entries and access points whose isUsable() is false, returning the same
 * list object it was given.
 */
package com.nokia.odnp.filter;

import com.nokia.odnp.util.WifiAccessPoint;

import java.util.Iterator;
import java.util.List;

public class UsableFilter extends FilterChain
{

    @Override
    protected List doFilter(List input)
    {
        Iterator i = input.iterator();
        while (i.hasNext())
        {
            WifiAccessPoint wap = (WifiAccessPoint)i.next();
            if (wap == null || !wap.isUsable())
            {
                i.remove();
            }
        }
        return input;
    }
}
