package com.lornevel.vivibook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lornevel.diary.ViviAddActivity;
import com.lornevel.folder.FolderListAdapter;
import com.lornevel.group2.TrashActivity;
import com.lornevel.lib.chart.charts.LineChart;
import com.lornevel.lib.chart.interfaces.datasets.ILineDataSet;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.Utils;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static com.lornevel.vivibook.MainScreenSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViviBookActivityTest {

    private final LocalDate today = new LocalDate();
    private final LocalDate lastMonth = today.minusMonths(1).withDayOfMonth(10);

    private static RecyclerView page(ViviBookActivity activity, int page, int listId) {
        ViewPager pager = activity.findViewById(R.id.main_viewPager);
        pager.setCurrentItem(page, false);
        idle();
        return pager.findViewById(listId);
    }

    private static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_left).performClick();
        idle();
    }

    @Test
    public void timelineListsThisMonthAndMovesByMonth() {
        memo("A", today + " 09:00", 1, "a", "");
        memo("B", today + " 10:00", 1, "b", "");
        memo("C", lastMonth + " 10:00", 1, "c", "");
        ViviBookActivity activity = launch().get();
        RecyclerView timeline = page(activity, 1, R.id.memoList);
        assertEquals(2, timeline.getAdapter().getItemCount());

        activity.findViewById(R.id.list_prev_month).performClick();
        idle();
        assertEquals(1, timeline.getAdapter().getItemCount());
    }

    @Test
    public void newEntryFromMainButtonAppears() {
        ViviBookActivity activity = launch().get();
        RecyclerView timeline = page(activity, 1, R.id.memoList);
        assertEquals(0, timeline.getAdapter().getItemCount());

        activity.findViewById(R.id.main_button).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViviAddActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(0, editor.getIntExtra("memo_mode", -1));

        // what the editor's save stores and returns
        memo("Fresh", Utils.createDate(), 1, "fresh", "");
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("isUpdateView", true));
        idle();
        assertEquals(1, timeline.getAdapter().getItemCount());
    }

    @Test
    public void selectedEntriesGoToTheTrashList() {
        memo("A", today + " 09:00", 1, "a", "");
        memo("B", today + " 10:00", 1, "b", "");
        memo("C", today + " 11:00", 1, "c", "");
        ViviBookActivity activity = launch().get();
        RecyclerView timeline = page(activity, 1, R.id.memoList);
        timeline.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        timeline.findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.findViewById(R.id.selected_delete).performClick();
        confirmDialog();
        assertEquals(1, timeline.getAdapter().getItemCount());
        assertEquals(2, Utils.db.getAllMemoTrashed().size());

        Intent trash = tapMenuItem(activity, R.string.memo_001);
        assertEquals(TrashActivity.class.getName(), trash.getComponent().getClassName());
        TrashActivity trashActivity = Robolectric.buildActivity(TrashActivity.class, trash).setup().get();
        RecyclerView list = trashActivity.findViewById(R.id.trash_list);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void albumsReorderAndDeleteMovesEntriesToFolderOne() {
        assertEquals(1, folder("Default", "#02B3E4"));
        int work = folder("Work", "#43A047");
        int home = folder("Home", "#FB8C00");
        int memoId = memo("W", today + " 09:00", work, "w", "");
        ViviBookActivity activity = launch().get();
        RecyclerView albums = page(activity, 0, R.id.folder_recycler);
        FolderListAdapter adapter = (FolderListAdapter) albums.getAdapter();
        assertEquals(3, adapter.getItemCount());

        adapter.onItemMove(2, 0); // drag Home to the front
        ArrayList<Folder> stored = Utils.db.getAllFolderPos();
        assertEquals(home, stored.get(0).getId());
        assertEquals(1, stored.get(1).getId());
        assertEquals(work, stored.get(2).getId());

        activity.findViewById(R.id.action_02).performClick(); // edit mode
        idle();
        albums.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.deleteBtn).performClick();
        confirmDialog();
        assertNull(Utils.db.getFolder(work));
        assertEquals(1, Utils.db.getMemoFolder(memoId).getId());
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void rightMenuChartShowsCountsPerMonth() {
        memo("A", today + " 09:00", 1, "a", "");
        memo("B", today + " 10:00", 1, "b", "");
        memo("C", lastMonth + " 10:00", 1, "c", "");
        ViviBookActivity activity = launch().get();
        page(activity, 1, R.id.memoList);
        activity.findViewById(R.id.action_01).performClick(); // right menu on the timeline page
        idle();
        assertTrue(resideMenu(activity).isOpened());
        LineChart chart = resideMenu(activity).getRightMenuView().findViewById(R.id.barChart);
        ILineDataSet set = chart.getData().getDataSetByIndex(0);
        assertEquals(8, set.getEntryCount());
        assertEquals(2f, set.getEntryForIndex(7).getY(), 0f);
        assertEquals(1f, set.getEntryForIndex(6).getY(), 0f);
        assertEquals(0f, set.getEntryForIndex(0).getY(), 0f);
    }

    @Test
    public void pinShowsTheLockFirst() {
        Utils.savePrefs("LOGIN_PASSWORD", "1234");
        ViviBookActivity activity = launch().get();
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(10, lock.getIntExtra("login_mode", 0));
        assertEquals("1234", lock.getStringExtra("password"));
    }

    @Test
    public void exitPurgesOldTrash() {
        Utils.savePrefs("trashDay", 15);
        int old = memo("Old", today.minusDays(20) + " 09:00", 1, "o", "");
        int recent = memo("Recent", today.minusDays(3) + " 09:00", 1, "r", "");
        for (int id : new int[]{old, recent}) {
            Memo memo = Utils.db.getMemo(id);
            memo.setTrashed(1);
            Utils.db.updateMemo(memo);
        }
        ActivityController<ViviBookActivity> controller = launch();
        controller.get().onBackPressed();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        ArrayList<Memo> trashed = Utils.db.getAllMemoTrashed();
        assertEquals(1, trashed.size());
        assertEquals(recent, trashed.get(0).getId());
    }
}
