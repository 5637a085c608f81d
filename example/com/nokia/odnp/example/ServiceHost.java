/*
 * Drives OdnpService under Robolectric. The constructor sets up a simulated device: clock, Wi-Fi,
 * telephony, location providers, battery and settings. It also routes AsyncTask work to a thread
 * pool. run() binds the service, then feeds each input line to command(). Each command changes the
 * shadowed device state or the provider request, then idles every looper so the service reacts
 * before the next line is read. Fixes reach report() through the listener set in bind(), which
 * copies, stores and prints them. Simulated time moves only in advance() and the clock command.
 * advance() keeps idling while any pooled task still runs, so server exchanges finish before time
 * steps on. bind() must run before any command, because command() uses provider and service.
 */
package com.nokia.odnp.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.WorkSource;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.android.location.provider.LocationProviderBase;
import com.android.location.provider.LocationRequestUnbundled;
import com.android.location.provider.ProviderRequestUnbundled;
import com.nokia.odnp.service.OdnpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The platform's and the device's part for the service, under Robolectric: binds OdnpService as
 * the platform binds a network location provider, plays the commands of an input file (see the
 * README) and prints every fix that the provider reports. Everything else is the service's own
 * code. Run it with -Dinput=FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost {
    private final PrintStream out = System.out;
    private final Context context;
    private final WifiManager wifi;
    private final TelephonyManager telephony;
    private final LocationManager locations;
    /**
     * elapsedRealtime at construction; report() prints each fix's time as seconds since this
     * value.
     */
    private final long started;
    /**
     * Runs the AsyncTask work handed over by the executor override below; a cached pool starts a
     * new thread whenever none is idle, so no task waits behind another.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Tasks handed to pool and not yet finished; advance() keeps idling loopers and sleeping while
     * this is above zero.
     */
    private final AtomicInteger running = new AtomicInteger();
    /** How many background tasks (server exchanges, the bundled database copy) the service started. */
    public final AtomicInteger exchanges = new AtomicInteger();
    /**
     * Set by bind(); the destroy command needs it, so bind() must come first.
     */
    private ServiceController<OdnpService> service;
    /**
     * The binder the platform would hold; every provider command of the input goes through it.
     */
    private LocationProviderBase.ProviderBinder provider;
    /** Every fix the provider reported, as copies. */
    public final List<Location> fixes = Collections.synchronizedList(new ArrayList<>());

    public ServiceHost() {
        context = RuntimeEnvironment.getApplication();
        // The device's wall clock shows today; from here on it moves with the host's clock.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // Read from the simulated clock after it was set, so fix times printed by report() count
        // from here.
        started = SystemClock.elapsedRealtime();
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Server exchanges run on threads of their own, as on a device; the clock waits for them.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Both counters rise before the task reaches the pool, so advance() can never see
            // running at zero between hand-off and start.
            exchanges.incrementAndGet();
            running.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Decremented in finally, so a task that throws still lets advance() stop
                    // waiting for it.
                    running.decrementAndGet();
                }
            });
        });
        // Boolean.getBoolean is true only when the system property log is "true", ignoring case,
        // e.g. -Dlog=true sends the service's log output to standard output.
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        // Wi-Fi starts enabled, and scanning is not reported as always available.
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setIsScanAlwaysAvailable(false);
        // The network provider starts enabled; the proxy below answers isProviderEnabledForUser
        // from this same shadow, so the setting network command changes both views at once.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The location setting, as the platform's location service answers it to Settings.Secure.
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class,
                (ILocationManager) Proxy.newProxyInstance(ILocationManager.class.getClassLoader(), new Class<?>[] {ILocationManager.class},
                        (proxy, method, args) -> "isProviderEnabledForUser".equals(method.getName())
                                ? locations.isProviderEnabled((String) args[0]) : method.getReturnType() == boolean.class ? false : null));
        // GPS counts as present both as an enabled provider and as a system feature, and the phone
        // type is GSM, matching the GsmCellLocation the cell command builds.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // A sticky broadcast, so a receiver the service registers later still receives the 80 %
        // level.
        battery(80);
    }

    @Test
    public void run() throws IOException {
        String input = System.getProperty("input");
        if (input == null) {
            throw new IllegalArgumentException("Name the input file with -Dinput=FILE");
        }
        // try-with-resources closes the file even when a command throws and stops the run.
        try (Reader reader = Files.newBufferedReader(Paths.get(input))) {
            bind();
            play(reader);
        }
    }

    /** Creates the service and binds it as the platform does. */
    public LocationProviderBase.ProviderBinder bind() {
        service = Robolectric.buildService(OdnpService.class).create();
        // The cast assumes onBind hands back a LocationProviderBase.ProviderBinder.
        provider = (LocationProviderBase.ProviderBinder) service.get().onBind(new Intent(context, OdnpService.class));
        // Every fix the provider reports arrives in report().
        provider.setLocationListener(this::report);
        // Lets the work queued by create() and onBind run before the tag is printed.
        advance(0);
        out.println("bound " + provider.getTag());
        return provider;
    }

    /** Plays each line of the input as one command. */
    public void play(Reader input) throws IOException {
        BufferedReader lines = new BufferedReader(input);
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped; the rest split on runs of
            // whitespace, e.g. "request  5000   2" gives [request, 5000, 2].
            if (!line.isEmpty() && !line.startsWith("#")) {
                command(line.split("\\s+"));
            }
        }
    }

    /**
     * Runs one command, w[0] being its name. A missing argument throws
     * ArrayIndexOutOfBoundsException and a bad number throws NumberFormatException, ending the
     * run; an unknown name throws IllegalArgumentException.
     */
    public void command(String... w) {
        switch (w[0]) {
            case "enable":
                provider.enable();
                break;
            case "disable":
                provider.disable();
                break;
            case "request":
                // request INTERVAL [LISTENERS]: the interval is in ms and the listener count
                // defaults to 1, e.g. "request 5000" is one listener at 5000 ms, "request 5000 3"
                // three.
                provider.setRequest(request(w.length > 2 ? Integer.parseInt(w[2]) : 1, Long.parseLong(w[1])), new WorkSource());
                break;
            case "request-off":
                // An inactive request with interval 0 and an empty listener list.
                provider.setRequest(new ProviderRequestUnbundled(false, 0L, new ArrayList<>()), new WorkSource());
                break;
            case "status":
                Bundle extras = new Bundle();
                // The same Bundle goes to getStatus and to sendExtraCommand; the command name is
                // w[1], or none when absent.
                out.println("status " + provider.getStatus(extras) + " updated " + provider.getStatusUpdateTime()
                        + " extra command " + provider.sendExtraCommand(w.length > 1 ? w[1] : "none", extras));
                break;
            case "wifi":
                scan(w);
                break;
            case "scan":
                // Only announces results; which results a scan finds is set by the wifi command.
                context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                break;
            case "network":
                network(w[1]);
                break;
            case "wifi-off":
                wifiState(false);
                break;
            case "wifi-on":
                wifiState(true);
                break;
            case "cell":
                cell(w);
                break;
            case "gps":
                gps(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Float.parseFloat(w[3]));
                break;
            case "setting":
                setting(w[1], "on".equals(w[2]));
                break;
            case "battery":
                battery(Integer.parseInt(w[1]));
                break;
            case "clock":
                // The device's time jumps, as after a long sleep; what fell due meanwhile runs now.
                ShadowSystemClock.advanceBy(Duration.ofMillis((long) (Double.parseDouble(w[1]) * 1000)));
                break;
            case "wait":
                // wait SECONDS in 100 ms steps, e.g. "wait 2.5" calls advance(2500); fractions
                // below a millisecond are cut off by the cast.
                advance((long) (Double.parseDouble(w[1]) * 1000));
                break;
            case "destroy":
                // The destroyed service gets one more simulated second, so work it posts while
                // shutting down still runs before destroyed is printed.
                service.destroy();
                advance(1000);
                out.println("destroyed");
                break;
            default:
                throw new IllegalArgumentException("Unknown command: " + String.join(" ", w));
        }
        // Runs after every command, so the broadcasts and posted work a command caused are handled
        // before the next line is read.
        advance(0);
    }

    /**
     * listeners 0 still gives an active request, only with an empty list.
     */
    private static ProviderRequestUnbundled request(int listeners, long interval) {
        List<LocationRequestUnbundled> requests = new ArrayList<>();
        for (int i = 0; i < listeners; i++) {
            requests.add(new LocationRequestUnbundled());
        }
        return new ProviderRequestUnbundled(true, interval, requests);
    }

    /**
     * Stores a copy made by the Location copy constructor, so later changes to the provider's own
     * object do not alter fixes.
     */
    private void report(Location location) {
        Location copy = new Location(location);
        fixes.add(copy);
        Bundle extras = copy.getExtras();
        // Locale.US keeps a dot as the decimal separator on any host; the source and type are null
        // when the fix carries no extras.
        out.println(String.format(Locale.US, "fix %.7f %.7f accuracy %.1f provider %s source %s type %s at %.1f s", copy.getLatitude(),
                copy.getLongitude(), copy.getAccuracy(), copy.getProvider(), extras == null ? null : extras.getString("networkLocationSource"),
                extras == null ? null : extras.getString("networkLocationType"), (SystemClock.elapsedRealtime() - started) / 1000.0));
    }

    /** wifi BSSID SSID LEVEL ... sets what the next scans find; "wifi none" finds nothing. */
    private void scan(String[] w) {
        List<ScanResult> results = new ArrayList<>();
        // Reads the arguments in triples from w[1]; a trailing group of fewer than three words is
        // ignored, so "wifi none" gives an empty list and "wifi AA home -60 BB work -75" gives two
        // results.
        for (int i = 1; i + 2 < w.length; i += 3) {
            // newInstance takes the SSID before the BSSID, hence w[i + 1] before w[i];
            // capabilities are empty and the frequency is always 2412 MHz.
            ScanResult result = ShadowScanResult.newInstance(w[i + 1], w[i], "", Integer.parseInt(w[i + 2]), 2412);
            // ScanResult.timestamp counts microseconds since boot, hence elapsed milliseconds
            // times 1000.
            result.timestamp = SystemClock.elapsedRealtime() * 1000;
            results.add(result);
        }
        // Replaces the earlier results, without any broadcast.
        shadowOf(wifi).setScanResults(results);
    }

    /**
     * Sets the Wi-Fi switch and broadcasts WIFI_STATE_CHANGED with the matching state, so
     * receivers learn of the change.
     */
    private void wifiState(boolean on) {
        wifi.setWifiEnabled(on);
        Intent intent = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_WIFI_STATE, on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
        context.sendBroadcast(intent);
    }

    /** network wifi|mobile|none: the active data network. */
    private void network(String type) {
        // "none" clears the active network. Any other word sets a connected network, TYPE_WIFI for
        // "wifi" and TYPE_MOBILE otherwise.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = "none".equals(type) ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, "wifi".equals(type) ? ConnectivityManager.TYPE_WIFI
                        : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        // EXTRA_NO_CONNECTIVITY is true only for "none".
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, info == null));
    }

    /** cell geran|utran|lte MCCMNC LAC CID, or "cell none". */
    private void cell(String[] w) {
        // For "none" the location stays empty and the type unknown. Otherwise w[3] and w[4] are
        // the LAC and CID, and any type other than geran or utran counts as LTE.
        GsmCellLocation location = new GsmCellLocation();
        int type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        if (!"none".equals(w[1])) {
            location.setLacAndCid(Integer.parseInt(w[3]), Integer.parseInt(w[4]));
            type = "geran".equals(w[1]) ? TelephonyManager.NETWORK_TYPE_EDGE
                    : "utran".equals(w[1]) ? TelephonyManager.NETWORK_TYPE_UMTS : TelephonyManager.NETWORK_TYPE_LTE;
        }
        // w[2] is the operator code; it is empty when absent, as with "cell none".
        shadowOf(telephony).setNetworkOperator(w.length > 2 ? w[2] : "");
        shadowOf(telephony).setNetworkType(type);
        shadowOf(telephony).setCellLocation(location);
    }

    /**
     * The scale is 100, so the level reads as a percentage, e.g. battery 80 is 80 of 100.
     */
    private void battery(int percent) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Speed is set to 0, and the fix is stamped with the current wall time and simulated elapsed
     * time. simulateLocation passes it to the GPS listeners registered on the shadowed manager.
     */
    private void gps(double latitude, double longitude, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(0f);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
    }

    /** setting network|learning on|off */
    private void setting(String name, boolean on) {
        // Only the word on counts as on. Any name other than network writes
        // location_learning_enabled as 1 or 0.
        if ("network".equals(name)) {
            shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        } else {
            Settings.Secure.putInt(context.getContentResolver(), "location_learning_enabled", on ? 1 : 0);
        }
    }

    /**
     * A short real-time wait for pooled tasks; an interrupt ends it early and is restored on the
     * thread rather than lost.
     */
    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lets the service run while the clock moves on by the given time, in steps of 100 ms. */
    public void advance(long millis) {
        // The end is fixed on the uptime clock. Each pass idles the loopers, then moves the clock
        // by at most 100 ms, e.g. advance(250) moves 100, 100 and 50 ms. advance(0) still makes
        // one pass with a step of 0.
        long end = SystemClock.uptimeMillis() + millis;
        do {
            long step = Math.min(100, end - SystemClock.uptimeMillis());
            // At least three idling rounds, so work one looper posts to another is handled. While
            // any pooled task runs, the rounds go on, sleeping 5 ms each, so a server exchange
            // completes before time moves.
            for (int i = 0; i < 3 || running.get() > 0; i++) {
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    // Only background loopers whose thread is still alive are idled; a quit
                    // thread's looper is skipped.
                    if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                        shadowOf(looper).idle();
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
                if (running.get() > 0) {
                    sleep();
                }
            }
            // Math.max keeps the step at 0 or more, e.g. when millis is negative.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, step)));
        } while (SystemClock.uptimeMillis() < end);
    }
}
