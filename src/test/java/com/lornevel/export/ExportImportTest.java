/*
 * Covers the backup round trip: setUp gives each test fresh paths, preferences, formats, a
 * database and folder 1 "Main". The export tests click through SettingsExportDialog and
 * ExportSummaryDialog. They then decrypt the written .jsn and .ase files with AES ciphers. The
 * import tests encrypt a JSON document and a zip of photos into a temporary folder. FolderProvider
 * exposes that folder as a document tree, ImportSummaryDialog reads it, and the test checks the
 * database and photo directory. Dialog work runs off the main thread, so waitFor idles the main
 * looper until the dialog text reports completion.
 */
package com.lornevel.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.widget.TextView;

import com.lornevel.sqlite.helper.ViviDBHelper;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.sqlite.table.Tag;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/** EXP-1 and IMP-1: the backup folder written by the export and read by the import. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    /**
     * Key given to AES.decFileByKey when reading back the export's .jsn and .ase files.
     */
    private static final String EXPORT_KEY = "YOUR_FILE_KEY_16";
    /**
     * Key given to AES.encFileByKey when building import files that ImportSummaryDialog is
     * expected to read.
     */
    private static final String IMPORT_KEY = "SECRET_KEY_PLACEHOLDER";
    /**
     * treeOf registers FolderProvider and builds the tree Uri with this one authority, so queries
     * on that Uri reach the provider.
     */
    private static final String AUTHORITY = "com.lornevel.test.documents";

    private Activity activity;
    private String today;

    @Before
    public void setUp() {
        // A bare Activity hosts the dialogs; the app theme is applied so their layouts inflate
        // with the app's styles.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        PathUtils.init(activity);
        // Utils holds static fields that outlive a test, so pref is cleared before initPreferences
        // runs against this activity.
        Utils.pref = null;
        Utils.initPreferences(activity);
        Utils.getLanguage(activity);
        Utils.initDateTimeFormat();
        Utils.db = ViviDBHelper.getInstance(activity);
        // Folder 1 exists in every test; the memo helper's folderId 1 files entries under it, and
        // the export expects it among the two folders.
        Utils.db.CreateFolder(new Folder(1, "Main", "#02B3E4", 0));
        // Entries edited on this date fall inside the export dialog's default range, while 2001
        // falls outside it; exportWrites… counts on both.
        today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Builds and stores an entry whose title and html embed the created stamp, e.g. "2024-01-01
     * 10:00" gives title "title 2024-01-01 10:00"; returns the id CreateMemo gives back.
     */
    private long memo(String created, String edited, String image, long folderId, String tag) {
        Memo m = new Memo();
        m.setCreated(created);
        m.setEdited(edited);
        m.setTitle("title " + created);
        m.setHtml("\u3014txt\u3015" + created + "\u2015#00FFFFFF\u2015<p>text</p>");
        m.setNote("text");
        m.setImage(image);
        m.setTag(tag);
        return Utils.db.CreateMemo(m, folderId);
    }

    /** Idles the main looper until the dialog's content shows the text (the work runs on other threads). */
    private static void waitFor(TextView content, String text) throws InterruptedException {
        // At most 400 rounds of about 10 ms, roughly four seconds, stopping as soon as the text
        // appears.
        for (int i = 0; i < 400 && !content.getText().toString().startsWith(text); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Compares only a prefix as long as the expected text, so "Done" matches content "Done:
        // 3"; on timeout the failure shows the actual text.
        assertEquals(text, content.getText().toString().substring(0, Math.min(text.length(), content.getText().length())));
    }

    /**
     * Runs the whole file through the cipher into memory; the cipher's mode decides whether this
     * encrypts or decrypts.
     */
    private static byte[] crypt(File file, Cipher cipher) throws Exception {
        try (InputStream in = new CipherInputStream(new FileInputStream(file), cipher)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * Drives one export and returns the single backup folder; callers must have exactly two
     * entries inside the default range.
     */
    private File export() throws Exception {
        SettingsExportDialog settings = new SettingsExportDialog(activity);
        settings.show();
        settings.findViewById(R.id.export_OK).performClick();
        Dialog summary = ShadowDialog.getLatestDialog();
        assertTrue(summary instanceof ExportSummaryDialog);
        TextView content = summary.findViewById(R.id.export_content);
        // The summary, formatted with 2, states how many entries the range selects before anything
        // is written.
        assertEquals(String.format(activity.getString(R.string.vivi_118), 2), content.getText().toString());
        summary.findViewById(R.id.positive).performClick();
        waitFor(content, activity.getString(R.string.vivi_127));
        // listFiles yields null if the export directory was never created, which fails here with a
        // NullPointerException.
        File[] folders = new File(PathUtils.STORAGE_EXPORT).listFiles();
        assertEquals(1, folders.length);
        return folders[0];
    }

    @Test
    public void exportWritesEncryptedEntriesAndPhotos() throws Exception {
        Folder trip = new Folder();
        trip.setName("Trip");
        trip.setColor("#112233");
        long tripId = Utils.db.CreateFolder(trip);
        PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
        Files.write(new File(PathUtils.DIRECTORY_PHOTO + "p1.jpg").toPath(), new byte[]{1, 2, 3});
        // Only this entry names a photo, and p1.jpg was written just above, so the archive must
        // hold that one file.
        memo("2024-01-01 10:00", today + " 09:00", "p1.jpg\u3014%\u3015", tripId, "");
        memo("2024-01-02 10:00", today + " 10:00", "", 1, "");
        // Edited in 2001, outside the default range, so only two of the three entries are
        // exported.
        memo("2024-01-03 10:00", "2001-01-01 10:00", "", 1, "");

        File folder = export();
        assertTrue(folder.getName().startsWith("vivi_"));
        File[] files = folder.listFiles();
        assertEquals(2, files.length);
        // Drops the five characters of "vivi_", e.g. "vivi_20240201" gives "20240201", which names
        // both the .jsn and the .ase file.
        String stamp = folder.getName().substring(5);
        File jsn = new File(folder, stamp + ".jsn");
        File ase = new File(folder, stamp + ".ase");

        JSONObject json = new JSONObject(new String(crypt(jsn, AES.decFileByKey(EXPORT_KEY)), StandardCharsets.UTF_8));
        JSONArray memos = json.getJSONArray("memo");
        assertEquals(2, memos.length());
        // The Trip entry carries its folder's name, while the entry in folder 1 carries an empty
        // folderName.
        assertEquals("Trip", memos.getJSONObject(0).getString("folderName"));
        assertEquals("", memos.getJSONObject(1).getString("folderName"));
        // Both folders are written, Main and Trip, even though the export selects only entries.
        assertEquals(2, json.getJSONArray("folder").length());

        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(crypt(ase, AES.decFileByKey(EXPORT_KEY))))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertEquals(List.of("p1.jpg"), names);
    }

    @Test
    public void reversedRangeIsRefused() {
        SettingsExportDialog settings = new SettingsExportDialog(activity);
        settings.show();
        TextView from = settings.findViewById(R.id.export_from);
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // Moves the start year one ahead, e.g. "2025-03-04" becomes "2026-03-04"; every occurrence
        // of the year in the text is replaced.
        from.setText(from.getText().toString().replace(year, String.valueOf(Integer.parseInt(year) + 1)));
        settings.findViewById(R.id.export_OK).performClick();
        Dialog summary = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.setting_121),
                ((TextView) summary.findViewById(R.id.export_content)).getText().toString());
    }

    /** The backup folder as a document tree, as the system folder picker hands it over. */
    public static class FolderProvider extends ContentProvider {
        static File root;

        private static File file(Uri uri) {
            String id = DocumentsContract.getDocumentId(uri);
            // Document id "root" maps to the folder itself; any other id is a file name inside it.
            return id.equals("root") ? root : new File(root, id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE});
            File f = file(uri);
            // A Uri ending in "/children" asks for the folder's listing; any other Uri asks for
            // one row describing that document.
            File[] rows = uri.getPath().endsWith("/children") ? f.listFiles() : new File[]{f};
            for (File r : rows) {
                // The folder's row gets id "root" so that ids handed out here resolve back through
                // file().
                c.addRow(new Object[]{r == root ? "root" : r.getName(), r.getName(),
                        r.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream"});
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens read-only whatever mode is asked for; the import only reads.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The remaining operations do nothing and return neutral values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Points the provider at the folder and returns the tree Uri for its "root" document.
     */
    private Uri treeOf(File folder) {
        FolderProvider.root = folder;
        Robolectric.setupContentProvider(FolderProvider.class, AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    private static void encrypt(byte[] data, File to) throws Exception {
        try (CipherOutputStream out = new CipherOutputStream(new FileOutputStream(to), AES.encFileByKey(IMPORT_KEY))) {
            out.write(data);
        }
    }

    @Test
    public void importAddsNewEntriesFoldersTagsAndPhotos() throws Exception {
        // Already stored with the same created stamp as the first JSON entry, so the import finds
        // it existing; only the second entry is new.
        memo("2024-01-01 10:00", "2024-01-01 10:00", "", 1, "");
        // Import document: one entry matching the stored one and one new entry in folder Trip
        // tagged beach, plus those folder and tag definitions.
        JSONObject json = new JSONObject()
                .put("app", "vivi")
                .put("memo", new JSONArray()
                        .put(jsonMemo("2024-01-01 10:00", "", "", ""))
                        .put(jsonMemo("2024-02-01 10:00", "new.jpg\u3014%\u3015", "Trip", "\u2015beach\u2015")))
                .put("folder", new JSONArray().put(new JSONObject().put("id", 5).put("name", "Trip")
                        .put("color", "#112233").put("image", "").put("position", 1)))
                .put("tag", new JSONArray().put(new JSONObject().put("id", 3).put("name", "beach")
                        .put("color", "F54D40").put("image", "").put("position", 0)));
        // The photo archive holds new.jpg with two bytes; the length check below proves the photo
        // was extracted.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("new.jpg"));
            zip.write(new byte[]{7, 7});
            zip.closeEntry();
        }
        // One .jsn and one .ase sharing a stamp is the layout the import accepts.
        File folder = Files.createTempDirectory("vivi_import").toFile();
        encrypt(json.toString().getBytes(StandardCharsets.UTF_8), new File(folder, "20240201.jsn"));
        encrypt(zipped.toByteArray(), new File(folder, "20240201.ase"));

        Uri tree = treeOf(folder);
        ImportSummaryDialog dialog = new ImportSummaryDialog(activity, tree);
        dialog.show();
        TextView content = dialog.findViewById(R.id.import_content);
        // Waits for the summary formatted with 1 and 1.
        waitFor(content, String.format(activity.getString(R.string.vivi_125), 1, 1));

        ArrayList<Memo> added = Utils.db.getExistingMemos("2024-02-01 10:00");
        assertEquals(1, added.size());
        assertEquals("Trip", Utils.db.getMemoFolder(added.get(0).getId()).getName());
        assertNotNull(Utils.db.getTagByName("beach"));
        assertEquals(2, new File(PathUtils.DIRECTORY_PHOTO + "new.jpg").length());
        assertTrue(dialog.isImportSuccessful());
    }

    /**
     * Builds one import entry whose html and edited stamp follow from created, with fixed title,
     * note, colour and flags.
     */
    private static JSONObject jsonMemo(String created, String image, String folderName, String tag) throws Exception {
        return new JSONObject().put("id", 1).put("created", created).put("edited", created).put("title", "t")
                .put("html", "\u3014txt\u3015" + created + "\u2015#00FFFFFF\u2015<p>x</p>").put("note", "x")
                .put("image", image).put("tag", tag).put("color", "#00FFFFFF").put("font", "")
                .put("favorite", 0).put("trashed", 0).put("folderName", folderName);
    }

    @Test
    public void folderWithoutOneJsnAndOneAseIsRefused() throws Exception {
        File folder = Files.createTempDirectory("vivi_bad").toFile();
        Files.write(new File(folder, "a.jsn").toPath(), new byte[]{1});
        Files.write(new File(folder, "b.jsn").toPath(), new byte[]{1});
        ImportSummaryDialog dialog = new ImportSummaryDialog(activity, treeOf(folder));
        dialog.show();
        // No waiting is needed: the check on the folder's contents sets settings_054 by the time
        // show returns.
        assertEquals(activity.getString(R.string.settings_054),
                ((TextView) dialog.findViewById(R.id.import_content)).getText().toString());
    }
}
