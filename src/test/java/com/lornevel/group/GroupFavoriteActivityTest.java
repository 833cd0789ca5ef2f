/*
 * Seeds four entries in folder 1: three favourites across May and April, plus one in May that is
 * not a favourite. It then opens the favourites screen and checks the rows, the month headers and
 * the tap into the editor. A header shows only on the first row of each month and carries that
 * month's count next to the total across all favourites.
 */
package com.lornevel.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevel.diary.ViviAddActivity;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The favourites list: favourite entries under month headers, a tap opens the entry. */
@RunWith(RobolectricTestRunner.class)
public class GroupFavoriteActivityTest {

    /**
     * created and edited are given the same string, so the grouping result does not depend on
     * which one the screen reads.
     */
    private static void memo(String title, String edited, int favorite, String color) {
        Memo m = new Memo();
        m.setTitle(title);
        m.setHtml("\u3014txt\u30150\u20150\u2015" + title);
        m.setNote(title);
        m.setColor(color);
        m.setFavorite(favorite);
        m.setCreated(edited);
        m.setEdited(edited);
        // Every entry goes into folder 1, the folder created by the test.
        Utils.db.CreateMemo(m, 1);
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void favouritesByMonthAndATapOpensTheEntry() {
        Utils.db.CreateFolder(new Folder(1, "Main", "#02B3E4", 0));
        memo("may 2", "2024-05-20 10:00", 1, Utils.HEX_TRANSPARENT);
        memo("may 1", "2024-05-02 10:00", 1, "bg_01");
        // This entry is not a favourite and must not appear in the list.
        memo("plain", "2024-05-10 10:00", 0, Utils.HEX_TRANSPARENT);
        memo("april", "2024-04-03 10:00", 1, "color_00c\u2015pattern_00c");
        GroupFavoriteActivity a = Robolectric.buildActivity(GroupFavoriteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupFavoriteActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        RecyclerView list = a.findViewById(R.id.recyclerView);
        // Three rows, newest first: May 20, May 2, April 3.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("2", text(list, 0, R.id.group_header_count));
        // The first May row shows 2 for May and 3 for the total.
        assertEquals("3", text(list, 0, R.id.group_header_total));
        // The second May row hides its header because the month has not changed.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.group_header).getVisibility());
        // The April row starts a new group with a count of 1.
        assertEquals("1", text(list, 2, R.id.group_header_count));

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(ViviAddActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(1, editor.getIntExtra("memo_mode", 0));
        assertEquals(2, editor.getIntExtra("position", -1));
        // The editor gets the tapped row's index, 2, and Utils.mMemoArray holds the entries in the
        // same order the list shows.
        assertEquals("april", Utils.mMemoArray.get(2).getTitle());
    }
}
