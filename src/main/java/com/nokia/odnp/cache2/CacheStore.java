/*
 * Persists cached Wi-Fi and cell records in SQLite, each row holding a day number and an optional
 * serialized position. Wi-Fi rows are keyed by a two-part hash of the MAC address, and cell rows
 * by a derived cell id. open() must run before the insert, lookup and prune methods: it opens the
 * writable database and compiles the statements those methods reuse from the statements map.
 * Lookups build OR-joined WHERE clauses over the requested identifiers and turn cursor rows back
 * into IdFix or IdentifiedEntry objects. prune and expireOutdated bound the size by deleting
 * expired rows first and then the oldest ones, and a one-row info table stores a key derived from
 * the codec and schema version so it can be compared later.
 */
package com.nokia.odnp.cache2;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.nokia.odnp.util.CellIdentity;
import com.nokia.odnp.util.ComparableItem;
import com.nokia.odnp.util.DbUtils;
import com.nokia.odnp.util.LocationUtils;
import com.nokia.odnp.util.SecureCodec;
import com.nokia.odnp.util.WifiAccessPoint;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CacheStore {
    /**
     * Column order must match WifiColumn, because readWifi reads cursor columns by that enum's
     * ordinals.
     */
    private final static String[] wifiColumns = new String[] {"id_upper",
            "id_lower", "timestamp", "blob" };
    /**
     * Aggregates for fillStats, returned together in one row: how many rows match and the oldest
     * day among them.
     */
    private final static String[] statsColumns = new String[] {"COUNT(*)",
            "MIN(timestamp)"};
    /**
     * INSERT OR REPLACE overwrites any row with the same (id_upper, id_lower) primary key, so
     * inserting a known access point again refreshes its day and blob.
     */
    private final static String insertWifiSql = String.format(Locale.US,
            "INSERT OR REPLACE INTO %s (%s, %s, %s, %s) VALUES (?,?,?,?)",
            "cache", "id_upper", "id_lower",
            "timestamp", "blob");
    /**
     * Binds timestamp and blob first, then the two id halves that select the row.
     */
    private final static String updateWifiSql = String.format(Locale.US,
            "UPDATE %s SET %s = ?, %s = ? WHERE %s = ? AND %s = ?",
            "cache", "timestamp", "blob",
            "id_upper", "id_lower");
    /**
     * Ordinals 0 to 3 are the cursor column indexes for queries that use wifiColumns.
     */
    private enum WifiColumn {
        HmacUpper,
        HmacLower,
        Timestamp,
        Blob
    }
    /**
     * The leading Null entry shifts every ordinal by one, because SQLiteStatement bind indexes
     * start at 1: HmacUpper binds parameter 1 and Blob binds parameter 4.
     */
    private enum WifiBindColumn {
        Null,
        HmacUpper,
        HmacLower,
        Timestamp,
        Blob
    }
    /**
     * Must stay in the order of CellColumn, which readCell uses as cursor indexes.
     */
    private final static String[] cellColumns = new String[] { "cellid",
        "timestamp", "blob" };
    /**
     * Replaces any existing row with the same cellid primary key.
     */
    private final static String insertCellSql = String.format(Locale.US,
            "INSERT OR REPLACE INTO %s (%s, %s, %s) VALUES (?,?,?)",
            "cache_cell", "cellid", "timestamp", "blob");
    private enum CellColumn {
        Hcid,
        Timestamp,
        Blob
    }
    /**
     * Same one-based shift as WifiBindColumn, so Hcid binds parameter 1.
     */
    private enum CellBindColumn {
        Null,
        Hcid,
        Timestamp,
        Blob
    }

    /**
     * Compiled statements keyed by StatementKey; open() fills the map and close() closes them.
     * Each statement is reused, so every caller rebinds all of its parameters before executing.
     */
    private final Map statements;
    private CacheDbHelper helper;
    private SQLiteDatabase database;
    /**
     * Codec from which the integrity key stored in and checked against cache_info is derived.
     */
    private final SecureCodec idCodec;

    /**
     * No database is opened here; that waits for open().
     */
    public CacheStore(Context context, SecureCodec idCodec) {
        this.idCodec = idCodec;
        helper = new CacheDbHelper(context, this);
        statements = new HashMap();
    }

    /**
     * getWritableDatabase may run CacheDbHelper's create, upgrade or downgrade callbacks, which
     * call back into createTables and dropTables on this object before any statement is compiled.
     */
    public void open() {
        database = helper.getWritableDatabase();
        // Caps the database at 2097152 bytes (2 MiB); inserts fail once the cap is reached.
        database.setMaximumSize(2097152L);
        statements.put(StatementKey.InsertWifi, database.compileStatement(insertWifiSql));
        statements.put(StatementKey.InsertCell, database.compileStatement(insertCellSql));
        statements.put(StatementKey.UpdateWifi, database.compileStatement(updateWifiSql));
        // %<s reuses the previous argument, so the one table name fills both the outer DELETE and
        // the subquery. Parameter 1 is a cutoff day.
        statements.put(StatementKey.DeleteOutdatedKnownWifis, database.compileStatement(String.format(Locale.US,
                "DELETE FROM %s WHERE ROWID IN (SELECT ROWID FROM %<s WHERE timestamp<?)",
                WifiTable)));
        statements.put(StatementKey.DeleteOutdatedUnknownWifis,  database.compileStatement(String.format(Locale.US,
                "DELETE FROM %s WHERE ROWID IN (SELECT ROWID FROM %<s WHERE timestamp<? AND blob IS NULL)",
                WifiTable)));
        // Parameter 1 is a row count; ascending timestamp order removes the oldest days first, and
        // rows sharing a day go in no defined order.
        statements.put(StatementKey.DeleteOldestWifis,  database.compileStatement(String.format(Locale.US,
                "DELETE FROM %s WHERE ROWID IN (SELECT ROWID FROM %<s ORDER BY timestamp ASC LIMIT ?)",
                WifiTable)));
        statements.put(StatementKey.DeleteOutdatedKnownCells, database.compileStatement(String.format(Locale.US,
                "DELETE FROM %s WHERE ROWID IN (SELECT ROWID FROM %<s WHERE timestamp<?)",
                CellTable)));
        statements.put(StatementKey.DeleteOutdatedUnknownCells,  database.compileStatement(String.format(Locale.US,
                "DELETE FROM %s WHERE ROWID IN (SELECT ROWID FROM %<s WHERE timestamp<? AND blob IS NULL)",
                CellTable)));
        statements.put(StatementKey.DeleteOldestCells,  database.compileStatement(String.format(Locale.US,
                "DELETE FROM %s WHERE ROWID IN (SELECT ROWID FROM %<s ORDER BY timestamp ASC LIMIT ?)",
                CellTable)));
    }

    /**
     * Exceptions are swallowed, so close() never throws to its caller.
     */
    public void close() {
        try {
            helper.close();
            for (Object o : statements.values()) {
                SQLiteStatement stat = (SQLiteStatement) o;
                stat.close();
            }
        } catch (Exception e) { }
    }

    /**
     * Callers pair these as begin, setTransactionSuccessful, then end in a finally, as prune and
     * expireOutdated do; ending without the success mark rolls the work back.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * Binds both id halves, the day and the serialized position, then upserts. An entry without a
     * position serializes to null and is stored with a NULL blob, which the expiry statements
     * treat as unknown. SQLException reaches the caller; any other exception yields false, as does
     * an insert that returns -1.
     */
    public boolean insertWifi(IdFix entry) {
        boolean result = false;
        try {
            SQLiteStatement stat = (SQLiteStatement)
                    statements.get(StatementKey.InsertWifi);
            stat.bindLong(WifiBindColumn.HmacUpper.ordinal(), entry.idHigh);
            stat.bindLong(WifiBindColumn.HmacLower.ordinal(), entry.idLow);
            stat.bindLong(WifiBindColumn.Timestamp.ordinal(), entry.getDay());
            byte[] blob = entry.serialize();
            if (blob != null)
                stat.bindBlob(WifiBindColumn.Blob.ordinal(), blob);
            else
                stat.bindNull(WifiBindColumn.Blob.ordinal());
            result = stat.executeInsert() >= 0;
        }
        catch (SQLException e) { throw e; }
        catch (Exception e) { }
        return result;
    }

    /**
     * Same flow as insertWifi, keyed by the entry's cell key instead of two hash halves.
     */
    public boolean insertCell(IdentifiedEntry entry) {
        boolean result = false;
        try {
            SQLiteStatement stat = (SQLiteStatement)
                    statements.get(StatementKey.InsertCell);
            stat.bindLong(CellBindColumn.Hcid.ordinal(), entry.key);
            stat.bindLong(CellBindColumn.Timestamp.ordinal(), entry.getDay());
            byte[] blob = entry.serialize();
            if (blob != null)
                stat.bindBlob(CellBindColumn.Blob.ordinal(), blob);
            else
                stat.bindNull(CellBindColumn.Blob.ordinal());
            result = stat.executeInsert() >= 0;
        }
        catch (SQLException e) { throw e; }
        catch (Exception e) { }
        return result;
    }

    /**
     * Example: 1000 Wi-Fi rows and 200 cell rows give a default of 150 + 30 = 180. With
     * incomingCount = 100 the target becomes 400, so cells lose 200 * 400 / 1200 = 66 and
     * Wi-Fi loses 334. Multiplying before dividing keeps the integer split exact enough.
     */
    public void prune(long incomingCount) {
        // Both counts are read before anything is deleted, so the whole plan rests on the table
        // sizes at entry.
        long wifiCount = countWifi();
        long cellCount = countCells();
        long total = wifiCount + cellCount;

        if (total == 0)
            return; // DB is empty. Nothing to delete.

        // The default plan removes 15 percent of each table, rounded down; for example 19 rows
        // give 285 / 100 = 2.
        long wifiToDelete = 15 * wifiCount / 100;
        long cellToDelete = 15 * cellCount / 100;

        // Make room for the incoming records plus a fixed margin, split between the tables by their size
        if ((incomingCount + 300) > (wifiToDelete + cellToDelete)) {
            // This target replaces the default whenever the default would not free incoming plus
            // 300 rows. Cells get their proportional share rounded down and Wi-Fi takes the rest,
            // so the two counts always add up to the target.
            long target = incomingCount + 300;
            cellToDelete = cellCount * target / total;
            wifiToDelete = target - cellToDelete;
        }

        // Simple cases: empty the whole table
        if (wifiToDelete > 0 && wifiToDelete >= wifiCount) {
            resetWifiTable();
            wifiToDelete = 0;
        }
        if (cellToDelete > 0 && cellToDelete >= cellCount) {
            resetCellTable();
            cellToDelete = 0;
        }

        // Returning here also skips the expiry pass.
        if (wifiToDelete == 0 && cellToDelete == 0)
            return; // Nothing left to delete in either table

        // Expired records count towards the records to delete
        LocationCache.Counts counts = expireOutdated();
        // expireOutdated deletes at most once a day and otherwise returns zeros, so on most calls
        // the full counts fall to the oldest-row deletes. A count can drop to zero or below, and
        // the checks below then treat that table as done.
        wifiToDelete -= counts.wifiCount;
        cellToDelete -= counts.cellCount;

        if (wifiToDelete > 0 || cellToDelete > 0) {
            try {
                // Both oldest-row deletes share one transaction. An exception skips
                // setTransactionSuccessful and is swallowed, so endTransaction rolls back both
                // deletes and prune returns normally.
                beginTransaction();
                // Delete the oldest records out of both tables
                if (wifiToDelete > 0) {
                    SQLiteStatement del = (SQLiteStatement) statements.get(StatementKey.DeleteOldestWifis);
                    // The bound count is the LIMIT, so exactly that many of the oldest rows go, or
                    // all remaining rows if fewer exist.
                    del.bindLong(1, wifiToDelete);
                    del.execute();
                }
                if (cellToDelete > 0) {
                    SQLiteStatement del = (SQLiteStatement) statements.get(StatementKey.DeleteOldestCells);
                    del.bindLong(1, cellToDelete);
                    del.execute();
                }
                setTransactionSuccessful();
            }
            catch (Exception e) { }
            finally { endTransaction(); }
        }
    }

    /**
     * Wall-clock time of the last expiry run. It starts at 0, so the first call on each CacheStore
     * instance always runs.
     */
    private long lastExpiryMillis;

    /**
     * Returns how many rows each table lost, or zeros when less than a day has passed since the
     * last run.
     */
    public LocationCache.Counts expireOutdated() {
        LocationCache.Counts deleted = new LocationCache.Counts();
        long now = System.currentTimeMillis();
        // Expire records at most once a day
        if ((now - lastExpiryMillis) >= 86400000L) {
            // Set before the deletes, so a run that fails still waits a full day before the next
            // attempt.
            lastExpiryMillis = now;
            LocationCache.Counts before = new LocationCache.Counts(-1, -1);
            try {
                beginTransaction();
                before.wifiCount = countWifi();
                before.cellCount = countCells();
                // Records without a position expire after 7 days, the others after 42 days
                deleted.wifiCount = deleteOlderThan(604800000L, StatementKey.DeleteOutdatedUnknownWifis);
                deleted.wifiCount += deleteOlderThan(3628800000L, StatementKey.DeleteOutdatedKnownWifis);
                deleted.cellCount = deleteOlderThan(604800000L, StatementKey.DeleteOutdatedUnknownCells);
                deleted.cellCount += deleteOlderThan(3628800000L, StatementKey.DeleteOutdatedKnownCells);
                // An exception in any of the four deletes rolls all of them back and is swallowed.
                setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                endTransaction();
            }
        }
        return deleted;
    }

    /**
     * Turns now minus the given age into a day number, binds it as the cutoff and deletes rows
     * whose stored day is strictly below it, so rows from the cutoff day itself stay. Returns the
     * number of rows deleted.
     */
    private int deleteOlderThan(long timeBeforeNow, StatementKey key) {
        int cutoffDay = LocationUtils.millisToDays(System.currentTimeMillis() - timeBeforeNow);
        SQLiteStatement stat = (SQLiteStatement) statements.get(key);
        stat.bindLong(1, cutoffDay);
        return stat.executeUpdateDelete();
    }

    private enum QueryType {
        INFO, WIFI, CELL
    }

    /**
     * Builds one WHERE clause matching any listed access point: each contributes (id_upper=A AND
     * id_lower=B), and the terms are joined with OR. Items that are not WifiAccessPoint are
     * skipped, and null is returned when none remain, which callers treat as no query.
     */
    private SQLiteQueryBuilder buildWifiQuery(List ids, SecureCodec codec) {
        SQLiteQueryBuilder q = null;
        for (ComparableItem o : (List<ComparableItem>) ids) {
            if (o instanceof WifiAccessPoint) {
                if (q == null) {
                    q = new SQLiteQueryBuilder();
                    q.setTables(WifiTable);
                } else {
                    q.appendWhere(" OR ");
                }
                // The two relative get() calls advance the buffer, so the first one gives the
                // upper half and the second the lower half; swapping them would match the wrong
                // columns.
                LongBuffer hash = codec.computeHash(((WifiAccessPoint) o).getMacAddress());
                q.appendWhere("(id_upper=" + hash.get());
                q.appendWhere(" AND ");
                q.appendWhere("id_lower=" + hash.get() + ")");
            }
        }
        return q;
    }
    /**
     * Same OR-joined clause for cells, one cellid term per CellIdentity with ids from
     * CellIdGenerator. Other items are skipped, and null means no cells were given.
     */
    private SQLiteQueryBuilder buildCellQuery(List ids, SecureCodec codec) {
        SQLiteQueryBuilder q = null;
        for (ComparableItem o : (List<ComparableItem>) ids) {
            if (o instanceof CellIdentity) {
                if (q == null) {
                    q = new SQLiteQueryBuilder();
                    q.setTables(CellTable);
                } else {
                    q.appendWhere(" OR ");
                }
                q.appendWhere("cellid=" + CellIdGenerator.computeId(codec, (CellIdentity) o));
            }
        }
        return q;
    }

    /**
     * Hashes one MAC and reads the single row the primary key allows. Returns null when there is
     * no row or readWifi fails.
     */
    public IdFix lookupWifi(String mac, SecureCodec codec) {
        IdFix result = null;
        SQLiteQueryBuilder q = new SQLiteQueryBuilder();
        q.setTables(WifiTable);
        LongBuffer hash = codec.computeHash(mac);
        q.appendWhere("(id_upper=" + hash.get());
        q.appendWhere(" AND ");
        q.appendWhere("id_lower=" + hash.get() + ")");

        Cursor cur = q.query(database, wifiColumns, null, null, null, null, null);
        try {
            // On an empty cursor moveToFirst leaves the position after the last row, which the
            // isAfterLast check catches.
            cur.moveToFirst();
            if (!cur.isAfterLast()) {
                result = readWifi(cur, codec);
            }
        } finally {
            cur.close();
        }
        return result;
    }

    public List findWifis(List ids, SecureCodec codec) {
        return queryWithType(ids, QueryType.WIFI, codec);
    }

    public List findCells(List ids, SecureCodec codec) {
        return queryWithType(ids, QueryType.CELL, codec);
    }

    /**
     * An empty id list returns an empty list without touching the database. A list with no items
     * of the requested kind also ends empty, because fillList receives a null builder.
     */
    private List queryWithType(List ids, QueryType type, SecureCodec codec) {
        List result = new ArrayList();
        if (ids.size() > 0) {
            if (type == QueryType.WIFI) {
                fillList(buildWifiQuery(ids, codec), result, type, codec);
            } else if (type == QueryType.CELL) {
                fillList(buildCellQuery(ids, codec), result, type, codec);
            }
        }
        return result;
    }

    public void fillWifiStats(LookupResult.SideResult stats, List ids, SecureCodec codec) {
        fillStats(stats, ids, QueryType.WIFI, codec);
    }

    public void fillCellStats(LookupResult.SideResult stats, List ids, SecureCodec codec) {
        fillStats(stats, ids, QueryType.CELL, codec);
    }

    /**
     * Both stats are reset first, so they stay 0 when no identifier of the requested kind is
     * present. Otherwise one aggregate row supplies the count and the minimum day, and that day is
     * converted to milliseconds.
     */
    private void fillStats(LookupResult.SideResult stats, List ids, QueryType type, SecureCodec codec) {
        stats.setMatchCount(0);
        stats.setOldestTimestamp(0);
        SQLiteQueryBuilder q = null;
        if (type == QueryType.WIFI) {
            q = buildWifiQuery(ids, codec);
        } else if (type == QueryType.CELL) {
            q = buildCellQuery(ids, codec);
        }
        if (q != null) {
            Cursor cur = q.query(database, statsColumns, null, null, null, null, null);
            try {
                cur.moveToFirst();
                Integer i = cur.getInt(cur.getColumnIndex("COUNT(*)"));
                if (i != null)
                    stats.setMatchCount(i);
                i = cur.getInt(cur.getColumnIndex("MIN(timestamp)"));
                if (i != null)
                    stats.setOldestTimestamp(LocationRecord.daysToMillis(i));
            } finally {
                cur.close();
            }
        }
    }

    /**
     * queryNumEntries counts every row of the table.
     */
    public long countWifi() {
        return DatabaseUtils.queryNumEntries(database, WifiTable);
    }

    public long countCells() {
        return DatabaseUtils.queryNumEntries(database, CellTable);
    }

    /**
     * Works on the open database and discards every record; createTables writes a fresh integrity
     * blob.
     */
    public void recreateTables() {
        dropTables(database);
        createTables(database);
    }

    /**
     * Used by prune to empty one table entirely; recreating the table also rebuilds its indexes.
     */
    private void resetWifiTable() {
        dropWifiTable(database);
        createWifiTable(database);
    }
    private void resetCellTable() {
        dropCellTable(database);
        createCellTable(database);
    }

    /**
     * On the helper callback path this runs before the database field is set, so it must use the
     * db argument. The check on row_id = 1 limits cache_info to one row, and storeIntegrity fills
     * it.
     */
    public void createTables(SQLiteDatabase db) {
        db.execSQL("create table cache_info(row_id integer primary key, integrity blob, check (row_id = 1));");
        storeIntegrity(db);
        createWifiTable(db);
        createCellTable(db);
    }

    private void createWifiTable(SQLiteDatabase db) {
        // The composite primary key keeps one row per hashed MAC. The timestamp index serves the
        // ordered and cutoff deletes, and id_lower gets its own index as well.
        db.execSQL("create table cache(id_upper integer, id_lower integer, timestamp integer, blob blob, PRIMARY KEY (id_upper, id_lower));");
        db.execSQL("create index cache_timestamp_idx on cache(timestamp)");
        db.execSQL("create index cache_hmacl_idx on cache(id_lower)");
    }

    private void createCellTable(SQLiteDatabase db) {
        // As an INTEGER PRIMARY KEY, cellid is the rowid itself; the timestamp index serves the
        // age-based deletes.
        db.execSQL("create table cache_cell(cellid integer primary key, timestamp integer, blob blob);");
        db.execSQL("create index cache_cell_cell_timestamp_idx on cache_cell(timestamp)");
    }

    /**
     * IF EXISTS lets this run on a database where some tables are missing, as on the upgrade and
     * downgrade paths.
     */
    public void dropTables(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS cache_info");
        dropWifiTable(db);
        dropCellTable(db);
    }

    private void dropWifiTable(final SQLiteDatabase db) { db.execSQL("DROP TABLE IF EXISTS " + WifiTable); }
    private void dropCellTable(final SQLiteDatabase db) { db.execSQL("DROP TABLE IF EXISTS " + CellTable); }

    /**
     * Recomputes the key from the codec, a fixed label and the schema version, then compares it
     * with the stored blob. readIntegrity gives null when the table or its row is missing.
     */
    public synchronized boolean isIntegrityValid() {
        byte[] expected = DbUtils.computeKey(idCodec, "odnp", CacheDbHelper.getVersion());
        byte[] integrity = readIntegrity();
        return DbUtils.bytesEqual(expected, integrity);
    }

    /**
     * Row id 1 is the only value the table's check allows, and INSERT OR REPLACE overwrites an
     * existing blob. This statement is compiled on the given db rather than kept in the map, and
     * it is closed right after use.
     */
    private void storeIntegrity(SQLiteDatabase db) {
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO cache_info (row_id, integrity) values (1, ?);");
        stmt.bindBlob(1, DbUtils.computeKey(idCodec, "odnp", CacheDbHelper.getVersion()));
        stmt.executeInsert();
        stmt.close();
    }

    /**
     * Any query failure, such as a missing cache_info table, is reported as null rather than
     * thrown.
     */
    private byte[] readIntegrity() {
        Cursor c = null;
        byte[] integrity = null;
        try {
            c = database.query("cache_info",
                    new String[] { "integrity" }, null, null, null, null, null);
            if (c.moveToFirst())
                integrity = c.getBlob(0);
        } catch (Exception e) {
            integrity = null;
        } finally {
            if (c != null)
                c.close();
        }
        return integrity;
    }

    /**
     * Reads by WifiColumn ordinals, so the cursor must have been queried with wifiColumns. A NULL
     * blob passes on as null and gives a record without a position. Any failure, including one in
     * the IdFix constructor, returns null so that row is skipped.
     */
    private IdFix readWifi(Cursor cur, SecureCodec codec) {
        IdFix result = null;
        try {
            int timestamp = cur.getInt(WifiColumn.Timestamp.ordinal());
            byte[] blob = null;
            if (!cur.isNull(WifiColumn.Blob.ordinal()))
                blob = cur.getBlob(WifiColumn.Blob.ordinal());
            result = new IdFix(codec, cur.getLong(WifiColumn.HmacUpper.ordinal()), cur.getLong(WifiColumn.HmacLower.ordinal()), timestamp, blob);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Same as readWifi, using CellColumn ordinals and building an IdentifiedEntry.
     */
    private IdentifiedEntry readCell(Cursor cur, SecureCodec codec) {
        IdentifiedEntry result = null;
        try {
            byte[] blob = null;
            if (!cur.isNull(CellColumn.Blob.ordinal()))
                blob = cur.getBlob(CellColumn.Blob.ordinal());
            result = new IdentifiedEntry(codec, cur.getLong(CellColumn.Hcid.ordinal()), cur.getInt(CellColumn.Timestamp.ordinal()), blob);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Clears result first, so it holds only this query's rows, and a null builder leaves it empty.
     * Rows that fail to decode are dropped without stopping the loop.
     */
    private void fillList(SQLiteQueryBuilder q, List result, QueryType type, SecureCodec codec) {
        result.clear();
        if (q != null) {
            Cursor cur = null;
            if (type == QueryType.WIFI)
                cur = q.query(database, wifiColumns, null, null, null, null, null);
            else if (type == QueryType.CELL)
                cur = q.query(database, cellColumns, null, null, null, null, null);
            else
                return;

            try {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    LocationRecord o = null;
                    if (type == QueryType.WIFI)
                        o = readWifi(cur, codec);
                    else if (type == QueryType.CELL)
                        o = readCell(cur, codec);
                    if (o != null)
                        result.add(o);
                    cur.moveToNext();
                }
            } finally {
                cur.close();
            }
        }
    }

    /**
     * Used by the statements and the drop helpers, so they must equal the literal names in
     * createWifiTable and createCellTable.
     */
    private final static String WifiTable = "cache";
    private final static String CellTable = "cache_cell";
    /**
     * Keys into the statements map; open() compiles one statement per key.
     */
    enum StatementKey {
        InsertWifi, InsertCell, UpdateWifi,
        DeleteOutdatedKnownWifis, DeleteOutdatedKnownCells,
        DeleteOutdatedUnknownWifis, DeleteOutdatedUnknownCells,
        DeleteOldestWifis, DeleteOldestCells
    }
}
