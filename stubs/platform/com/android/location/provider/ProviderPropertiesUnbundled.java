/*
 * Stand-in for the platform's unbundled location provider library (com.android.location.provider):
 * the provider's declared properties, kept as given.
 */
package com.android.location.provider;

public final class ProviderPropertiesUnbundled {
    /**
     * These public fields exist only in this stub; the platform class keeps the values inside a
     * ProviderProperties and returns that object from getProviderProperties().
     */
    public final boolean requiresNetwork;
    public final boolean requiresSatellite;
    public final boolean requiresCell;
    public final boolean hasMonetaryCost;
    public final boolean supportsAltitude;
    public final boolean supportsSpeed;
    public final boolean supportsBearing;
    public final int powerRequirement;
    public final int accuracy;

    private ProviderPropertiesUnbundled(boolean requiresNetwork, boolean requiresSatellite, boolean requiresCell, boolean hasMonetaryCost,
            boolean supportsAltitude, boolean supportsSpeed, boolean supportsBearing, int powerRequirement, int accuracy) {
        this.requiresNetwork = requiresNetwork;
        this.requiresSatellite = requiresSatellite;
        this.requiresCell = requiresCell;
        this.hasMonetaryCost = hasMonetaryCost;
        this.supportsAltitude = supportsAltitude;
        this.supportsSpeed = supportsSpeed;
        this.supportsBearing = supportsBearing;
        this.powerRequirement = powerRequirement;
        this.accuracy = accuracy;
    }

    public static ProviderPropertiesUnbundled create(boolean requiresNetwork, boolean requiresSatellite, boolean requiresCell, boolean hasMonetaryCost,
            boolean supportsAltitude, boolean supportsSpeed, boolean supportsBearing, int powerRequirement, int accuracy) {
        return new ProviderPropertiesUnbundled(requiresNetwork, requiresSatellite, requiresCell, hasMonetaryCost, supportsAltitude, supportsSpeed,
                supportsBearing, powerRequirement, accuracy);
    }
}
