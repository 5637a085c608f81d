/*
 * Opens the cache database for a CacheStore and hands all schema work back to it. Any version
 * change, up or down, drops and rebuilds every table and discards cached rows.
 */
package com.nokia.odnp.cache2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CacheDbHelper extends SQLiteOpenHelper {
    private CacheStore owner;

    public CacheDbHelper(Context context, CacheStore owner) {
        super(context, "cache.db", null, getVersion());
        this.owner = owner;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        owner.createTables(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int version, int newVersion) {
        // Erase all records by recreating the tables
        owner.dropTables(db);
        owner.createTables(db);
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, int version, int newVersion) {
        // Erase all records by recreating the tables
        owner.dropTables(db);
        owner.createTables(db);
    }

    /**
     * Also feeds the integrity key that CacheStore writes and later checks.
     */
    public static int getVersion() { return 4; }
}
