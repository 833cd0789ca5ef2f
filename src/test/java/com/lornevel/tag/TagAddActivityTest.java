/*
 * Tests TagAddActivity in mode 0, checking each change on screen and in the database through
 * Utils.db. setUp creates folder 1, tag trip at position 0, tag food at position 1, and one memo
 * whose tag field lists both between separator characters, so renames and deletes show up in that
 * text. Helpers start the activity, click views and dialog buttons, tap tags by position and read
 * the custom toast text. They idle the main looper 400 ms around each action so delayed UI work
 * runs. Tests cover empty and duplicate names on create, renaming, deleting, sorting by name, and
 * keeping a tag's image when a rename is refused.
 */
package com.lornevel.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.lornevel.lib.tagview.TagContainerLayout;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.sqlite.table.Tag;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** TAG-1 to TAG-5: the tag screen as the editor's properties sheet starts it (mode 0, request 105). */
@RunWith(RobolectricTestRunner.class)
public class TagAddActivityTest {
    /**
     * Row id of the memo whose tag field the tests read back.
     */
    private long memoId;

    /** Utils.clickInterval keeps the last click time (static) across tests, on another clock. */
    static void resetClickInterval() {
        // The field is private, so it is set by reflection; a lookup failure becomes
        // AssertionError and fails the test.
        try {
            java.lang.reflect.Field last = Utils.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() {
        // Without the reset, a click made by an earlier test could still fall within the interval
        // and swallow this test's first click.
        resetClickInterval();
        Utils.db.CreateFolder(new Folder(1, "Main", "#02B3E4", 0));
        tag("trip", "2196F3", 0);
        tag("food", "8BC34A", 1);
        Memo memo = new Memo();
        memo.setTitle("t");
        memo.setEdited("2024-05-01 10:00");
        // Each name sits between separator characters, with one at each end; renames and deletes
        // must rewrite this string in place.
        memo.setTag("\u2015trip\u2015food\u2015");
        memoId = Utils.db.CreateMemo(memo, 1);
    }

    private static void tag(String name, String color, int position) {
        Tag tag = new Tag();
        tag.setName(name);
        tag.setColor(color);
        tag.setImage("");
        tag.setPosition(position);
        Utils.db.CreateTag(tag);
    }

    private TagAddActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagAddActivity.class);
        intent.putExtra("mode", 0);
        return Robolectric.buildActivity(TagAddActivity.class, intent).setup().get();
    }

    private static void click(Activity a, int id) {
        idle();
        a.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Advances the main looper clock by 400 ms, running anything posted within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void tapTag(TagAddActivity a, int position) {
        // Tapping a tag loads it into the name, color and image fields for editing, as the rename
        // tests show.
        idle();
        ((TagContainerLayout) a.findViewById(R.id.tagContainerLayout)).getTagView(position).performClick();
    }

    private static void confirm(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        idle();
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)).getText().toString();
    }

    @Test
    public void createTag_emptyAndDuplicateRefused_closeReportsChange() {
        TagAddActivity a = start();
        // Saving with an empty name is refused with memo_053.
        click(a, R.id.action_save);
        assertEquals(a.getString(R.string.memo_053), toastText());
        ((EditText) a.findViewById(R.id.tag_name)).setText("tr ip");
        // "tr ip" is refused as a duplicate of trip, so spaces are ignored in the comparison.
        click(a, R.id.action_save);
        assertEquals(a.getString(R.string.memo_050), toastText());

        click(a, R.id.tagColorView);
        Dialog colors = ShadowDialog.getLatestDialog();
        ((TableRow) colors.findViewById(R.id.tagColor_table)).getChildAt(6).performClick();
        confirm(R.id.positive);
        ((EditText) a.findViewById(R.id.tag_name)).setText(" home ");
        // " home " is stored trimmed as "home" at position 2, after the two existing tags.
        click(a, R.id.action_save);
        Tag created = Utils.db.getTagByName("home");
        assertEquals("00BCD4", created.getColor());
        assertEquals(2, created.getPosition());
        assertEquals(3, ((TagContainerLayout) a.findViewById(R.id.tagContainerLayout)).getTags().size());

        // Closing after a change returns RESULT_OK to the caller.
        click(a, R.id.tag_action_floating);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void renameTag_changesItInsideTheEntries() {
        TagAddActivity a = start();
        tapTag(a, 0);
        ((EditText) a.findViewById(R.id.tag_name)).setText("journey");
        // Renaming keeps the color and rewrites the memo's field with journey in trip's place.
        click(a, R.id.action_save);

        assertNull(Utils.db.getTagByName("trip"));
        assertEquals("2196F3", Utils.db.getTagByName("journey").getColor());
        assertEquals("\u2015journey\u2015food\u2015", Utils.db.getMemo(memoId).getTag());
    }

    @Test
    public void deleteTag_removesItFromTheEntries() {
        TagAddActivity a = start();
        tapTag(a, 0);
        click(a, R.id.action_delete);
        // This confirm dialog uses its left button to delete.
        confirm(R.id.dialog_left);

        assertNull(Utils.db.getTagByName("trip"));
        assertEquals("\u2015food\u2015", Utils.db.getMemo(memoId).getTag());
        assertEquals(1, ((TagContainerLayout) a.findViewById(R.id.tagContainerLayout)).getTags().size());
    }

    @Test
    public void sortTags_rewritesPositionsByName() {
        TagAddActivity a = start();
        click(a, R.id.tag_action_order);
        // Sorting by name puts food before trip and rewrites their positions to 0 and 1.
        confirm(R.id.dialog_right);

        assertEquals(0, Utils.db.getTagByName("food").getPosition());
        assertEquals(1, Utils.db.getTagByName("trip").getPosition());
        assertEquals("food", ((TagContainerLayout) a.findViewById(R.id.tagContainerLayout)).getTags().get(0));
    }

    @Test
    public void renameTag_spacesCountOnlyAgainstOtherTags() {
        TagAddActivity a = start();
        tapTag(a, 1);
        ((EditText) a.findViewById(R.id.tag_name)).setText("tr ip");
        // Editing food to "tr ip" clashes with trip, so nothing changes in the tags or the memo.
        click(a, R.id.action_save);
        assertEquals(a.getString(R.string.memo_050), toastText());
        assertNull(Utils.db.getTagByName("tr ip"));
        assertEquals("\u2015trip\u2015food\u2015", Utils.db.getMemo(memoId).getTag());

        // the tag's own name with a space is no duplicate
        a = start();
        tapTag(a, 0);
        ((EditText) a.findViewById(R.id.tag_name)).setText("tr ip");
        // Editing trip itself to "tr ip" is accepted: the duplicate check skips the tag being
        // edited.
        click(a, R.id.action_save);
        assertNull(Utils.db.getTagByName("trip"));
        assertEquals("\u2015tr ip\u2015food\u2015", Utils.db.getMemo(memoId).getTag());
    }

    @Test
    public void renameTag_refusedKeepsItsImageFile() throws Exception {
        File dir = new File(PathUtils.DIRECTORY_COVER);
        dir.mkdirs();
        File old = new File(dir, "old_1.jpg");
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        // One 40 by 30 JPEG is written both as food's current cover and as the picture returned
        // from the gallery.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (File f : new File[]{old, picked})
            try (FileOutputStream out = new FileOutputStream(f)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        Tag food = Utils.db.getTagByName("food");
        food.setImage("old_1.jpg");
        Utils.db.updateTag(food);

        TagAddActivity a = start();
        tapTag(a, 1);
        // Granting READ_MEDIA_IMAGES lets the image tap start the picker without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        click(a, R.id.tagImageView);
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picker result carries one file Uri under extra.SELECTION.
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("extra.SELECTION",
                new ArrayList<>(List.of(Uri.fromFile(picked)))));
        ((EditText) a.findViewById(R.id.tag_name)).setText("trip");
        // Saving food under the name trip is refused as a duplicate after a new image was picked.
        click(a, R.id.action_save);

        assertEquals(a.getString(R.string.memo_050), toastText());
        // The refused save leaves food's image name unchanged and does not delete the old file.
        assertEquals("old_1.jpg", Utils.db.getTagByName("food").getImage());
        assertTrue(old.exists());
    }
}
