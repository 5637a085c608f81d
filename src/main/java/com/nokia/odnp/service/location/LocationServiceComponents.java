/*
 * Builds, in a fixed order, the configuration, settings, codec factory, client, scan manager, cell
 * tracker, optional GPS provider, task scheduler, clock, battery reader and NPS transport for one
 * Android context, and hands them out through getters. The constructor ends with setUpSecurity.
 * That step gives the client its configured id, loads security material and chooses the
 * transport's connection strategy, so the transport and session factory must already exist when it
 * runs.
 */
package com.nokia.odnp.service.location;

import android.content.Context;

import com.nokia.odnp.cell.CellTracker;
import com.nokia.odnp.config.ConfigStore;
import com.nokia.odnp.config.ConfigStore.ConfigKey;
import com.nokia.odnp.config.OdnpClient;
import com.nokia.odnp.filter.ScanManager;
import com.nokia.odnp.transfer.SessionFactory;
import com.nokia.odnp.slp.transport.Connector;
import com.nokia.odnp.slp.transport.ConnectionManager;
import com.nokia.odnp.slp.transport.SecureConnector;
import com.nokia.odnp.slp.transport.TestConnectionStrategy;
import com.nokia.odnp.slp.transport.Transmitter;
import com.nokia.odnp.security.KeyStoreProvider;
import com.nokia.odnp.security.SecurityLoader;
import com.nokia.odnp.service.task.TaskScheduler;
import com.nokia.odnp.util.BatteryLevelReader;
import com.nokia.odnp.util.Clock;
import com.nokia.odnp.util.LocationSettings;
import com.nokia.odnp.util.SecureCodec;
import com.nokia.odnp.util.SecureCodecFactory;

/**
 * Creates and holds the components shared by the location service.
 */
public class LocationServiceComponents {
    private final Object lock;

    private final ConfigStore config;

    private final LocationSettings preferences;

    private final OdnpClient client;

    private final ScanManager scanManager;


    /**
     * Not final because setUpSecurity assigns it after the other fields are set; it stays null
     * when SecurityLoader returns null.
     */
    private KeyStoreProvider security;

    private final SecureCodecFactory codecFactory;
    private final Object lock2;
    private final CellTracker cellTracker;

    private final com.nokia.odnp.location.GpsLocationProvider gpsProvider;

    private final Context context;

    private final ConnectionManager npsTransport;

    private final SessionFactory npsClient;

    private final Clock clock;

    private final BatteryLevelReader batteryLevelReader;

    private final TaskScheduler taskScheduler;

    public LocationServiceComponents(final Context context) {
        this(context, null);
    }

    /**
     * A non-null id goes to the two-argument codec factory constructor; null, as passed by the
     * one-argument constructor, uses the factory's single-argument form.
     */
    public LocationServiceComponents(final Context context, final String id) {
        lock = null;
        this.context = context;

        config = new ConfigStore(this.context);
        preferences = new LocationSettings(this.context);
        if (id != null) {
            codecFactory = new SecureCodecFactory(this.context, id);
        } else {
            codecFactory = new SecureCodecFactory(this.context);
        }

        lock2 = null;
        client = new OdnpClient();
        scanManager = ScanManager.create(this);
        cellTracker = CellTracker.create(this);

        // The GPS provider exists only when FINGERPRINT_COLLECTION is true at construction,
        // otherwise the field stays null; the value is unboxed from Boolean, so it must be a
        // non-null Boolean.
        if ((Boolean) config.getValue(ConfigKey.FINGERPRINT_COLLECTION)) {
            gpsProvider = com.nokia.odnp.location.GpsLocationProvider.create(this);
        } else {
            gpsProvider = null;
        }

        taskScheduler = new TaskScheduler(this.context);

        clock = new Clock();
        batteryLevelReader = new BatteryLevelReader(this.context);

        // The transport is created before setUpSecurity, which sets its client and connection
        // strategy, and the session factory wraps this same instance.
        npsTransport = new ConnectionManager(this);
        npsClient = new SessionFactory(npsTransport);

        setUpSecurity();
    }

    public Context getContext() {
        return context;
    }

    public ConfigStore getConfig() {
        return config;
    }

    public LocationSettings getPreferences() {
        return preferences;
    }

    public OdnpClient getClient() {
        return client;
    }

    public ScanManager getScanManager() {
        return scanManager;
    }

    public CellTracker getCellTracker() {
        return cellTracker;
    }

    /**
     * Re-reads FINGERPRINT_COLLECTION on every call rather than using the value seen at
     * construction, and throws IllegalStateException when it is false.
     */
    public com.nokia.odnp.location.GpsLocationProvider getGpsLocationProvider() {
        if (!(Boolean) this.config.getValue(ConfigKey.FINGERPRINT_COLLECTION)) {
            throw new IllegalStateException("GNSS manager support disabled");
        }
        return gpsProvider;
    }

    public SecureCodec getDeviceCodec() {
        return codecFactory.getDeviceCodec();
    }

    public SecureCodec getGlobalCodec() {
        return codecFactory.getGlobalCodec();
    }

    public SessionFactory getNpsClient() {
        return npsClient;
    }

    /**
     * Returns the ConnectionManager typed as Transmitter; the provider's checkReady and shutdown
     * start and stop it through this getter.
     */
    public Transmitter getNpsTransport() {
        return npsTransport;
    }

    public TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    public Clock getClock() {
        return clock;
    }

    public BatteryLevelReader getBatteryLevelReader() {
        return batteryLevelReader;
    }

    /**
     * If setClientId throws IllegalArgumentException for the configured id, the exception is
     * dropped and security loading still goes ahead with the client as it is.
     */
    private void setUpSecurity() {
        try {
            client.setClientId((String) config.getValue(ConfigKey.ODNP_CLIENT_ID));
        } catch (IllegalArgumentException e) {
        }

        security = SecurityLoader.loadSecurity(this, client);

        Connector clientAuth;

        // Client authentication is used only when NPS_USE_CLIENT_AUTHENTICATION is true and
        // SecurityLoader returned non-null material; for example, flag true with null security
        // yields no SecureConnector.
        if ((Boolean) getConfig().getValue(ConfigKey.NPS_USE_CLIENT_AUTHENTICATION)) {
            clientAuth = security == null ? null : new SecureConnector(security);
        } else {
            clientAuth = null;
        }

        // Whenever no SecureConnector was made, a TestConnectionStrategy is installed, so the
        // transport always receives a non-null strategy.
        Connector callback = clientAuth == null ? new TestConnectionStrategy() : clientAuth;

        npsTransport.setClient(client);
        npsTransport.setConnectionStrategy(callback);
    }
}
