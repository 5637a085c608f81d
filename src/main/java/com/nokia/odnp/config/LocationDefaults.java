/*
 * Fixed defaults: extended positioning mode and accuracy-increase mode, each chosen from the
 * two-value enums below.
 */
package com.nokia.odnp.config;

public final class LocationDefaults {

    // Default positioning mode
    public static final LocationMode locationMode = LocationMode.EXTENDED;

    // Default location accuracy mode
    public static final AccuracyMode accuracyMode = AccuracyMode.ACCURACY_INCREASE;

    public enum LocationMode {
        BASIC,
        EXTENDED
    }
    
    public enum AccuracyMode {
        NONE,
        ACCURACY_INCREASE
    }
    
}
