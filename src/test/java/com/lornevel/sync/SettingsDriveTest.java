/*
 * Covers the Google-backed rows of SettingsActivity against the local Google API server. These are
 * the holiday download for a picked country, choosing the account, the intents that open
 * RestoreSyncGDrive and RestoreCleanGDrive, and restoring a Drive backup through
 * RestoreSyncGDrive. Clicks go through click(), which pushes Utils.lastClickTime into the past so
 * the click guard accepts quick taps, then idles the main looper. restoreTheOnlyBackup opens the
 * restore list, taps its backup and confirms. Two tests use it, one with a valid backup and one
 * whose file is gone from the server's storage.
 */
package com.lornevel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevel.dialog.SettingsHolidayDialog;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.PathUtils;
import com.lornevel.nav.SettingsActivity;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.MainScreenSupport;
import com.lornevel.vivibook.R;
import com.lornevel.vivibook.ViviBookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The Google rows of Settings: holidays (SET-12), the account (SYNC-1) and the Drive screens it opens (SYNC-7, SYNC-8). */
@RunWith(RobolectricTestRunner.class)
public class SettingsDriveTest extends DriveTestBase {

    private SettingsActivity start() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        // Idling after setup runs the work the screen posts before the first click.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void click(View root, int id) {
        // A time 10000 ms in the past means the next tap is never taken for a repeat click.
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", -10000L);
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void holidaysOfAPickedCountryComeFromGoogleAndAreStoredUnderItsCode() throws Exception {
        // Writes a holiday calendar file into the server's drive/calendar folder under the
        // calendar's id. Its two lines hold a 2024 date and a 2031 date, and only the 2024 one is
        // expected in the stored result.
        File calendars = new File(tmp.getRoot(), "drive/calendar");
        calendars.mkdirs();
        Files.write(new File(calendars, "fr.french#holiday@group.v.calendar.google.com").toPath(),
                "2024-07-14 Fete nationale\n2031-01-01 Too late\n".getBytes(StandardCharsets.UTF_8));
        Utils.pref.edit().remove("ACCOUNT_NAME").commit(); // no account chosen yet
        ViviBookActivity main = MainScreenSupport.launch().get();
        Intent settings = MainScreenSupport.tapMenuItem(main, R.string.vivi_003);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        click(a.getWindow().getDecorView(), R.id.calendar_holiday_list);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SettingsHolidayDialog);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((CheckBox) ((ViewGroup) dialog.findViewById(R.id.list_container)).getChildAt(9)).setChecked(true);
        // Checking the tenth country box (child 9) and pressing OK saves CountryList as Holiday_9.
        // With no account saved, it also opens the account chooser, answered next with the test
        // account.
        click(dialog, R.id.list_ok);
        assertEquals("Holiday_9", Utils.pref.getString("CountryList", ""));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        assertEquals(null, shadowOf(a).getNextStartedActivity()); // one pick is enough

        // The download runs in the background; its result is stored under the key "9", holding
        // only the 2024 holiday.
        waitFor(() -> Utils.pref.contains("9"));
        assertEquals("9:Fete nationale_2024-07-14", Utils.pref.getString("9", ""));
        click(a.getWindow().getDecorView(), R.id.toolbar_close);
        // Closing Settings returns isUpdateCountry; passing that result to the main screen loads
        // the date into Utils.holidaysDate.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isUpdateCountry", false));
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        assertTrue(Utils.holidaysDate.contains("2024-07-14"));       // the main screen and calendar show it
    }

    @Test
    public void pickedAccountIsSavedAndDriveRowsOpenTheirScreens() {
        Utils.pref.edit().remove("ACCOUNT_NAME").commit();
        SettingsActivity a = start();
        // With ACCOUNT_NAME removed, the account row starts the chooser, and the returned name is
        // saved.
        click(a.getWindow().getDecorView(), R.id.sync_account);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        assertEquals(ACCOUNT, Utils.pref.getString("ACCOUNT_NAME", null));

        click(a.getWindow().getDecorView(), R.id.restore_gDrive);
        Intent restore = shadowOf(a).getNextStartedActivity();
        assertEquals(RestoreSyncGDrive.class.getName(), restore.getComponent().getClassName());
        // Mode 1 is the same extra restoreTheOnlyBackup passes when it opens the screen itself.
        assertEquals(1, restore.getIntExtra("mode", 0));
        click(a.getWindow().getDecorView(), R.id.clean_gdrive);
        assertEquals(RestoreCleanGDrive.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aChosenDriveBackupIsRestoredOverTheLocalDatabase() throws Exception {
        Memo memo = new Memo();
        memo.setTitle("from the backup");
        // The database is uploaded while it holds this memo, then the memo is deleted locally, so
        // only a restore can bring it back.
        long fromDrive = Utils.db.CreateMemo(memo, 1);
        upload("vivibook.20250101000000", folder("backup", folder("ViviBook", null)), "", "20250101000000",
                Files.readAllBytes(PathUtils.DATA_DIRECTORY_DATABASE.toPath()));
        Utils.db.deleteMemo(Utils.db.getMemo(fromDrive));

        RestoreSyncGDrive restore = restoreTheOnlyBackup();
        waitFor(restore::isFinishing);
        assertNotNull(Utils.db.getMemo(fromDrive));
        // A successful restore finishes the screen with restoreOK set and shows backup_51.
        assertTrue(shadowOf(restore).getResultIntent().getBooleanExtra("restoreOK", false));
        assertEquals(app.getString(R.string.backup_51), lastToast());
    }

    @Test
    public void aBackupThatFailsToDownloadDoesNotRestoreALeftoverCopy() throws Exception {
        Memo memo = new Memo();
        memo.setTitle("deleted since");
        long kept = Utils.db.CreateMemo(memo, 1);
        // The uploaded backup is one byte, and its stored file is then deleted so the server
        // cannot serve it.
        String id = upload("vivibook.20250101000000", folder("backup", folder("ViviBook", null)), "", "20250101000000",
                new byte[]{1}).getId();
        assertTrue(new File(tmp.getRoot(), "drive/drive/" + ACCOUNT + "/" + id).delete());   // Drive cannot serve it
        DbExportRestore.exportDb();   // the local copy a failed backup leaves in the staging folder
        Utils.db.deleteMemo(Utils.db.getMemo(kept));

        RestoreSyncGDrive restore = restoreTheOnlyBackup();
        // The failure shows intro_05 and the screen stays open. The memo stays deleted, so the
        // staged copy from exportDb was not restored in the backup's place.
        waitFor(() -> restore.findViewById(R.id.intro_05).getVisibility() == View.VISIBLE);
        assertNull(Utils.db.getMemo(kept));
        assertFalse(restore.isFinishing());
    }

    /** Opens the Drive restore list and restores its one backup, confirming the dialog. */
    private RestoreSyncGDrive restoreTheOnlyBackup() throws Exception {
        // Mode 1 matches the extra the Settings row sends.
        Intent intent = new Intent(app, RestoreSyncGDrive.class).putExtra("mode", 1);
        RestoreSyncGDrive restore = Robolectric.buildActivity(RestoreSyncGDrive.class, intent).setup().get();
        RecyclerView list = restore.findViewById(R.id.recyclerView);
        // Waits until the adapter is set and two rows are laid out; the backup is the second
        // child.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        // The row tap bypasses click(), so the click guard is reset here as well.
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", -10000L);
        list.getChildAt(1).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_right);
        return restore;
    }
}
