package com.lornevel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** SYNC-10: a local copy (SYNC-9) restores over the database, which is then reopened. */
@RunWith(RobolectricTestRunner.class)
public class RestoreDbDialogTest extends DriveTestBase {

    private long memo(String title) {
        Memo memo = new Memo();
        memo.setTitle(title);
        return Utils.db.CreateMemo(memo, 1);
    }

    @Test
    public void restoresTheChosenLocalCopyAndReopensTheDatabase() throws Exception {
        long kept = memo("before the copy");
        File dir = PathUtils.createDirectory(PathUtils.DIRECTORY_BACKUP);
        Files.copy(PathUtils.DATA_DIRECTORY_DATABASE.toPath(), new File(dir, "vivibook.20240301120000").toPath());
        long later = memo("after the copy");
        Files.write(new File(dir, "vivibook.20240101120000").toPath(), new byte[]{1});
        String saveTime = Utils.pref.getString("SAVE_TIME", "");

        AppCompatActivity settings = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RestoreDbDialog dialog = new RestoreDbDialog(settings);
        dialog.show();
        ListView list = dialog.findViewById(R.id.restore_db_list);
        assertEquals(2, list.getCount());
        assertEquals(0, list.getCheckedItemPosition());
        dialog.findViewById(R.id.dialog_right).performClick();

        assertEquals(app.getString(R.string.sync_local_done), lastToast());
        assertNotNull(Utils.db.getMemo(kept));
        assertNull(Utils.db.getMemo(later));
        assertNotEquals(saveTime, Utils.pref.getString("SAVE_TIME", ""));
    }
}
