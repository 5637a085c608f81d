/*
 * Reports the device manufacturer, model and OS release, each sanitized, and joins them as
 * "manufacturer;model;release" in describe.
 */
package com.nokia.odnp.util;

import android.os.Build;

public class DeviceInfo {

    public static String getManufacturer() {
        return sanitize(Build.MANUFACTURER);
    }

    public static String getModel() {
        return sanitize(Build.MODEL);
    }

    public static String getOsVersion() {
        return sanitize(Build.VERSION.RELEASE);
    }

    public static String describe() {
        return getManufacturer() + ";" + getModel() + ";" + getOsVersion();
    }

    /**
     * Any character other than a letter, digit, underscore, hyphen, dot or space becomes "_", so
     * "A;B" yields "A_B" and cannot add a separator.
     */
    private static String sanitize(final String str) {
        return str.replaceAll("[^\\w\\-\\. ]", "_");
    }

}
