/*
 * Opens the folder-contents screen for folder 1, holding two seeded entries, with a second folder,
 * Travel, as the move target. It then checks opening an entry, adding one, moving, deleting and
 * the photo-count badge. The helpers memo, photo, settle, dialog and clickItem are shared with
 * ViviAddActivityTest, so seeding and looper draining match the editor tests. The editor receives
 * an index into Utils.mMemoArray rather than the entry itself, so that list and the on-screen
 * order have to agree.
 */
package com.lornevel.folder;

import static com.lornevel.diary.ViviAddActivityTest.clickItem;
import static com.lornevel.diary.ViviAddActivityTest.dialog;
import static com.lornevel.diary.ViviAddActivityTest.memo;
import static com.lornevel.diary.ViviAddActivityTest.photo;
import static com.lornevel.diary.ViviAddActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevel.diary.ViviAddActivity;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** FOLD-6, FOLD-7 and EDIT-11 from the folder contents, started as the Albums page starts it. */
@RunWith(RobolectricTestRunner.class)
public class GroupFolderActivityTest {
    GroupFolderActivity a;
    RecyclerView list;
    /**
     * These are the two entries in folder 1. Their order on screen is not pinned, so tests find
     * them by title or by stored state.
     */
    Memo first, second;

    @Before
    public void setUp() {
        // A negative last-click time keeps the first tap of each test from being treated as a
        // repeat.
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", -1000L);
        first = memo("First", "one", null);
        second = memo("Second", "two", null);
        // Travel has id 2 and position 1. It is the destination in the move test.
        Utils.db.CreateFolder(new Folder(2, "Travel", "#F54D40", 1));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupFolderActivity.class).putExtra("folder_id", 1);
        a = Robolectric.buildActivity(GroupFolderActivity.class, intent).setup().get();
        // settle() drains the work the screen posts while loading, before the list is read.
        settle();
        list = a.findViewById(R.id.recyclerView);
    }

    String title(int position) {
        // The row must already be laid out, or findViewHolderForAdapterPosition returns null and
        // this throws.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.group_title)).getText().toString();
    }

    @Test
    public void folderShowsItsEntriesAndOpensThem() {
        assertEquals(2, list.getAdapter().getItemCount());
        String top = title(0);
        // Either title may be on top. The test only requires that the tap opens whichever entry is
        // shown there.
        assertTrue(top, top.equals("First") || top.equals("Second"));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ViviAddActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("memo_mode", 0));
        // Mode 1 opens an existing entry, and the position extra indexes Utils.mMemoArray. The
        // entry at that index must be the one that was tapped.
        assertEquals(top, Utils.mMemoArray.get(open.getIntExtra("position", -1)).getTitle());

        a.findViewById(R.id.floating_layout).performClick();
        settle();
        open = shadowOf(a).getNextStartedActivity();
        assertEquals(0, open.getIntExtra("memo_mode", -1));
        // The add button starts the editor in mode 0, with memo_folder set to this folder's id.
        assertEquals(1, open.getIntExtra("memo_folder", -1));

        // An entry is added behind the screen's back. Only the isUpdateView result should make the
        // screen reload, which takes the count from 2 to 3.
        memo("Third", "three", null);
        shadowOf(a).receiveResult(open, android.app.Activity.RESULT_OK, new Intent().putExtra("isUpdateView", true));
        settle();
        assertEquals(3, list.getAdapter().getItemCount());
        a.onBackPressed();
        // Back passes the update flag on to the screen that opened this one.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isUpdateView", false));
    }

    @Test
    public void selectedEntriesMoveToAnotherFolder() {
        // A long press starts selection with row 0, and a plain tap then adds row 1.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        a.findViewById(R.id.selected_folder).performClick();
        settle();
        android.app.Dialog sheet = dialog();
        // Item 1 in the sheet is the second folder, Travel, and positive confirms the move.
        clickItem(sheet.findViewById(R.id.sheet_recyclerView), 1);
        sheet.findViewById(R.id.positive).performClick();
        settle();
        assertEquals(2, Utils.db.getMemoFolder(first.getId()).getId());
        assertEquals(2, Utils.db.getMemoFolder(second.getId()).getId());
        // Both entries now belong to folder 2, so folder 1's list is empty.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void selectedEntryGoesToTrashOrForGoodPerNoteDelete() {
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        a.findViewById(R.id.selected_delete).performClick();
        settle();
        // dialog_left confirms the delete. With note_delete unset, the entry is flagged as trashed
        // and drops out of the list.
        dialog().findViewById(R.id.dialog_left).performClick();
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        // Whichever entry sat in row 0 is the one deleted, so it is found by its trashed flag.
        Memo gone = Utils.db.getMemo(first.getId()).getTrashed() == 1 ? first : second;
        assertEquals(1, Utils.db.getMemo(gone.getId()).getTrashed());

        // Turning note_delete on changes what the next delete does.
        Utils.savePrefs("note_delete", true);
        // The earlier taps in this test left a recent click time, so it is reset again.
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", -1000L);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        a.findViewById(R.id.selected_delete).performClick();
        settle();
        dialog().findViewById(R.id.dialog_left).performClick();
        settle();
        assertEquals(0, Utils.db.getAllMemoListByFolder(1, 0, 0).size());
        // The folder now lists nothing, and the trash still holds only the earlier entry. This
        // second delete therefore skipped the trash.
        assertEquals(1, Utils.db.getAllMemoTrashed().size());
    }

    @Test
    public void entryWithSixPhotosShowsFourAndTheCountOfTheRest() throws Exception {
        StringBuilder html = new StringBuilder();
        // Builds six photo parts in the stored html format, each pointing at a file made by the
        // photo helper.
        for (int i = 0; i < 6; i++) html.append("〔img〕").append(photo("p" + i + ".jpg")).append("―1―1.00:0.75〔∵〕");
        first.setHtml(html.toString());
        Utils.db.updateMemo(first);
        // The activity is rebuilt from the same intent so the list is read again with the new
        // html.
        a = Robolectric.buildActivity(GroupFolderActivity.class, a.getIntent()).setup().get();
        settle();
        list = a.findViewById(R.id.recyclerView);
        // Finds the row that shows First, since the row order is not fixed.
        int pos = title(0).equals("First") ? 0 : 1;
        TextView count = list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.group_photo_count);
        // Six photos give a badge of "+2", which is the count left over after four: 6 − 4 = 2.
        assertEquals("+2", count.getText().toString());
    }
}
