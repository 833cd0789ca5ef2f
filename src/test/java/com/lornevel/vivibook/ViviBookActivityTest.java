/*
 * Exercises the main screen, ViviBookActivity, end to end. Rows are seeded in Utils.db with the
 * MainScreenSupport helpers, the activity is launched as the launcher would, and the test moves
 * through its ViewPager pages. Page 0 is albums, 1 the timeline, 2 photos and 3 stories. State is
 * shared through Utils.db, Utils.pref and Utils statics, and idle() follows each action so delayed
 * work runs. Several tests capture an intent the screen starts, run that activity, and feed its
 * result back with receiveResult, as the framework would.
 */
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

    /**
     * Seed dates are built from the current day, so month-based assertions hold on whatever day
     * the suite runs.
     */
    private final LocalDate today = new LocalDate();
    /**
     * Fixing day 10 keeps the date inside the previous month whatever today's day of month is.
     */
    private final LocalDate lastMonth = today.minusMonths(1).withDayOfMonth(10);

    /**
     * Jumps to the page without animation and idles so the page's list is built. The list is then
     * looked up inside the pager by its id.
     */
    private static RecyclerView page(ViviBookActivity activity, int page, int listId) {
        ViewPager pager = activity.findViewById(R.id.main_viewPager);
        pager.setCurrentItem(page, false);
        idle();
        return pager.findViewById(listId);
    }

    /**
     * Confirms the most recent dialog by clicking its dialog_left button, which these tests treat
     * as the confirm action.
     */
    private static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_left).performClick();
        idle();
    }

    @Test
    public void timelineListsThisMonthAndMovesByMonth() throws Exception {
        // A real JPEG is written so that entry A has a photo to show on its card.
        picture(com.lornevel.utils.PathUtils.DIRECTORY_PHOTO + "a.jpg");
        memo("A", today + " 09:00", 1, "〔img〕a.jpg―1―1.00:0.75〔∵〕〔txt〕" + today + " 09:00―#FED7AA―a", "");
        memo("B", today + " 10:00", 1, "〔txt〕" + today + " 10:00―#FED7AA―only text", "");
        // Entry C is dated last month, so the first count of this month's timeline leaves it out.
        memo("C", lastMonth + " 10:00", 1, "c", "");
        ViviBookActivity activity = launch().get();
        RecyclerView timeline = page(activity, 1, R.id.memoList);
        assertEquals(2, timeline.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) { // the photo entry shows its photo card, the text-only one its date, title and text
            View row = timeline.findViewHolderForAdapterPosition(i).itemView;
            // Rows are told apart by title, since the test does not rely on their order.
            boolean photo = "A".equals(((android.widget.TextView) row.findViewById(R.id.list_title)).getText().toString());
            assertTrue(row.findViewById(R.id.list_title).isShown() && row.findViewById(R.id.list_date).isShown());
            assertEquals(photo, row.findViewById(R.id.list_cardView).isShown());
            assertEquals(photo ? "a" : "only text", ((android.widget.TextView) row.findViewById(R.id.list_note)).getText().toString());
        }

        // One month back, the timeline holds only C.
        activity.findViewById(R.id.list_prev_month).performClick();
        idle();
        assertEquals(1, timeline.getAdapter().getItemCount());

        // the month picker: one year back, applied when the screen below it is touched
        memo("Y", lastMonth.minusYears(1) + " 10:00", 1, "y", "");
        // Opens the month picker. picker_prev steps one year back, and the choice takes effect
        // only when the view in front is touched.
        activity.findViewById(R.id.list_ym_date).performClick();
        idle();
        activity.findViewById(R.id.picker_prev).performClick();
        View front = activity.findViewById(R.id.main_frontView);
        front.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        assertEquals(1, timeline.getAdapter().getItemCount());
        // After the jump the single row is Y, the entry seeded one year before last month.
        assertEquals("Y", ((Memo) ((com.lornevel.list.TimelineAdapter) timeline.getAdapter()).getItem(0)).getTitle());
    }

    @Test
    public void newEntryFromMainButtonAppears() {
        ViviBookActivity activity = launch().get();
        RecyclerView timeline = page(activity, 1, R.id.memoList);
        assertEquals(0, timeline.getAdapter().getItemCount());

        activity.findViewById(R.id.main_button).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViviAddActivity.class.getName(), editor.getComponent().getClassName());
        // memo_mode 0 is the mode the main button uses to open the editor for a new entry.
        assertEquals(0, editor.getIntExtra("memo_mode", -1));

        // what the editor's save stores and returns
        memo("Fresh", Utils.createDate(), 1, "fresh", "");
        // The editor's result carries isUpdateView = true, which makes the main screen reload its
        // list and pick up the new row.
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
        // A long click starts selection with the first row, and a plain click then adds the
        // second. Deleting and confirming moves both to the trash and leaves one row.
        timeline.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        timeline.findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.findViewById(R.id.selected_delete).performClick();
        confirmDialog();
        assertEquals(1, timeline.getAdapter().getItemCount());
        assertEquals(2, Utils.db.getAllMemoTrashed().size());

        // The left-menu item titled memo_001 is expected to start TrashActivity, which is then run
        // from that intent.
        Intent trash = tapMenuItem(activity, R.string.memo_001);
        assertEquals(TrashActivity.class.getName(), trash.getComponent().getClassName());
        TrashActivity trashActivity = Robolectric.buildActivity(TrashActivity.class, trash).setup().get();
        RecyclerView list = trashActivity.findViewById(R.id.trash_list);
        assertEquals(2, list.getAdapter().getItemCount());

        // TRASH-1: an entry opens read-only; restoring it refreshes the trash list and the main screen
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // Tapping a trashed entry starts ViviTrashActivity. Its toolbar_action_01 restores the
        // entry, and that result is passed back to the trash list, which drops to one.
        Intent view = shadowOf(trashActivity).getNextStartedActivity();
        com.lornevel.diary.ViviTrashActivity trashView = Robolectric.buildActivity(com.lornevel.diary.ViviTrashActivity.class, view).setup().get();
        idle();
        trashView.findViewById(R.id.toolbar_action_01).performClick();
        shadowOf(trashActivity).receiveResult(view, Activity.RESULT_OK, shadowOf(trashView).getResultIntent());
        assertEquals(1, list.getAdapter().getItemCount());
        // Going back from the trash list sets its result. Passing that to the main screen makes
        // the timeline show the restored entry, giving two rows.
        trashActivity.onBackPressed();
        shadowOf(activity).receiveResult(trash, Activity.RESULT_OK, shadowOf(trashActivity).getResultIntent());
        idle();
        assertEquals(2, timeline.getAdapter().getItemCount());
    }

    @Test
    public void sharedTextBecomesAnEntry() {
        ActivityController<ViviBookActivity> main = launch();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Link").putExtra(Intent.EXTRA_TEXT, "Shared words");
        // The platform resolves a text/plain ACTION_SEND against the manifest, so this checks that
        // ViviShareActivity is the registered target.
        android.content.pm.ResolveInfo info = main.get().getPackageManager().resolveActivity(share, 0);
        assertEquals(com.lornevel.diary.ViviShareActivity.class.getName(), info.activityInfo.name);
        com.lornevel.diary.ViviShareActivity shareActivity = Robolectric.buildActivity(
                com.lornevel.diary.ViviShareActivity.class, share.setClassName(main.get(), info.activityInfo.name)).setup().get();
        idle();
        // Saving from the share screen stores one entry: the subject goes into its title and the
        // shared text into its html.
        shareActivity.findViewById(R.id.toolbar_action_01).performClick();
        idle();
        ArrayList<Memo> memos = Utils.db.getAllMemoList(0);
        assertEquals(1, memos.size());
        assertTrue(memos.get(0).getTitle().contains("Link"));
        assertTrue(memos.get(0).getHtml().contains("Shared words"));
        // Pausing and resuming the main screen makes it reload, so the shared entry appears on the
        // timeline.
        main.pause().resume();
        idle();
        assertEquals(1, page(main.get(), 1, R.id.memoList).getAdapter().getItemCount());
    }

    @Test
    public void albumsReorderAndDeleteMovesEntriesToFolderOne() {
        // The first folder created gets id 1. Later tests rely on folder 1 being where entries of
        // a deleted album go.
        assertEquals(1, folder("Default", "#02B3E4"));
        int work = folder("Work", "#43A047");
        int home = folder("Home", "#FB8C00");
        int memoId = memo("W", today + " 09:00", work, "w", "");
        ViviBookActivity activity = launch().get();
        RecyclerView albums = page(activity, 0, R.id.folder_recycler);
        FolderListAdapter adapter = (FolderListAdapter) albums.getAdapter();
        assertEquals(3, adapter.getItemCount());

        // Moving the item at 2 to 0 is written to the stored positions at once, giving the order
        // Home, Default, Work.
        adapter.onItemMove(2, 0); // drag Home to the front
        ArrayList<Folder> stored = Utils.db.getAllFolderPos();
        assertEquals(home, stored.get(0).getId());
        assertEquals(1, stored.get(1).getId());
        assertEquals(work, stored.get(2).getId());

        // action_02 turns on edit mode on the albums page, which shows each album's delete button.
        activity.findViewById(R.id.action_02).performClick(); // edit mode
        idle();
        // After the move, position 2 holds Work. Deleting it removes the folder and moves its
        // entry to folder 1.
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
        // On the timeline page, action_01 opens the right-hand menu, which holds the monthly
        // chart.
        activity.findViewById(R.id.action_01).performClick(); // right menu on the timeline page
        idle();
        assertTrue(resideMenu(activity).isOpened());
        LineChart chart = resideMenu(activity).getRightMenuView().findViewById(R.id.barChart);
        ILineDataSet set = chart.getData().getDataSetByIndex(0);
        // The chart has eight monthly points with the current month last. Index 7 counts A and B
        // (2), index 6 counts C (1), and the oldest month, index 0, counts none.
        assertEquals(8, set.getEntryCount());
        assertEquals(2f, set.getEntryForIndex(7).getY(), 0f);
        assertEquals(1f, set.getEntryForIndex(6).getY(), 0f);
        assertEquals(0f, set.getEntryForIndex(0).getY(), 0f);
    }

    @Test
    public void pinShowsTheLockFirst() {
        // With a stored PIN, launch starts LoginActivity in mode 10 and passes the PIN in the
        // password extra.
        Utils.savePrefs("LOGIN_PASSWORD", "1234");
        ViviBookActivity activity = launch().get();
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(10, lock.getIntExtra("login_mode", 0));
        assertEquals("1234", lock.getStringExtra("password"));
    }

    @Test
    public void checkOneShowsTheLockOncePerLaunch() {
        Utils.savePrefs("LOGIN_PASSWORD", "1234");
        // With LOGIN_CHECK_ONE set, the lock is shown at launch but not again on resume. Clearing
        // the preference makes the next resume show it again.
        Utils.savePrefs("LOGIN_CHECK_ONE", true);
        ActivityController<ViviBookActivity> controller = launch();
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.pause().resume(); // back from another app
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        Utils.savePrefs("LOGIN_CHECK_ONE", false);
        controller.pause().resume();
        assertEquals(LoginActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitPurgesOldTrash() throws Exception {
        // trashDay 15 keeps trashed entries for 15 days. Of the two entries trashed here, the one
        // dated 20 days back should be removed on exit and the one dated 3 days back kept.
        Utils.savePrefs("trashDay", 15);
        int old = memo("Old", today.minusDays(20) + " 09:00", 1, "o", "");
        int recent = memo("Recent", today.minusDays(3) + " 09:00", 1, "r", "");
        for (int id : new int[]{old, recent}) {
            Memo memo = Utils.db.getMemo(id);
            memo.setTrashed(1);
            Utils.db.updateMemo(memo);
        }
        ActivityController<ViviBookActivity> controller = launch();
        // A file in the temporary directory must be gone after exit, so exiting also clears that
        // directory.
        java.io.File temp = new java.io.File(com.lornevel.utils.PathUtils.createDirectory(com.lornevel.utils.PathUtils.DIRECTORY_TEMP), "t.jpg");
        assertTrue(temp.createNewFile());
        controller.get().findViewById(R.id.action_nav).performClick();
        idle();
        // With the side menu open, the first back press only closes it. Two further presses are
        // needed before the activity is finishing.
        controller.get().onBackPressed(); // closes the menu first
        assertFalse(resideMenu(controller.get()).isOpened());
        controller.get().onBackPressed();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        assertFalse(temp.exists());
        ArrayList<Memo> trashed = Utils.db.getAllMemoTrashed();
        assertEquals(1, trashed.size());
        assertEquals(recent, trashed.get(0).getId());
    }

    @Test
    public void opensOnTheStartPageWithHolidaysAndStaysUnpaid() {
        // startView picks the page the screen opens on. The CountryList value must fill
        // Utils.koholidaysName by the end of launch.
        Utils.savePrefs("startView", 2);
        Utils.savePrefs("CountryList", "Holiday_30");
        ViviBookActivity activity = launch().get();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.main_viewPager)).getCurrentItem());
        assertFalse(Utils.koholidaysName.isEmpty());
        assertFalse(Utils.isPremium());
    }

    @Test
    public void folderFilterIsSavedAndApplied() {
        folder("Default", "#02B3E4");
        int work = folder("Work", "#43A047");
        memo("A", today + " 09:00", 1, "a", "");
        memo("W", today + " 10:00", work, "w", "");
        ViviBookActivity activity = launch().get();
        RecyclerView timeline = page(activity, 1, R.id.memoList);
        assertEquals(2, timeline.getAdapter().getItemCount());
        // folder_color opens a sheet listing folders. Position 1 there is Work, the second folder
        // created, and positive applies the choice.
        activity.findViewById(R.id.folder_color).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView folders = sheet.findViewById(R.id.sheet_recyclerView);
        folders.findViewHolderForAdapterPosition(1).itemView.performClick();
        sheet.findViewById(R.id.positive).performClick();
        idle();
        // The filter is stored as folder ids in a string, here just Work's id, and the timeline
        // then shows only W.
        assertEquals(String.valueOf(work), Utils.pref.getString("ListFolderIDs", ""));
        assertEquals(1, timeline.getAdapter().getItemCount());
        assertEquals("W", ((com.lornevel.list.TimelineAdapter) timeline.getAdapter()).getItem(0).getTitle());
    }

    @Test
    public void selectedEntriesGetANewBackground() {
        // Entry A keeps the helper's "#FFFFFF" colour, while B is given Utils.HEX_TRANSPARENT. The
        // two take different paths when a new background is chosen.
        int a = memo("A", today + " 09:00", 1, "a", "");
        int b = memo("B", today + " 10:00", 1, "b", "");
        Memo editorEntry = Utils.db.getMemo(b);
        editorEntry.setColor(Utils.HEX_TRANSPARENT);
        Utils.db.updateMemo(editorEntry);
        ViviBookActivity activity = launch().get();
        RecyclerView timeline = page(activity, 1, R.id.memoList);
        // Finds which row holds A rather than assuming the order of the two rows.
        int posA = "A".equals(((com.lornevel.list.TimelineAdapter) timeline.getAdapter()).getItem(0).getTitle()) ? 0 : 1;
        timeline.findViewHolderForAdapterPosition(posA).itemView.performLongClick();
        // selection_04 opens the background picker for the selected rows. Picker items are found
        // by tag inside the dialog window.
        activity.findViewById(R.id.selection_04).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.getWindow().getDecorView().findViewWithTag("color_03c").performClick();
        picker.findViewById(R.id.positive).performClick();
        idle();
        // Choosing only the colour color_03c stores it joined by "―" to Utils.PATTERN_00C.
        assertEquals("color_03c\u2015" + Utils.PATTERN_00C, Utils.db.getMemo(a).getColor());

        // A pattern alone for an entry with the editor's one-value background.
        timeline.findViewHolderForAdapterPosition(1 - posA).itemView.performLongClick();
        activity.findViewById(R.id.selection_04).performClick();
        idle();
        picker = ShadowDialog.getLatestDialog();
        ((ViewPager) picker.findViewById(R.id.dialog_picker_pager)).setCurrentItem(1, false);
        picker.getWindow().getDecorView().findViewWithTag("pattern_02c").performClick();
        picker.findViewById(R.id.positive).performClick();
        idle();
        assertEquals("color_00c\u2015pattern_02c", Utils.db.getMemo(b).getColor());
        timeline.findViewHolderForAdapterPosition(1 - posA).itemView.performClick();
        // Opening B afterwards runs the editor through setup, so the new background value must
        // load without error.
        Robolectric.buildActivity(ViviAddActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    @Test
    public void profileNameAndAvatarAreSaved() throws Exception {
        // The image permission is granted so the avatar click starts the gallery instead of a
        // permission request.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        ViviBookActivity activity = launch().get();
        activity.findViewById(R.id.action_nav).performClick();
        idle();
        View left = resideMenu(activity).getLeftMenuView();
        // nav_edit toggles the profile between editing and saved. The first click opens the name
        // field and the second saves name and avatar.
        left.findViewById(R.id.nav_edit).performClick();
        ((android.widget.EditText) left.findViewById(R.id.nav_name)).setText("Mina");
        left.findViewById(R.id.nav_avatar).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        String photo = picture(activity.getCacheDir() + "/face.jpg");
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("extra.SELECTION",
                new ArrayList<>(java.util.Collections.singletonList(android.net.Uri.fromFile(new java.io.File(photo))))));
        left.findViewById(R.id.nav_edit).performClick();
        com.lornevel.sqlite.table.Cover cover = Utils.db.getCover(1L);
        assertEquals("Mina", cover.getName());
        // A picked avatar is stored under a new name ending in "_1.jpg", and that file must exist
        // in the cover directory.
        assertTrue(cover.getImage().endsWith("_1.jpg"));
        assertTrue(new java.io.File(com.lornevel.utils.PathUtils.DIRECTORY_COVER + cover.getImage()).exists());
    }

    @Test
    public void listRangeAppliesWhenTheMenuCloses() {
        memo("A", today + " 09:00", 1, "a", "");
        memo("C", lastMonth + " 10:00", 1, "c", "");
        ViviBookActivity activity = launch().get();
        RecyclerView timeline = page(activity, 1, R.id.memoList);
        activity.findViewById(R.id.action_01).performClick();
        idle();
        // radio_03 takes effect only when the menu closes. It stores listViewBy 0, and the
        // timeline then lists both months, giving two rows.
        resideMenu(activity).getRightMenuView().findViewById(R.id.radio_03).performClick();
        activity.onBackPressed();
        idle();
        assertEquals(0, Utils.pref.getInt("listViewBy", 1));
        assertEquals(2, timeline.getAdapter().getItemCount());
    }

    @Test
    public void photosPageOpensAPhotoFullScreen() throws Exception {
        String name = "p1.jpg";
        picture(com.lornevel.utils.PathUtils.DIRECTORY_PHOTO + name);
        memo("A", today + " 09:00", 1, "a", name);
        ViviBookActivity activity = launch().get();
        // Page 2 shows one row for the single entry with a photo. Its tiles sit inside
        // photos_grid.
        RecyclerView photos = page(activity, 2, R.id.photos_recycler);
        assertEquals(1, photos.getAdapter().getItemCount());
        android.view.ViewGroup grid = photos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.photos_grid);
        firstTile(grid).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.lornevel.photo.PhotoFullScreenActivity.class.getName(), full.getComponent().getClassName());
        // The full-screen viewer receives full paths, the photo directory plus the file name.
        assertEquals(com.lornevel.utils.PathUtils.DIRECTORY_PHOTO + name, full.getStringArrayListExtra("photoArray").get(0));
    }

    /**
     * Walks the view tree depth first and returns the first ImageView it meets, or null when there
     * is none.
     */
    private static View firstTile(View v) {
        if (v instanceof android.widget.ImageView) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = firstTile(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void storyInJumpModeOpensItsEntry() throws Exception {
        String name = "s1.jpg";
        picture(com.lornevel.utils.PathUtils.DIRECTORY_PHOTO + name);
        int id = memo("Trip", today + " 09:00", 1, "t", name);
        ViviBookActivity activity = launch().get();
        RecyclerView stories = page(activity, 3, R.id.recyclerView);
        // action_02 puts the stories page into the mode where a tap opens the entry itself. The
        // test expects this entry's story at adapter position 2.
        activity.findViewById(R.id.action_02).performClick();
        idle();
        stories.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViviAddActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives an index into Utils.mMemoArray rather than an id, so the row at that
        // index must be this entry.
        assertEquals(id, Utils.mMemoArray.get(editor.getIntExtra("position", -1)).getId());
    }

    @Test
    public void afterADeleteInAnEarlierMonthATapOpensTheTappedEntry() {
        memo("P", lastMonth + " 09:00", 1, "p", "");
        memo("Q", lastMonth + " 10:00", 1, "q", "");
        memo("R", today + " 09:00", 1, "r", "");
        ViviBookActivity activity = launch().get();
        RecyclerView timeline = page(activity, 1, R.id.memoList);
        activity.findViewById(R.id.list_prev_month).performClick();
        idle();
        // One month back, position 0 is the newer entry Q, because the newest comes first.
        // Deleting it leaves only P.
        timeline.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        activity.findViewById(R.id.selected_delete).performClick();
        confirmDialog();
        assertEquals(1, timeline.getAdapter().getItemCount());
        timeline.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        // After the delete the index passed to the editor must point to P in the refreshed
        // Utils.mMemoArray, not to a stale row.
        assertEquals("P", Utils.mMemoArray.get(editor.getIntExtra("position", -1)).getTitle());
    }

    @Test
    public void aNameAloneStoresNoAvatarFile() {
        ViviBookActivity activity = launch().get();
        activity.findViewById(R.id.action_nav).performClick();
        idle();
        View left = resideMenu(activity).getLeftMenuView();
        left.findViewById(R.id.nav_edit).performClick();
        ((android.widget.EditText) left.findViewById(R.id.nav_name)).setText("Mina");
        left.findViewById(R.id.nav_edit).performClick();
        assertEquals("Mina", Utils.db.getCover(1L).getName());
        // Saving a name without picking an avatar stores an empty image name and writes no file.
        assertEquals("", Utils.db.getCover(1L).getImage());
    }

    @Test
    public void oldestFirstReversesTheListWhenTheMenuCloses() {
        memo("A", today + " 09:00", 1, "a", "");
        memo("B", today + " 10:00", 1, "b", "");
        ViviBookActivity activity = launch().get();
        RecyclerView timeline = page(activity, 1, R.id.memoList);
        com.lornevel.list.TimelineAdapter adapter = (com.lornevel.list.TimelineAdapter) timeline.getAdapter();
        assertEquals("B", adapter.getItem(0).getTitle());
        activity.findViewById(R.id.action_01).performClick();
        idle();
        // Newest first is the default, which puts B at position 0. radio_01 stores listOrder 0
        // once the menu closes and puts A first.
        resideMenu(activity).getRightMenuView().findViewById(R.id.radio_01).performClick();
        activity.onBackPressed();
        idle();
        assertEquals(0, Utils.pref.getInt("listOrder", 1));
        assertEquals("A", ((com.lornevel.list.TimelineAdapter) timeline.getAdapter()).getItem(0).getTitle());
    }
}
