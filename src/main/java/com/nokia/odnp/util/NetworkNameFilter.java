/*
 * Screens access points against configured lists: a lowercased set of MAC prefixes built once from
 * OuiPrefixes, and SSID endings compared against a lowercased SSID.
 */
package com.nokia.odnp.util;

import com.nokia.odnp.config.OuiPrefixes;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Class holding static helper functions for filtering access points by MAC address prefix and SSID suffix.
 *
 */
public class NetworkNameFilter {

    /**
     * Eight characters cover the first three octets with their colons, e.g. "00:11:22" of
     * "00:11:22:33:44:55", which is the slice looked up in the set.
     */
    private static int prefixLength = 8;

    private static Set knownPrefixes;

    static {
        knownPrefixes = new HashSet();
        for (int i = 0; i < OuiPrefixes.knownPrefixes.length; i++) {
            knownPrefixes.add(OuiPrefixes.knownPrefixes[i].toLowerCase(Locale.US));
        }
    }

    public static boolean startsWithKnownPrefix(final String mac) {
        // The set lookup is case-sensitive, so the MAC must already be lowercase, as
        // WifiAccessPoint stores it.
        return knownPrefixes.contains(mac.substring(0, prefixLength));
    }

    public static boolean endsWithKnownSuffix(final String ssid) {
        boolean filter = false;

        if (ssid != null) {
            // Only the SSID is lowercased and the tags are compared as stored; a null SSID is
            // never excluded.
            String s = ssid.toLowerCase(Locale.US);

            for (int i = 0; i < OuiPrefixes.excludedTags.length; i++) {
                if (s.endsWith(OuiPrefixes.excludedTags[i])) {
                    return true;
                }
            }
        }

        return filter;
    }

}
