/*
 * Tests collecting GNSS fingerprints into fpstore.db and uploading them. A fingerprint is kept
 * only when a GPS fix comes with a fresh Wi-Fi scan, at least a minute after and 200 m away from
 * the last one, with enough battery and learning allowed. Turning learning off empties the store.
 * An upload a week later also empties it, after which the server answers for the learned access
 * points.
 */
package com.nokia.odnp.tracking;

import static com.nokia.odnp.service.location.WifiFixTest.assertFix;
import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.nokia.odnp.example.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Needs the positioning server's stand-in (stubs/server/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    private final ServiceHost host = new ServiceHost();

    /** GNSS fingerprints in fpstore.db. */
    private static long stored() {
        String path = RuntimeEnvironment.getApplication().getDatabasePath("fpstore.db").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "gn");
        }
    }

    private void collecting(String... wifi) {
        host.bind();
        host.command(wifi);
        host.command("enable");
        // Fixes are taken 30 s after the collector starts.
        host.command("wait", "35");
    }

    /**
     * Injects a GPS fix at this latitude and longitude 10.1, then lets 5 s pass so it is handled
     * before stored() is read.
     */
    private void gps(double latitude) {
        host.command("gps", String.valueOf(latitude), "10.1", "10");
        host.command("wait", "5");
    }

    @Test
    public void gnssFixesAreCollectedByTimeDistanceBatteryAndSetting() {
        collecting("wifi", "0c:ab:00:00:07:01", "a", "-50", "0c:ab:00:00:07:02", "b", "-60");
        gps(45.10);
        assertEquals(1, stored());
        // Within a minute of the last one.
        gps(45.11);
        assertEquals(1, stored());
        // After this wait the minute has passed, so only distance can refuse the next fix: 45.1001
        // lies about 11 m north of 45.10.
        host.command("wait", "60");
        // Closer than 200 m to the last one.
        gps(45.1001);
        assertEquals(1, stored());
        // Moved on: other access points.
        host.command("wifi", "0c:ab:00:00:07:11", "c", "-50", "0c:ab:00:00:07:12", "d", "-60");
        gps(45.12);
        assertEquals(2, stored());
        // With a low battery no scan is made, and a fix without Wi-Fi or a cell is not kept.
        host.command("battery", "10");
        host.command("wait", "65");
        host.command("wifi", "0c:ab:00:00:07:21", "e", "-50", "0c:ab:00:00:07:22", "f", "-60");
        gps(45.13);
        assertEquals(2, stored());
        host.command("battery", "80");
        // Learning switched off clears the store and stops collecting.
        host.command("setting", "learning", "off");
        host.command("wait", "65");
        assertEquals(0, stored());
        host.command("wifi", "0c:ab:00:00:07:31", "g", "-50", "0c:ab:00:00:07:32", "h", "-60");
        gps(45.14);
        assertEquals(0, stored());
    }

    @Test
    public void uploadEmptiesTheStoreAndTeachesTheServer() {
        collecting("wifi", "0c:ab:00:00:08:01", "a", "-50", "0c:ab:00:00:08:02", "b", "-60", "0c:ab:00:00:08:03", "c", "-70");
        gps(45.20);
        assertEquals(1, stored());
        // A week later the upload is due on any home network; it leaves with the next exchange.
        host.command("clock", "605000");
        host.command("request", "20000");
        host.command("wait", "20");
        assertEquals(0, stored());
        // The server now places these access points at the uploaded fingerprint's position, 45.20
        // and 10.1.
        assertFix(host.fixes.get(0), 45.20, 10.1, "server", "wifi");
    }
}
