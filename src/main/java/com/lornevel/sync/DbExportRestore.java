/*
 * Copies the app's SQLite database file between its data location and a fixed backup file named
 * vivibookdb in the PathUtils database directory. exportDb copies data to the backup, and
 * restoreDb copies the backup over the data file. Both refuse when external storage is not mounted
 * and return false on any IOException. copyFile does the byte copy for both.
 */
package com.lornevel.sync;

import android.content.Context;
import android.os.Environment;

import com.lornevel.utils.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DbExportRestore {
    /******************* Database File Import **********************/
    private static final File DATABASE_DIRECTORY = new File(PathUtils.DIRECTORY_DATABASE);
    // Vivibook Database to import its SQLite database
    private static final File IMPORT_FILE = new File(DATABASE_DIRECTORY, "vivibookdb");

    // Backup vivibook database to sd card
    public static boolean exportDb() {
        if (!SdIsPresent()) return false;

        final File backup = new File(DATABASE_DIRECTORY, "vivibookdb");
        // The backup directory is created on demand, before the backup file inside it is created.
        if (!DATABASE_DIRECTORY.exists()) { // Make sure it's directory
            DATABASE_DIRECTORY.mkdirs();
        }

        try {
            backup.createNewFile();
            copyFile(PathUtils.DATA_DIRECTORY_DATABASE, backup);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean restoreDb() {
        // Replace vivibookdb with this file to restore previous state
        if (!SdIsPresent()) return false;

        final File currentDB = PathUtils.DATA_DIRECTORY_DATABASE;
        final File fromDB = IMPORT_FILE;

        // Restore needs an existing backup; without one the current database is left untouched.
        if (!fromDB.exists()) return false;

        try {
            currentDB.createNewFile();
            copyFile(fromDB, currentDB);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * checkDbIsValid returns true for every file, so the result here depends only on whether
     * external storage is mounted.
     */
    protected static boolean importIntoDb(Context c) {
        if (!SdIsPresent()) return false;
        if (!checkDbIsValid(IMPORT_FILE)) return false;

        return true;
    }

    /**
     * The whole source, from position 0 to its size, is handed to transferTo in one call, and
     * FileOutputStream replaces any existing content of dst. Both channels are closed in finally,
     * including the input when opening dst fails.
     */
    private static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try
        {
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally
        {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; read-only or absent storage
     * counts as not present.
     */
    public static boolean SdIsPresent() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    protected static boolean checkDbIsValid(File file) {
        return true;
    }
}
