/*
 * Gives read-only access to a bundled SQLite database of cell positions, copying it out of the app
 * assets first when the file is absent, cannot be opened or is not at version 2. ensureOpen either
 * opens the existing file or starts a background CopyTask. The task writes a .tmp file, renames it
 * into place and, on success, opens the database from onPostExecute. copyTask doubles as the
 * in-progress flag and is cleared on completion or cancellation. queryLocations turns LTE cell
 * identities into id lookups and decodes each matching row into a CachedPosition.
 */
package com.nokia.odnp.cache4;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;

import com.nokia.odnp.cache2.CellIdGenerator;
import com.nokia.odnp.util.CellIdentity;
import com.nokia.odnp.util.ComparableItem;
import com.nokia.odnp.util.LteCellIdentity;
import com.nokia.odnp.util.SecureCodec;
import com.nokia.odnp.util.StreamCloser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocalCacheDatabase {

    /**
     * The background step copies the asset, and the UI-thread callbacks clear copyTask, opening
     * the database first only after a successful copy.
     */
    private class CopyTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object params[]) {
            return copyAsset((Void[]) params);
        }

        @Override
        protected void onCancelled(Object result) {
            clearTask((Boolean) result);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCopyFinished((Boolean) result);
        }

        /**
         * Streams the asset in 1 KB chunks into the database path plus .tmp, checking for
         * cancellation between chunks. It returns true only when the whole stream was written and
         * the rename onto the database path succeeded.
         */
        protected Boolean copyAsset(Void... params) {
            boolean copied = false;
            File obsoleteFile = null;
            File file = getDatabaseFile();
            String tmpPath = (new StringBuilder()).append(file.getAbsolutePath()).append(".tmp").toString();
            boolean success = true;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            File tmpFile = null;
            try {
                inputStream = context.getAssets().open(ASSET_FILE_NAME);
                tmpFile = new File(tmpPath);
                outputStream = new FileOutputStream(tmpFile);
                byte buffer[] = new byte[1024];
                // The first read happens before the loop, and a return of 0 or -1 ends the copy.
                int read = inputStream.read(buffer);
                do {
                    if (read <= 0)
                        break;
                    // Cancellation stops the copy part way, so the partial temp file is treated as
                    // a failure and deleted below.
                    if (isCancelled()) {
                        success = false;
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                    read = inputStream.read(buffer);
                } while (true);
            } catch (IOException ioException) {
                success = false;
            } finally {
                StreamCloser.closeQuietly(inputStream);
                StreamCloser.closeQuietly(outputStream);
            }
            // success is still true only if no exception occurred, so tmpFile is non-null here. If
            // opening the asset throws, tmpFile stays null and nothing is deleted.
            if (success) {
                if (tmpFile.renameTo(file))
                    copied = true;
                else
                    obsoleteFile = tmpFile;
            } else {
                obsoleteFile = tmpFile;
            }
            // Remove a temporary copy that was cancelled, failed or could not be moved in place
            if (obsoleteFile != null)
                obsoleteFile.delete();
            return Boolean.valueOf(copied);
        }

        /**
         * Runs instead of onCopyFinished after cancel, so the database stays closed and a later
         * ensureOpen can start a new copy.
         */
        protected void clearTask(Boolean result) {
            copyTask = null;
        }

        /**
         * Runs on the main thread after the copy ends. A failed copy leaves the database closed
         * but still clears copyTask, so a later ensureOpen retries.
         */
        protected void onCopyFinished(Boolean success) {
            if (success.booleanValue())
                openDatabase();
            copyTask = null;
        }

    }


    private static final String ASSET_FILE_NAME = "localcache.db";
    private static final String QUERY_TABLE = "ce";
    /**
     * Column order matters: readPosition reads index 0 as the id and index 1 as the data blob.
     */
    private static final String QUERY_COLUMNS[] = new String[]{
            "id", "data"
    };
    private final Context context;
    private final SecureCodec codec;
    private SQLiteDatabase database;
    /**
     * Non-null only while a copy is running; isCopying reads it as the in-progress flag.
     */
    private CopyTask copyTask;

    public LocalCacheDatabase(Context context, SecureCodec codec) {
        super();
        this.context = context;
        this.codec = codec;
    }

    /**
     * Does nothing while a copy runs or the database is already open. An existing file that fails
     * to open or has the wrong version is replaced by a fresh copy.
     */
    public void ensureOpen() {
        if (!isCopying() && !isOpen())
            if (getDatabaseFile().exists()) {
                if (!openDatabase())
                    startCopy();
            } else {
                startCopy();
            }
    }

    public void close() {
        // A running copy is cancelled, so its onCancelled runs instead of onCopyFinished and the
        // database is not opened after close.
        if (isCopying())
            copyTask.cancel(true);
        try {
            if (database != null && database.isOpen())
                database.close();
        } catch (Exception exception) {
            // errors while closing are ignored
        } finally {
            // database is nulled even when close throws, so isOpen reports false afterwards.
            database = null;
        }
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    /**
     * Returns an empty list for empty input or when building or running the query throws.
     * Otherwise it returns one CachedPosition per decodable matching row, in cursor order.
     */
    public List queryLocations(List list) {
        ArrayList results = new ArrayList();
        if (list.size() > 0)
            try {
                runQuery(buildQuery(list), results);
            } catch (Exception exception) {
                // a failed lookup yields no results
            }
        return results;
    }

    public int getVersion() {
        int version;
        try {
            // database may be null here; that exception, like any SQLite error, is reported as -1.
            version = database.getVersion();
        } catch (Exception e) {
            version = -1;
        }
        return version;
    }

    private File getDatabaseFile() {
        // The file in the app's databases directory has the same name as the asset.
        return context.getDatabasePath(ASSET_FILE_NAME);
    }

    private void startCopy() {
        copyTask = new CopyTask();
        // Runs on the shared thread pool rather than the default serial executor, so the copy does
        // not queue behind other serial tasks.
        copyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private boolean isCopying() {
        return copyTask != null;
    }

    private boolean openDatabase() {
        boolean ok = false;
        String dbFileName = getDatabaseFile().getAbsolutePath();
        try {
            // Opens read-only. Any failure returns false, which makes ensureOpen start a copy.
            database = SQLiteDatabase.openDatabase(dbFileName, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            return ok;
        }
        // Only schema version 2 is accepted. Any other version closes the handle, so isOpen stays
        // false and ensureOpen copies the asset over the file.
        if (getVersion() != 2)
            close();
        else
            ok = true;
        return ok;
    }

    /**
     * Builds one OR-joined where clause with an id=<n> term per LTE cell identity and skips other
     * item types. With no LTE items it returns null. For two cells whose computed ids are 11 and
     * 42, the clause is id=11 OR id=42.
     */
    private SQLiteQueryBuilder buildQuery(List list) {
        SQLiteQueryBuilder builder = null;
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            ComparableItem item = (ComparableItem) iterator.next();
            if (item instanceof LteCellIdentity) {
                if (builder == null) {
                    builder = new SQLiteQueryBuilder();
                    builder.setTables(QUERY_TABLE);
                } else {
                    builder.appendWhere(" OR ");
                }
                // The row id is computed from the cell identity with this object's codec; it is a
                // long, so it is appended without quoting.
                long id = CellIdGenerator.computeId(codec, (CellIdentity) item);
                builder.appendWhere((new StringBuilder()).append("id=").append(id).toString());
            }
        }
        return builder;
    }

    private void runQuery(SQLiteQueryBuilder builder, List list) {
        // The list is cleared first, so a null builder yields an empty result.
        list.clear();
        if (builder != null) {
            Cursor cursor = builder.query(database, QUERY_COLUMNS, null, null, null, null, null);
            try {
                // On an empty cursor, isAfterLast is true right after moveToFirst, so the loop
                // exits at once.
                cursor.moveToFirst();
                do {
                    if (cursor.isAfterLast())
                        break;
                    CachedPosition position = readPosition(cursor);
                    // Rows that fail to decode come back as null and are skipped.
                    if (position != null)
                        list.add(position);
                    cursor.moveToNext();
                } while (true);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * A null data column still yields a position with NaN fields, carrying its id. Any exception
     * while reading the row or decoding it returns null.
     */
    private CachedPosition readPosition(Cursor cursor) {
        byte data[];
        long id;
        CachedPosition position;
        data = null;
        position = null;
        try {
            if (!cursor.isNull(1))
                data = cursor.getBlob(1);
            id = cursor.getLong(0);
            position = new CachedPosition(codec, id, data);
        } catch (Exception exception) {
            return null;
        }
        return position;
    }
}
