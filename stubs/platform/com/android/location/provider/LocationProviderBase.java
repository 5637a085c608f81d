/*
 * Stand-in for the platform's unbundled location provider library (com.android.location.provider),
 * which the device's system image supplies at run time. Only the members that the service calls,
 * plus the binder through which a host plays the platform's part.
 */
package com.android.location.provider;

import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.WorkSource;

import java.util.function.Consumer;

public abstract class LocationProviderBase {
    private final String mTag;
    private final ProviderPropertiesUnbundled mProperties;
    private final ProviderBinder mBinder = new ProviderBinder();
    private volatile Consumer<Location> mHostListener;

    public LocationProviderBase(String tag, ProviderPropertiesUnbundled properties) {
        mTag = tag;
        mProperties = properties;
    }

    public IBinder getBinder() {
        return mBinder;
    }

    /** Hands the fix to the host that bound the provider, if it listens. */
    public void reportLocation(Location location) {
        // Here the fix reaches only a listener that a host set on the binder, and is dropped
        // without one. The platform library passes fixes on to the system's location service.
        Consumer<Location> listener = mHostListener;
        if (listener != null) {
            listener.accept(location);
        }
    }

    public abstract void onEnable();

    public abstract void onDisable();

    public abstract void onSetRequest(ProviderRequestUnbundled request, WorkSource source);

    public abstract int onGetStatus(Bundle extras);

    public abstract long onGetStatusUpdateTime();

    public abstract boolean onSendExtraCommand(String command, Bundle extras);

    /** What the host holds after binding: its calls reach the provider. */
    public final class ProviderBinder extends Binder {
        public String getTag() {
            return mTag;
        }

        public ProviderPropertiesUnbundled getProperties() {
            return mProperties;
        }

        public void setLocationListener(Consumer<Location> listener) {
            mHostListener = listener;
        }

        public void enable() {
            onEnable();
        }

        public void disable() {
            onDisable();
        }

        public void setRequest(ProviderRequestUnbundled request, WorkSource source) {
            onSetRequest(request, source);
        }

        public int getStatus(Bundle extras) {
            return onGetStatus(extras);
        }

        public long getStatusUpdateTime() {
            return onGetStatusUpdateTime();
        }

        public boolean sendExtraCommand(String command, Bundle extras) {
            return onSendExtraCommand(command, extras);
        }
    }
}
