/*
 * Robolectric tests for two dialogs, shown over a FolderAddActivity that serves only as their
 * host. SFolderDialog is checked in multi-select mode: four folders are stored, one is
 * preselected, rows are toggled, and after the positive button getSelectedIds and
 * getSelectedFolderID together give back the chosen folder ids. ColorPickerDialog is checked
 * across its two pager pages: a colour is picked on the first page and a pattern on the second,
 * then isOK, sBgColor, sPattern and tabPosition report them. The idle helper runs only tasks
 * already due on the main looper and does not advance its clock.
 */
package com.lornevel.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lornevel.dialog.sfolderdialog.SFolderDialog;
import com.lornevel.folder.FolderAddActivity;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The folder picker (MAIN-3 multi-select) and the colour/pattern picker (MAIN-4). */
@RunWith(RobolectricTestRunner.class)
public class PickerDialogsTest {

    /**
     * Any fully set up activity can show the dialogs; FolderAddActivity is used only as that host.
     */
    private FolderAddActivity host() {
        return Robolectric.buildActivity(FolderAddActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FolderAddActivity.class)).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapRow(RecyclerView list, int position) {
        // Rows only get view holders once the list is measured and laid out, here at a fixed 1080
        // by 2000 px, so findViewHolderForAdapterPosition has a holder to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void folderSheetInMultiSelectReturnsThePickedIds() {
        int[] ids = new int[4];
        // Rows are expected in creation order, so list position i shows folder ids[i].
        for (int i = 0; i < 4; i++) ids[i] = (int) Utils.db.CreateFolder(new Folder(i + 1, "F" + i, "#02B3E4", i));
        boolean[] confirmed = new boolean[1];
        SFolderDialog sheet = new SFolderDialog(host(), "Folders", "None", "OK", v -> { },
                v -> confirmed[0] = true, new ArrayList<>(Arrays.asList(ids[1])));
        sheet.show();
        idle();

        RecyclerView list = sheet.findViewById(R.id.sheet_recyclerView);
        // The selection starts with ids[1]. Tapping 3 adds ids[3], tapping 1 removes the
        // preselected ids[1], and tapping 2 adds ids[2].
        tapRow(list, 3);
        tapRow(list, 1);
        tapRow(list, 2);
        sheet.findViewById(R.id.positive).performClick();

        assertTrue(confirmed[0]);
        SparseBooleanArray picked = sheet.getSelectedIds();
        ArrayList<Integer> pickedIds = new ArrayList<>();
        for (int i = 0; i < picked.size(); i++) pickedIds.add(sheet.getSelectedFolderID(picked.keyAt(i)));
        // SparseBooleanArray keys come back in ascending position order, so the ids come out as
        // ids[2], ids[3]. The list holds only two, so the deselected position must not remain as a
        // key.
        assertEquals(Arrays.asList(ids[2], ids[3]), pickedIds);
    }

    private static View cell(View page, int tableId, String tag) {
        TableLayout table = page.findViewById(tableId);
        // Cells are found by tag inside a table of a pager page. Both pages must be attached,
        // which ViewPager's default offscreen limit of one allows.
        return table.findViewWithTag(tag);
    }

    @Test
    public void colourPickerReturnsColourAndPattern() {
        // Starts with colour color_00c, pattern pattern_00c and tab 0; the test then moves all
        // three away from these.
        ColorPickerDialog dialog = new ColorPickerDialog(host(), "color_00c", "pattern_00c", 0);
        dialog.show();
        idle();
        ViewPager pager = dialog.findViewById(R.id.dialog_picker_pager);
        cell(pager, R.id.color_table, "color_05c").performClick();
        pager.setCurrentItem(1, false);
        idle();
        cell(pager, R.id.pattern_table, "pattern_03c").performClick();
        dialog.findViewById(R.id.positive).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(dialog.isOK());
        assertEquals("color_05c", dialog.sBgColor());
        assertEquals("pattern_03c", dialog.sPattern());
        // tabPosition reports the page shown when the dialog was confirmed, page 1 after the
        // switch to the pattern page.
        assertEquals(1, dialog.tabPosition());
        // The selected state moves to the picked cell and is cleared on the starting one.
        assertTrue(cell(pager, R.id.color_table, "color_05c").isSelected());
        assertFalse(cell(pager, R.id.color_table, "color_00c").isSelected());
    }
}
