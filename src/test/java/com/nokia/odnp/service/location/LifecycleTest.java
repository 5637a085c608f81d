/*
 * Checks the provider's life cycle through ServiceHost: the fix interval, status calls, tracking
 * on and off, Wi-Fi and setting events, destroy, and the OdnpEngine facade used without binding.
 * Every test starts with two known access points in range. enabledAndTracking() binds, enables,
 * asks for 20000 ms fixes and waits for the first one. It records the elapsed time at binding for
 * the status-time check.
 */
package com.nokia.odnp.service.location;

import static com.nokia.odnp.service.location.WifiFixTest.assertFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.android.location.provider.LocationProviderBase;
import com.nokia.odnp.OdnpEngine;
import com.nokia.odnp.OdnpEngineApi;
import com.nokia.odnp.example.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Needs the positioning server's stand-in (stubs/server/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private ServiceHost host;

    @Before
    public void accessPointsInRange() {
        host = new ServiceHost();
        host.command("wifi", "0c:ab:00:00:00:01", "a", "-50", "0c:ab:00:00:00:02", "b", "-70");
    }

    /**
     * Elapsed realtime at binding, set by enabledAndTracking() and compared with the provider's
     * status update time.
     */
    private long bound;

    private LocationProviderBase.ProviderBinder enabledAndTracking() {
        LocationProviderBase.ProviderBinder provider = host.bind();
        bound = SystemClock.elapsedRealtime();
        host.command("enable");
        host.command("request", "20000");
        host.command("wait", "20");
        // Fails early if the first round gave no fix, so that later counts start from exactly one.
        assertEquals(1, host.fixes.size());
        return provider;
    }

    private static long seconds(Location fix) {
        // Whole seconds of elapsed realtime, so the gap between two fixes comes out as an exact
        // number such as 30.
        return TimeUnit.NANOSECONDS.toSeconds(fix.getElapsedRealtimeNanos());
    }

    @Test
    public void fixesFollowTheIntervalWithThe30sFloor() {
        enabledAndTracking();
        // 20000 ms is asked for but fixes come 30 s apart. 65 s after the first fix leaves room
        // for exactly two more, at +30 and +60.
        host.command("wait", "65");
        assertEquals(3, host.fixes.size());
        assertEquals(30, seconds(host.fixes.get(1)) - seconds(host.fixes.get(0)));
        assertEquals(30, seconds(host.fixes.get(2)) - seconds(host.fixes.get(1)));
    }

    @Test
    public void statusIsTheCellIdAndExtraCommandsAreRefused() {
        LocationProviderBase.ProviderBinder provider = enabledAndTracking();
        assertEquals(2, provider.getStatus(new Bundle()));
        // Set when the provider started, by its first state.
        assertEquals(bound, provider.getStatusUpdateTime());
        assertFalse(provider.sendExtraCommand("force_xtra_injection", new Bundle()));
    }

    @Test
    public void droppedListenerKeepsTrackingAndNoReportingStopsIt() {
        host.bind();
        host.command("enable");
        // Going from 2 to 1 in the request's second argument must not stop tracking. request-off
        // must stop it: 65 s would cover two more 30 s rounds.
        host.command("request", "20000", "2");
        host.command("wait", "20");
        assertEquals(1, host.fixes.size());
        host.command("request", "20000", "1");
        host.command("wait", "35");
        int fixes = host.fixes.size();
        assertTrue(fixes > 1);
        host.command("request-off");
        host.command("wait", "65");
        assertEquals(fixes, host.fixes.size());
    }

    @Test
    public void recentFixIsDeliveredAgainWhenTrackingComesBack() {
        enabledAndTracking();
        // Off and on again with no wait between, so a second fix can only be the first one
        // delivered again.
        host.command("request-off");
        host.command("request", "20000");
        // The same fix, with its time, before any new round.
        assertTrue(host.fixes.size() >= 2);
        assertEquals(host.fixes.get(0).getTime(), host.fixes.get(1).getTime());
    }

    @Test
    public void wifiBackOnBringsTheNextScanForward() {
        enabledAndTracking();
        host.command("wait", "5");
        host.command("wifi-off");
        host.command("wifi-on");
        // Without the event the next round would come 30 s after the fix; with it, 20 s after the
        // event.
        host.command("wait", "22");
        assertEquals(2, host.fixes.size());
    }

    @Test
    public void networkSettingOffClearsTheCache() {
        enabledAndTracking();
        host.command("setting", "network", "off");
        host.command("disable");
        host.command("setting", "network", "on");
        host.command("enable");
        host.command("request", "20000");
        host.command("wait", "20");
        // Neither the last fix nor the cached position survived.
        assertEquals(2, host.fixes.size());
        assertEquals("server", host.fixes.get(1).getExtras().getString("networkLocationSource"));
    }

    @Test
    public void destroyWhileTrackingStopsEverything() {
        enabledAndTracking();
        host.command("destroy");
        // 65 s would bring two more rounds if anything were still scheduled. The Wi-Fi state
        // receiver must also be unregistered.
        host.command("wait", "65");
        assertEquals(1, host.fixes.size());
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)).size());
    }

    @Test
    public void engineFacadeServesAnotherCaller() {
        assertThrows(IllegalArgumentException.class, () -> OdnpEngine.getInstance(null, l -> { }));
        assertThrows(IllegalArgumentException.class, () -> OdnpEngine.getInstance(RuntimeEnvironment.getApplication(), null));
        List<Location> fixes = new ArrayList<>();
        // Each Location is copied, so the stored fix stays as delivered even if the engine reuses
        // the object it passed.
        OdnpEngineApi engine = OdnpEngine.getInstance(RuntimeEnvironment.getApplication(), l -> fixes.add(new Location(l)));
        engine.enable();
        engine.enableLocationTracking(true);
        engine.setMinTime(20000, null);
        // Moves time on by one full 20000 ms interval, enough for the engine's first round to
        // deliver a fix.
        host.advance(20000);
        assertEquals(1, fixes.size());
        assertFix(fixes.get(0), 45.00015, 10.0, "server", "wifi");
        engine.destroy();
    }
}
