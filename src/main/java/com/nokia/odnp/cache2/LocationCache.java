/*
 * Local cache of wifi and cell positions backed by a CacheStore. open creates the store and starts
 * the cell lookup, and queries return an empty LookupResult while the store is closed. Writes
 * arrive through the listener from getListener: each WriteSession gathers entries from onFixes and
 * flushes them in onBatchEnd in one transaction. Stored wifi positions are blended with new ones
 * by updateEntry. Queries and the flush both synchronize on the LocationCache instance, so a query
 * never sees half a batch.
 */
package com.nokia.odnp.cache2;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.location.Location;

import com.nokia.odnp.cache4.NetworkLocationProvider;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.util.CellIdentity;
import com.nokia.odnp.util.LteCellIdentity;
import com.nokia.odnp.util.SecureCodec;
import com.nokia.odnp.util.WifiAccessPoint;
import com.nokia.odnp.xml.positioning.PositionResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LocationCache implements FixSource {

    private final Context context;
    private final NetworkLocationProvider cellLookup;
    private CacheStore database;
    private final LocationServiceComponents source;
    private final SecureCodec codec;

    /**
     * Each call returns a new session with its own pending maps, so sessions never share unflushed
     * entries.
     */
    @Override
    public FixSource.Listener getListener() {
        return new WriteSession(source.getDeviceCodec());
    }

    /**
     * No store exists until open succeeds, so isOpen is false right after construction.
     */
    public LocationCache(Context context, LocationServiceComponents source) {
        this.context = context;
        this.cellLookup = new NetworkLocationProvider(source);
        this.database = null;
        this.source = source;
        this.codec = source.getDeviceCodec();
    }

    /**
     * Returns false when the store cannot be opened. The store then stays null, so isOpen is false
     * and every query returns an empty result. The cell lookup is started either way.
     */
    public boolean open() {
        boolean opened = false;
        try {
            this.database = new CacheStore(this.context, this.source.getDeviceCodec());
            this.database.open();
            opened = true;
        } catch(SQLException ex) {
            this.database = null;
        }
        this.cellLookup.start();
        // A store that fails its integrity check is wiped before use.
        if (this.database != null && !this.database.isIntegrityValid()) {
            this.purge();
        }
        return opened;
    }

    /**
     * Nulling the store means a second call only stops the cell lookup again.
     */
    public void close() {
        if (this.database != null) {
            this.database.close();
            this.database = null;
        }
        this.cellLookup.stop();
    }

    public boolean isOpen() {
        return this.database != null;
    }

    /**
     * Requires an open store, because the store is dereferenced without a null check.
     */
    public void purge() {
        this.database.recreateTables();
    }

    /**
     * Row counts come from counting wifi and cell items in the request before the store fills in
     * the statistics. Items of any other type are not counted.
     */
    public synchronized LookupResult queryWifi(List items) {
        LookupResult result = new LookupResult();
        if (this.isOpen()) {
            Counts counts = LocationCache.countMeasurements(items);
            result.wifi.setRowCount((int)counts.wifiCount);
            this.database.fillWifiStats(result.wifi, items, this.codec);
            result.cell.setRowCount((int)counts.cellCount);
            this.database.fillCellStats(result.cell, items, this.codec);
        }

        return result;
    }

    public synchronized LookupResult queryPositions(List items) {
        LookupResult result = new LookupResult();
        if (this.isOpen()) {
            // Outdated rows are expired before the lookups, so they cannot contribute to this
            // result.
            this.database.expireOutdated();
            Counts counts = LocationCache.countMeasurements(items);
            result.wifi.setRowCount((int)counts.wifiCount);
            result.cell.setRowCount((int)counts.cellCount);
            this.fillWifiResult(items, result.wifi);
            // LTE cells are located by the cell lookup; other cells by the first stored cell match.
            if (this.containsLte(items)) {
                this.cellLookup.fillLocation(items, result.cell);
            } else{
                this.fillCellResult(items, result.cell);
            }
        }

        return result;
    }

    /**
     * Only the first CellIdentity in the list decides. For example, [wifi, LTE, GSM] gives true,
     * [GSM, LTE] gives false, and a list with no cell gives false.
     */
    private boolean containsLte(List items) {
        for (Object item : items) {
            if (item instanceof CellIdentity) {
                return (item instanceof LteCellIdentity);
            }
        }
        return false;
    }

    /**
     * The match count is the number of stored fixes found, and LocationSolver.solve combines all
     * of them into one location.
     */
    private void fillWifiResult(List items, LookupResult.SideResult result) {
        List fixes = this.database.findWifis(items, this.codec);
        result.setMatchCount(fixes.size());
        Location location = LocationSolver.solve(fixes);
        result.updateFrom(location);
    }

    /**
     * The match count covers every stored cell fix, but only the first fix supplies the location.
     */
    private void fillCellResult(List items, LookupResult.SideResult result) {
        List fixes = this.database.findCells(items, this.codec);
        result.setMatchCount(fixes.size());
        Location location = LocationSolver.locationFromFirst(fixes);
        result.updateFrom(location);
    }

    /**
     * Closes the store and stops the lookup if the owner never called close.
     */
    @Override
    protected void finalize() throws Throwable {
        this.close();
        super.finalize();
    }

    /**
     * Returns true when the entry changed and should be written. A nearby fix is blended in as a
     * weighted running average. A distant fix replaces a stale entry. An entry without a position
     * takes the location outright. A null location changes nothing. For example, a stored count of
     * 3 at latitude 10.0 plus a fix at 10.004 within 500 m gives (10.0*3 + 10.004)/4 = 10.001, and
     * the count becomes 4.
     */
    private boolean updateEntry(IdFix entry, Location location) {
        boolean committed = false;
        if (entry.hasPosition()) {
            if (location != null) {
                float[] result = new float[1];
                Location.distanceBetween(entry.latitude, entry.longitude, location.getLatitude(), location.getLongitude(), result);
                // distanceBetween reports metres, so 500 m is the largest gap that counts as the
                // same place.
                if (result[0] <= 500.0f) {
                    double lon2 = entry.longitudeDistance(location.getLongitude());
                    entry.latitude = (entry.latitude * entry.updateCount + location.getLatitude()) / (entry.updateCount + 1);
                    entry.longitude = (lon2 + entry.longitude * entry.updateCount) / (entry.updateCount + 1);
                    entry.wrapLongitude();
                    // Accuracy is averaged with the same weights as latitude and longitude.
                    entry.accuracy = (float)((double)entry.accuracy * entry.updateCount + location.getAccuracy()) / (entry.updateCount + 1);
                    // Capping the count at 100 keeps each new fix's weight at no less than 1/101.
                    if (entry.updateCount < 100) {
                        // limit the weight of the already stored values
                        // old values have less effect over time
                        entry.updateCount = (short)(entry.updateCount+1);
                    }
                    entry.setTimeFrom(location);
                    committed = true;
                } else {
                    if (entry.getTime() < System.currentTimeMillis() - (28L * 24 * 60 * 60 * 1000)) {
                        // Older than 28 days: forget the stored position and take the new one.
                        entry.update(location);
                        committed = true;
                    } else {
                        // Obtained position is too different
                        // don't refresh the time and do not commit
                        committed = false;
                    }
                }
            }
        } else if (location != null) {
            entry.update(location);
            committed = true;
        }
        return committed;
    }

    /**
     * Items that are neither access points nor cells are ignored. For example, three access points
     * and one cell give wifiCount 3 and cellCount 1.
     */
    private static Counts countMeasurements(List items) {
        Counts result = new Counts();
        for (Object item : items) {
            if (item instanceof WifiAccessPoint) {
                result.wifiCount++;
            } else if (item instanceof CellIdentity) {
                result.cellCount++;
            }
        }
        return result;
    }

    /**
     * Collects entries from onFixes and writes them in one transaction in onBatchEnd. Repeated access
     * points in a session merge into one entry; a repeated cell id keeps the last entry.
     */
    private class WriteSession implements FixSource.Listener {

        /**
         * Keyed by MAC address string and holding IdFix entries, so repeated sightings of one
         * access point land on the same entry.
         */
        private final Map entriesByKey;
        /**
         * Keyed by the Long cell id from CellIdGenerator and holding IdentifiedEntry values.
         */
        private final Map cellEntriesById;
        private final SecureCodec codec;
        private Long pendingId;

        public WriteSession(SecureCodec codec) {
            this.codec = codec;
            this.entriesByKey = new HashMap();
            this.cellEntriesById = new HashMap();
        }

        @Override
        public void onFixes(List items, PositionResult result) {
            // Only successful results and server "position not found" results are recorded. The
            // location is used only when the result is reliable and otherwise stays null.
            if (result.getErrorCode() == PositionResult.ErrorCode.None || result.getErrorCode() == PositionResult.ErrorCode.Server_PositionNotFound) {
                Location location = null;
                if (result.isReliable()) {
                    location = result.getLocation();
                }
                // A wifi-type result updates access points with its location and skips cells. Any
                // other type records access points without a position and gives cells the
                // location.
                boolean updateWifis = result.getPositionType() == PositionResult.PositionType.Wifi;
                for (Object item : items) {
                    if (item instanceof WifiAccessPoint) {
                        if (updateWifis) {
                            this.updateWifi((WifiAccessPoint)item, location);
                        } else {
                            // record the access point without a position
                            this.updateWifi((WifiAccessPoint)item, null);
                        }
                    } else if (!updateWifis && item instanceof CellIdentity) {
                        this.updateCell((CellIdentity)item, location);
                    }
                }
            }
        }

        @Override
        public void onBatchEnd() {
            // The cache lock is held for the whole write. The finally block clears the session
            // even after an exception or after giving up, so the session can be reused for the
            // next batch.
            try {
                synchronized (LocationCache.this) {
                    int retries = 0;
                    while (true) {
                        try {
                            LocationCache.this.database.beginTransaction();
                            Iterator wifis = this.entriesByKey.values().iterator();
                            while (wifis.hasNext()) {
                                IdFix entry = (IdFix)wifis.next();
                                LocationCache.this.database.insertWifi(entry);
                            }
                            Iterator cells = this.cellEntriesById.values().iterator();
                            while (cells.hasNext()) {
                                IdentifiedEntry entry = (IdentifiedEntry)cells.next();
                                LocationCache.this.database.insertCell(entry);
                            }
                            LocationCache.this.database.setTransactionSuccessful();
                        } catch(SQLiteFullException ex) {
                            try {
                                LocationCache.this.database.endTransaction();
                            } catch(SQLiteException ignored) {
                            }
                            // free space and retry, at most three attempts
                            LocationCache.this.database.prune(this.entriesByKey.size());
                            retries++;
                            if (retries >= 3) {
                                return;
                            }
                            continue;
                        } catch(Throwable ex) {
                            try {
                                LocationCache.this.database.endTransaction();
                            } catch(SQLiteException ignored) {
                            }
                            throw ex;
                        }
                        // This end commits, because setTransactionSuccessful has already been
                        // called.
                        try {
                            LocationCache.this.database.endTransaction();
                        } catch(SQLiteException ignored) {
                        }
                        return;
                    }
                }
            } finally {
                this.entriesByKey.clear();
                this.cellEntriesById.clear();
                this.pendingId = null;
            }
        }

        /**
         * The first sighting in a session consults the store, and later sightings refresh the
         * entry already held by the session.
         */
        private void updateWifi(WifiAccessPoint wifi, Location location) {
            String macAddress = wifi.getMacAddress();
            IdFix entry = (IdFix)this.entriesByKey.get(macAddress);
            if (entry == null) {
                this.updateByKey(macAddress, location);
            } else {
                this.refreshEntry(entry, location);
            }
        }

        /**
         * Each sighting builds a fresh entry with count 1 and replaces any earlier entry for the
         * same id. The stored cell row is not read, so cell positions are not averaged.
         */
        private void updateCell(CellIdentity cell, Location location) {
            Long id = CellIdGenerator.computeId(this.codec, cell);
            if (id != null) {
                IdentifiedEntry entry = new IdentifiedEntry(this.codec, id.longValue(), 0L, (short)1, location);
                entry.setTimeFrom(location);
                this.cellEntriesById.put(id, entry);
            }
        }

        /**
         * The store lookup runs under the cache lock. An unknown MAC becomes a new IdFix keyed by
         * the codec hash of the MAC. A known entry with no location is not queued, so it is not
         * rewritten. A known entry with a location is queued even when updateEntry rejects the
         * fix.
         */
        private void updateByKey(String macAddress, Location location) {
            IdFix entry;
            synchronized (LocationCache.this) {
                entry = LocationCache.this.database.lookupWifi(macAddress, this.codec);
            }
            if (entry == null) {
                entry = new IdFix(this.codec, this.codec.computeHash(macAddress), 0L, (short)1, location);
                entry.setTimeFrom(location);
            } else if (location == null) {
                // a stored entry is left unchanged without a position
                return;
            } else {
                LocationCache.this.updateEntry(entry, location);
            }
            this.entriesByKey.put(macAddress, entry);
        }

        /**
         * Restoring the count means repeated sightings in one session add weight only once. For
         * example, a stored count of 4 becomes 5 at the first sighting and stays 5 after a second
         * sighting is averaged in.
         */
        private void refreshEntry(IdFix entry, Location location) {
            // an entry already touched in this session keeps its update count
            short updateCount = entry.updateCount;
            if (LocationCache.this.updateEntry(entry, location)) {
                entry.updateCount = updateCount;
            }
        }
    }

    /**
     * The counters are long but are cast to int when used as row counts.
     */
    public static class Counts {
        public long wifiCount;
        public long cellCount;

        public Counts() {
        }

        public Counts(long wifiCount, long cellCount) {
            this.wifiCount = wifiCount;
            this.cellCount = cellCount;
        }
    }
}
