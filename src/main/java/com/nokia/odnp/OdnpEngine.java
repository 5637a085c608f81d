/*
 * Exposes the positioning engine through a static factory that wraps a NetworkLocationProvider in
 * a private OdnpEngineImpl. Each OdnpEngineApi call is passed unchanged to the provider, with
 * destroy mapped to stop, enableLocationTracking to setActive and sendExtraCommand to onMessage.
 * Locations flow the other way: the provider hands each fix to a consumer callback, which passes
 * it to the Listener given at creation.
 */
package com.nokia.odnp;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.WorkSource;

import com.nokia.odnp.service.location.NetworkLocationProvider;

/**
 * Facade to the positioning engine.
 */
public class OdnpEngine {

    private static final String TAG = "odnp.OdnpEngine";


    /**
     * Creates and returns a new instance of the SLP engine.
     */
    public static OdnpEngineApi getInstance(Context context, Listener listener) {
        // Each call builds a new engine with its own provider and caches nothing, so callers must
        // keep the returned instance and call destroy on it.
        return new OdnpEngineImpl(context, listener);
    }


    /**
     * Facade to the positioning engine.
     */
    private static class OdnpEngineImpl implements OdnpEngineApi {
        private final Listener listener;
        private final NetworkLocationProvider engine;
        /**
         * This is a field initializer, so it exists before the constructor body passes it to the
         * provider. Because accept is synchronized on the consumer object, fixes from different
         * threads reach the listener one at a time.
         */
        private final NetworkLocationProvider.LocationConsumer callback =
                new NetworkLocationProvider.LocationConsumer() {
                    @Override
                    public synchronized void accept(Location location) {
                        listener.onReportLocation(location);
                    }
                };

        /**
         * @param context must not be <b>null</b>
         * @param listener must not be <b>null</b>
         */
        OdnpEngineImpl(Context context, Listener listener) {
            // Null arguments fail here, before any provider is created.
            if (context == null || listener == null) {
                throw new IllegalArgumentException();
            }
            this.listener = listener;
            engine = new NetworkLocationProvider(context, callback);
        }

        @Override
        public void enable() {
            engine.enable();
        }

        @Override
        public void disable() {
            engine.disable();
        }

        @Override
        public void destroy() {
            engine.stop();
        }

        @Override
        public int getStatus(Bundle bundle) {
            return engine.getStatus(bundle);
        }

        @Override
        public long getStatusUpdateTime() {
            return engine.getStatusUpdateTime();
        }

        @Override
        public void enableLocationTracking(boolean enable) {
            engine.setActive(enable);
        }

        @Override
        public void setMinTime(long minTime, WorkSource workSource) {
            engine.setMinTime(minTime, workSource);
        }

        @Override
        public boolean sendExtraCommand(String command, Bundle extras) {
            return engine.onMessage(command, extras);
        }

        @Override
        public void addListener(Integer listenerHandle, WorkSource source) {
            engine.addListener(listenerHandle, source);
        }

        @Override
        public void removeListener(Integer listenerHandle, WorkSource source) {
            engine.removeListener(listenerHandle, source);
        }
    }


    /**
     * Listener for the positioning engine.
     */
    public interface Listener {

        /**
         * Reports a resolved location.
         */
        void onReportLocation(Location location);

    }

}
