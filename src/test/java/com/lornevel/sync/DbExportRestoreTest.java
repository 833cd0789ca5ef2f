/*
 * Checks that DbExportRestore copies the live database file into the staging folder and copies it
 * back, using a one-column table t as the marker. setUp resets t to a single 'before' row and
 * deletes any staged copy, so each test starts with nothing to restore. run and rows open the live
 * file directly and close each connection before DbExportRestore touches the file.
 */
package com.lornevel.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.lornevel.utils.PathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The database copy that sync stages in PathUtils.DIRECTORY_DATABASE, and its restore. */
@RunWith(RobolectricTestRunner.class)
public class DbExportRestoreTest {

    /**
     * live is the app's database file; staged is the copy named vivibookdb inside
     * PathUtils.DIRECTORY_DATABASE.
     */
    private File live, staged;

    @Before
    public void setUp() {
        // The app's start-up has pointed PathUtils at this run's folders; the device has its
        // storage mounted, as DbExportRestore requires.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        live = PathUtils.DATA_DIRECTORY_DATABASE;
        staged = new File(PathUtils.DIRECTORY_DATABASE, "vivibookdb");
        // Removes a copy left by an earlier test, so restoring without a copy really has nothing
        // to find; delete just returns false when the file is absent.
        staged.delete();
        // openOrCreateDatabase needs the parent folder to exist before the first run call.
        live.getParentFile().mkdirs();
        // CREATE IF NOT EXISTS followed by DELETE leaves t with exactly one 'before' row, even
        // when the file survives from an earlier test.
        run("CREATE TABLE IF NOT EXISTS t (x TEXT)", "DELETE FROM t", "INSERT INTO t VALUES ('before')");
    }

    @Test
    public void exportStagesTheLiveFileAndRestoreBringsItBack() throws Exception {
        assertTrue(DbExportRestore.exportDb());
        // Byte equality shows the export is a whole-file copy.
        assertArrayEquals(Files.readAllBytes(live.toPath()), Files.readAllBytes(staged.toPath()));

        // Changing the row after the export means only a real restore can bring back 'before'.
        run("DELETE FROM t", "INSERT INTO t VALUES ('after')");
        assertTrue(DbExportRestore.restoreDb());
        assertEquals("before", rows());
    }

    @Test
    public void restoreWithoutStagedCopyKeepsTheDatabase() {
        assertFalse(DbExportRestore.restoreDb());
        assertEquals("before", rows());
    }

    private void run(String... sql) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(live, null);
        for (String s : sql) db.execSQL(s);
        db.close();
    }

    /**
     * Concatenates column x of every row in cursor order, so the single row 'before' reads back as
     * "before" and two rows would run together.
     */
    private String rows() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(live.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder out = new StringBuilder();
        try (Cursor c = db.rawQuery("SELECT x FROM t", null)) {
            while (c.moveToNext()) out.append(c.getString(0));
        }
        db.close();
        return out.toString();
    }
}
