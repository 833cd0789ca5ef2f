/*
 * Seeds two folders, two tags and three entries that differ in text, tags, folder, favourite flag
 * and background. It then drives the search screen through typed text, the filter panel (tags with
 * AND or OR, folder, background, colour, favourite) and the clear button. The result list and an
 * empty view take turns on screen. titles() reads whichever one is showing, so assertions compare
 * plain lists of titles, or null for the empty view. Filters are confirmed with positive and the
 * panel comes back with back. Each step advances the main looper 600 ms so that work posted with a
 * delay runs before anything is read.
 */
package com.lornevel.group2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevel.diary.ViviAddActivity;
import com.lornevel.lib.tagview.TagContainerLayout;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.sqlite.table.Tag;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import eu.davidea.flipview.FlipView;

/** SRCH-1 to SRCH-3: the search screen as the main menu starts it (request 106). */
@RunWith(RobolectricTestRunner.class)
public class SearchFilterActivityTest {
    private SearchFilterActivity a;

    @Before
    public void setUp() {
        Utils.db.CreateFolder(new Folder(1, "Main", "#02B3E4", 0));
        // The folders are Main (id 1, position 0) and Work (id 2, position 1).
        Utils.db.CreateFolder(new Folder(2, "Work", "#8BC34A", 1));
        tag("trip", 0);
        tag("food", 1);
        // Beach day: "sun and sea", tag trip, Main, favourite, bg_01. Lunch: "beach" only in its
        // text, both tags, Work. Office: neither word, tag food, Main. Edited times make the
        // newest-first order Beach day, Lunch, Office.
        memo("Beach day", "sun and sea", "\u2015trip\u2015", 1, 1, "2024-05-03 10:00", "bg_01");
        memo("Lunch", "a beach sandwich", "\u2015trip\u2015food\u2015", 2, 0, "2024-05-02 10:00", "#FFF8E1");
        memo("Office", "meeting", "\u2015food\u2015", 1, 0, "2024-05-01 10:00", Utils.HEX_TRANSPARENT);
        a = Robolectric.buildActivity(SearchFilterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchFilterActivity.class)).setup().get();
        idle();
    }

    private static void tag(String name, int position) {
        Tag tag = new Tag();
        tag.setName(name);
        tag.setColor("2196F3");
        tag.setImage("");
        tag.setPosition(position);
        Utils.db.CreateTag(tag);
    }

    private static void memo(String title, String text, String tags, long folder, int favorite, String edited,
                             String background) {
        Memo m = new Memo();
        m.setTitle(title);
        m.setNote(text);
        m.setHtml("\u3014txt\u30150\u20150\u2015" + text);
        m.setTag(tags);
        m.setColor(background);
        m.setFavorite(favorite);
        m.setCreated(edited);
        m.setEdited(edited);
        // The folder is passed to CreateMemo and not set on the entry itself.
        Utils.db.CreateMemo(m, folder);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private void tapRow(int listId, int row) {
        ((RecyclerView) a.findViewById(listId)).findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
    }

    /** The titles shown in the result list, or null while the empty view shows instead. */
    private List<String> titles() {
        RecyclerView list = a.findViewById(R.id.searchList);
        // When the result list is hidden, the empty view must be visible. A state where neither
        // shows fails here.
        if (list.getVisibility() != View.VISIBLE) {
            assertEquals(View.VISIBLE, a.findViewById(R.id.search_empty).getVisibility());
            return null;
        }
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every row must be laid out, or the view-holder lookup returns null.
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.search_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    private void tapTag(int position) {
        ((TagContainerLayout) a.findViewById(R.id.tagContainerLayout)).getTagView(position).performClick();
        idle();
    }

    @Test
    public void textSearchShowsMatchesAndOpensTheEntryWithTheWords() {
        ((EditText) a.findViewById(R.id.search_input)).setText("beach");
        idle();
        // "beach" matches Beach day's title and Lunch's text despite the different case. Office
        // has neither.
        assertEquals(List.of("Beach day", "Lunch"), titles());

        tapRow(R.id.searchList, 1);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ViviAddActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("memo_mode", 0));
        assertEquals(1, started.getIntExtra("position", -1));
        // Along with the row index, the editor gets the search words under the input key.
        assertEquals("beach", started.getStringExtra("input"));
        Memo edited = Utils.mMemoArray.get(1);
        assertEquals("Lunch", edited.getTitle());
        // Lunch is edited so it no longer contains "beach". The RESULT_OK return makes the screen
        // run the search again, which leaves only Beach day.
        edited.setNote("a sandwich");
        Utils.db.updateMemo(edited);
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(List.of("Beach day"), titles());

        ((EditText) a.findViewById(R.id.search_input)).setText("nothing like it");
        idle();
        // null means the empty view is showing instead of the list.
        assertEquals(null, titles());
        a.onBackPressed();
        a.onBackPressed();
        // It takes two backs to finish the screen, which then reports RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void tagsAndOrFolderAndFavouriteFilters() {
        tapTag(0);
        tapTag(1);
        click(R.id.positive);
        // By default tags are joined with AND, and only Lunch carries both trip and food.
        assertEquals(List.of("Lunch"), titles());

        a.onBackPressed();
        idle();
        // Back from the results brings the filter panel up again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.filter_layout).getVisibility());
        click(R.id.tag_or);
        // tag_or is saved to preferences as tagOperator. With OR, an entry carrying either tag
        // matches, which is all three.
        assertTrue(Utils.pref.getBoolean("tagOperator", false));
        click(R.id.positive);
        assertEquals(List.of("Beach day", "Lunch", "Office"), titles());

        a.onBackPressed();
        idle();
        // Folder row 0 is Main, which leaves Beach day and Office, both still matching the OR tag
        // filter.
        tapRow(R.id.folder_list, 0);
        click(R.id.positive);
        assertEquals(List.of("Beach day", "Office"), titles());

        a.findViewById(R.id.flipView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The flip view turns on favourites only, and the looper gets three seconds before
        // reading. Of the Main entries, only Beach day is a favourite.
        assertEquals(List.of("Beach day"), titles());
        // getCover(3) stores its image as one string. Split on the same separator the tag strings
        // use, it has six parts.
        assertEquals(6, Utils.db.getCover(3).getImage().split("\u2015").length);
    }

    @Test
    public void backgroundImagesAndColoursMatchTheEntryBackground() {
        tapRow(R.id.bg_list, 0);
        click(R.id.positive);
        // Picking row 0 of the background list leaves Beach day, the only entry using bg_01.
        assertEquals(List.of("Beach day"), titles());
        a.onBackPressed();
        idle();
        tapRow(R.id.color_list, 1);
        click(R.id.positive);
        // With a background and a colour both chosen, the list shows Beach day and Lunch.
        assertEquals(List.of("Beach day", "Lunch"), titles());
    }

    @Test
    public void clearEmptiesTextFavouriteAndSelections() {
        tapTag(0);
        tapRow(R.id.folder_list, 0);
        ((FlipView) a.findViewById(R.id.flipView)).flipSilently(true);
        ((EditText) a.findViewById(R.id.search_input)).setText("beach");
        idle();
        // Text, tag trip, folder Main and favourite together leave only Beach day.
        assertEquals(List.of("Beach day"), titles());

        a.onBackPressed();
        idle();
        // negative empties the text and the favourite switch and leaves the panel open. The full
        // list after positive shows the tag and folder choices were cleared as well.
        click(R.id.negative);
        assertEquals("", ((EditText) a.findViewById(R.id.search_input)).getText().toString());
        assertFalse(((FlipView) a.findViewById(R.id.flipView)).isFlipped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.filter_layout).getVisibility());
        click(R.id.positive);
        assertEquals(List.of("Beach day", "Lunch", "Office"), titles());
    }
}
