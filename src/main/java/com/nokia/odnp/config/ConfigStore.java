package com.nokia.odnp.config;

import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps per-key overrides on top of the enum defaults. The map is accessed only through
 * synchronized methods.
 */
public class ConfigStore {

    private final Map values = new HashMap<>();

    public ConfigStore(Context ctx) {
        loadDefaults(ctx);
    }

    /**
     * The runtime class of each default fixes the type setValue accepts. Durations from toMillis
     * are Long, counts and distances are Integer, and flags are Boolean. An Integer override for
     * FP_WIFI_SCAN_INTERVAL is therefore dropped. The ODNP_CLIENT_ID default "debug" is rejected
     * by OdnpClient.setClientId.
     */
    public enum ConfigKey {
        
        DEBUG_DUMP_SLP_DATA                     (false),

        /**
         * Client ID of the app using the service.
         */
        ODNP_CLIENT_ID                          ("debug"),

        /**
         * Value {@link Boolean} defines whether fix change intents are sent for network provider fixes.
         */
        SEND_NETWORK_PROVIDER_FIX_CHANGE_INTENTS(false),

        /**
         * Wi-Fi tail filter mode: 0, 1 or 2.
         * 2 falls back to 1 below API 17; any other value falls back to 1.
         */
        WIFI_TAIL_FILTER                        (1),

        /**
         * Defines whether AP fingerprints are collected continuously.
         */
        FINGERPRINT_COLLECTION                  (false),


        /**
         * Minimum interval (in milliseconds) between location requests
         * from non GNSS location requesters for fingerprint collection.
         */
        FP_MINIMUM_NONGNSS_INTERVAL_TIME        (HOURS.toMillis(4)),

        /**
         * Minimum distance change in meters from the previously reported fingerprint.
         */
        FP_MINIMUM_DISTANCE_CHANGE              (200),
        
        /**
         * Defines the duration in milliseconds to wait for a scan event for Wi-Fi radio to provide scan results.
         */
        FP_WIFI_SCAN_INTERVAL                   (SECONDS.toMillis(55)),
        
        /**
         * Defines the maximum number of access point fingerprints to be reported per reported Wi-Fi fingerprint.
         */
        FP_WIFI_AP_COUNT_MAX                    (50),

        /**
         * Minimum interval (in milliseconds) between location requests
         * from a GNSS requester for fingerprint collection.
         */
        FP_MINIMUM_GNSS_INTERVAL_TIME           (MINUTES.toMillis(1)),

        /**
         * Minimum time (in milliseconds) after a GNSS fix for fingerprint collection.
         */
        FP_MINIMUM_TIME_AFTER_GNSS_FIX          (MINUTES.toMillis(3)),

        /**
         * Defines whether Cell fingerprints are collected.
         */
        FP_CELL_COLLECTION                      (true),
        
	    NPS_USE_CLIENT_AUTHENTICATION(true);

        private Object defaultValue;

        private ConfigKey(Object defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Null removes the override so the default shows through. A value of the wrong class is
     * dropped silently and leaves any earlier override in place.
     */
    public synchronized void setValue(ConfigKey key, Object value) {
        if (value == null) {
            removeValue(key);
        } else {
            try {
                values.put(key, key.defaultValue.getClass().cast(value));
            } catch (ClassCastException e) {
                // ignore overrides with illegal values
            }
        }
    }

    /**
     * Never returns null, because every default is non-null.
     */
    public synchronized final Object getValue(ConfigKey key) {
        final Object value = values.get(key);
        return (value != null ? value : key.defaultValue);
    }

    public synchronized void removeValue(ConfigKey key) {
        values.remove(key);
    }


    public int getWifiTailFilter() {
        // This cast cannot fail, since setValue stores only Integer values for this key.
        int filterConfig = (Integer) getValue(ConfigKey.WIFI_TAIL_FILTER);
        // For example, 2 becomes 1 below API 17, 5 becomes 1, and 0 stays 0.
        switch(filterConfig) {
            case 0:
            case 1:
                break;
            case 2:
                // do not enable below API 17
                if (Build.VERSION.SDK_INT < 17) {
                    filterConfig = 1;
                }
                break;
            default:
                filterConfig = 1;
                break;
        }
        return filterConfig;
    }

    /**
     * A missing or unreadable resource yields null, which removes the override, so the enum
     * default stands. Only these six keys can come from resources.
     */
    private void loadDefaults(Context ctx) {
        setValue(ConfigKey.ODNP_CLIENT_ID, readStringResource(ctx, "odnp_client_id"));
        setValue(ConfigKey.SEND_NETWORK_PROVIDER_FIX_CHANGE_INTENTS, readBooleanResource(ctx, "send_network_provider_fix_change_intents"));
        setValue(ConfigKey.WIFI_TAIL_FILTER, readIntegerResource(ctx, "wifi_tail_filter"));
        setValue(ConfigKey.FINGERPRINT_COLLECTION, readBooleanResource(ctx, "fingerprint_collection"));
        setValue(ConfigKey.FP_CELL_COLLECTION, readBooleanResource(ctx, "fp_cell_collection"));
	    setValue(ConfigKey.NPS_USE_CLIENT_AUTHENTICATION, readBooleanResource(ctx, "nps_use_client_authentication"));
    }

    private static Boolean readBooleanResource(Context ctx, String key) {
        // looks the resource up in the application's package
        Resources ctxResources = ctx.getResources();
        // getIdentifier returns 0 when the app package has no resource of that name and type.
        int resourceId = ctxResources.getIdentifier(key, "bool", ctx.getApplicationInfo().packageName);
        if (resourceId !=0) {
            // A failure reading the value is treated the same as a missing resource.
            try {
                return ctxResources.getBoolean(resourceId);
            } catch (Exception e) {
            	return null;
            }
        } else {
            return null;
        }
    }

    private static String readStringResource(Context ctx, String key) {
        // looks the resource up in the application's package
        Resources ctxResources = ctx.getResources();
        int resourceId = ctxResources.getIdentifier(key, "string", ctx.getApplicationInfo().packageName);
        if (resourceId !=0) {
            try {
                return ctxResources.getString(resourceId);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    private static Integer readIntegerResource(Context ctx, String key) {
        // looks the resource up in the application's package
        Resources ctxResources = ctx.getResources();
        int resourceId = ctxResources.getIdentifier(key, "integer", ctx.getApplicationInfo().packageName);
        if (resourceId !=0) {
            try {
                return ctxResources.getInteger(resourceId);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

}
