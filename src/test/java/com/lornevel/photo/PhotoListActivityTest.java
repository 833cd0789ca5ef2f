/*
 * Tests the photo list screen against a database seeded in setUp with one folder, three JPEGs and
 * three memos. Two memos with photos fall in different months, and one memo this month has only
 * text. Each test saves the photoListMonthly pref and then starts the activity, because the screen
 * reads it at startup. Toolbar actions go through the activity's toolbar handler, and photos are
 * tapped inside each row's inner list. Checks cover the row count, day labels, the intent that
 * opens the viewer or the editor, and the order of rows.
 */
package com.lornevel.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevel.diary.ViviAddActivity;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/** PHOTO-1's photo list screen, started by intent: month or all, full screen or jump, reverse order. */
@RunWith(RobolectricTestRunner.class)
public class PhotoListActivityTest {
    /**
     * Marker that opens an image segment in the memo html strings built below.
     */
    private static final String IMG = "\u3014img\u3015";
    private PhotoListActivity a;
    /**
     * "yyyy-MM" strings for the current and previous month, computed at setup so the memos land in
     * those months whatever day the test runs.
     */
    private String thisMonth, lastMonth;

    @Before
    public void setUp() throws Exception {
        Utils.db.CreateFolder(new Folder(1, "Main", "#02B3E4", 0));
        PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(PathUtils.DIRECTORY_PHOTO + name))) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        SimpleDateFormat ym = new SimpleDateFormat("yyyy-MM", Locale.US);
        Calendar cal = Calendar.getInstance();
        thisMonth = ym.format(cal.getTime());
        // Calendar.add rolls back across the year, so January gives December of the year before.
        cal.add(Calendar.MONTH, -1);
        lastMonth = ym.format(cal.getTime());
        // "now" holds two image segments, a.jpg then b.jpg, so its row has two photos.
        memo("now", thisMonth + "-05 10:00", IMG + "a.jpg\u20151\u20151.00:0.75\u3014\u2235\u3015" + IMG
                + "b.jpg\u20151\u20151.00:0.75\u3014\uff04\u3015caption");
        memo("before", lastMonth + "-07 10:00", IMG + "c.jpg\u20151\u20151.00:0.75");
        // A memo with no image segment in the current month. The monthly list still shows only one
        // row, so entries without photos are left out.
        memo("text only", thisMonth + "-06 10:00", "\u3014txt\u30150\u20150\u2015words");
    }

    private static void memo(String title, String edited, String html) {
        Memo m = new Memo();
        m.setTitle(title);
        m.setHtml(html);
        m.setCreated(edited);
        m.setEdited(edited);
        // Every memo is stored in folder 1, created above.
        Utils.db.CreateMemo(m, 1);
    }

    private void start(boolean monthly) {
        Utils.savePrefs("photoListMonthly", monthly);
        a = Robolectric.buildActivity(PhotoListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoListActivity.class)).setup().get();
        idle();
    }

    private static void idle() {
        // Idles 600 ms of fake time so list loading and binding finish before rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void click(int id) {
        // Calls the activity's toolbar handler directly with the found view, instead of performing
        // a click.
        a.toolbar(a.findViewById(id));
        idle();
    }

    private RecyclerView.ViewHolder row(int position) {
        return ((RecyclerView) a.findViewById(R.id.photoList)).findViewHolderForAdapterPosition(position);
    }

    private void tapPhoto(int row, int photo) {
        // Each row holds its own inner RecyclerView of photos. The photo index selects a view
        // holder within that inner list.
        RecyclerView inner = row(row).itemView.findViewById(R.id.list_photo);
        inner.findViewHolderForAdapterPosition(photo).itemView.findViewById(R.id.list_photo).performClick();
        idle();
    }

    private String day(int position) {
        return ((TextView) row(position).itemView.findViewById(R.id.list_day)).getText().toString();
    }

    @Test
    public void monthShowsItsEntriesPhotosAndATapOpensTheViewerOnThatPhoto() {
        start(true);
        // This month has a single row, for "now" on day 05.
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.photoList)).getAdapter().getItemCount());
        assertEquals("05", day(0));

        // Tapping the second photo starts the viewer at position 1, with the paths of that entry's
        // two photos only.
        tapPhoto(0, 1);
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoFullScreenActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("position", -1));
        assertEquals(Arrays.asList(PathUtils.DIRECTORY_PHOTO + "a.jpg", PathUtils.DIRECTORY_PHOTO + "b.jpg"),
                viewer.getStringArrayListExtra("photoArray"));

        // Stepping back one month shows "before", dated the 7th.
        click(R.id.list_ym_prev);
        assertEquals("07", day(0));
        // Turning monthly mode off saves false and lists both entries that have photos.
        click(R.id.toolbar_month);
        assertFalse(Utils.pref.getBoolean("photoListMonthly", true));
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.photoList)).getAdapter().getItemCount());
    }

    @Test
    public void jumpOpensTheEntryAndReverseTurnsTheOrder() {
        start(false);
        // With all months listed, the newest entry (05) comes first, and reversing the sort puts
        // the older one (07) first.
        assertEquals("05", day(0));
        click(R.id.toolbar_sortBy);
        assertEquals("07", day(0));

        click(R.id.toolbar_jump);
        // Jump mode is saved in photoListJump. A photo tap then opens the editor instead of the
        // viewer.
        assertTrue(Utils.pref.getBoolean("photoListJump", false));
        tapPhoto(0, 0);
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(ViviAddActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(1, editor.getIntExtra("memo_mode", 0));
        // The editor gets memo_mode 1 and position 0. The first item of Utils.mMemoArray is then
        // the tapped entry, "before".
        assertEquals(0, editor.getIntExtra("position", -1));
        assertEquals("before", Utils.mMemoArray.get(0).getTitle());
    }
}
