/*
 * Removes access points whose timestamp value, the age that DuplicateScanFilter writes with
 * setTimestampMillis, exceeds threshold. In positioning mode it then returns some of the removed
 * ones, youngest and then strongest first, to keep a minimum count; the other two modes only
 * remove.
 */
package com.nokia.odnp.filter;

import com.nokia.odnp.util.WifiAccessPoint;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ScanModeFilter extends FilterChain
{
    public static enum FilterMode
    {
        RxLevelFilteringPositioning,
        RxLevelFilteringFingerprint,
        TimestampFiltering,
    }

    private final FilterMode mode;
    private final long threshold;
    private final SortFilter sorter;

    public ScanModeFilter(FilterMode mode, long threshold)
    {
        this.mode = mode;
        this.threshold = threshold;
        switch (mode)
        {
            case RxLevelFilteringPositioning:
                sorter = new SortFilter(SortFilter.SortMode.AgeAscending_RxLevelDescending);
                break;

            case RxLevelFilteringFingerprint:
            case TimestampFiltering:
                sorter = null;
                break;

            default:
                throw new IllegalArgumentException("Unknown filtering mode");
        }
    }

    /**
     * Number of access points left out of the list returned by the last doFilter call; reset at
     * the start of each call.
     */
    private int movedCount;

    @Override
    protected List doFilter(List input)
    {
        movedCount = 0;

        // With five or fewer entries the restore step below would bring all of them back anyway,
        // since the lower bound is at least 5.
        if (mode == FilterMode.RxLevelFilteringPositioning && input.size() <= 5)
        {
            return input;
        }

        // Move access points older than the threshold out of the list.
        List toPool = new LinkedList();
        for (Iterator it = input.iterator(); it.hasNext();)
        {
            WifiAccessPoint wap = (WifiAccessPoint)it.next();
            if (wap.getTimestampMillis() > threshold)
            {
                toPool.add(wap);
                it.remove();
                ++movedCount;
            }
        }

        // In positioning mode, keep at least half of the access points and
        // at least 5, taking the youngest and strongest moved ones back.
        if (mode == FilterMode.RxLevelFilteringPositioning)
        {
            // Example: 12 entries with 9 moved out leaves 3; lowerBound = max(ceil(12 * 0.5), 5) =
            // 6, so the best 3 of the 9 are added back and movedCount becomes 6.
            int lowerBound = (int)Math.ceil((
                input.size() + toPool.size()) * 50.0 / 100.0);
            lowerBound = Math
                    .max(lowerBound, 5);
            if (input.size() < lowerBound && toPool.size() > 0)
            {
                // sorter is non-null only in positioning mode, the only mode that reaches this
                // line.
                toPool = sorter.filter(toPool);
                int howMany = Math.min(toPool.size(), lowerBound - input.size());
                input.addAll(toPool.subList(0, howMany));
                movedCount -= howMany;
            }
        }

        return input;
    }
}
