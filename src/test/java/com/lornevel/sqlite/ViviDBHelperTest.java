/*
 * Tests ViviDBHelper against real SQLite under Robolectric. Each test starts from the helper
 * singleton with folder 1, Main, then adds memos through a helper that varies only the edited
 * time, tag and folder. The tests check listing order, month, date and folder filters, trash
 * handling, folder deletion, per-month counts, tag filters and tag renaming. Results are compared
 * as id lists, so order matters in every assert. The last test overwrites the database file and
 * reopens it through reInstance.
 */
package com.lornevel.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lornevel.sqlite.helper.ViviDBHelper;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.PathUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules of the diary database that the screens rest on, on real SQLite. */
@RunWith(RobolectricTestRunner.class)
public class ViviDBHelperTest {

    /**
     * reInstance replaces this in the last test, so tearDown closes whichever helper is current.
     */
    private ViviDBHelper db;

    @Before
    public void setUp() {
        PathUtils.init(RuntimeEnvironment.getApplication());
        db = ViviDBHelper.getInstance(RuntimeEnvironment.getApplication());
        // Folder 1 receives memos created with folderId 1 and memos moved out of a deleted folder.
        Folder main = new Folder(1, "Main", "#02B3E4", 0);
        db.CreateFolder(main);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Every memo gets the same created time, 2024-01-01 10:00, so month and date queries with sort
     * 0 separate them only by edited.
     */
    private long memo(String edited, String tag, long folderId) {
        Memo m = new Memo();
        m.setCreated("2024-01-01 10:00");
        m.setEdited(edited);
        m.setTitle("t" + edited);
        m.setNote("note " + edited);
        m.setTag(tag);
        return db.CreateMemo(m, folderId);
    }

    /**
     * Each id is cast to long so the lists equal the long ids that CreateMemo returns.
     */
    private static ArrayList<Long> ids(ArrayList<Memo> memos) {
        ArrayList<Long> ids = new ArrayList<>();
        for (Memo m : memos) ids.add((long) m.getId());
        return ids;
    }

    @Test
    public void memoInFolderListsMonthsAndTrash() {
        Folder trip = new Folder();
        trip.setName("Trip");
        trip.setColor("#112233");
        trip.setPosition(1);
        long tripId = db.CreateFolder(trip);
        long a = memo("2024-03-02 09:00", "", tripId);
        long b = memo("2024-03-20 09:00", "", 1);
        long c = memo("2024-04-01 09:00", "", tripId);

        // Screen lists run newest edited first: c from April comes before a from March.
        assertEquals(Arrays.asList(c, a), ids(db.getAllMemoListByFolder((int) tripId, 0, 0)));
        assertEquals(Arrays.asList(c, b, a), ids(db.getAllMemoList(0)));
        assertEquals(Arrays.asList(b, a), ids(db.getMonthlyMemoList("2024-03", 0)));
        assertEquals(Arrays.asList(b), ids(db.getAllMemoForDate("2024-03-20", 0, 1)));
        assertEquals(Arrays.asList(c), ids(db.getAllMemoListByFolderList("2024-04-01", 0, 0,
                new ArrayList<>(Arrays.asList((int) tripId)))));
        assertEquals("Trip", db.getMemoFolder(a).getName());
        // Distinct day strings of the edited times, here in ascending order.
        assertEquals(Arrays.asList("2024-03-02", "2024-03-20", "2024-04-01"), db.getAllPointList(0, 0));
        // The PDF list runs oldest first and spans both folders.
        assertEquals(Arrays.asList(a, b), ids(db.getPDFMemoList("2024-03-01", "2024-03-31")));

        Memo trashed = db.getMemo(a);
        trashed.setTrashed(1);
        db.updateMemo(trashed);
        assertEquals(Arrays.asList(c), ids(db.getAllMemoListByFolder((int) tripId, 0, 0)));
        assertEquals(Arrays.asList(b), ids(db.getMonthlyMemoList("2024-03", 0)));
        // The count leaves out the trashed memo: three were made and two remain.
        assertEquals(2, db.getAllMemoCount());
        assertEquals(Arrays.asList(a), ids(db.getAllMemoTrashed()));
        // Matching on the shared created time still returns trashed memos, and exactly one is
        // trashed here.
        assertEquals(1, db.getExistingMemos("2024-01-01 10:00").stream().filter(m -> m.getTrashed() == 1).count());

        // A deleted folder's remaining (trashed) memos fall back to the default folder.
        db.updateMemoFolder(c, 1);
        // c was first moved to folder 1, so Trip holds only the trashed a when it is deleted.
        db.deleteFolder(db.getFolder(tripId));
        assertNull(db.getFolder(tripId));
        assertEquals(1, db.getMemoFolder(a).getId());
        // Deleting removes the row itself, so getMemo then returns null.
        db.deleteMemo(db.getMemo(a));
        assertNull(db.getMemo(a));
    }

    @Test
    public void countsPerMonth() {
        long a = memo("2024-03-02 09:00", "", 1);
        // Folder 2 is never created in this test, yet the memo still counts toward March across
        // folders. 23:59 on the 31st stays in March.
        memo("2024-03-31 23:59", "", 2);
        // Midnight on 1 April counts toward April, so the month boundary falls between these two
        // memos.
        memo("2024-04-01 00:00", "", 1);
        Memo fav = db.getMemo(a);
        fav.setFavorite(1);
        db.updateMemo(fav);

        assertEquals(2, db.getMonthMemoCount("2024-03", 0));
        assertEquals(1, db.getMonthMemoCount("2024-04", 0));
        assertEquals(0, db.getMonthMemoCount("2024-01", 0));
        // The folder 1 count leaves out the memo in folder 2.
        assertEquals(1, db.getMonthMemoCountByFolder("2024-03", 1));
        assertEquals(1, db.getMonthFavoriteCount("2024-03"));
        assertEquals(0, db.getMonthFavoriteCount("2024-04"));
        // created is the sortBy 1 column.
        assertEquals(3, db.getMonthMemoCount("2024-01", 1));
    }

    @Test
    public void filterTagsWithAndOr() {
        long ab = memo("2024-03-01 09:00", "\u2015a\u2015b\u2015", 1);
        long a = memo("2024-03-02 09:00", "\u2015a\u2015", 1);
        long b = memo("2024-03-03 09:00", "\u2015ab\u2015b\u2015", 1);
        ArrayList<String> tags = new ArrayList<>(Arrays.asList("a", "b"));
        ArrayList<String> none = new ArrayList<>();

        // AND needs both tags, so only ab qualifies. b holds "ab", not "a".
        assertEquals(Arrays.asList(ab), ids(db.fetchMemoByFilter("", new ArrayList<>(), tags, "AND", none, none, null, false)));
        // OR returns all three, newest edited first.
        assertEquals(Arrays.asList(b, a, ab), ids(db.fetchMemoByFilter("", new ArrayList<>(), tags, "OR", none, none, null, false)));
        // Text, folder and font conditions narrow the tag result.
        assertEquals(Arrays.asList(a), ids(db.fetchMemoByFilter("03-02", new ArrayList<>(), tags, "OR", none, none, null, false)));
        // All memos are in folder 1, so filtering by the folder with id 2 leaves nothing.
        assertEquals(Arrays.asList(), ids(db.fetchMemoByFilter("", new ArrayList<>(Arrays.asList(new Folder(2, "", "", 1))),
                tags, "OR", none, none, null, false)));
        // Memos saved without setting a font match the "Default" font condition.
        assertEquals(Arrays.asList(b, a, ab), ids(db.fetchMemoByFilter("", new ArrayList<>(), none, "OR", none, none,
                new ArrayList<>(Arrays.asList("Default")), false)));
    }

    @Test
    public void renameAndDeleteTagInMemos() {
        long ab = memo("2024-03-01 09:00", "\u2015a\u2015b\u2015", 1);
        long a = memo("2024-03-02 09:00", "\u2015a\u2015", 1);
        long ba = memo("2024-03-03 09:00", "\u2015ba\u2015", 1);

        // Passing the separator-wrapped name rewrites whole tags only: ab's "a" becomes "c", and
        // "ba" stays as it was.
        db.replaceTagName("\u2015a\u2015", "\u2015c\u2015");
        assertEquals("\u2015c\u2015b\u2015", db.getMemo(ab).getTag());
        assertEquals("\u2015ba\u2015", db.getMemo(ba).getTag());

        // Renaming c to the bare separator drops that tag. ab's value becomes just the b tag, and
        // a's becomes a lone separator, which replaceSeparator then clears to an empty string.
        db.replaceTagName("\u2015c\u2015", "\u2015");
        db.replaceSeparator("\u2015");
        assertEquals("\u2015b\u2015", db.getMemo(ab).getTag());
        assertEquals("", db.getMemo(a).getTag());
        assertEquals("\u2015ba\u2015", db.getMemo(ba).getTag());
    }

    @Test
    public void reInstanceReadsReplacedFile() throws Exception {
        long kept = memo("2024-03-01 09:00", "", 1);
        File live = PathUtils.DATA_DIRECTORY_DATABASE;
        // The snapshot holds kept only, because later is written after the copy.
        File copy = File.createTempFile("vivibookdb", null);
        Files.copy(live.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        long later = memo("2024-03-02 09:00", "", 1);

        // The live file is overwritten under the open helper. reInstance must then read the
        // snapshot, not the data cached before.
        Files.copy(copy.toPath(), live.toPath(), StandardCopyOption.REPLACE_EXISTING);
        db = ViviDBHelper.reInstance(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList(kept), ids(db.getAllMemoList(0)));
        assertNull(db.getMemo(later));
        assertTrue(copy.delete());
    }
}
