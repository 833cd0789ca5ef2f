/*
 * Runs the main screen's Drive backup and sync jobs against the local Google API server from
 * DriveTestBase, then checks Drive, the database and preferences. Each test seeds memos, a photo
 * file or Drive folders, builds ViviBookActivity and hands one of its job methods to run. run
 * clears SYNC_STATUS, starts the job and polls until the job has written SYNC_STATUS again and
 * NetworkUtils.syncStatus reads 'ready'. A third test checks that mobile data alone gives a toast
 * and sends no request.
 */
package com.lornevel.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.api.services.drive.model.File;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.ViviBookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.List;

/** SYNC-3 and SYNC-4 from the main screen, against the Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest extends DriveTestBase {

    @org.junit.Before
    public void noDriveServiceYet() {
        // mService is static, so without this reset a service created in an earlier test, against
        // that test's server, would carry into this one.
        SyncActivity.mService = null;
    }

    private ViviBookActivity main() {
        return Robolectric.buildActivity(ViviBookActivity.class).setup().get();
    }

    /**
     * Returns the row id from CreateMemo so the test can look the memo up again after a restore.
     */
    private long memo(String title, String image) {
        Memo memo = new Memo();
        memo.setTitle(title);
        memo.setImage(image);
        return Utils.db.CreateMemo(memo, 1);
    }

    /** Runs one Drive job to its end: SYNC_STATUS is written when it finishes. */
    private boolean run(Runnable job) throws Exception {
        // Clearing SYNC_STATUS first keeps a result left by an earlier job from satisfying the
        // wait. commit writes it synchronously before the job starts.
        Utils.edit.remove("SYNC_STATUS").commit();
        job.run();
        waitFor(() -> Utils.pref.contains("SYNC_STATUS") && NetworkUtils.syncStatus.equals("ready"));
        return Utils.pref.getBoolean("SYNC_STATUS", false);
    }

    @Test
    public void anEditBacksUpTheDatabaseAndPhotosKeepingTheNewest15() throws Exception {
        memo("walk", "p1.jpg");
        byte[] photo = {7, 7, 7};
        Files.write(new java.io.File(PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO), "p1.jpg").toPath(), photo);
        File backup = folder("backup", folder("ViviBook", null));
        // Seeds fifteen backups with descriptions 20230101120010 through 20230101120024, so the
        // new upload must push out the oldest, ...10.
        for (int i = 10; i < 25; i++) upload("vivibook.202301011200" + i, backup, "", "202301011200" + i, new byte[]{1});

        ViviBookActivity activity = main();
        assertTrue(run(activity::saveTime_launchBackupMemo));

        String stamp = Utils.pref.getString("SYNC_TIME", "");
        List<String> backups = titles("ViviBook", "backup");
        // titles sorts by name, so the test expects the new backup, named with the current
        // SYNC_TIME, at index 14 after every 2023 name, with the count still 15.
        assertEquals(15, backups.size());
        assertEquals("vivibook." + stamp, backups.get(14));
        assertFalse(backups.contains("vivibook.20230101120010"));
        File uploaded = drive.files().list().setQ("title = 'vivibook." + stamp + "'").execute().getItems().get(0);
        // The uploaded backup holds exactly the bytes of the live database file.
        assertArrayEquals(Files.readAllBytes(PathUtils.DATA_DIRECTORY_DATABASE.toPath()), download(uploaded));
        File drivePhoto = drive.files().list().setQ("title = 'p1.jpg'").execute().getItems().get(0);
        assertEquals(List.of("p1.jpg"), titles("ViviBook", "photo"));
        assertArrayEquals(photo, download(drivePhoto));
        assertEquals(stamp, Utils.pref.getString("SAVE_TIME", ""));
        assertEquals(ACCOUNT, Utils.pref.getString("SYNC_NAME", ""));
    }

    @Test
    public void aNewerDriveBackupIsRestoredOverTheLocalDatabase() throws Exception {
        // Snapshots a database that holds this memo, then deletes the memo and adds one that
        // exists only locally. The snapshot becomes a Drive backup stamped 20250101000000, newer
        // than the local SAVE_TIME of 20240101000000.
        long fromDrive = memo("from the other phone", "");
        byte[] db = Files.readAllBytes(PathUtils.DATA_DIRECTORY_DATABASE.toPath());
        Utils.db.deleteMemo(Utils.db.getMemo(fromDrive));
        long localOnly = memo("only here", "");
        Utils.savePrefs("SAVE_TIME", "20240101000000");
        File backup = folder("backup", folder("ViviBook", null));
        upload("vivibook.20250101000000", backup, "", "20250101000000", db);

        ViviBookActivity activity = main();
        assertTrue(run(activity::launchSyncDiaryGDrive));

        // The restore brings back the deleted memo, drops the local-only one and adopts the
        // backup's stamp as SAVE_TIME.
        assertNotNull(Utils.db.getMemo(fromDrive));
        assertNull(Utils.db.getMemo(localOnly));
        assertEquals("20250101000000", Utils.pref.getString("SAVE_TIME", ""));
    }

    @Test
    public void noAllowedNetworkGivesItsToastAndNoRequest() throws Exception {
        // Mobile data without SYNC_USE_DATA is refused before any request reaches the server.
        network(android.net.ConnectivityManager.TYPE_MOBILE);
        ViviBookActivity activity = main();
        activity.launchSyncDiaryGDrive();
        assertEquals(app.getString(com.lornevel.vivibook.R.string.sync_10), lastToast());
        assertEquals(0, server.requests());
    }

    /**
     * Reads the file's downloadUrl from its metadata, then fetches that URL through the same
     * request factory, and so with the same credential.
     */
    private byte[] download(File f) throws Exception {
        String url = drive.files().get(f.getId()).execute().getDownloadUrl();
        return drive.getRequestFactory().buildGetRequest(new com.google.api.client.http.GenericUrl(url)).execute().getContent().readAllBytes();
    }
}
