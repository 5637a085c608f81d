/*
 * Stores encrypted location fingerprint reports in an SQLite file, split into a GNSS table and a
 * non-GNSS table, next to one encrypted state record and one validity key in a small general
 * table. Callers open it through tryOpen, which builds the shared statement map that every insert,
 * sum, purge and state write reuses; closeDatabase releases that map and wipe rebuilds everything.
 * addFingerprint first purges rows older than 30 days, then halves a table when its payload budget
 * would be exceeded, and on a full-database error trims GNSS rows and retries once. Trimming GNSS
 * rows also doubles the stored scale up to a cap.
 */
package com.nokia.odnp.fingerprintstore;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.nokia.odnp.config.ConfigStore;
import com.nokia.odnp.protocol.encoder.ReportMessage;
import com.nokia.odnp.fingerprintstore.PositionCache.FingerprintType;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.util.DbUtils;
import com.nokia.odnp.util.SecureCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

// Database structure:
// CREATE TABLE gen (    // general values, latest state of Location is stored here
//      id INTEGER PRIMARY KEY, 
//      data BLOB, 
//      CHECK (id=1 OR id=2)
//      )
//      -- id=1 general values
//      -- id=2 key used to check the validity of the db
// CREATE TABLE gn (     // GNSS fingerprints
//      id INTEGER PRIMARY KEY AUTOINCREMENT, 
//      time INTEGER, 
//      size INTEGER,  // payload size, used for computing db size
//      sum INTEGER, // checksum
//      data BLOB
//      )
// CREATE TABLE ng (      // non-GNSS fingerprints
//      id INTEGER PRIMARY KEY AUTOINCREMENT,
//      time INTEGER, 
//      size INTEGER, 
//      sum INTEGER, 
//      data BLOB
//      )
// byte[] data in gen table: created from serialized DatabaseState
// byte[] data in fingerprint tables: created with fingerprintCipher, 
// containing the encrypted ReportMessage payload
class FingerprintDatabase extends SQLiteOpenHelper
{
	/**
	 * Negative sentinels that addFingerprint returns in place of a row id, so callers can treat
	 * any result below zero as failure.
	 */
	public static long FAILED_INSERT = -1;
	public static long FULL_STORE = -2;
	/**
	 * A change here makes the helper call onUpgrade or onDowngrade, which both drop all tables;
	 * the version is also mixed into the validity key, so a key written under another version
	 * fails isDataValid.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "fpstore.db";
	private static final String GENERAL_VALUES_TABLE_NAME = "gen";
	private static final String GNSS_FINGERPRINT_TABLE_NAME = "gn";
	private static final String NONGNSS_FINGERPRINT_TABLE_NAME = "ng";
	private static final int MAX_FINGERPRINT_AGE_DAYS = 30;
	private final LocationServiceComponents locationSource;
	private final ConfigStore config; // cached reference
	private final SecureCodec fingerprintCipher; // cached reference
	private final SecureCodec stateCipher; // cached reference
	private SQLiteDatabase database;
	/**
	 * Compiled statements keyed by StatementKey; null until prepareStatements runs and again after
	 * releaseStatements, and each statement belongs to the connection it was compiled on.
	 */
	private Map statements;
	/**
	 * Day index on which each table was last purged of old rows; zero forces the next
	 * addFingerprint of that type to purge.
	 */
	private int gnssCleanupDay, nonGnssCleanupDay;
	private enum StatementKey { UPDATE_GENERAL, 
		INSERT_FINGERPRINT_GNSS, INSERT_FINGERPRINT_NONGNSS, 
		GET_DATA_AMOUNT_GNSS, GET_DATA_AMOUNT_NONGNSS, 
		DELETE_OBSOLETE_FINGERPRINTS_GNSS, DELETE_OBSOLETE_FINGERPRINTS_NONGNSS }
	
	// Constructor does not perform any database operations
	public FingerprintDatabase(Context context, LocationServiceComponents ls)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		locationSource = ls;
		config = ls.getConfig();
		fingerprintCipher = ls.getDeviceCodec();
		stateCipher = ls.getDeviceCodec();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		initSchema(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		dropAndRecreate(db);
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		dropAndRecreate(db);
	}
	
	@Override
	public void onOpen(SQLiteDatabase db)
	{
		// The 270 KB file cap lies above the combined 170 KB of payload budgets in addFingerprint;
		// reaching it raises SQLiteFullException, which insertFingerprint turns into FULL_STORE.
		db.setMaximumSize(270 * 1024); // 270 K
	}
	
	/**
	 * Serializes the state through DatabaseState.write, encrypts it and upserts it as row id 1;
	 * any failure, a null archive included, is swallowed, so the previous row stays in place.
	 */
	public synchronized void saveState(DatabaseState s)
	{
		try
		{
			byte[] archive = stateCipher.serialize(s);
			if (archive == null)
				throw new RuntimeException("Encryption failed");
			SQLiteStatement statement = (SQLiteStatement)statements.get(StatementKey.UPDATE_GENERAL);
			statement.bindLong(1, 1);
			statement.bindBlob(2, archive);
			statement.executeInsert();
		}
		catch (Exception e)
		{ }
	}
	
	/**
	 * Returns a fresh DatabaseState holding defaults (scale 1, NaN coordinates, current time)
	 * whenever the row is missing, unreadable or fails to decrypt, so callers never get null.
	 */
	public synchronized DatabaseState loadState()
	{
		Cursor c = null;
		byte[] archive = null;
		DatabaseState result = new DatabaseState();
		try
		{
			c = database.query(GENERAL_VALUES_TABLE_NAME, new String[] {"data"}, "id=1", null, null, null, null);
			if (c.moveToFirst())
				archive = c.getBlob(0);
			if (archive != null)
				stateCipher.deserialize(archive, result);
		}
		catch (Exception e)
		{ }
		finally { DbUtils.closeQuietly(c); }
		return result;
	}
	
	/**
	 * A message with a location counts as GNSS. Example: with 149 KB of GNSS payload stored and a
	 * 2 KB message, 151 KB exceeds the 150 KB budget, so every other GNSS row is deleted before
	 * the insert.
	 */
	public long addFingerprint(ReportMessage message)
	{
		FingerprintType fpType;
		int maxStoreSize;
		if (message.getLocation() != null) // GNSS fingerprint
		{
			fpType = FingerprintType.GNSS;
			maxStoreSize = 150 * 1024; // 150 K
		}
		else // non-GNSS fingerprint
		{
			fpType = FingerprintType.NONGNSS;
			maxStoreSize = 20 * 1024; // 20 K
		}
		// Purging first keeps rows older than 30 days out of the size sum checked next.
		deleteObsoleteFingerprints(fpType, message.getTimestamp());
		if (getDataAmount(fpType) + message.getPayloadLength() > maxStoreSize)
			trimStore(fpType);
		long rowId = insertFingerprint(fpType, message);
		// Whatever the message type, a full file is relieved by trimming the GNSS table, and the
		// insert is tried once more; a second failure is returned as is.
		if (rowId == FULL_STORE)
		{
			trimStore(FingerprintType.GNSS);
			rowId = insertFingerprint(fpType, message);
		}
		return rowId;
	}

	/**
	 * Sums the plain payload lengths recorded in the size column, not the encrypted blob sizes;
	 * any error yields 0.
	 */
	public int getDataAmount(FingerprintType type)
	{
		int result = 0;
		final StatementKey key = (type == FingerprintType.GNSS) ? 
				StatementKey.GET_DATA_AMOUNT_GNSS : StatementKey.GET_DATA_AMOUNT_NONGNSS;
		try
		{
			SQLiteStatement statement = (SQLiteStatement)statements.get(key);
			result = (int)statement.simpleQueryForLong();
		}
		catch (Exception e) { }
		return result;
	}
	
	/**
	 * Maps each row id to its recorded payload size and checksum, ordered by id through the
	 * TreeMap; on any error the partly filled map is cleared, so callers see either all rows or
	 * none.
	 */
	public SortedMap getFingerprintSummaries(FingerprintType type)
	{
		Cursor cursor = null;
		SortedMap result = new TreeMap();
		try
		{
			cursor = database.query(tableName(type), new String[] {"id", "size", "sum"}, 
					null, null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				FingerprintSummary fps = new FingerprintSummary(cursor.getInt(1), cursor.getInt(2));
				result.put(cursor.getLong(0), fps);
				cursor.moveToNext();
			}
		}
		catch (Exception e)
		{
			result.clear();
		}
		finally
		{
			DbUtils.closeQuietly(cursor);
		}
		return result;
	}
	
	public long getEntryCount(FingerprintType type)
	{
		return DatabaseUtils.queryNumEntries(database, tableName(type));
	}
	
	/**
	 * Returns null when no row has the id or decryption fails. Only the day index is stored, so
	 * the rebuilt timestamp is the start of that day: a stored day 2 gives 172800000 ms.
	 */
	public ReportMessage getFingerprint(FingerprintType type, long id)
	{
		Cursor cursor = null;
		ReportMessage result = null;
		try
		{
			cursor = database.query(tableName(type), new String[] {"time", "data"}, 
					"id=" + id, null, null, null, null);
			if (cursor.moveToFirst())
			{
				byte[] dec = fingerprintCipher.decrypt(cursor.getBlob(1));
				if (dec == null)
					throw new RuntimeException("Fingerprint decryption failed");
				result = new ReportMessage(dayIndexToMillis(cursor.getInt(0)));
				result.setPayload(dec);
			}
		}
		catch (Exception e) { }
		finally { DbUtils.closeQuietly(cursor); }
		return result;
	}
	
	/**
	 * Deletes all given ids in one transaction with a single IN list; null or empty input does
	 * nothing, and a failed statement is swallowed with the transaction left unmarked, so no rows
	 * go.
	 */
	public void deleteFingerprints(FingerprintType type, Collection ids)
	{
		if (ids == null || ids.size() == 0)
			return;
		String strIds = DbUtils.joinWithComma(ids);
		String s = "DELETE FROM " + tableName(type) + " WHERE id IN (" + 
				strIds + ");";
		try
		{
			DbUtils.beginTransaction(database);
			database.execSQL(s);
			DbUtils.setTransactionSuccessful(database);
		}
		catch (Exception e) { }
		finally { DbUtils.endTransactionQuietly(database); }
	}
	
	
	
	/**
	 * Statements are released before reopening because they belong to the old connection;
	 * initSchema inside dropAndRecreate compiles new ones against db. Resetting both cleanup days
	 * makes the next insert of each type purge old rows again.
	 */
	public void wipe()
	{
		closeDatabase();
		SQLiteDatabase db = getWritableDatabase();
		dropAndRecreate(db);
		database = db;
		gnssCleanupDay = 0; 
		nonGnssCleanupDay = 0; 
	}
	
	@Override
	protected void finalize()
	{
		closeDatabase();
	}
	
	/**
	 * On first creation getWritableDatabase runs onCreate, which already fills the statement map,
	 * so the prepareStatements call then does nothing. An open failure leaves the object closed
	 * and returns false; a stored validity key that does not match the one computed now rebuilds
	 * the database empty.
	 */
	public final boolean tryOpen()
	{
		try
		{
			database = getWritableDatabase();
			prepareStatements(database);
		}
		catch (SQLiteException e)
		{
			if (database != null)
			{
				database.close();
				database = null;
			}
			return false;
		}
		if (!isDataValid())
			wipe(); // this handles database opening by itself so closeDatabase() is not necessary here
		return true;
	}
	
	/**
	 * Statements are released before the connection they belong to is closed; both null checks let
	 * this run again on an already closed object.
	 */
	public final synchronized void closeDatabase()
	{
		releaseStatements();
		if (database != null)
		{
			database.close();
			database = null;
		}
	}
	
	/**
	 * Statements must be prepared before writeChecksum and initState, since both write through the
	 * UPDATE_GENERAL statement; the validity key goes to row 2 and the default state to row 1.
	 */
	private void initSchema(SQLiteDatabase db)
	{
		createTables(db);
		prepareStatements(db);
		writeChecksum();
		initState(db);
	}
	
	private void createTables(SQLiteDatabase db)
	{
		String s = "CREATE TABLE " + GENERAL_VALUES_TABLE_NAME + " ("
				+ "id INTEGER PRIMARY KEY, data BLOB, "
				+ "CHECK (id=1 OR id=2));";
		db.execSQL(s);
		s = "CREATE TABLE " + GNSS_FINGERPRINT_TABLE_NAME + " ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, "
				+ "size INTEGER, sum INTEGER, data BLOB);";
		db.execSQL(s);
		s = "CREATE TABLE " + NONGNSS_FINGERPRINT_TABLE_NAME + " ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, "
				+ "size INTEGER, sum INTEGER, data BLOB);";
		db.execSQL(s);
	}
	
	/**
	 * Used for every version change and by wipe; all stored fingerprints and state are lost.
	 */
	private void dropAndRecreate(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS " + GENERAL_VALUES_TABLE_NAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + GNSS_FINGERPRINT_TABLE_NAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + NONGNSS_FINGERPRINT_TABLE_NAME + ";");
		initSchema(db);
	}
	
	/**
	 * Does nothing while a map exists, so releaseStatements must run first for statements to be
	 * compiled against a new connection.
	 */
	private void prepareStatements(SQLiteDatabase db)
	{
		if (statements == null)
		{
			statements = new HashMap();
			statements.put(StatementKey.UPDATE_GENERAL, db.compileStatement(
					"INSERT OR REPLACE INTO " + GENERAL_VALUES_TABLE_NAME + " (id, data) VALUES (?, ?);"));
			statements.put(StatementKey.INSERT_FINGERPRINT_GNSS, db.compileStatement(
					String.format(Locale.US, "INSERT INTO %s (time, size, sum, data) VALUES (?, ?, ?, ?);", 
							GNSS_FINGERPRINT_TABLE_NAME)));
			statements.put(StatementKey.INSERT_FINGERPRINT_NONGNSS, db.compileStatement(
					String.format(Locale.US, "INSERT INTO %s (time, size, sum, data) VALUES (?, ?, ?, ?);", 
							NONGNSS_FINGERPRINT_TABLE_NAME)));
			statements.put(StatementKey.GET_DATA_AMOUNT_GNSS,  db.compileStatement(
					String.format(Locale.US, "SELECT SUM(size) FROM %s;", 
							GNSS_FINGERPRINT_TABLE_NAME)));
			statements.put(StatementKey.GET_DATA_AMOUNT_NONGNSS,  db.compileStatement(
					String.format(Locale.US, "SELECT SUM(size) FROM %s;", 
							NONGNSS_FINGERPRINT_TABLE_NAME)));		
			// The time column holds a day index, so the value bound here is a day index as well.
			statements.put(StatementKey.DELETE_OBSOLETE_FINGERPRINTS_GNSS, db.compileStatement(
					String.format(Locale.US, "DELETE FROM %1$s WHERE id IN (SELECT id FROM %1$s WHERE time<?);", 
							GNSS_FINGERPRINT_TABLE_NAME)));
			statements.put(StatementKey.DELETE_OBSOLETE_FINGERPRINTS_NONGNSS, db.compileStatement(
					String.format(Locale.US, "DELETE FROM %1$s WHERE id IN (SELECT id FROM %1$s WHERE time<?);", 
							NONGNSS_FINGERPRINT_TABLE_NAME)));
		}
	}
	
	/**
	 * Close failures are ignored so that each remaining statement still gets closed.
	 */
	private void releaseStatements()
	{
		if (statements != null)
		{
			for (SQLiteStatement statement: (Collection<SQLiteStatement>)statements.values())
			{
				try { statement.close(); }
				catch (Exception e) { }
			}
			statements.clear();
			statements = null;
		}
	}
	
	private void initState(SQLiteDatabase db)
	{
		DatabaseState s = new DatabaseState();
		saveState(s);
	}

	/**
	 * Recomputes the key from the fingerprint codec, the tag "fp" and the schema version and
	 * compares it with stored row 2.
	 */
	private boolean isDataValid()
	{
		byte[] key = DbUtils.computeKey(fingerprintCipher, "fp", DATABASE_VERSION);
		byte[] checksum = readChecksum();
		return DbUtils.bytesEqual(key, checksum);
	}
	
	private void writeChecksum()
	{
		SQLiteStatement statement = (SQLiteStatement)statements.get(StatementKey.UPDATE_GENERAL);
		statement.bindLong(1, 2);
		statement.bindBlob(2, DbUtils.computeKey(fingerprintCipher, "fp", DATABASE_VERSION));
		statement.executeInsert();
	}

	private byte[] readChecksum()
	{
		Cursor c = null;
		byte[] result = null;
		try
		{
			c = database.query(GENERAL_VALUES_TABLE_NAME, new String[] {"data"}, "id=2", null, null, null, null);
			if (c.moveToFirst())
				result = c.getBlob(0);
		}
		catch (Exception e) { }
		finally { DbUtils.closeQuietly(c); }
		return result;
	}
	
	/**
	 * Day index, plain payload length and checksum are stored unencrypted; only the payload is
	 * encrypted. SQLiteFullException maps to FULL_STORE so addFingerprint can trim and retry, and
	 * any other error maps to FAILED_INSERT.
	 */
	private long insertFingerprint(FingerprintType fpType, ReportMessage message)
	{
		long rowId = FAILED_INSERT;
		final StatementKey key = (fpType == FingerprintType.GNSS) ? 
				StatementKey.INSERT_FINGERPRINT_GNSS : StatementKey.INSERT_FINGERPRINT_NONGNSS;
		try
		{
			DbUtils.beginTransaction(database);
			SQLiteStatement statement = (SQLiteStatement)statements.get(key);
			statement.bindLong(1, toDayIndex(message.getTimestamp()));
			statement.bindLong(2, message.getPayloadLength());
			statement.bindLong(3, message.checksum());
			statement.bindBlob(4, fingerprintCipher.encrypt(message.getPayload()));
			rowId = statement.executeInsert();
			DbUtils.setTransactionSuccessful(database);
		}
		catch (SQLiteFullException sfe)
		{
			rowId = FULL_STORE;
		}
		catch (Exception e)
		{
			rowId = FAILED_INSERT;
		}
		finally { DbUtils.endTransactionQuietly(database); }
		return rowId;
	}
	
	/**
	 * A null or unknown type throws IllegalArgumentException.
	 */
	private static String tableName(FingerprintType fpType)
	{
		String result;
		if (fpType == FingerprintType.GNSS)
			result = GNSS_FINGERPRINT_TABLE_NAME;
		else if (fpType == FingerprintType.NONGNSS)
			result = NONGNSS_FINGERPRINT_TABLE_NAME;
		else
			throw new IllegalArgumentException("Invalid database parameter value");
		return result;
	}
	
	/**
	 * Picks the ids of rows 1, 1+sampleRate, 1+2*sampleRate and so on in cursor order; with
	 * sampleRate 2 and five rows it picks rows 1, 3 and 5. sampleRate must be at least 2, since i
	 * % 1 is never 1. Query errors are not caught here and reach the caller.
	 */
	private List getSampledIds(FingerprintType fpType, int sampleRate)
	{
		List result = new LinkedList();
		Cursor cursor = null;
		long i = 1;
		try
		{
			cursor = database.query(tableName(fpType), new String[] {"id"}, null, null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				// take every sampleRate-th row, starting with the first one
				if (i++ % sampleRate == 1)
				{
					result.add(cursor.getLong(0));
				}
				cursor.moveToNext();
			}
		}
		finally
		{
			DbUtils.closeQuietly(cursor);
		}
		return result;
	}
	
	/**
	 * Runs at most once per day index per table, and the day is recorded before the delete, so a
	 * failed delete is not retried that day. Example: a message from day 100 deletes rows whose
	 * day is below 70; later messages from day 100 skip the delete.
	 */
	private void deleteObsoleteFingerprints(FingerprintType fpType, long fpTime)
	{
		final int dayIndex = toDayIndex(fpTime);
		if (fpType == FingerprintType.GNSS)
		{
			if (gnssCleanupDay == dayIndex)
				return;
			else
				gnssCleanupDay = dayIndex;
		}
		else
		{
			if (nonGnssCleanupDay == dayIndex)
				return;
			else
				nonGnssCleanupDay = dayIndex;
		}
		int minDay = dayIndex - MAX_FINGERPRINT_AGE_DAYS;
		SQLiteStatement statement;
		final StatementKey key = (fpType == FingerprintType.GNSS) ? 
				StatementKey.DELETE_OBSOLETE_FINGERPRINTS_GNSS : StatementKey.DELETE_OBSOLETE_FINGERPRINTS_NONGNSS;
		try
		{
			DbUtils.beginTransaction(database);
			statement = (SQLiteStatement)statements.get(key);
			statement.bindLong(1, minDay);
			statement.executeUpdateDelete();
			DbUtils.setTransactionSuccessful(database);
		}
		catch (Exception e) { }
		finally { DbUtils.endTransactionQuietly(database); }
	}

	/**
	 * Only GNSS trimming also doubles the stored scale.
	 */
	private void trimStore(FingerprintType fpType)
	{
		deleteFingerprints(fpType, getSampledIds(fpType, 2));
		if (fpType == FingerprintType.GNSS)
			adjustThreshold();
	}
	
	/**
	 * Doubles scale while the configured distance times scale is at most 30000. Example: with a
	 * distance of 10000, scale goes from 1 to 2 to 4, then 40000 exceeds the cap and it stays at
	 * 4.
	 */
	private void adjustThreshold()
	{
		DatabaseState s = loadState();
		int distance = ((Integer)config.getValue(
				ConfigStore.ConfigKey.FP_MINIMUM_DISTANCE_CHANGE)).intValue();
		if (distance * s.scale <= 30000) // maximum threshold value
		{
			s.scale *= 2;
			saveState(s);
		}
	}
	
	/**
	 * Whole days since the epoch at 86400000 ms each; 172800000 ms gives day 2, and any time
	 * within that day maps to the same index.
	 */
	private static int toDayIndex(long timeMillis)
	{
		return (int)(timeMillis / 86400000L);
	}

	private static long dayIndexToMillis(int dayIndex)
	{
		return dayIndex * 86400000L;
	}
	
	/**
	 * State kept in the general table; write and read must keep the same field order (int, two
	 * doubles, long) because the stream carries no field tags.
	 */
	public static class DatabaseState implements SecureCodec.ReadAction, SecureCodec.WriteAction
	{
		public int scale = 1;
		public double latitude = Double.NaN;
		public double longitude = Double.NaN;
		/**
		 * The default is the creation time, so a state loaded from a missing row reports the
		 * current time.
		 */
		public long timestamp = System.currentTimeMillis();
		
		@Override
		public void write(DataOutputStream output)
		{
			try
			{
				output.writeInt(scale);
				output.writeDouble(latitude);
				output.writeDouble(longitude);
				output.writeLong(timestamp);
			}
			catch (Throwable exc)
			{
				throw rethrowUnchecked(exc);
			}
		}

		@Override
		public void read(DataInputStream input)
		{
			try
			{
				scale = input.readInt();
				latitude = input.readDouble();
				longitude = input.readDouble();
				timestamp = input.readLong();
			}
			catch (Throwable exc)
			{
				throw rethrowUnchecked(exc);
			}
		}

		// rethrows checked exceptions without wrapping them
		private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
		{
			// The cast to T is erased, so the original exception is thrown unchanged; the
			// RuntimeException return type only lets callers write throw, so the compiler sees the
			// path end.
			throw (T)thrown;
		}
	}
}
