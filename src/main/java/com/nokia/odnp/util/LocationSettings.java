/*
 * Reads selected Android system settings as booleans or strings and lets callers watch them for
 * changes. A static table maps each SettingKey to a settings scope and a raw name, and the getters
 * and getSettingUri look entries up there and dispatch on the scope. registerObserver wraps a
 * listener in a ContentObserver that delivers on the main thread, and keeps it in a per-instance
 * list so that unregisterObserver can find it again by listener identity.
 */
package com.nokia.odnp.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public final class LocationSettings {

    /**
     * Filled once by the static block and only read afterwards; a key missing here makes the
     * getters fall back to their defaults and makes getSettingUri throw.
     */
    private static final Map settingsMap = new HashMap();

    private final Context context;

    /**
     * Holds each SettingsObserver registered through this instance; it is only touched inside the
     * synchronized register and unregister methods.
     */
    private final List observers;

    static {
        // All three mapped keys use the secure scope; the GLOBAL and SYSTEM branches only matter
        // for entries added here.
        settingsMap.put(SettingKey.ALLOW_MOCK_LOCATION, new SettingEntry(SettingEntry.SettingScope.SECURE, "mock_location"));
        settingsMap.put(SettingKey.ANDROID_ID, new SettingEntry(SettingEntry.SettingScope.SECURE, "android_id"));
        settingsMap.put(SettingKey.LOCATION_LEARNING_ENABLED, new SettingEntry(SettingEntry.SettingScope.SECURE, "location_learning_enabled"));
    }

    public LocationSettings(final Context context) {
        this.context = context;
        this.observers = new LinkedList();
    }

    public static boolean isProviderEnabled(final Context context, final String locationProvider) {
        return Settings.Secure.isLocationProviderEnabled(context.getContentResolver(), locationProvider);
    }

    @TargetApi(17)
    public static boolean getBooleanSetting(final Context context, final SettingKey settingKey, final boolean defaultValue) {

        // The default is encoded as 1 or 0 so it can serve as the fallback of the getInt calls and
        // stay unchanged when no read happens.
        int intValue = (defaultValue) ? 1 : 0;
        boolean result = defaultValue;

        final SettingEntry entry = (SettingEntry) settingsMap.get(settingKey);

        if (entry != null) {

            switch (entry.getScope()) {

            case GLOBAL:
                // NOTE: API 17+
                if (Build.VERSION.SDK_INT >= 17) {
                    intValue = Settings.Global.getInt(context.getContentResolver(), entry.getKey(), intValue);
                }
                break;
            case SECURE:
                intValue = Settings.Secure.getInt(context.getContentResolver(), entry.getKey(), intValue);
                break;
            case SYSTEM:
                intValue = Settings.System.getInt(context.getContentResolver(), entry.getKey(), intValue);
                break;

            default:

            }

        }

        // Only a stored 1 or 0 overrides the default; a stored 2, for example, yields
        // defaultValue.
        if (intValue == 1) {
            result = true;
        } else if (intValue == 0) {
            result = false;
        }

        return result;

    }

    @TargetApi(17)
    public static String getStringSetting(final Context context, final SettingKey settingKey) {
        final SettingEntry entry = (SettingEntry) settingsMap.get(settingKey);

        if (entry != null) {

            switch (entry.getScope()) {
            case GLOBAL:
                // NOTE: API 17+
                if (Build.VERSION.SDK_INT >= 17) {
                    return Settings.Global.getString(context.getContentResolver(), entry.getKey());
                }
                break;

            case SECURE:
                return Settings.Secure.getString(context.getContentResolver(), entry.getKey());

            case SYSTEM:
                return Settings.System.getString(context.getContentResolver(), entry.getKey());
            default:

            }

        }
        // Reached for an unmapped key or for a global setting below API 17, so callers must handle
        // null.
        return null;
    }

    /**
     * Register for settings changes
     *
     * @param key      Setting to observe
     * @param listener Change callback
     */
    public synchronized void registerObserver(final SettingKey key, final SettingsListener listener) {
        final ContentResolver cr = this.context.getContentResolver();

        final SettingsObserver observer = new SettingsObserver(listener);

        // Throws IllegalArgumentException for an unmapped key before anything is registered; the
        // false flag means changes to descendant URIs are not reported.
        cr.registerContentObserver(getSettingUri(key), false, observer);

        // Keeping the observer in the list lets unregisterObserver pass that same object back to
        // the resolver later.
        this.observers.add(observer);
    }

    /**
     * Unregister {@link SettingsListener}
     */
    public synchronized void unregisterObserver(final SettingsListener listener) {

        final ContentResolver cr = this.context.getContentResolver();

        final Iterator iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            final SettingsObserver observer = (SettingsObserver) iterator.next();

            // Matches by reference and keeps scanning, so a listener registered for several keys
            // is detached from all of them at once; removal goes through the iterator to avoid
            // ConcurrentModificationException.
            if (observer.getListener() == listener) {
                cr.unregisterContentObserver(observer);
                iterator.remove();
            }
        }

    }

    private class SettingsObserver extends ContentObserver {

        private final SettingsListener listener;

        public SettingsObserver(final SettingsListener listener) {
            // Binding the handler to the main looper makes onChange, and so the listener callback,
            // run on the main thread whichever thread registered it.
            super(new Handler(Looper.getMainLooper()));
            this.listener = listener;
        }

        @Override
        public void onChange(final boolean selfChange, final Uri uri) {
            this.listener.onSettingChanged(selfChange, uri);
        }

        @Override
        public void onChange(final boolean selfChange) {
            // The URI-less callback forwards a null uri, so listeners must tolerate null.
            this.onChange(selfChange, null);
        }

        public SettingsListener getListener() {
            return this.listener;
        }

    }

    @SuppressLint("NewApi")
    private static Uri getSettingUri(final SettingKey key) {
        Uri uri = null;

        final SettingEntry entry = (SettingEntry) settingsMap.get(key);

        if (entry != null) {

            switch (entry.getScope()) {

            case GLOBAL:
                uri = Settings.Global.getUriFor(entry.getKey());
                break;
            case SECURE:
                uri = Settings.Secure.getUriFor(entry.getKey());
                break;

            case SYSTEM:
                uri = Settings.System.getUriFor(entry.getKey());

            default:
            }

        } else {
            // Unlike the getters, which fall back to defaults, an unmapped key is an error here.
            throw new IllegalArgumentException("Unidentified setting");
        }
        return uri;
    }

    private static class SettingEntry {

        private SettingScope scope;
        private String key;

        public SettingEntry(final SettingScope scope, final String key) {
            this.scope = scope;
            this.key = key;
        }

        public SettingScope getScope() {
            return this.scope;
        }

        public String getKey() {
            return this.key;
        }

        public static enum SettingScope {
            GLOBAL, SECURE, SYSTEM
        }
    }

    public static enum SettingKey {
        ALLOW_MOCK_LOCATION, ANDROID_ID, LOCATION_LEARNING_ENABLED
    }

    public interface SettingsListener {

        public void onSettingChanged(boolean selfChange, Uri uri);

    }

}
