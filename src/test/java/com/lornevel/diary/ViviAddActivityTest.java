/*
 * Robolectric tests for ViviAddActivity, the entry editor, and its trash twin, ViviTrashActivity.
 * Each test seeds entries through memo(), photo() and tag() and starts the editor with the same
 * extras the main screen uses: memo_mode 0 for a new entry, or 1 with a position into
 * Utils.mMemoArray. The test then drives toolbar buttons, bottom sheets and started-for-result
 * screens. Results of the gallery, puzzle, editor, font and template screens are fed back through
 * the shadow's receiveResult, and settle() runs the looper between steps. Assertions read the
 * database, the photo, cover and font directories, the savedState prefs, toasts, and
 * buildEditData, the editor's serialized html.
 */
package com.lornevel.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lornevel.lib.are.AREditText;
import com.lornevel.lib.richeditor.RichTextEditor;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** EDIT-1 to EDIT-17, RTE: the entry editor started as ViviBookActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class ViviAddActivityTest {
    /**
     * The controller is kept so tests can pause, stop, destroy or recreate the current editor. a
     * is reassigned by start, by recreate and by the trash test, so the view helpers always search
     * the screen under test.
     */
    ActivityController<ViviAddActivity> controller;
    ViviAddActivity a;

    @Before
    public void setUp() {
        // The gallery is opened only with this media permission granted. One test denies it to
        // follow the permission request path instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
        // lastClickTime is set in the past so the first click in each test counts as the first
        // after a long pause.
        org.robolectric.util.ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", -1000L);
        // FileProvider keeps the first test's storage root in a static cache.
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
    }

    public static void settle() {
        // Ten rounds each advance the looper by 200 ms and then sleep 30 ms of real time. Work
        // finished on other threads can post back and is run in a later round: about 2 s of looper
        // time and 0.3 s of wall time in all.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(30);
            } catch (InterruptedException ignored) {
            }
        }
    }

    ViviAddActivity start(Intent intent) {
        // Tests pass intents that carry extras only, so the target class is set here.
        intent.setClass(RuntimeEnvironment.getApplication(), ViviAddActivity.class);
        controller = Robolectric.buildActivity(ViviAddActivity.class, intent).setup();
        a = controller.get();
        settle();
        return a;
    }

    ViviAddActivity startNew() {
        return start(new Intent().putExtra("memo_mode", 0));
    }

    ViviAddActivity startExisting(Memo... memos) {
        // Mode 1 pages over Utils.mMemoArray, so the list is set before the editor starts, and
        // position 0 opens the first memo.
        Utils.mMemoArray = new ArrayList<>(java.util.Arrays.asList(memos));
        return start(new Intent().putExtra("memo_mode", 1).putExtra("position", 0));
    }

    void click(int id) {
        a.findViewById(id).performClick();
        settle();
    }

    RichTextEditor editor() {
        // Each pager page's editor carries the tag "<page>_editor". For example, page 1 is found
        // under "1_editor", so the helper always returns the shown page's editor.
        return (RichTextEditor) ((ViewGroup) a.findViewById(R.id.vivi_pager)).findViewWithTag(
                ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.vivi_pager)).getCurrentItem() + "_editor");
    }

    /** The last text card's edit text. */
    /** A new entry in edit mode with one text card, and the card's decoration sheet opened. */
    BottomSheet newCardSheet(String text) {
        // toolbar_action_03 adds an empty text card in edit mode, and toolbar_action_05 opens the
        // sheet that the latest dialog then returns.
        startNew();
        click(R.id.toolbar_action_03);
        card().setText(text);
        click(R.id.toolbar_action_05);
        return (BottomSheet) dialog();
    }

    AREditText card() {
        // Keeps the last arEditText found in walk order, so a newly added card at the bottom wins.
        // The result is null when there is no card.
        AREditText last = null;
        for (View v : all(editor())) if (v.getId() == R.id.arEditText) last = (AREditText) v;
        return last;
    }

    static ArrayList<View> all(View v) {
        // Pre-order walk: the view itself, then each child's subtree in child order.
        ArrayList<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static Uri picture(String name) throws Exception {
        // Writes a solid-colour 80 by 60 JPEG into the cache directory and returns a file Uri.
        // This stands for a gallery pick and is copied by the editor rather than already being
        // stored.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366AA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Answers the gallery the editor just opened with the given pictures. */
    void pick(int requestCode, Uri... uris) {
        // Each gallery request code is checked before answering. The codes used are 3002 for a
        // photo block, 30002 for a collage, 4000 for a background image and 4001 for turning a
        // card into a photo. The reply sends the uris as the "extra.SELECTION" list.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("gallery opened", started);
        assertEquals(requestCode, started.requestCode);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("extra.SELECTION", new ArrayList<>(java.util.Arrays.asList(uris))));
        settle();
    }

    public static String toast() {
        // The toast uses its own layout, so the text is read from its toast_msg view; the method
        // returns null when no toast was shown.
        if (ShadowToast.getLatestToast() == null) return null;
        return ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)).getText().toString();
    }

    public static String photo(String name) throws Exception {
        // Unlike picture(), this writes straight into the photo directory, as an already stored
        // entry's photo.
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(PathUtils.DIRECTORY_PHOTO + name)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return name;
    }

    /** A stored entry in folder 1: a text card and, when a photo is named, a photo block. */
    public static Memo memo(String title, String text, String photo) {
        // The html starts with a photo block only when a photo is named, followed by one text
        // block, and note and image match it. The fixed edited time 10:00 is what the date sheet
        // tests keep. The memo is read back from the database so it carries its id.
        if (Utils.db.getFolder(1) == null) Utils.db.CreateFolder(new Folder(1, "Diary", "#02B3E4", 0));
        Memo m = new Memo();
        m.setCreated(Utils.createDate());
        m.setEdited("2024-05-06 10:00");
        m.setTitle(title);
        m.setHtml((photo == null ? "" : "〔img〕" + photo + "―1―1.00:0.75〔∵〕") + "〔txt〕2024-05-06 10:00―#FED7AA―" + text);
        m.setNote(text);
        m.setImage(photo == null ? "" : photo);
        m.setTag("");
        m.setColor(Utils.HEX_TRANSPARENT);
        m.setFont("");
        m.setTrashed(0);
        return Utils.db.getMemo(Utils.db.CreateMemo(m, 1));
    }

    public static android.app.Dialog dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    static void clickIn(android.app.Dialog d, int id) {
        d.findViewById(id).performClick();
        settle();
    }

    /** Clicks the item at a position of a list in a dialog, after laying it out. */
    public static void clickItem(androidx.recyclerview.widget.RecyclerView list, int position) {
        // clickItem needs the view holder, which exists only after the list in the dialog is laid
        // out.
        relayout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    static void relayout(androidx.recyclerview.widget.RecyclerView list) {
        // Width is exactly 1080 px and height at most 2000, then the list is laid out at its
        // measured height, so a short list in a sheet is not stretched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
    }

    View inEditor(int id) {
        View found = null;
        // Returns the last visible match, so with two cards the handle or close button of the
        // lower card is used.
        for (View v : all(editor())) if (v.getId() == id && v.getVisibility() == View.VISIBLE) found = v;
        return found;
    }

    @Test
    public void newEntryWithTitleTextAndPhotoIsSaved() throws Exception {
        startNew();
        editor().getEditTitle().setText("Beach day");
        click(R.id.toolbar_action_03);
        card().setText("Sunny and warm");
        click(R.id.toolbar_action_02);
        pick(3002, picture("p1.jpg"));
        // toolbar_action_01 saves here. Afterwards the screen either finishes or leaves edit mode,
        // where the decoration button action_05 is hidden.
        click(R.id.toolbar_action_01);

        ArrayList<Memo> memos = Utils.db.getAllMemoList(0);
        assertEquals(1, memos.size());
        Memo m = memos.get(0);
        assertTrue(m.getTitle(), m.getTitle().contains("Beach day"));
        assertTrue(m.getHtml(), m.getHtml().contains("〔txt〕") && m.getHtml().contains("Sunny and warm") && m.getHtml().contains("〔img〕"));
        assertTrue(new File(PathUtils.DIRECTORY_PHOTO + m.getImage()).exists());
        assertEquals(a.getString(R.string.diary_07), toast());
        assertTrue(a.isFinishing() || !a.findViewById(R.id.toolbar_action_05).isShown());
    }

    @Test
    public void emptyNewEntryJustCloses() {
        startNew();
        // Saving a new entry with no title or blocks closes the editor and stores no row.
        click(R.id.toolbar_action_01);
        assertTrue(a.isFinishing());
        assertEquals(0, Utils.db.getAllMemoCount());
    }

    @Test
    public void browsingShowsEachEntryOnItsPage() {
        Utils.mMemoArray = new ArrayList<>(java.util.Arrays.asList(memo("First", "one", null), memo("Second", "two seconds", null)));
        // The "input" extra "cond" occurs in the second entry's title and card text. The test
        // expects exactly one RoundedBackgroundSpan in each of them.
        start(new Intent().putExtra("memo_mode", 1).putExtra("position", 1).putExtra("input", "cond"));
        assertEquals("Second", editor().getTitleString());
        android.text.Editable title = editor().getEditTitle().getText();
        assertEquals(1, title.getSpans(0, title.length(), com.lornevel.lib.textspan.RoundedBackgroundSpan.class).length);
        android.text.Editable card = ((android.widget.EditText) editor().findViewById(R.id.arEditText)).getText();
        assertEquals("two seconds", card.toString());
        assertEquals(1, card.getSpans(0, card.length(), com.lornevel.lib.textspan.RoundedBackgroundSpan.class).length);
        ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.vivi_pager)).setCurrentItem(0);
        settle();
        assertEquals("First", editor().getTitleString());
    }

    @Test
    public void editAndSaveUpdatesTheEntryAndReturnsToViewMode() {
        Memo m = memo("Old title", "text", null);
        startExisting(m);
        // In view mode the first action_01 enters edit mode and its label becomes vivi_012. The
        // second saves and the label returns to vivi_010.
        click(R.id.toolbar_action_01);
        assertEquals(a.getString(R.string.vivi_012), ((android.widget.TextView) a.findViewById(R.id.toolbar_action_01)).getText().toString());
        editor().getEditTitle().setText("New title");
        click(R.id.memo_favorite);
        click(R.id.toolbar_action_01);
        Memo stored = Utils.db.getMemo(m.getId());
        assertTrue(stored.getTitle(), stored.getTitle().contains("New title"));
        assertEquals(1, stored.getFavorite());
        assertEquals(a.getString(R.string.diary_05), toast());
        assertEquals(a.getString(R.string.vivi_010), ((android.widget.TextView) a.findViewById(R.id.toolbar_action_01)).getText().toString());
    }

    @Test
    public void backWithChangesAsksAndDontSaveDropsTheAddedPhoto() throws Exception {
        Memo m = memo("Kept", "text", photo("20240506100000_1.jpg"));
        startExisting(m);
        click(R.id.toolbar_action_01);
        click(R.id.toolbar_action_02);
        pick(3002, picture("p2.jpg"));
        ArrayList<String> added = new ArrayList<>(editor().itemImageArray());
        // Removing the stored photo's name leaves only the newly added one. Its copy already
        // exists in the photo directory before anything is saved.
        added.remove(m.getImage());
        assertEquals(1, added.size());
        assertTrue(new File(PathUtils.DIRECTORY_PHOTO + added.get(0)).exists());

        a.onBackPressed();
        settle();
        // dialog_left is the don't-save answer. The copied photo is deleted, the stored photo and
        // html stay, and the editor shows the stored entry again with its one photo.
        clickIn(dialog(), R.id.dialog_left);
        assertFalse(new File(PathUtils.DIRECTORY_PHOTO + added.get(0)).exists());
        assertTrue(new File(PathUtils.DIRECTORY_PHOTO + m.getImage()).exists());
        assertEquals(m.getHtml(), Utils.db.getMemo(m.getId()).getHtml());
        assertEquals(1, editor().itemImageArray().size());
    }

    @Test
    public void backWithNoteAskOnSavesWithoutAsking() {
        // With note_ask on, leaving with changes stores the entry and shows no dialog.
        Utils.savePrefs("note_ask", true);
        startNew();
        click(R.id.toolbar_action_03);
        card().setText("Quick note");
        a.onBackPressed();
        settle();
        assertEquals(1, Utils.db.getAllMemoCount());
    }

    @Test
    public void draftIsKeptOnPauseAndReopened() {
        startNew();
        click(R.id.toolbar_action_03);
        card().setText("Unsaved thought");
        controller.pause();
        android.content.SharedPreferences saved = a.getSharedPreferences("savedState", 0);
        // A paused new-entry draft is recorded in the "savedState" prefs with mode 10; an existing
        // entry's draft uses 11.
        assertEquals(10, saved.getInt("mode", 0));
        controller.stop().destroy();

        // A new editor started in mode 0 restores the draft, and saving it removes the "mode" key
        // so the draft is not offered again.
        start(new Intent().putExtra("memo_mode", 0));
        assertEquals("Unsaved thought", card().getText().toString());
        click(R.id.toolbar_action_01);
        assertEquals(1, Utils.db.getAllMemoCount());
        assertFalse(a.getSharedPreferences("savedState", 0).contains("mode"));
    }

    @Test
    public void collageFromPickedPhotosIsInsertedAsPhotoBlock() throws Exception {
        startNew();
        click(R.id.toolbar_action_04);
        // The collage button asks the gallery with request 30002, then starts PuzzleActivity with
        // request 112 and both picked paths in "collage_path".
        pick(30002, picture("c1.jpg"), picture("c2.jpg"));
        ShadowActivity.IntentForResult puzzle = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(112, puzzle.requestCode);
        assertEquals(2, puzzle.intent.getStringArrayListExtra("collage_path").size());
        com.lornevel.vivibook.PuzzleActivity p = Robolectric.buildActivity(com.lornevel.vivibook.PuzzleActivity.class, puzzle.intent).setup().get();
        settle();
        p.findViewById(R.id.puzzle_save).performClick();
        Intent result = shadowOf(p).getResultIntent();
        // The puzzle screen's result carries the saved file's name in "saveName". That single name
        // becomes the only photo of the entry.
        shadowOf(a).receiveResult(puzzle.intent, shadowOf(p).getResultCode(), result);
        settle();
        String name = result.getStringExtra("saveName");
        assertTrue(new File(PathUtils.DIRECTORY_PHOTO + name).exists());
        assertEquals(java.util.Collections.singletonList(name), editor().itemImageArray());
    }

    @Test
    public void viewModeInfoShareAndDelete() throws Exception {
        Uri camera = picture("camera.jpg");
        androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(camera.getPath());
        // The picked picture gets a capture time, camera model and location, to check that the
        // stored copy keeps them and that view mode shows the time.
        exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_DATETIME_ORIGINAL, "2023:07:08 09:10:11");
        exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_MODEL, "X1");
        exif.setLatLong(37.5, 127.0);
        exif.saveAttributes();
        Memo m = memo("Trip", "We went", null);
        startExisting(m);
        click(R.id.toolbar_action_01);
        click(R.id.toolbar_action_02); // the photo is picked through the gallery and the entry saved
        pick(3002, camera);
        click(R.id.toolbar_action_01);
        m = Utils.db.getMemo(m.getId());
        exif = new androidx.exifinterface.media.ExifInterface(PathUtils.DIRECTORY_PHOTO + m.getImage());
        assertEquals("X1", exif.getAttribute(androidx.exifinterface.media.ExifInterface.TAG_MODEL));
        assertEquals(127.0, exif.getLatLong()[1], 1e-4);
        // In view mode action_02 turns the image_info pref on. The info text shows the capture
        // time without seconds, ending in 09:10 from 09:10:11.
        click(R.id.toolbar_action_02);
        assertTrue(Utils.pref.getBoolean("image_info", false));
        android.widget.TextView info = (android.widget.TextView) inEditor(R.id.info_text1);
        assertTrue(info.getText().toString(), info.getText().toString().contains("2023") && info.getText().toString().endsWith("09:10"));

        click(R.id.toolbar_action_03);
        // Sharing starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the title as
        // subject, the text, and a stream Uri ending with the stored photo's name.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Trip", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("We went"));
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(m.getImage()));

        click(R.id.toolbar_action_04);
        // With note_delete off, the confirmed delete only marks the entry trashed, keeps its photo
        // and finishes the screen.
        clickIn(dialog(), R.id.dialog_left);
        assertEquals(1, Utils.db.getMemo(m.getId()).getTrashed());
        assertTrue(new File(PathUtils.DIRECTORY_PHOTO + m.getImage()).exists());
        assertTrue(a.isFinishing());
    }

    @Test
    public void deleteWithNoteDeleteRemovesRowAndPhotos() throws Exception {
        // With note_delete on, the confirmed delete removes the row and the photo file together.
        Utils.savePrefs("note_delete", true);
        Memo m = memo("Gone", "bye", photo("20240506100000_2.jpg"));
        startExisting(m);
        click(R.id.toolbar_action_04);
        clickIn(dialog(), R.id.dialog_left);
        assertNull(Utils.db.getMemo(m.getId()));
        assertFalse(new File(PathUtils.DIRECTORY_PHOTO + m.getImage()).exists());
    }

    @Test
    public void tappingAPhotoOpensItFullScreen() throws Exception {
        startExisting(memo("Pic", "x", photo("20240506100000_3.jpg")));
        // obliqueView1 is the photo in the stored photo block. Tapping it starts
        // PhotoFullScreenActivity with the photo's path first in "photoArray".
        inEditor(R.id.obliqueView1).performClick();
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(com.lornevel.photo.PhotoFullScreenActivity.class.getName(), full.getComponent().getClassName());
        assertTrue(full.getStringArrayListExtra("photoArray").get(0).endsWith("20240506100000_3.jpg"));
    }

    static Tag tag(String name, int position) {
        // The colour is stored without a leading # here, and the position sets the tag's order in
        // the list.
        Tag t = new Tag();
        t.setName(name);
        t.setColor("F54D40");
        t.setPosition(position);
        Utils.db.CreateTag(t);
        return t;
    }

    @Test
    public void propertiesSheetSetsDateFolderAndTags() {
        Memo m = memo("Props", "x", null);
        Utils.db.CreateFolder(new Folder(2, "Travel", "#F54D40", 1));
        tag("walk", 0);
        tag("food", 1);
        startExisting(m);
        click(R.id.toolbar_action_01);

        click(R.id.memo_datetime);
        BottomPager sheet = (BottomPager) dialog();
        com.google.android.material.tabs.TabLayout tabs = sheet.findViewById(R.id.sheet_tabLayout);
        // Opened from memo_datetime, the properties sheet shows the tab titled "Date" first.
        assertEquals("Date", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString()); // the calendar page's tab
        android.widget.GridView grid = sheet.findViewById(R.id.pager_calendar_gridview);
        // The day is found by its yyyy-MM-dd string in the calendar adapter's items, so the click
        // does not depend on where the month starts. Only the date changes, and the stored time
        // stays 10:00.
        int day = ((BottomCalendarAdapter) grid.getAdapter()).items.indexOf("2024-05-20");
        grid.performItemClick(grid.getAdapter().getView(day, null, grid), day, day);
        // Folder list position 1 is the folder created second, id 2. Both tags are toggled on, and
        // the stored tag string wraps each name in ― marks, in either order.
        clickItem(sheet.findViewById(R.id.bottom_folderList), 1);
        com.lornevel.lib.tagview.TagContainerLayout tags = sheet.findViewById(R.id.tagContainerLayout);
        tags.getTagView(0).performClick();
        tags.getTagView(1).performClick();
        clickIn(sheet, R.id.positive);
        click(R.id.toolbar_action_01);

        Memo stored = Utils.db.getMemo(m.getId());
        assertEquals("2024-05-20 10:00", stored.getEdited());
        assertEquals(2, Utils.db.getMemoFolder(m.getId()).getId());
        assertTrue(stored.getTag(), stored.getTag().equals("―food―walk―") || stored.getTag().equals("―walk―food―"));
    }

    @Test
    public void backgroundSheetPicksBuiltInAndAddsOwnImage() throws Exception {
        BottomSheet sheet = newCardSheet("colours");
        androidx.recyclerview.widget.RecyclerView bgs = sheet.findViewById(R.id.bg_recyclerView);
        // Background position 6 opens the gallery for an own image with request 4000. Position 2
        // is then picked, which the test expects to save as "bg_03".
        clickItem(bgs, 6);
        pick(4000, picture("own.jpg"));
        clickItem(bgs, 2);
        clickIn(sheet, R.id.positive);
        click(R.id.toolbar_action_01);

        assertEquals("bg_03", Utils.db.getAllMemoList(0).get(0).getColor());
        // Cover row 3 keeps the background images as one ―-separated string. After adding the own
        // image it has seven parts, and the last part names a file in the cover directory.
        String[] stored = Utils.db.getCover(3).getImage().split("―");
        assertEquals(7, stored.length);
        assertTrue(new File(PathUtils.DIRECTORY_COVER + stored[6]).exists());
    }

    @Test
    public void fontSheetAddsAFontFileAndAppliesIt() throws Exception {
        // This remove-ads pref is saved before the sheet opens; the test then expects the font add
        // path to work.
        Utils.savePrefs("remove_ads_2023_05", true);
        File font = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Hand.ttf");
        try (FileOutputStream out = new FileOutputStream(font)) {
            // Only a four-byte stub is written, because the test checks the copy and the names,
            // not the rendering.
            out.write(new byte[]{0, 1, 0, 0});
        }
        BottomSheet sheet = newCardSheet("fonts");
        clickIn(sheet, R.id.font_add);
        ShadowActivity.IntentForResult doc = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, doc.intent.getAction());
        shadowOf(a).receiveResult(doc.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(font)));
        settle();
        // The picked document is copied into the font directory under its own file name.
        assertTrue(new File(PathUtils.DIRECTORY_FONT + "Hand.ttf").exists());
        clickItem(sheet.findViewById(R.id.font_list), 1);
        // font_check turns on keepUserFont, and after saving the font name is stored on the entry,
        // in the userFont pref and in cover row 4's name.
        clickIn(sheet, R.id.font_check);
        assertTrue(Utils.pref.getBoolean("keepUserFont", false));
        clickIn(sheet, R.id.positive);
        click(R.id.toolbar_action_01);

        assertEquals("Hand.ttf", Utils.db.getAllMemoList(0).get(0).getFont());
        assertEquals("Hand.ttf", Utils.pref.getString("userFont", ""));
        assertTrue(Utils.db.getCover(4).getName().contains("Hand.ttf"));
    }

    @Test
    public void textCardIsFormattedRecolouredAndTurnedIntoAPhoto() throws Exception {
        startNew();
        click(R.id.toolbar_action_03);
        AREditText card = card();
        card.setText("bold words");
        // Selecting characters 0 to 4 covers "bold", so bold wraps only that word in the
        // serialized html.
        card.setSelection(0, 4);
        click(R.id.editor_bold);
        assertTrue(editor().buildEditData(), editor().buildEditData().contains("<b>bold</b>"));

        inEditor(R.id.editor_text_color).performClick();
        settle();
        BottomEditColorSheet colours = (BottomEditColorSheet) dialog();
        clickItem(colours.findViewById(R.id.edit_color_list), 2);
        clickIn(colours, R.id.positive);
        // Colour list position 2 sets the editColor pref. The card's tag then ends with ― and that
        // same hex value.
        String hex = Utils.pref.getString("editColor", "");
        assertFalse(hex.isEmpty());
        assertTrue(card().getTag().toString().endsWith("―" + hex));

        // editor_text_add opens the gallery with request 4001. The card becomes a photo block
        // whose caption keeps the text, so no text block remains.
        inEditor(R.id.editor_text_add).performClick();
        settle();
        pick(4001, picture("p3.jpg"));
        String data = editor().buildEditData();
        assertTrue(data, data.startsWith("〔img〕") && data.contains("〔＄〕") && data.contains("words"));
        assertFalse(data, data.contains("〔txt〕"));
    }

    @Test
    public void closingAPhotoBlockTwiceKeepsItsCaptionAsACard() throws Exception {
        startNew();
        click(R.id.toolbar_action_02);
        pick(3002, picture("p4.jpg"));
        card().setText("caption");
        View close = inEditor(R.id.editor_image_close);
        // The first tap on the photo close button leaves the photo in place. The second removes it
        // and keeps the caption as a text card, which itself takes two taps to remove.
        close.performClick();
        assertEquals(1, editor().itemImageArray().size());
        close.performClick();
        settle();
        assertEquals(0, editor().itemImageArray().size());
        assertTrue(editor().buildEditData(), editor().buildEditData().startsWith("〔txt〕") && editor().buildEditData().contains("caption"));
        inEditor(R.id.editor_text_close).performClick();
        inEditor(R.id.editor_text_close).performClick();
        settle();
        assertEquals("", editor().buildEditData());
    }

    @Test
    public void editedPhotoReplacesThePhotoInItsBlock() throws Exception {
        startNew();
        click(R.id.toolbar_action_02);
        pick(3002, picture("p5.jpg"));
        String before = editor().itemImageArray().get(0);
        inEditor(R.id.editor_image_adjust).performClick();
        settle();
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        com.lornevel.lib.ananas.editimage.EditImageActivity edit = Robolectric.buildActivity(
                com.lornevel.lib.ananas.editimage.EditImageActivity.class, started).setup().get();
        // Rotating and applying makes EditImageActivity return a new file. The block then names a
        // new file of 14 digits plus "_0.jpg", which exists in the photo directory.
        edit.findViewById(R.id.edit_rotate_right).performClick();
        edit.findViewById(R.id.edit_apply).performClick();
        settle();
        shadowOf(a).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        settle();
        String after = editor().itemImageArray().get(0);
        assertFalse(after.equals(before));
        assertTrue(after, after.matches("\\d{14}_0\\.jpg"));
        assertTrue(new File(PathUtils.DIRECTORY_PHOTO + after).exists());
    }

    ViviTrashActivity startTrash(Memo m) {
        // The entry is marked trashed in the database and reread, so the trash screen opens it as
        // stored in mode 1 at position 0.
        m.setTrashed(1);
        Utils.db.updateMemo(m);
        Utils.mMemoArray = new ArrayList<>(java.util.Collections.singletonList(Utils.db.getMemo(m.getId())));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViviTrashActivity.class).putExtra("memo_mode", 1).putExtra("position", 0);
        ViviTrashActivity t = Robolectric.buildActivity(ViviTrashActivity.class, intent).setup().get();
        settle();
        return t;
    }

    @Test
    public void trashedEntryIsRestored() throws Exception {
        Memo m = memo("Back", "again", photo("20240506100000_4.jpg"));
        ViviTrashActivity t = startTrash(m);
        // In the trash screen action_01 restores the entry. It shows the vivi_101 toast and sets
        // isUpdateView in the result.
        t.findViewById(R.id.toolbar_action_01).performClick();
        assertEquals(0, Utils.db.getMemo(m.getId()).getTrashed());
        assertEquals(t.getString(R.string.vivi_101), toast());
        assertTrue(shadowOf(t).getResultIntent().getBooleanExtra("isUpdateView", false));
    }

    @Test
    public void trashedEntryIsDeletedForGoodAndItsPhotosOpenWithoutShare() throws Exception {
        Memo m = memo("Bye", "gone", photo("20240506100000_5.jpg"));
        ViviTrashActivity t = startTrash(m);
        // a is pointed at the trash screen so that editor() and inEditor() search it.
        a = t;
        inEditor(R.id.obliqueView1).performClick();
        // A trashed entry's photo opens full screen with "trash" set to true.
        assertTrue(shadowOf(t).getNextStartedActivity().getBooleanExtra("trash", false));
        t.findViewById(R.id.toolbar_action_001).performClick();
        assertNull(Utils.db.getMemo(m.getId()));
        assertFalse(new File(PathUtils.DIRECTORY_PHOTO + m.getImage()).exists());
        assertEquals(t.getString(R.string.diary_22), toast());
    }

    @Test
    public void monthPickerAndTimeDialSetTheDateTime() {
        Memo m = memo("When", "x", null);
        startExisting(m);
        click(R.id.toolbar_action_01);
        click(R.id.memo_datetime);
        BottomPager sheet = (BottomPager) dialog();
        clickIn(sheet, R.id.pager_calendar_current);
        android.app.Dialog picker = dialog();
        ((android.widget.NumberPicker) picker.findViewById(R.id.picker_year)).setValue(2023);
        ((android.widget.NumberPicker) picker.findViewById(R.id.picker_month)).setValue(2);
        clickIn(picker, R.id.positive);
        android.widget.GridView grid = sheet.findViewById(R.id.pager_calendar_gridview);
        int day = ((BottomCalendarAdapter) grid.getAdapter()).items.indexOf("2023-02-10");
        grid.performItemClick(grid.getAdapter().getView(day, null, grid), day, day);
        // time_plus adds one minute and toggle_pm moves to the afternoon, so 10:00 becomes 10:01
        // and then 22:01.
        clickIn(sheet, R.id.time_plus);
        clickIn(sheet, R.id.toggle_pm);
        clickIn(sheet, R.id.positive);
        click(R.id.toolbar_action_01);
        assertEquals("2023-02-10 22:01", Utils.db.getMemo(m.getId()).getEdited());
    }

    @Test
    public void savedNoteFormatReopensTheSameBlocksAndListsItsPhotos() throws Exception {
        startNew();
        click(R.id.toolbar_action_02);
        pick(3002, picture("r1.jpg"));
        card().setText("under the photo");
        click(R.id.toolbar_action_03);
        card().setText("a card");
        click(R.id.toolbar_action_01);
        Memo m = Utils.db.getAllMemoList(0).get(0);
        // A photo block names the picture by 14 digits and "_1.jpg" and holds its caption. It is
        // followed by a text block with an uppercase hex colour, and HtmlUtils finds exactly that
        // one photo name.
        assertTrue(m.getHtml(), m.getHtml().matches("〔img〕\\d{14}_1\\.jpg―1―[\\d.:]+〔＄〕.*under the photo.*〔∵〕〔txt〕.*―#[0-9A-F]{6}―.*a card.*"));
        assertEquals(java.util.Collections.singletonList(m.getImage()), com.lornevel.utils.HtmlUtils.getImageNameFromHtml(m.getHtml()));
        assertTrue(com.lornevel.utils.HtmlUtils.getSpanFromHtml(a, m.getHtml()).toString().contains("a card"));

        controller.pause().stop().destroy();
        startExisting(m);
        // Reopening the saved entry and serializing it again must give the stored html back
        // unchanged.
        assertEquals(m.getHtml(), editor().buildEditData());
    }

    @Test
    public void dragHandleMovesACardAboveTheOneBefore() {
        startNew();
        click(R.id.toolbar_action_03);
        card().setText("one");
        click(R.id.toolbar_action_03);
        card().setText("two");
        // inEditor returns the last visible handle, which belongs to the second card "two".
        View handle = inEditor(R.id.editor_text_drag);
        handle.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 1000, 0));
        // The drag goes down at y 1000 and moves up 40 px at a time through 14 moves from 960 to
        // 440, each followed by 20 ms of looper time. It ends at 400, after which "two" must come
        // before "one".
        for (int y = 960; y > 400; y -= 40) {
            handle.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 0, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        handle.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 400, 0));
        String data = editor().buildEditData();
        assertTrue(data, data.indexOf("two") < data.indexOf("one"));
    }

    @Test
    public void ownColourIsAddedAndAColourDeletedWithTwoTaps() {
        Utils.savePrefs("recentColor", "#123456");
        BottomSheet sheet = newCardSheet("tint");
        androidx.recyclerview.widget.RecyclerView colours = sheet.findViewById(R.id.color_recyclerView);
        int count = colours.getAdapter().getItemCount();
        // The last colour item adds an own colour. Its dialog starts from the recentColor pref,
        // #123456, and the positive button adds it and picks it for the card.
        clickItem(colours, count - 1);
        clickIn(dialog(), R.id.positive);
        clickIn(sheet, R.id.color_edit);
        // In edit mode the first tap on position 1's delete button arms it and the second deletes
        // that colour. Cover row 3's name then has count - 1 ―-separated colours, ending in the
        // new one.
        View delete = colours.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.deleteView);
        delete.performClick();
        delete.performClick();
        settle();
        clickIn(sheet, R.id.color_edit);
        clickIn(sheet, R.id.positive);
        click(R.id.toolbar_action_01);

        assertEquals("#123456", Utils.db.getAllMemoList(0).get(0).getColor());
        String[] stored = Utils.db.getCover(3).getName().split("―");
        assertEquals(count - 1, stored.length);
        assertEquals("#123456", stored[stored.length - 1]);
    }

    @Test
    public void tagTabAddsANewTagOnceAndFolderTabOpensNewFolder() {
        startNew();
        click(R.id.memo_tags);
        BottomPager sheet = (BottomPager) dialog();
        android.widget.EditText name = sheet.findViewById(R.id.dialog_tag_name);
        name.setText("park");
        // The done action adds the tag "park". "pa rk" is refused with the memo_050 toast and no
        // second tag is stored.
        name.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        settle();
        assertEquals("park", Utils.db.getAllTagPos().get(0).getName());
        name.setText("pa rk");
        name.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(a.getString(R.string.memo_050), toast());
        assertEquals(1, Utils.db.getAllTagPos().size());

        androidx.recyclerview.widget.RecyclerView folders = sheet.findViewById(R.id.bottom_folderList);
        // Folder list position 1 starts FolderAddActivity with request 102. The folder is created
        // directly in the database, and the RESULT_OK reply makes the list show three items.
        clickItem(folders, 1);
        ShadowActivity.IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(102, add.requestCode);
        assertEquals(com.lornevel.folder.FolderAddActivity.class.getName(), add.intent.getComponent().getClassName());
        Utils.db.CreateFolder(new Folder(2, "Travel", "#F54D40", 1));
        shadowOf(a).receiveResult(add.intent, Activity.RESULT_OK, new Intent());
        settle();
        assertEquals(3, folders.getAdapter().getItemCount());
    }

    @Test
    public void tagScreenChangeKeepsTheChosenTags() { // TAG-1 from the sheet's tag_edit
        for (String name : new String[]{"Work", "Zebra", "Other"}) {
            Tag tag = new Tag();
            tag.setName(name);
            tag.setColor("2196F3");
            tag.setImage("");
            tag.setPosition(Utils.db.getAllTagPos().size());
            Utils.db.CreateTag(tag);
        }
        startNew();
        click(R.id.toolbar_action_03);
        card().setText("tagged");
        click(R.id.memo_tags);
        BottomPager sheet = (BottomPager) dialog();
        com.lornevel.lib.tagview.TagContainerLayout tags = sheet.findViewById(R.id.tagContainerLayout);
        // "Work" and "Zebra" are chosen, then tag_edit starts the tag screen with request 105.
        tags.getTagView(0).performClick();
        tags.getTagView(1).performClick();
        sheet.findViewById(R.id.dialog_tag_edit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(105, edit.requestCode);
        com.lornevel.tag.TagAddActivity screen = Robolectric.buildActivity(com.lornevel.tag.TagAddActivity.class, edit.intent).setup().get();
        settle();
        ((com.lornevel.lib.tagview.TagContainerLayout) screen.findViewById(R.id.tagContainerLayout)).getTagView(1).performClick();
        settle();
        screen.findViewById(R.id.action_delete).performClick(); // Zebra deleted on the tag screen
        settle();
        dialog().findViewById(R.id.dialog_left).performClick();
        screen.findViewById(R.id.tag_action_floating).performClick();
        shadowOf(a).receiveResult(edit.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
        clickIn(sheet, R.id.positive);
        click(R.id.toolbar_action_01);
        assertEquals("―Work―", Utils.db.getAllMemoList(0).get(0).getTag());
    }

    @Test
    public void newEntryFromFolderOrCalendarKeepsThePresets() {
        memo("Existing", "x", null);
        Utils.db.CreateFolder(new Folder(2, "Travel", "#F54D40", 1));
        // memo_folder and memo_date preset the new entry's folder id 2 and its day. The stored
        // edited time starts with that date.
        start(new Intent().putExtra("memo_mode", 0).putExtra("memo_folder", 2).putExtra("memo_date", "2024-02-29"));
        click(R.id.toolbar_action_03);
        card().setText("leap day");
        click(R.id.toolbar_action_01);
        Memo m = Utils.db.getAllMemoListByFolder(2, 0, 0).get(0);
        assertTrue(m.getEdited(), m.getEdited().startsWith("2024-02-29"));
    }

    @Test
    public void savingAnEmptiedEntryOffersToDeleteIt() {
        Memo m = memo("Soon empty", "only text", null);
        startExisting(m);
        click(R.id.toolbar_action_01);
        editor().getEditTitle().setText("");
        // With the title cleared and the only card removed, saving shows the memo_107 question,
        // and dialog_left deletes the stored row.
        inEditor(R.id.editor_text_close).performClick();
        inEditor(R.id.editor_text_close).performClick();
        settle();
        click(R.id.toolbar_action_01);
        assertEquals(a.getString(R.string.memo_107), ((android.widget.TextView) dialog().findViewById(R.id.dialog_message)).getText().toString());
        clickIn(dialog(), R.id.dialog_left);
        assertNull(Utils.db.getMemo(m.getId()));
    }

    @Test
    public void photoPickerAsksOnlyForTheFreeSlotsAndRefusesWhenFull() throws Exception {
        Memo m = memo("Album", "x", photo("20240506100000_6.jpg"));
        StringBuilder full = new StringBuilder();
        // Ten photo blocks are put before the second entry's text. The test expects that to hit
        // the limit, while the first entry's single photo leaves nine free slots for the picker.
        for (int i = 0; i < 10; i++) full.append("〔img〕").append(m.getImage()).append("―1―1.00:0.75〔∵〕");
        Memo n = memo("Full", "y", null);
        n.setHtml(full.toString() + n.getHtml());
        Utils.db.updateMemo(n);
        startExisting(m, Utils.db.getMemo(n.getId()));
        click(R.id.toolbar_action_01);
        click(R.id.toolbar_action_02);
        assertEquals(9, shadowOf(a).getNextStartedActivityForResult().intent.getIntExtra("extra.MAX_SELECTION", 0));
        // This saves and leaves edit mode, so the page can be turned and the full entry put into
        // edit mode.
        click(R.id.toolbar_action_01);
        ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.vivi_pager)).setCurrentItem(1);
        settle();
        click(R.id.toolbar_action_01);
        click(R.id.toolbar_action_02);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // With no free slot no gallery is started, and the diary_21 toast is formatted with the
        // limit 10.
        assertEquals(String.format(java.util.Locale.US, a.getString(R.string.diary_21), 10), toast());
    }

    @Test
    public void draftOfAnExistingEntryReopensAndUpdatesIt() {
        Memo m = memo("Draft me", "before", null);
        startExisting(m);
        click(R.id.toolbar_action_01);
        card().setText("after");
        controller.pause();
        // Mode 11 marks a draft of a stored entry. Reopening in mode 0 restores it, and saving
        // updates that entry instead of adding a row.
        assertEquals(11, a.getSharedPreferences("savedState", 0).getInt("mode", 0));
        controller.stop().destroy();

        startNew();
        assertEquals("after", card().getText().toString());
        click(R.id.toolbar_action_01);
        assertEquals(1, Utils.db.getAllMemoCount());
        assertTrue(Utils.db.getMemo(m.getId()).getHtml().endsWith("after"));
    }

    @Test
    public void recreatedEditorShowsTheSameEntry() {
        Memo m = memo("Turned", "x", null);
        startExisting(memo("Other", "y", null), m);
        ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.vivi_pager)).setCurrentItem(1);
        settle();
        // After recreate the controller holds a new activity, so a is refreshed. The pager must
        // come back on page 1 with the same entry.
        controller.recreate();
        a = controller.get();
        settle();
        assertEquals("Turned", editor().getTitleString());
    }

    @Test
    public void templateResultRelaysThePhotoBlock() throws Exception {
        startNew();
        click(R.id.toolbar_action_02);
        pick(3002, picture("t1.jpg"));
        String name = editor().itemImageArray().get(0);
        inEditor(R.id.editor_image_template).performClick();
        ShadowActivity.IntentForResult tpl = shadowOf(a).getNextStartedActivityForResult();
        // The template screen is started with request 5001 and the block's photo as "extra.NAME1".
        // Its reply with template number 3 rewrites the block's layout number to 3.
        assertEquals(5001, tpl.requestCode);
        assertEquals(name, tpl.intent.getStringExtra("extra.NAME1"));
        shadowOf(a).receiveResult(tpl.intent, Activity.RESULT_OK,
                new Intent().putExtra("mTemplateNo", 3).putExtra("mName1", name).putExtra("mRatio1", "1.00:0.75"));
        settle();
        assertTrue(editor().buildEditData(), editor().buildEditData().startsWith("〔img〕" + name + "―3―1.00:0.75"));
    }

    @Test
    public void collageAfterThePermissionGrantOpensTheCollagePicker() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        startNew();
        click(R.id.toolbar_action_04);
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Robolectric does not call onRequestPermissionsResult itself, so the test grants the
        // permission and calls it with result 0, PackageManager's granted value. The collage
        // gallery then opens with request 30002 and up to nine picks.
        a.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{0});
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(30002, gallery.requestCode);
        assertEquals(9, gallery.intent.getIntExtra("extra.MAX_SELECTION", 0));
    }

    @Test
    public void armedBackgroundDeleteIsDisarmedWhenEditModeEnds() {
        BottomSheet sheet = newCardSheet("bgs");
        androidx.recyclerview.widget.RecyclerView bgs = sheet.findViewById(R.id.bg_recyclerView);
        int count = bgs.getAdapter().getItemCount();
        clickIn(sheet, R.id.bg_edit);
        relayout(bgs);
        // The delete button is taken once and reused after edit mode is turned off and on. Its
        // second tap must count as a first tap again, so the background count stays the same.
        View delete = bgs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.deleteView);
        delete.performClick(); // armed
        clickIn(sheet, R.id.bg_edit); // edit mode off
        relayout(bgs);
        clickIn(sheet, R.id.bg_edit); // edit mode on again
        relayout(bgs);
        delete.performClick(); // must only arm again
        settle();
        assertEquals(count, bgs.getAdapter().getItemCount());
    }

    @Test
    public void dontSaveShowsTheStoredBackgroundAgain() {
        Memo m = memo("Plain", "text", null);
        startExisting(m);
        click(R.id.toolbar_action_01);
        // The background is changed without saving. After don't save, sBgName returns to the
        // stored transparent colour and the background is a plain ColorDrawable again.
        a.changeBackground("bg_02");
        settle();
        a.onBackPressed();
        settle();
        clickIn(dialog(), R.id.dialog_left);
        assertEquals(m.getColor(), a.sBgName);
        assertTrue(a.background.getDrawable() instanceof android.graphics.drawable.ColorDrawable);
    }
}
