/*
 * Tests Wi-Fi fixes end to end and provides assertFix, which the other location and tracking tests
 * import. assertFix checks a fix's position, provider name, and the networkLocationSource and
 * networkLocationType extras. The first test shows a server answer being reused from the cache for
 * an unchanged scan. The second shows that access points the server does not know give no fix,
 * even though the server is asked.
 */
package com.nokia.odnp.service.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.nokia.odnp.example.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Needs the positioning server's stand-in (stubs/server/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class WifiFixTest {
    public static void assertFix(Location fix, double latitude, double longitude, String source, String type) {
        // Positions are compared within 1e-6 degrees, about 0.1 m of latitude, so values given to
        // seven decimals pass.
        assertEquals(latitude, fix.getLatitude(), 1e-6);
        assertEquals(longitude, fix.getLongitude(), 1e-6);
        assertEquals("network", fix.getProvider());
        assertEquals(source, fix.getExtras().getString("networkLocationSource"));
        assertEquals(type, fix.getExtras().getString("networkLocationType"));
    }

    @Test
    public void serverFixIsCachedForTheSameScan() {
        ServiceHost host = new ServiceHost();
        host.bind();
        host.command("wifi", "0c:ab:00:00:00:01", "a", "-50", "0c:ab:00:00:00:02", "b", "-70", "0c:ab:00:00:00:03", "c", "-90");
        host.command("enable");
        host.command("request", "20000");
        host.command("wait", "20");
        assertEquals(1, host.fixes.size());
        // The stand-in's RSSI-weighted centroid of the three access points.
        assertFix(host.fixes.get(0), 45.0001333, 10.0000667, "server", "wifi");
        // Exchange count after the first fix: an equal count after the second proves that it
        // needed no server call.
        int exchanges = host.exchanges.get();
        host.command("wait", "35");
        assertEquals(2, host.fixes.size());
        assertFix(host.fixes.get(1), 45.0001333, 10.0000667, "cached", "wifi");
        assertEquals(exchanges, host.exchanges.get());
    }

    @Test
    public void unknownAccessPointsGiveNoFix() {
        ServiceHost host = new ServiceHost();
        host.bind();
        host.command("wifi", "0c:ab:00:00:0f:01", "a", "-50", "0c:ab:00:00:0f:02", "b", "-60");
        host.command("enable");
        host.command("request", "20000");
        host.command("wait", "20");
        assertTrue(host.exchanges.get() > 0);
        assertEquals(0, host.fixes.size());
    }
}
