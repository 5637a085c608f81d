/*
 * Names the bits of a network state word and tests single bits of it, and parses a request's
 * NetworkUsage policy from its constant name. All methods are static and have no side effects.
 * usageOf turns a bad name into null rather than an exception.
 */
package com.nokia.odnp.transfer;

/**
 * Network usage policies of a request, and tests over the network state bits of
 * slp.transport.NetworkMonitor: 1 connected, 2 Wi-Fi, 4 roaming, 8 mobile, 16 no network.
 */
public final class NetworkFlags {
    public static final int CONNECTED = 1;
    public static final int WIFI = 2;
    public static final int ROAMING = 4;
    public static final int MOBILE = 8;
    public static final int UNAVAILABLE = 16;

    /**
     * Which networks a request may use. Requests carry the constant's name.
     */
    public enum NetworkUsage {
        /** Wi-Fi only. */
        OnlyFree,
        /** Wi-Fi, or mobile when not roaming. */
        FreeAndHomeNw,
        /** Any network. */
        Any,
        /** No usage given. */
        Default
    }

    private NetworkFlags() {
    }

    /**
     * The usage with exactly this name, or null for null or an unknown name.
     */
    public static NetworkUsage usageOf(String name) {
        if (name == null) {
            return null;
        }
        try {
            // valueOf matches the exact, case-sensitive name with no trimming, so "any" or " Any"
            // also give null.
            return NetworkUsage.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * True when the network is connected or connecting.
     */
    public static boolean isOpen(int flags) {
        return (flags & CONNECTED) != 0;
    }

    public static boolean isWifi(int flags) {
        return (flags & WIFI) != 0;
    }

    public static boolean isRoaming(int flags) {
        return (flags & ROAMING) != 0;
    }

    public static boolean isMobile(int flags) {
        return (flags & MOBILE) != 0;
    }

    public static boolean isUnavailable(int flags) {
        return (flags & UNAVAILABLE) != 0;
    }

    /**
     * A free network is an available Wi-Fi network.
     */
    public static boolean isFreeNetwork(int flags) {
        // Example: flags 3 (connected, Wi-Fi) are free, and 18 (Wi-Fi, no network) are not because
        // bit 16 wins. 2 alone is also free, since the connected bit is not tested.
        return !isUnavailable(flags) && isWifi(flags);
    }
}
