/*
 * Builds timestamped file paths under an "odnp" folder on external storage. createFile asks
 * createDirectory for the folder, which defaults to "datadump" and is made if missing, then
 * prefixes the file name with the current time in milliseconds. Only the folder is created on
 * disk; the returned File is just a path.
 */
package com.nokia.odnp.dump;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DumpFiles {
    public static String createDirectory(String subdirectory) throws IOException {
        String path = Environment.getExternalStorageDirectory() + File.separator
                + "odnp" + File.separator
                + (subdirectory != null ? subdirectory : "datadump") ;

        File dir = new File(path);
        // The exists check comes first because mkdirs returns false when the folder is already
        // there, which would wrongly throw.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Failed to create directory: " + dir.getAbsolutePath());
        }
        return path ;
    }

    public static File createFile(String filename) throws IOException {
        return (createFile(null, filename)) ;
    }

    public static File createFile(String subdirectory, String filename) throws IOException {
        String path = createDirectory(subdirectory) ;
        // Two calls with the same name in the same millisecond give the same path.
        return (new File(path, currentTimestamp() + "_" + filename)) ;
    }

    public static String formatTimestamp(long timestamp) {
        // The pattern uses underscores and hyphens so the text is usable in file names, and
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS", Locale.US);
        return (dateFormat.format(new Date(timestamp))) ;
    }

    public static String currentTimestamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS", Locale.US);
        return (dateFormat.format(new Date())) ;
    }
}
