/*
 * Runs the share flow under Robolectric: an ACTION_SEND intent carrying a subject, a text and an
 * image stream launches ViviShareActivity, the toolbar save action is clicked, and the test checks
 * the stored entry, its photo file and that the activity closes. ViviAddActivityTest supplies both
 * the picture Uri and the settle step that lets background work finish between steps.
 */
package com.lornevel.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/** SHARE-1: another app shares a subject, a text and an image; Save stores them as an entry. */
@RunWith(RobolectricTestRunner.class)
public class ViviShareActivityTest {

    @Test
    public void sharedTextAndImageAreSavedAsAnEntry() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_SUBJECT, "Hill walk")
                .putExtra(Intent.EXTRA_TEXT, "Seen from the top")
                .putExtra(Intent.EXTRA_STREAM, ViviAddActivityTest.picture("shared.jpg"));
        ViviShareActivity a = Robolectric.buildActivity(ViviShareActivity.class, share).setup().get();
        // Settle before clicking so the shared image has been loaded into the screen before it is
        // saved.
        ViviAddActivityTest.settle();
        a.findViewById(R.id.toolbar_action_01).performClick();
        ViviAddActivityTest.settle();

        // Exactly one entry must exist, so the save click stored nothing twice and the database
        // held no entries before this test.
        ArrayList<Memo> memos = Utils.db.getAllMemoList(0);
        assertEquals(1, memos.size());
        Memo m = memos.get(0);
        assertTrue(m.getTitle(), m.getTitle().contains("Hill walk"));
        // The html is passed as the failure message so a missing text or image marker shows the
        // actual body.
        assertTrue(m.getHtml(), m.getHtml().contains("Seen from the top") && m.getHtml().contains("〔img〕"));
        assertTrue(new File(PathUtils.DIRECTORY_PHOTO + m.getImage()).exists());
        assertTrue(a.isFinishing());
    }
}
