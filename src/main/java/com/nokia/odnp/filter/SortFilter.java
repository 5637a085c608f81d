/*
 * Sorts a list in place with a comparator chosen by mode: by RSSI strongest first, or by timestamp
 * ascending with RSSI descending as the tie-break. Null entries, and entries with no RSSI, sort
 * after the rest.
 */
package com.nokia.odnp.filter;

import com.nokia.odnp.util.WifiAccessPoint;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortFilter extends FilterChain
{

    public static enum SortMode
    {
        RxLevelDescending,
        AgeAscending_RxLevelDescending,
    }

    private final ScanComparator comparator;

    public SortFilter(SortMode mode)
    {
        comparator = new ScanComparator(mode);
    }

    @Override
    protected List doFilter(List input)
    {
        Collections.sort(input, comparator);
        return input;
    }

    private static class ScanComparator implements Comparator
    {

        /**
         * True only for AgeAscending_RxLevelDescending, where the timestamp comparison runs ahead
         * of RSSI.
         */
        private final boolean byAge;

        public int compare(Object o1, Object o2)
        {
            return compareScans((WifiAccessPoint)o1, (WifiAccessPoint)o2);
        }

        ScanComparator(SortMode mode)
        {
            switch (mode)
            {
                case RxLevelDescending:
                    byAge = false;
                    break;

                case AgeAscending_RxLevelDescending:
                    byAge = true;
                    break;

                default:
                    throw new IllegalArgumentException("Unknown sorting mode");
            }
        }

        private static int compareTimestamps(WifiAccessPoint w1,
                WifiAccessPoint w2)
        {
            // Any exception while reading or comparing the timestamps yields 0, so the pair falls
            // through to the RSSI comparison.
            int result = 0;
            try
            {
                Long t1 = w1.getTimestampMillis();
                Long t2 = w2.getTimestampMillis();
                result = t1.compareTo(t2);
            }
            catch (Exception e)
            {
                // ignore
            }
            return result;
        }

        public int compareScans(WifiAccessPoint w1, WifiAccessPoint w2)
        {
            // Non-null access points and non-null RSSIs go first.
            int result = 0;
            // Two null entries compare equal and keep their relative order, since Collections.sort
            // is stable.
            if (w1 != null && w2 != null)
            {
                try
                {
                    if (byAge)
                    {
                        result = compareTimestamps(w1, w2);
                    }

                    if (result == 0)
                    {
                        Integer rssi1 = w1.getRssi();
                        Integer rssi2 = w2.getRssi();

                        if (rssi1 != null && rssi2 != null)
                        {
                            // Subtraction gives descending order: rssi1 -40 and rssi2 -70 give -70
                            // - (-40) = -30, so the stronger -40 sorts first.
                            result = rssi2 - rssi1;
                        }
                        else if (rssi1 != null && rssi2 == null)
                        {
                            result = -1;
                        }
                        else if (rssi1 == null && rssi2 != null)
                        {
                            result = 1;
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }
            else if (w1 != null && w2 == null)
            {
                result = -1;
            }
            else if (w1 == null && w2 != null)
            {
                result = 1;
            }

            return result;
        }
    }
}
