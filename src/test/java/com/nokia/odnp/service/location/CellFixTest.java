/*
 * Tests cell-based fixes end to end through ServiceHost commands. Wi-Fi is emptied, so only the
 * cell counts. Fixes are checked by position, source and type. host.exchanges counts traffic with
 * the positioning server, so a test can prove that an answer came from the cache.
 */
package com.nokia.odnp.service.location;

import static com.nokia.odnp.service.location.WifiFixTest.assertFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.odnp.example.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Needs the positioning server's stand-in (stubs/server/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class CellFixTest {
    private final ServiceHost host = new ServiceHost();

    /**
     * The radio state is set before enable, so the first round already sees only this cell. The 25
     * s wait passes the 20 s interval and covers the first fix.
     */
    private void tracking(String... cell) {
        host.bind();
        host.command("wifi", "none");
        host.command(cell);
        host.command("enable");
        host.command("request", "20000");
        host.command("wait", "25");
    }

    @Test
    public void geranAndUtranCellsFromTheServerThenFromTheCache() {
        tracking("cell", "geran", "00101", "100", "1001");
        assertFix(host.fixes.get(0), 45.002, 10.003, "server", "cell");
        host.command("cell", "utran", "00101", "2000", "2000001");
        host.command("wait", "30");
        assertFix(host.fixes.get(1), 45.01, 10.01, "server", "cell");
        host.command("cell", "geran", "00101", "100", "1001");
        // Snapshot of the exchange count: if it is unchanged at the end, the third fix was
        // answered locally.
        int exchanges = host.exchanges.get();
        // Without Wi-Fi results each round waits for the 10 s scan timeout.
        host.command("wait", "40");
        assertEquals(3, host.fixes.size());
        assertFix(host.fixes.get(2), 45.002, 10.003, "cached", "cell");
        assertEquals(exchanges, host.exchanges.get());
    }

    @Test
    public void lteCellIsLookedUpInTheBundledDatabaseOnly() {
        tracking("cell", "lte", "00101", "300", "3000001");
        // The LTE fix is answered from localcache.db, which must exist on disk after the first
        // round.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("localcache.db").exists());
        assertEquals(1, host.fixes.size());
        assertFix(host.fixes.get(0), 45.02, 9.99, "cached", "cell");
        // A cell that is not in the database gives none: LTE cells are not sent to the server.
        host.command("cell", "lte", "00101", "300", "3000003");
        host.command("wait", "40");
        assertEquals(1, host.fixes.size());
    }

    @Test
    public void unsolicitedScanIsRefreshedInTheBackgroundOnAFreeNetwork() {
        host.bind();
        host.command("network", "wifi");
        host.command("enable");
        host.command("wait", "31");
        // Taken after 31 s on a Wi-Fi network. The scan must then add exactly one exchange, and
        // the later request none, because its answer is already cached.
        int exchanges = host.exchanges.get();
        host.command("wifi", "0c:ab:00:00:00:03", "c", "-60", "0c:ab:00:00:00:04", "d", "-60");
        host.command("scan");
        host.command("wait", "10");
        assertEquals(exchanges + 1, host.exchanges.get());
        host.command("request", "20000");
        host.command("wait", "20");
        assertEquals(exchanges + 1, host.exchanges.get());
        assertFix(host.fixes.get(0), 45.0002, 10.0006, "cached", "wifi");
    }
}
