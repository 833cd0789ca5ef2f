package com.lornevel.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's folders and the file helpers the screens call.
 * The folders live under the app's external files dir (its files dir when there is none), so
 * init(Context) must run before any of them is read: the app's start-up (ViviApplication.onCreate)
 * calls it, and tests get it from there too. Every folder path ends with a separator.
 */
public class PathUtils {

    public static String DIRECTORY_PHOTO;
    public static String DIRECTORY_COVER;
    public static String DIRECTORY_FONT;
    public static String DIRECTORY_BACKUP;
    public static String DIRECTORY_DOWNLOAD;
    public static String DIRECTORY_TEMP;
    /** Staging folder of the database copy (DIRECTORY_DATABASE + "vivibookdb"). */
    public static String DIRECTORY_DATABASE;
    public static String STORAGE_EXPORT;
    public static String STORAGE_PDF;
    public static String STORAGE_VIDEO;
    /** The live database file that ViviDBHelper opens. */
    public static File DATA_DIRECTORY_DATABASE;

    /** The application context, kept for DateUtils' date-order preference. */
    static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        String root = base.getAbsolutePath() + File.separator;
        DIRECTORY_PHOTO = root + "photo" + File.separator;
        DIRECTORY_COVER = root + "cover" + File.separator;
        DIRECTORY_FONT = root + "font" + File.separator;
        DIRECTORY_BACKUP = root + "backup" + File.separator;
        DIRECTORY_DOWNLOAD = root + "download" + File.separator;
        DIRECTORY_TEMP = root + "temp" + File.separator;
        // DbExportRestore reads this folder once, when it is loaded, so it stays where the first
        // init put it for the life of the process (a new Application in the same process, as in
        // tests, must not move it away from DbExportRestore).
        if (DIRECTORY_DATABASE == null) DIRECTORY_DATABASE = root + "database" + File.separator;
        STORAGE_EXPORT = root + "export" + File.separator;
        STORAGE_PDF = root + "pdf" + File.separator;
        STORAGE_VIDEO = root + "video" + File.separator;
        DATA_DIRECTORY_DATABASE = context.getDatabasePath("vivibookdb");
    }

    /** Makes the folder (and its parents) when missing and returns it. */
    public static File createDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** Deletes everything inside dir and keeps dir itself. */
    public static void cleanDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) cleanDirectory(f);
            f.delete();
        }
    }

    public static void DeleteFile(String path) {
        File file = new File(path);
        if (file.exists()) file.delete();
    }

    public static void CopyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /** The extension with its dot (".gif"); a name without a dot throws StringIndexOutOfBoundsException. */
    public static String getExtension(String name) {
        return name.substring(name.lastIndexOf("."));
    }

    /** The display name of a picked document, else the Uri's last path segment. */
    public static String getFileName(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
            } catch (RuntimeException ignored) {
            }
        }
        String name = uri.getLastPathSegment();
        return name == null ? "" : name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * A file path for a picked Uri: file:// Uris give their path, MediaStore rows their data
     * column; any other content is copied into DIRECTORY_TEMP and that copy's path is returned.
     * Null when the content cannot be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0) && new File(c.getString(0)).exists()) return c.getString(0);
        } catch (RuntimeException ignored) {
        }
        String name = new File(getFileName(context, uri)).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) name = String.valueOf(System.currentTimeMillis());
        File out = new File(createDirectory(DIRECTORY_TEMP), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) return null;
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
            return out.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            out.delete();
            return null;
        }
    }
}
