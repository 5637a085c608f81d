/*
 * Small SQLite helpers: transaction wrappers, quiet cursor closing, comma-joined lists for SQL,
 * and MD5-derived keys that bytesEqual compares. The transaction calls follow the SQLiteDatabase
 * order: begin, mark successful, then end, with endTransactionQuietly in a finally block.
 */
package com.nokia.odnp.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;

/**
 * SQLite database related helpers.
 */

public final class DbUtils
	{
	/**
	 * Starts transaction in given database. Equivalent to @c SQLiteDatabase.beginTransaction().
	 * @param db database to start transaction in.
	 */

	public static void beginTransaction(SQLiteDatabase db)
		{
		db.beginTransaction();
		}

	/**
	 * Marks current transaction on given database as successful. Equivalent to @c SQLiteDatabase.setTransactionSuccessful().
	 * @param db database to mark transaction as successful in.
	 */

	public static void setTransactionSuccessful(SQLiteDatabase db)
		{
		db.setTransactionSuccessful();
		}

	/**
	 * Ends transaction on given database. Equivalent to @c SQLiteDatabase.endTransaction(), suppressing any
	 * @c SQLiteException thrown.
	 * @param db database to end transaction in.
	 */

	public static void endTransactionQuietly(SQLiteDatabase db)
		{
		try
			{
			// Only SQLiteException is swallowed. Other runtime exceptions still propagate.
			db.endTransaction();
			}
		catch (SQLiteException e)
			{
			// suppressed
			}
		}

	/**
	 * Closes given cursor, suppressing all errors occurring during close.
	 * @param cursor cursor to close or @c null.
	 */

	public static void closeQuietly(Cursor cursor)
		{
		if (cursor != null)
			{
			try
				{
				cursor.close();
				}
			catch (Exception e)
				{
				// suppressed
				}
			}
		}

	/**
	 * Joins collection of elements into comma separated string.
	 * @param coll collection of elements to join.
	 * @return comma separated values of @p coll or empty string if @p coll is @c null or empty.
	 */

	public static String joinWithComma(Collection coll)
		{
		String commaSeparated = "";
		if (coll != null && !coll.isEmpty())
			{
			StringBuilder str = new StringBuilder();
			for (Object o : coll)
				{
				str.append(o);
				str.append(",");
				}
			// Every element is followed by a comma, so the last character is dropped: [1, 2, 3]
			// builds "1,2,3," and returns "1,2,3". Elements are appended in string form, so a null
			// element becomes "null".
			commaSeparated = str.substring(0, str.length() - 1);
			}
		return commaSeparated;
		}

	/**
	 * Produces MD5 hash of cache type, codec id and revision, used as database key.
	 * @param codec codec whose id is part of the key.
	 * @param type cache type prepended to cache key.
	 * @param revision version number appended to cache key.
	 * @return MD5 digest of the key or a single zero byte if MD5 is not available.
	 */

	public static byte[] computeKey(SecureCodec codec, String type, int revision)
		{
		String codecId = codec.getId();
		// A null codec id counts as empty, e.g. type "cells", id null and revision 2 hash
		// "cells2". The codec itself must be non-null.
		String key = type + (codecId != null ? codecId : "") + revision;
		byte[] result;

		try
			{
			MessageDigest m = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII text hashes according to
			// that charset.
			m.update(key.getBytes());
			result = m.digest();
			}
		catch (NoSuchAlgorithmException e)
			{
			result = new byte[] { 0 };
			}

		return result;
		}

	/**
	 * Checks if byte sequences are equal.
	 * @param bytes1 byte sequence to compare with @p bytes2.
	 * @param bytes2 byte sequence to compare with @p bytes1.
	 * @return true if @p bytes1 and @p bytes2 are equal.
	 */

	public static boolean bytesEqual(byte[] bytes1, byte[] bytes2)
		{
		// Two null arrays compare unequal here, unlike Arrays.equals, which treats them as equal.
		if (bytes1 != null && bytes2 != null)
			return Arrays.equals(bytes1, bytes2);
		else
			return false;
		}
	}
