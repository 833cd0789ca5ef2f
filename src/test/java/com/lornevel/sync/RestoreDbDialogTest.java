/*
 * Follows a restore from a local database copy end to end: from the main screen's timeline,
 * through the Settings menu item and RestoreDbDialog's list, back to the timeline. The test writes
 * two files into the backup folder: a real copy taken after the first memo, and a one-byte file
 * with an older stamp. It expects the first row to be preselected and restored on confirm. The
 * restore drops the memo created after the copy, changes SAVE_TIME and leaves the timeline showing
 * one entry.
 */
package com.lornevel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lornevel.nav.SettingsActivity;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.MainScreenSupport;
import com.lornevel.vivibook.R;
import com.lornevel.vivibook.ViviBookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** SYNC-10: a local copy (SYNC-9) restores over the database from Settings; the main screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class RestoreDbDialogTest extends DriveTestBase {

    private long memo(String title) {
        // Dates the memo today at 10:00 so it appears on the timeline.
        return MainScreenSupport.memo(title, new org.joda.time.LocalDate() + " 10:00", 1, title, "");
    }

    @Test
    public void restoresTheChosenLocalCopyAndReopensTheDatabase() throws Exception {
        MainScreenSupport.folder("Diary", "#02B3E4");
        long kept = memo("before the copy");
        File dir = PathUtils.createDirectory(PathUtils.DIRECTORY_BACKUP);
        // A real copy of the database taken while only the first memo exists, named with a
        // 20240301120000 stamp.
        Files.copy(PathUtils.DATA_DIRECTORY_DATABASE.toPath(), new File(dir, "vivibook.20240301120000").toPath());
        long later = memo("after the copy");
        // A one-byte file with an older stamp gives the list a second row that is not a database.
        Files.write(new File(dir, "vivibook.20240101120000").toPath(), new byte[]{1});
        // Saved so the test can prove the restore changes SAVE_TIME.
        String saveTime = Utils.pref.getString("SAVE_TIME", "");

        ViviBookActivity main = MainScreenSupport.launch().get();
        ViewPager pager = main.findViewById(R.id.main_viewPager);
        // Page 1 of the pager holds the timeline; idling lets its adapter bind before counting.
        pager.setCurrentItem(1, false);
        MainScreenSupport.idle();
        RecyclerView timeline = pager.findViewById(R.id.memoList);
        assertEquals(2, timeline.getAdapter().getItemCount());
        Intent intent = MainScreenSupport.tapMenuItem(main, R.string.vivi_003);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settings.findViewById(R.id.restore_storage).performClick();
        RestoreDbDialog dialog = (RestoreDbDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.restore_db_list);
        assertEquals(2, list.getCount());
        // Row 0 is checked by default, and the outcome shows it is the newer real copy;
        // dialog_right confirms it.
        assertEquals(0, list.getCheckedItemPosition());
        dialog.findViewById(R.id.dialog_right).performClick();

        assertEquals(app.getString(R.string.sync_local_done), lastToast());
        assertNotNull(Utils.db.getMemo(kept));
        assertNull(Utils.db.getMemo(later));
        assertNotEquals(saveTime, Utils.pref.getString("SAVE_TIME", ""));
        // Closing Settings and idling lets the main screen reload from the restored database.
        settings.findViewById(R.id.toolbar_close).performClick();
        MainScreenSupport.idle();
        assertEquals(1, timeline.getAdapter().getItemCount()); // the main screen shows the restored entries
    }
}
