/*
 * Persists location measurements in an on-device SQLite database and offers three views over it: a
 * lookup that stores a request's Wi-Fi and cell data, a source that counts and iterates stored
 * measurements, and a sink that queues measurement IDs for deletion. MeasurementStore only
 * delegates to its nested DatabaseHelper. The helper owns the single SQLiteDatabase handle and a
 * map of precompiled statements, and both exist only between a successful open and release. A
 * measurement row in MSM links to Wi-Fi access point rows through LINK and owns its CELL rows;
 * trimming and purging remove MSM rows and then sweep unreferenced LINK, WAP and CELL rows in the
 * same transaction. Opening checks a codec-derived signature stored in INFO, rebuilding the schema
 * on mismatch and otherwise deleting VIP-priority rows.
 */
package com.nokia.odnp.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.nokia.odnp.cache.RequestManager.Priority;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.util.DbUtils;
import com.nokia.odnp.util.SecureCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class MeasurementStore
{
    /**
     * Owns the database connection and compiled statements; every public method here forwards to
     * it.
     */
    private final DatabaseHelper helper;

    /**
     * Only builds the helper; no database is opened until open is called, so isReady stays false
     * until then.
     */
    MeasurementStore(LocationServiceComponents locationService)
    {
        helper = new DatabaseHelper(locationService);
    }

    /**
     * Returns false when the database cannot be opened or a statement cannot be compiled; the
     * store then reports not ready.
     */
    boolean open()
    {
        return helper.open();
    }

    /**
     * Closes the compiled statements and the connection, so isReady turns false; a later open
     * compiles everything again.
     */
    void close()
    {
        helper.release();
    }

    /**
     * Gets a MeasurementSink for the measurement store.
     * @return MeasurementSink
     */
    public MeasurementSink getSink()
    {
        // Each call returns a fresh PendingUpdates with its own empty ID sets, so IDs queued on
        // one sink are not seen by another.
        return helper.newSink();
    }

    /**
     * Gets a MeasurementSource for the measurement store.
     * @return MeasurementSource
     */
    public MeasurementSource getSource()
    {
        // Each call builds a new anonymous source; each visitor it opens runs its own cursor over
        // MSM.
        return helper.newSource();
    }

    /**
     * Gets a MeasurementLookup for the measurement store.
     * @return MeasurementLookup
     */
    public MeasurementLookup getLookup()
    {
        // The returned lookup holds the helper lock for the whole check-then-store sequence.
        return helper.newLookup();
    }

    /**
     * Returns true if the measurement store is ready for use.
     * @return true if ready, false otherwise.
     */
    public final boolean isReady()
    {
        // True only after open has completed, including the signature check, and before close.
        return helper.isOpen();
    }

    /**
     * Reset the measurements store and remove all the recorded data.
     */
    public final void reset()
    {
        // Drops and recreates every table, discarding all rows and writing a fresh signature; the
        // compiled statements in the map are left as they are.
        helper.recreate();
    }

    /**
     * Measurement database helper.
     */
    static class DatabaseHelper extends SQLiteOpenHelper
    {
        /**
         * Feeds both the open helper version and the stored signature; changing it makes the next
         * open drop and rebuild all tables through onUpgrade or onDowngrade, losing stored data.
         */
        private static final int DATABASE_VERSION = 5;

        /** RC flag set for requests that ask for a Wi-Fi position. */
        private static final int FLAG_WIFI_REQUESTED = 1;
        /** RC flag set for requests that ask for a cell position. */
        private static final int FLAG_CELL_REQUESTED = 2;

        /**
         * Set by open and nulled by release; most helper methods check it for null before use.
         */
        private SQLiteDatabase database;
        /**
         * Compiled statements keyed by StatementKey, filled by open and closed and emptied by
         * release; lookups in this map assume open succeeded.
         */
        private final Map statements;

        /**
         * True only once open has compiled every statement and run purgeVip; cleared by release.
         */
        private boolean initialized;

        /**
         * Device codec used to compute the schema signature and to encode stored MAC strings and
         * cell data.
         */
        private final SecureCodec codec;
        private final LocationServiceComponents locationService;

        /**
         * Keys for the statements compiled in open; each key maps to exactly one SQL text.
         */
        enum StatementKey
        {
            InsertMeasurement, InsertWiFiAccessPoint, InsertLink, QueryWifiAccessPoint,
            DeleteDanglingWifiAccessPoints, DeleteMeasurementById, DeleteLinksByMeasurementId,
            DeleteLeastImportantMeasurements, DeleteDanglingLinks, CountMeasurementsAtPriorityOrHigher,
            DeleteDanglingCells, InsertCell
        }

        /**
         * The database file is activestore.db; the super constructor does not open it, and
         * getWritableDatabase in open does.
         */
        DatabaseHelper(LocationServiceComponents locationService)
        {
            super(locationService.getContext(), "activestore.db", null, DATABASE_VERSION);
            this.locationService = locationService;
            codec = this.locationService.getDeviceCodec();
            statements = new HashMap();
        }

        /**
         * Releases the statements and connection if the helper is collected without close having
         * been called.
         */
        @Override protected void finalize()
        {
            release();
        }

        /**
         * getWritableDatabase may first run onCreate, onUpgrade or onDowngrade. Statements must be
         * compiled before purgeVip because its cleanup calls deleteDanglingRows, which uses them.
         * Any SQLiteException, including one thrown on purgeVip's rebuild path, makes this return
         * false with initialized left false.
         */
        final boolean open()
        {
            boolean opened = true;

            try {
                database = getWritableDatabase();

                // TS is stamped by SQLite as whole seconds since the Unix epoch, not supplied by
                // the caller.
                statements.put(StatementKey.InsertMeasurement, database.compileStatement("insert into MSM (TS, PR, RC) values (strftime('%s', 'now'), ?, ?);"));
                statements.put(StatementKey.InsertWiFiAccessPoint, database.compileStatement("insert into WAP (HH, HL, DATA) values (?, ?, ?);"));
                statements.put(StatementKey.InsertLink, database.compileStatement("insert into LINK (MID, WID, RX) values (?, ?, ?);"));
                // Run with simpleQueryForLong, which throws SQLiteDoneException when no access
                // point matches; linkWifi relies on that to insert a new one.
                statements.put(StatementKey.QueryWifiAccessPoint, database.compileStatement("select ID from WAP where (HH = ? and HL = ?);"));
                statements.put(StatementKey.DeleteDanglingWifiAccessPoints, database.compileStatement("delete from WAP where ID not in (select distinct WID from LINK);"));
                statements.put(StatementKey.DeleteMeasurementById, database.compileStatement("delete from MSM where ID = ?;"));
                statements.put(StatementKey.DeleteLinksByMeasurementId, database.compileStatement("delete from LINK where MID = ?;"));
                // Deletes a bound percentage of rows chosen by descending PR, then ascending TS.
                // Example: with 7 rows and 30 bound, the limit is 7*30/100 = 2 under SQLite
                // integer division, so 2 rows are deleted.
                statements.put(StatementKey.DeleteLeastImportantMeasurements, database.compileStatement("delete from MSM where " +
                        "ID in (select ID from MSM order by PR desc, TS asc limit (select round((count(ID) * ?) / 100) from MSM));"));
                statements.put(StatementKey.DeleteDanglingLinks, database.compileStatement("delete from LINK where MID not in (select ID from MSM);"));
                // Counts rows whose PR weight is at or below the bound weight; the source treats a
                // zero count as empty.
                statements.put(StatementKey.CountMeasurementsAtPriorityOrHigher, database.compileStatement("select count(*) from MSM where PR <= ?;"));
                statements.put(StatementKey.DeleteDanglingCells, database.compileStatement("delete from CELL where MID not in (select distinct ID from MSM);"));
                statements.put(StatementKey.InsertCell, database.compileStatement("insert into CELL (MID, HID, DATA) values (?, ?, ?);"));

                // Validate the signature and remove VIP measurements.
                purgeVip();

                initialized = true;
            } catch (SQLiteException e) {
                opened = false;
            }

            return opened;
        }

        /**
         * Synchronized with the locked loaders, purges and store path, so a close cannot
         * interleave with them. A failing statement close is ignored so the remaining statements
         * and the connection still get closed.
         */
        final synchronized void release()
        {
            try {
                Iterator iterator = statements.values().iterator();
                while (iterator.hasNext()) {
                    SQLiteStatement statement = (SQLiteStatement) iterator.next();
                    try {
                        statement.close();
                    } catch (Exception e) {
                        // ignore..
                    }
                }
            } finally {
                // Runs even if iteration fails, so the map does not keep statements belonging to a
                // closed connection.
                statements.clear();

                if (database != null) {
                    database.close();
                    database = null;
                }

                initialized = false;
            }
        }

        final boolean isOpen()
        {
            return (initialized && (database != null));
        }

        /**
         * Callers must already hold a transaction so the sweep commits or rolls back together with
         * the delete that caused it.
         */
        private void deleteDanglingRows()
        {
            if (!database.inTransaction()) {
                throw new IllegalStateException("Not in transaction");
            }

            // remove any links that aren't referenced by a measurement
            SQLiteStatement statement = (SQLiteStatement) statements.get(StatementKey.DeleteDanglingLinks);
            // Links are swept first: the WAP sweep keys off LINK, so clearing dangling links first
            // lets their access points go in the same pass.
            statement.execute();

            // remove any WiFi APs that aren't referenced by a link
            statement = (SQLiteStatement) statements.get(StatementKey.DeleteDanglingWifiAccessPoints);
            statement.execute();

            // remove any cells that aren't referenced by a measurement
            statement = (SQLiteStatement) statements.get(StatementKey.DeleteDanglingCells);
            statement.execute();
        }

        /**
         * Called by the lookup after an insert hits the database size limit, to free space before
         * the retry. If a step throws, the transaction is not marked successful, endTransaction
         * rolls it back, and the exception propagates.
         */
        private void trimOldest()
        {
            try {
                database.beginTransaction();

                // remove the 30% of measurements with the lowest priority, oldest first
                SQLiteStatement statement = (SQLiteStatement) statements.get(StatementKey.DeleteLeastImportantMeasurements);
                statement.clearBindings();
                statement.bindLong(1, 30);

                statement.execute();

                // remove dangling references
                deleteDanglingRows();

                database.setTransactionSuccessful();
            }
            finally {
                try {
                    database.endTransaction();
                } catch (SQLiteException e) {
                    // ignore..
                }
            }
        }

        /**
         * True when the request carries any access point or cell not already stored under a
         * measurement whose PR weight is at or below the request's.
         */
        private boolean hasMissingReferences(RequestManager.Request request)
        {
            return (hasMissingWifi(request) || hasMissingCells(request));
        }

        private boolean hasMissingCells(RequestManager.Request request)
        {
            boolean missing = false;

            // Cells are compared only for cell requests. A null request or a closed database
            // reports nothing missing.
            if ((database != null) && (request != null) && request.isCellRequested()) {
                // Counts distinct stored HIDs matching the request's cell ids under measurements
                // at or below the request's weight with the cell bit set. Example: three records,
                // two of whose ids are stored, give count 2 < 3, so missing is true. Repeated ids
                // in the list keep the distinct count below the list size, so they always report
                // missing.
                List persistedRecords = request.getMeasurements().getCellEntries();

                if ((persistedRecords != null) && (!persistedRecords.isEmpty())) {
                    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

                    qb.setTables("MSM, CELL");
                    // The weight and, below, each record id are appended as numbers, so the query
                    // takes no bound arguments.
                    qb.appendWhere("PR<=" + request.getPriority().getWeight()
                            + " and MSM.ID=MID and (MSM.RC&2)=2");

                    StringBuilder sb = null;

                    // Builds an or-chain such as (HID=5) or (HID=9) that serves as the selection.
                    for (Iterator i = persistedRecords.iterator(); i.hasNext(); ) {
                        PersistedRecord record = (PersistedRecord) i.next();
                        if (sb == null) {
                            sb = new StringBuilder();
                        }
                        else {
                            sb.append(" or ");
                        }
                        sb.append("(HID=").append(record.getId()).append(")");
                    }

                    Cursor cursor = qb.query(database, new String[] {
                        "count (distinct CELL.HID)"
                    }, sb.toString(), null, null, null, null);

                    try {
                        if (cursor.moveToFirst()) {
                            long count = cursor.getLong(0);
                            missing = (count < persistedRecords.size());
                        }
                    }
                    finally {
                        cursor.close();
                    }
                }
            }

            return missing;
        }

        private boolean hasMissingWifi(RequestManager.Request request)
        {
            boolean missing = false;

            // Wi-Fi is compared only for wifi requests, the same case in which
            // storeMeasurement links Wi-Fi.
            if ((database != null) && (request != null) && request.isWifiRequested()) {
                // Same counting test as for cells, joining MSM to WAP through LINK at the
                // request's weight; no RC bit is tested here. Example: four samples whose four
                // access points are all linked give count 4, so missing is false.
                List samples = request.getMeasurements().getWifiEntries();

                if((samples != null) && (!samples.isEmpty())) {
                    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

                    queryBuilder.setTables("MSM, LINK, WAP");
                    queryBuilder.appendWhere("PR<=" + request.getPriority().getWeight() + " and MID=MSM.ID and WID=WAP.ID");

                    StringBuilder sb = null;

                    for (Iterator i = samples.iterator(); i.hasNext(); ) {
                        WifiSample sample = (WifiSample) i.next();
                        if (sb == null) {
                            sb = new StringBuilder();
                        }
                        else {
                            sb.append(" or ");
                        }
                        WifiSample.SampleKey key = sample.getKey();
                        // HH takes the low key half and HL the high half, the same assignment
                        // insertWifiAccessPoint and queryWifiAccessPointId use, so these terms
                        // match stored rows.
                        sb.append("(HH=").append(key.getKeyLow()).append(" and HL=").append(key.getKeyHigh()).append(")");
                    }

                    Cursor cursor = queryBuilder.query(
                        database, new String[] {"count (distinct WID)"}, sb.toString(), null, null, null, null
                    );

                    try {
                        if (cursor.moveToFirst()) {
                            long count = cursor.getLong(0);
                            missing = (count < samples.size());
                        }
                    }
                    finally {
                        cursor.close();
                    }
                }
            }

            return missing;
        }

        /**
         * Inserts one MSM row and its links in one transaction and returns the new ID. It returns
         * null when the database is closed, the request is null, the insert returns -1 or any link
         * step throws. Only SQLiteFullException escapes, after rollback, so the lookup can trim
         * and retry.
         */
        private Long storeMeasurement(RequestManager.Request request, SecureCodec codec)
        {
            Long id = null;

            if ((database != null) && (request != null)) {
                try {
                    database.beginTransaction();

                    long measurementId = insertMeasurement(request);
                    if (measurementId != -1L) {
                        // Wi-Fi requests store their cell records too; cell-only requests store
                        // cells alone, and a request with neither bit gets an MSM row with no
                        // links.
                        if (request.isWifiRequested()) {
                            linkWifi(measurementId, request.getMeasurements().getWifiEntries(), codec);
                            linkCells(measurementId, request.getMeasurements().getCellEntries(), codec);
                        }
                        else if (request.isCellRequested()) {
                            linkCells(measurementId, request.getMeasurements().getCellEntries(), codec);
                        }

                        id = measurementId;
                        // Reached only after every link step returned; otherwise endTransaction
                        // rolls back the MSM row as well.
                        database.setTransactionSuccessful();
                    }

                } catch (SQLiteFullException e) {
                    throw e;
                } catch (Exception e) {
                    // ignored..
                }
                finally {
                    try {
                        database.endTransaction();
                    } catch (SQLiteException e) {
                        // ignore..
                    }
                }
            }

            return id;
        }

        /**
         * Reuses an access point row when its key pair is already stored, else inserts one, then
         * links it to the measurement with the sample's rank. Any failure is thrown so
         * storeMeasurement abandons the whole transaction.
         */
        private void linkWifi(long measurementId, List samples, SecureCodec codec)
        {
            for (Iterator i = samples.iterator(); i.hasNext(); ) {
                WifiSample sample = (WifiSample) i.next();
                WifiSample.SampleKey key = sample.getKey();
                long wifiAccessPointID;
                try {
                    wifiAccessPointID = queryWifiAccessPointId(key);
                }
                catch (SQLiteDoneException e) {
                    wifiAccessPointID = insertWifiAccessPoint(key, codec);
                    if (wifiAccessPointID == -1L) {
                        // Rethrows the original no-row exception when the MAC could not be encoded
                        // or the row could not be inserted.
                        throw e;
                    }
                }

                long linkId = insertLink(measurementId, wifiAccessPointID, sample.getRank());
                if (linkId == -1L) {
                    // A failed link insert is turned into an exception so it takes the same
                    // rollback path.
                    throw new SQLiteDoneException();
                }
            }
        }

        /**
         * Null entries are skipped inside insertCell, so only non-null records produce CELL rows.
         */
        private void linkCells(long measurementId, List records, SecureCodec codec)
        {
            for (Iterator i = records.iterator(); i.hasNext(); ) {
                PersistedRecord record = (PersistedRecord) i.next();
                insertCell(measurementId, record, codec);
            }
        }

        private long queryWifiAccessPointId(WifiSample.SampleKey key)
        {
            SQLiteStatement statement = (SQLiteStatement) statements.get(StatementKey.QueryWifiAccessPoint);
            statement.clearBindings();
            statement.bindLong(1, key.getKeyLow());
            statement.bindLong(2, key.getKeyHigh());

            return statement.simpleQueryForLong();
        }

        /**
         * Returns the new MSM row ID from executeInsert; storeMeasurement treats -1 as failure and
         * stores no links.
         */
        private long insertMeasurement(RequestManager.Request request)
        {
            SQLiteStatement statement = (SQLiteStatement) statements.get(StatementKey.InsertMeasurement);
            statement.clearBindings();
            statement.bindLong(1, request.getPriority().getWeight());
            // Example: a request that asks for both Wi-Fi and cell gets RC 3. hasMissingCells and
            // loadCells test bit 2; loadWifi tests bit 1.
            long requestCode = 0 |
                (request.isWifiRequested() ? FLAG_WIFI_REQUESTED : 0) |
                (request.isCellRequested() ? FLAG_CELL_REQUESTED : 0);
            statement.bindLong(2, requestCode);

            return statement.executeInsert();
        }

        /**
         * Stores the key pair plus the MAC string encoded through the codec; returns -1 without
         * inserting when encoding yields null.
         */
        private long insertWifiAccessPoint(WifiSample.SampleKey key, SecureCodec codec)
        {
            SQLiteStatement statement = (SQLiteStatement) statements.get(StatementKey.InsertWiFiAccessPoint);
            statement.clearBindings();
            statement.bindLong(1, key.getKeyLow());
            statement.bindLong(2, key.getKeyHigh());

            long rowId = -1L;

            byte[] buffer = encodeString(key.getMacAddress(), codec);
            if (buffer != null) {
                statement.bindBlob(3, buffer);
                rowId = statement.executeInsert();
            }

            return rowId;
        }

        private long insertLink(long measurementId, long accessPointId, long rank)
        {
            SQLiteStatement statement = (SQLiteStatement) statements.get(StatementKey.InsertLink);
            statement.clearBindings();
            statement.bindLong(1, measurementId);
            statement.bindLong(2, accessPointId);

            // Integer.MAX_VALUE marks an unknown rank and is stored as NULL; loadWifi turns NULL
            // back into a null rank.
            if (rank == Integer.MAX_VALUE) {
                statement.bindNull(3);
            }
            else {
                statement.bindLong(3, rank);
            }

            return statement.executeInsert();
        }

        /**
         * Returns 0 and inserts nothing for a null record; a null serialized measurement is stored
         * as NULL DATA.
         */
        private long insertCell(long measurementId, PersistedRecord record, SecureCodec codec)
        {
            long rowId = 0;

            if (record != null) {
                SQLiteStatement statement = (SQLiteStatement) statements.get(StatementKey.InsertCell);
                statement.clearBindings();
                statement.bindLong(1, measurementId);
                statement.bindLong(2, record.getId());

                byte[] buffer = PersistedRecord.serialize(record.getMeasurement(), codec);

                if (buffer == null) {
                    statement.bindNull(3);
                }
                else {
                    statement.bindBlob(3, buffer);
                }

                rowId = statement.executeInsert();
            }

            return rowId;
        }

        /**
         * Loads both link kinds for one ID and restores the requested flags from RC into a new
         * MeasurementSet. Any exception, such as from a closed database, yields null rather than a
         * partial set.
         */
        private MeasurementSet loadMeasurement(long id, SecureCodec codec)
        {
            MeasurementSet measurement = null;

            try {
                List wifiEntries = new ArrayList();
                boolean wifiRequested = loadWifi(id, wifiEntries, codec);

                List cellEntries = new ArrayList();
                boolean cellRequested = loadCells(id, cellEntries, codec);

                measurement = MeasurementSet.of(id, wifiEntries, cellEntries);
                if (wifiRequested){
                    measurement.markWifiRequested();
                }

                if (cellRequested) {
                    measurement.markCellRequested();
                }
            } catch (Exception e) {
            }

            return measurement;
        }

        /**
         * Clears the list, then adds one WifiSample per linked access point whose DATA decodes;
         * rows that fail to decode are skipped. Returns whether the stored RC has the Wi-Fi bit.
         */
        boolean loadWifi(long id, List wifiEntries, SecureCodec codec) {
            wifiEntries.clear();
            
            boolean wifiRequested = false;
            
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

            queryBuilder.setTables("MSM, LINK, WAP");

            Cursor cursor = queryBuilder.query(database, new String[] {
                "RX", "DATA", "RC"
            }, "MID=? and WID=WAP.ID and MID=MSM.ID", new String[]{String.valueOf(id)}, null, null, null);

            Integer requestCode = null;

            try {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    String macAddress = decodeString(cursor.getBlob(1), codec);
                    if (macAddress != null) {
                        Integer rank = (!cursor.isNull(0)) ? cursor.getInt(0) : null;
                        if (requestCode == null) {
                            requestCode = cursor.getInt(2);
                        }
                        
                        wifiEntries.add(new WifiSample(codec, macAddress, rank));
                    }
                    cursor.moveToNext();
                }

                // Every row joins the same MSM row, so the RC read from the first decodable row
                // stands for all. The result is true only when the Wi-Fi bit is set; with no
                // decodable rows it is false.
                if ((requestCode == null) || ((requestCode & FLAG_WIFI_REQUESTED) == 0) ) {
                    wifiRequested = false;
                } else {
                    wifiRequested = true;
                }
            } finally {
                cursor.close();
            }
            
            return wifiRequested;
        }

        /**
         * Unlike loadWifi, adds every CELL row, handing its DATA to deserialize without a decode
         * check; the returned flag reflects the cell bit of RC.
         */
        boolean loadCells(long id, List cellEntries, SecureCodec codec) {
            cellEntries.clear();
            
            boolean cellRequested = false;
            
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

            queryBuilder.setTables("CELL, MSM");

            Cursor cursor = queryBuilder.query(database, new String[] {
                "DATA", "RC"
            }, "MID=? and MID=MSM.ID", new String[]{String.valueOf(id)}, null, null, null);

            Integer requestCode = null;
            
            try {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    byte[] bytes = cursor.getBlob(0);

                    cellEntries.add(new PersistedRecord(codec, PersistedRecord.deserialize(bytes, codec)));
                    
                    if (requestCode == null) {
                        requestCode = cursor.getInt(1);
                    }

                    cursor.moveToNext();
                }
                
                // The result is true only when the cell bit is set; with no cell rows it is
                // false.
                if ((requestCode == null) || ((requestCode & FLAG_CELL_REQUESTED) == 0) ) {
                    cellRequested = false;
                } else {
                    cellRequested = true;
                }
            } finally {
                cursor.close();
            }

            return cellRequested;
        }

        /**
         * Locked entry point used by the source and the visitor; holding the lock keeps release
         * from closing the database mid-load.
         */
        private synchronized MeasurementSet loadMeasurement(Long id, SecureCodec codec)
        {
            if (id == null) {
                throw new IllegalArgumentException("id is null");
            }

            return loadMeasurement(id.longValue(), codec);
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
        {
            // T is inferred as RuntimeException at each call site, so the compiler accepts it; the
            // cast is erased and the original exception is thrown unchanged. The caller's throw
            // keyword only satisfies flow analysis.
            throw (T) thrown;
        }

        /**
         * Reads one UTF string from the codec-decoded bytes; any failure returns null, which
         * loadWifi uses to skip a row.
         */
        private String decodeString(byte[] bytes, SecureCodec codec)
        {
            String string = null;

            try {
                final StringBuilder builder = new StringBuilder();

                SecureCodec.ReadAction reader = new SecureCodec.ReadAction()
                {
                    public void read(DataInputStream stream)
                    {
                        try {
                            builder.append(stream.readUTF());
                        } catch (IOException e) {
                            throw rethrowUnchecked(e);
                        }
                    }
                };

                codec.deserialize(bytes, reader);
                string = builder.toString();
            } catch (Exception e) {
            }
            
            return string;
        }
        
        /**
         * Writes the value as one UTF string through the codec; any failure returns null, and
         * insertWifiAccessPoint then skips the insert.
         */
        private byte[] encodeString(final String value, SecureCodec codec)
        {
            byte[] bytes = null;

            try {
                SecureCodec.WriteAction writer = new SecureCodec.WriteAction() {
                    public void write(DataOutputStream stream)
                    {
                        try {
                          stream.writeUTF(value);
                        } catch (IOException e) {
                            throw rethrowUnchecked(e);
                        }
                    }
                };

                bytes = codec.serialize(writer);
                
            } catch (Exception ex) {
            }

            return (bytes);
        }

        /**
         * A stored signature that differs from the one computed from the current codec and version
         * triggers a full rebuild, dropping everything. Otherwise rows at or below the Vip weight
         * are deleted with their links; failures roll the transaction back silently.
         */
        private synchronized void purgeVip()
        {
            if (!isSignatureValid()) {
                recreate();
            }
            else {
                try {
                    database.beginTransaction();

                    // Links are deleted first because their subquery needs the MSM rows still
                    // present.
                    database.execSQL("delete from LINK where MID in " +
                            "(select ID from MSM where PR <= " + Priority.Vip.getWeight() + ");");

                    database.execSQL("delete from MSM where PR <= " + Priority.Vip.getWeight() + ";");

                    // Secondary cleanup
                    deleteDanglingRows();

                    database.setTransactionSuccessful();

                } catch (Exception e) {
                } finally {
                    try {
                        database.endTransaction();
                    } catch (SQLiteException e) {
                    }
                }
            }
        }

        /**
         * Deletes only the listed IDs whose PR weight is at or below the cutoff, so a queued ID
         * stored at a larger weight survives. Any error, including a bad ID element, rolls back
         * and is swallowed.
         */
        private synchronized void purgeByIds(Collection ids, Priority cutoffPriority)
        {
            if (database != null) {
                try {
                    String idList = joinIds(ids);

                    // Example: IDs 4 and 9 with the Low cutoff give a condition of PR at or below
                    // Low's weight and ID in (4,9).
                    String condition = "PR <= "+cutoffPriority.getWeight() + " and ID in (" + idList+ ")";

                    database.beginTransaction();
                    database.execSQL("delete from LINK where MID in (select ID from MSM where " + condition + ");");
                    database.execSQL("delete from MSM where " + condition + ";");

                    deleteDanglingRows();

                    database.setTransactionSuccessful();
                }
                catch (Exception e) {
                }
                finally {
                    try {
                        database.endTransaction();
                    }
                    catch (SQLiteException e) {
                    }
                }
            }
        }

        /**
         * Joins the IDs with commas, giving 4,9 for IDs 4 and 9; an empty collection gives an
         * empty string. Non-Long elements make the cast throw ClassCastException.
         */
        private String joinIds(Collection ids)
        {
            StringBuilder buff = null;

            for (Iterator i = ids.iterator(); i.hasNext(); ){
                if (buff == null) {
                    buff = new StringBuilder();
                }
                else {
                    buff.append(",");
                }

                Long id = (Long) i.next();
                buff.append(id);
            }

            return ((buff == null) ? new String() : buff.toString());
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Runs only when the file is first created, and also writes the signature so a new
            // database passes the check in open.
            createSchema(db);
        }

        /**
         * The limit holds per connection, so it is set on every open. Once the 1 MB limit is
         * reached, inserts fail with SQLiteFullException, which drives the trim-and-retry loop in
         * the lookup.
         */
        @Override
        public void onOpen(SQLiteDatabase db)
        {
            // Limit the database to 1 MB.
            db.setMaximumSize(1048576);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Any version change discards all stored measurements and rebuilds the schema with a
            // fresh signature.
            dropTables(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            dropTables(db);
        }

        private void createSchema(SQLiteDatabase db)
        {
            // INFO must exist before storeSignature writes its row, so tables are created first.
            createTables(db);
            createIndexes(db);
            storeSignature(db);
        }

        private void createTables(SQLiteDatabase db)
        {
            db.execSQL("create table MSM (" +
                       "ID integer primary key autoincrement, " +
                       "TS integer, " +
                       "PR integer, " +
                       "RC integer" +
                       ");");

            // HH and HL hold the two halves of an access point key; DATA holds the codec-encoded
            // MAC string.
            db.execSQL("create table WAP (" +
                       "ID integer primary key autoincrement, " +
                       "HH integer, " +
                       "HL integer, " +
                       "DATA blob" +
                       ");");

            // RX holds the sample rank, or NULL when unknown.
            db.execSQL("create table LINK (" +
                       "MID integer, " +
                       "WID integer, " +
                       "RX integer" +
                       ");");

            db.execSQL("create table CELL (" +
                       "MID integer, " +
                       "HID integer, " +
                       "DATA blob" +
                       ");");

            // Holds the schema signature in row 1.
            db.execSQL("create table INFO (" +
                       "ID integer primary key, " +
                       "DATA blob" +
                       ");");
        }

        private void createIndexes(SQLiteDatabase db)
        {
            // Unique (MID, WID) lets a measurement link a given access point only once; the
            // matching index on CELL does the same per HID.
            db.execSQL("create unique index iMIDWID on LINK (MID, WID);");
            db.execSQL("create index iTSPR on MSM (TS, PR);");
            // Uniqueness on (HH, HL) lets queryWifiAccessPointId find at most one row per key.
            db.execSQL("create unique index iHHHL on WAP (HH, HL);");
            db.execSQL("create unique index iMIDHID on CELL (MID, HID);");
        }

        private void dropTables(SQLiteDatabase db)
        {
            db.execSQL("drop table if exists LINK;");
            db.execSQL("drop table if exists MSM;");
            db.execSQL("drop table if exists WAP;");
            db.execSQL("drop table if exists CELL;");
            db.execSQL("drop table if exists INFO;");

            createSchema(db);
        }

        /**
         * Drops and rebuilds the schema on a connection from the open helper. That connection is
         * closed afterwards only when it differs from the one held in database, as when reset runs
         * while the store is closed.
         */
        private synchronized void recreate()
        {
            SQLiteDatabase db = getWritableDatabase();

            dropTables(db);

            if (!db.equals(database)) {
                db.close();
            }
        }

        /**
         * Compares the key computed from the codec and version with the blob stored in INFO; a
         * missing row or read error gives a null stored value.
         */
        public synchronized boolean isSignatureValid()
        {
            byte[] signature = DbUtils.computeKey(codec, "asdb", DATABASE_VERSION);
            return DbUtils.bytesEqual(signature, readSignature());
        }

        private void storeSignature(SQLiteDatabase db)
        {
            // insert or replace keeps INFO to a single row with ID 1.
            SQLiteStatement st = db.compileStatement("insert or replace into INFO (ID, DATA) values (1, ?)");

            try {
                st.bindBlob(1, DbUtils.computeKey(codec, "asdb", DATABASE_VERSION));
                st.executeInsert();

            } finally {
                st.close();
            }
        }

        /**
         * Reads only the first INFO row; any query error returns null.
         */
        private byte[] readSignature()
        {
            byte[] signature = null;
            Cursor c = null;

            try {
                c = database.query("INFO", new String[] {"DATA"}, null, null, null, null, null);
                if (c.moveToFirst()) {
                    signature = c.getBlob(0);
                }

            } catch (Exception e) {

            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return (signature);
        }

        /**
         * Create a new PendingUpdates.
         * @return PendingUpdates new PendingUpdates.
         */
        MeasurementSink newSink()
        {
            return new PendingUpdates();
        }

        /**
         * Get a new MeasurementSource.
         * @return MeasurementSource New MeasurementSource.
         */
        MeasurementSource newSource()
        {
            return new MeasurementSource()
            {
                // Swallows the IllegalArgumentException for a null id along with load errors,
                // returning null.
                public MeasurementSet loadMeasurement(Long id)
                {
                    MeasurementSet measurement = null;

                    try {
                        measurement = DatabaseHelper.this.loadMeasurement(id, codec);
                    } catch (Exception e) {
                    }

                    return measurement;
                }

                public boolean isEmpty()
                {
                    // Empty means no row has a PR weight at or below Low's.
                    return hasNoMeasurementsAtOrAbove(Priority.Low);
                }

                public boolean hasNoMeasurementsAtOrAbove(Priority priority)
                {
                    boolean hasNoMeasurements = true;

                    // The lock keeps another thread from rebinding the shared statement between
                    // bind and query; a closed database reports empty.
                    synchronized (DatabaseHelper.this) {
                        if (database != null) {
                            SQLiteStatement statement = (SQLiteStatement)
                                    statements.get(StatementKey.CountMeasurementsAtPriorityOrHigher);

                            statement.clearBindings();
                            statement.bindLong(1, priority.getWeight());

                            hasNoMeasurements = (statement.simpleQueryForLong() == 0);
                        }
                    }

                    return hasNoMeasurements;
                }

                public MeasurementIterator openVisitor()
                {
                    // Each call opens a new cursor that stays open until the caller closes the
                    // visitor.
                    return new PriorityVisitor();
                }
            };
        }

        MeasurementLookup newLookup()
        {
            return new MeasurementLookup() {

                public Long storeMeasurement(RequestManager.Request request)
                {
                    Long id = null;

                    // The check and the insert run under one lock so no purge or other store can
                    // land between them.
                    synchronized(DatabaseHelper.this) {
                        // Nothing new to store: only High priority requests with a listener are kept, as VIP.
                        if (!hasMissingReferences(request)) {
                            // A request with nothing new is stored only when it is High priority
                            // with a listener; its priority is then changed to Vip on the request
                            // object itself, and purgeVip deletes such rows on the next open.
                            if ((request.getPriority() != Priority.High) || (request.getListener() == null)) {
                                return id;
                            }

                            request.setPriority(Priority.Vip);
                        }

                        // At most three attempts; each SQLiteFullException trims 30 percent of
                        // rows and retries, while any normal return, null included, ends the loop.
                        // If all three attempts fail, null is returned.
                        for (int i = 0; i < 3; i++) {
                            try {
                                id = DatabaseHelper.this.storeMeasurement(request, codec);
                                break;
                            }
                            catch (SQLiteFullException e) {
                                trimOldest();
                            }
                        }
                    }

                    return id;
                }
            };
        }

        /**
         * Collects IDs per priority until flush; nothing touches the database before then.
         */
        class PendingUpdates implements MeasurementSink
        {
            /** Set of measurement IDs to remove at next flush. */
            private Set lowIds = new HashSet();
            /**
             * VIP IDs queued for removal; a set, so repeated IDs collapse.
             */
            private Set vipIds = new HashSet();

            /**
             * Adds a VIP measurement ID  into the list of IDs that will be
             * removed at next flush.
             * @param id Measurement ID.
             */
            public void addVip(Long id)
            {
                vipIds.add(id);
            }

            /**
             * Adds a Low priority measurement ID into the list of IDs that will
             * be removed at next flush.
             * @param id Measurement ID.
             */
            public void addLow(Long id)
            {
                lowIds.add(id);
            }

            /**
             * Flushes non-submitted: removes VIP and Low priority IDs.
             */
            public boolean flush()
            {
                // VIP IDs are purged with the Vip cutoff and Low IDs with the Low cutoff; each set
                // is cleared after its purge whether or not it succeeded, since purgeByIds
                // swallows errors.
                if (vipIds.size() > 0) {
                    purgeByIds(vipIds, Priority.Vip);
                    vipIds.clear();
                }

                if (lowIds.size() > 0) {
                    purgeByIds(lowIds, Priority.Low);
                    lowIds.clear();
                }

                return true;
            }
        }

        /**
         * Iterates over the measurements ordered by priority and time and
         * returns each as a MeasurementSet by loading the raw-data for its ID.
         */
        class PriorityVisitor extends MeasurementVisitor
        {
            /**
             * Only ID is selected, so the base class finds no PR or TS column and leaves priority
             * and timestamp unset on loaded sets.
             */
            protected String[] columns()
            {
                return new String[] {
                    "ID"
                };
            }

            protected String orderBy()
            {
                // Smallest PR weight first, newest TS first within one weight.
                return "PR ASC, TS DESC";
            }
        }

        /**
         * Measurement iterator.
         */
        abstract class MeasurementVisitor implements MeasurementIterator
        {
            /**
             * Fetched once per visitor from the service and used for every load it performs.
             */
            final SecureCodec codec;

            private final Cursor cursor;
            private final int idColumn;
            private final int priorityColumn;
            private final int timestampColumn;

            /**
             * The cursor is opened here, so columns, selection, selectionArgs and orderBy run
             * before subclass constructors do; overrides must not depend on subclass fields.
             */
            MeasurementVisitor()
            {
                codec = locationService.getDeviceCodec();
                cursor = queryCursor();
                // Positions on the first row; an empty result leaves isAfterLast true, so hasNext
                // is false at once.
                cursor.moveToFirst();

                idColumn = cursor.getColumnIndex("ID");
                if (idColumn == -1) {
                    // ID is required because every step loads by it.
                    throw new RuntimeException("No ID column in visitor cursor");
                }
                // PR and TS are optional; -1 means the subclass did not select that column.
                priorityColumn = cursor.getColumnIndex("PR");
                timestampColumn = cursor.getColumnIndex("TS");
            }

            private Cursor queryCursor()
            {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("MSM");

                return builder.query(database, columns(), selection(), selectionArgs(), null, null, orderBy());
            }

            public boolean hasNext()
            {
                return (!cursor.isAfterLast());
            }

            public MeasurementSet nextMeasurement()
            {
                if (!hasNext()) {
                    throw new NoSuchElementException("No more elements in VisitorIterator");
                }

                // A failed load yields null, but the cursor still advances, so iteration continues
                // past that row.
                MeasurementSet measurement = DatabaseHelper.this.loadMeasurement(Long.valueOf(cursor.getLong(idColumn)), codec);

                if (measurement != null) {
                    if (priorityColumn != -1) {
                        measurement.setPriority(priorityFromValue(cursor.getInt(priorityColumn)));
                    }
                    if (timestampColumn != -1) {
                        measurement.setTimestamp(cursor.getLong(timestampColumn));
                    }
                }

                cursor.moveToNext();
                return measurement;
            }

            public Object next()
            {
                return nextMeasurement();
            }

            public void close()
            {
                // Must be called by the holder; the cursor is not closed when iteration runs out.
                cursor.close();
            }

            /**
             * Removal is not supported and the call does nothing.
             */
            public void remove()
            {
            }

            protected String[] columns()
            {
                // A null projection selects every MSM column.
                return null;
            }

            protected String selection()
            {
                return null;
            }

            protected String[] selectionArgs()
            {
                return null;
            }

            protected String orderBy()
            {
                return null;
            }

            /**
             * Maps a stored weight back to the first Priority with that weight; an unknown weight
             * gives null.
             */
            private Priority priorityFromValue(int value)
            {
                Priority result = null;
                Priority[] values = Priority.values();

                for (int i = 0, n = values.length; i < n; i++) {
                    Priority priority = values[i];
                    if (priority.getWeight() == value) {
                        result = priority;
                        break;
                    }
                }

                return result;
            }
        }
    }

    /**
     * next returns the MeasurementSet objects built by the visitor, and close releases its cursor,
     * which the caller must do when finished.
     */
    public interface MeasurementIterator extends Iterator {

        /**
         * Closes the iterator and frees underlying resources.
         */
        void close();
    }

    /**
     * Interface MeasurementSource
     */
    public interface MeasurementSource {

        /**
         * Loads the raw-data for given ID.
         * @param id Measurement ID.
         * @return MeasurementSet Loaded raw-data for given ID.
         */
        MeasurementSet loadMeasurement(Long id);

        /**
         * Checks whether no measurements of Low or higher priority are stored.
         * @return true if none are stored.
         */
        boolean isEmpty();

        /**
         * Opens the MeasurementSource iterator.
         * @return MeasurementIterator
         */
        MeasurementIterator openVisitor();
    }

    /**
     * Interface MeasurementSink
     */
    public static interface MeasurementSink
    {
        /**
          * Adds a VIP measurement ID  into the list of IDs that will be
          * removed at next flush.
          * @param id Measurement ID.
          */
        void addVip(Long id);

        /**
         * Flushes non-submitted: removes VIP and Low priority IDs.
         */
        boolean flush();

        /**
          * Adds a Low priority measurement ID into the list of IDs that will
          * be removed at next flush.
          * @param id Measurement ID.
          */
        void addLow(Long id);
    }

    /**
     * Interface MeasurementLookup
     */
    public interface MeasurementLookup
    {
        /**
         * Stores a measurement in persistent storage and returns a Long
         * representing the id of stored measurement.
         * @param request A collected request.
         * @return The Long representing the id of stored measurement
         */
        Long storeMeasurement(RequestManager.Request request);
    }
}
