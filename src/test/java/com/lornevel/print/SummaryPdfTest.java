/*
 * Tests the summary PDF export with Robolectric's native graphics. setUp builds a database with
 * folder 1, a JPEG named p1.jpg in the photo directory and three memos dated 1 to 3 March 2024;
 * the second memo's content names p1.jpg and the third carries 400 repeated sentences. The tests
 * drive SummaryPDFDialog to save the entries as separate or merged files, run SummaryPDFAdapter
 * through the print layout and write callbacks, and check that a failing entry still ends the
 * progress. Background work is awaited by idling the main looper in bounded polling loops. Output
 * files are checked by counting page objects in the text of the PDF that PdfDocumentStandIn
 * writes.
 */
package com.lornevel.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.widget.TextView;

import com.lornevel.sqlite.helper.ViviDBHelper;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** PDF-3 and PDF-4: entries of a date range written as PDF files and printed through the adapter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SummaryPdfTest {

    private Activity activity;
    /**
     * Memo ids in creation order. File and job names embed them padded to five digits.
     */
    private final ArrayList<Long> ids = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        PathUtils.init(activity);
        Utils.pref = null;
        Utils.initPreferences(activity);
        Utils.getLanguage(activity);
        Utils.initDateTimeFormat();
        Utils.db = ViviDBHelper.getInstance(activity);
        Utils.db.CreateFolder(new Folder(1, "Main", "#02B3E4", 0));

        PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
        // A 400x300 solid-colour JPEG, saved under the name the second memo's content refers to.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(PathUtils.DIRECTORY_PHOTO + "p1.jpg")) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        StringBuilder longText = new StringBuilder("<p>");
        // Repeating the sentence 400 times makes the third entry long, so a larger print font and
        // margin visibly raise the merged page count.
        for (int i = 0; i < 400; i++) longText.append("A long day of walking along the river. ");
        memo("2024-03-01 09:15", "\u3014txt\u30152024-03-01\u2015#00FFFFFF\u2015<p>First day</p>");
        memo("2024-03-02 10:00", "\u3014img\u3015p1.jpg\u20151\u2015null\u3014\u2235\u3015\u3014txt\u30152024-03-02\u2015#00FFFFFF\u2015<p>Photo</p>");
        memo("2024-03-03 11:30", "\u3014txt\u30152024-03-03\u2015#00FFFFFF\u2015" + longText + "</p>");
    }

    /**
     * Creates the memo in folder 1 with created and edited set to the same time. That time, plus
     * the id, names the separate files.
     */
    private void memo(String edited, String html) {
        Memo m = new Memo();
        m.setCreated(edited);
        m.setEdited(edited);
        m.setTitle("Title " + edited);
        m.setHtml(html);
        m.setColor("#00FFFFFF");
        ids.add(Utils.db.CreateMemo(m, 1));
    }

    /**
     * Splits on "/Type /Page" followed by a word boundary, so "/Type /Pages" of the page tree is
     * not counted. The -1 limit keeps trailing empty parts, so a match at the very end still
     * counts.
     */
    private static int pages(File pdf) throws Exception {
        String s = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(s.startsWith("%PDF"));
        return s.split("/Type /Page\\b", -1).length - 1;
    }

    /** Shows the progress dialog as SettingsPDFDialog does and waits for its done message. */
    private void savePdf(boolean merge, String mergeName, String last) throws Exception {
        new SummaryPDFDialog(activity, Utils.db.getPDFMemoList("2024-03-01", "2024-03-31"), "03/01 ~ 03/31",
                merge, true, true, true, mergeName, PathUtils.STORAGE_PDF, 0).show();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.pdf_content);
        // The expected done text is the setting_130 format filled with 3, the number of March
        // entries.
        String done = String.format(activity.getString(R.string.setting_130), 3);
        File lastFile = new File(PathUtils.STORAGE_PDF, last);
        // Polls up to 1000 times, sleeping 10 ms each, until the done text shows and the expected
        // last file exists. Waiting for the file too means later reads find it on disk.
        for (int i = 0; i < 1000 && !(done.contentEquals(content.getText()) && lastFile.exists()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Fails here if the loop ran out before the done text appeared.
        assertEquals(done, content.getText().toString());
    }

    @Test
    public void entriesSavedAsSeparateFiles() throws Exception {
        // The last file name is the third memo's edited time as yyyyMMddHHmm followed by its
        // five-digit padded id.
        savePdf(false, "", "202403031130" + String.format(Locale.US, "%05d", ids.get(2)) + ".pdf");
        String[] names = new File(PathUtils.STORAGE_PDF).list();
        // File.list order is unspecified, so the names are sorted. The timestamp prefix makes
        // sorted order match creation order.
        Arrays.sort(names);
        assertEquals(Arrays.asList(
                "202403010915" + String.format(Locale.US, "%05d", ids.get(0)) + ".pdf",
                "202403021000" + String.format(Locale.US, "%05d", ids.get(1)) + ".pdf",
                "202403031130" + String.format(Locale.US, "%05d", ids.get(2)) + ".pdf"), Arrays.asList(names));
        for (String name : names) assertTrue(pages(new File(PathUtils.STORAGE_PDF, name)) >= 1);
    }

    @Test
    public void mergedFileFollowsPrintPrefs() throws Exception {
        // A named merge becomes that name plus .pdf. With three entries it spans at least three
        // pages.
        savePdf(true, "diary", "diary.pdf");
        int small = pages(new File(PathUtils.STORAGE_PDF, "diary.pdf"));
        assertTrue(small >= 3);

        // A larger font and top margin must push the same entries onto more pages than the first
        // merged run.
        Utils.savePrefs("PRINT_FONT_SIZE", 30);
        Utils.savePrefs("PRINT_PAPER_TOP_MARGIN", 80);
        // With an empty merge name, the file is named after the first and last entry dates.
        savePdf(true, "", "20240301_20240303.pdf");
        assertTrue(pages(new File(PathUtils.STORAGE_PDF, "20240301_20240303.pdf")) > small);
    }

    @Test
    public void printAdapterWritesFirstEntryAsOnePage() throws Exception {
        // Starting the range on 2 March, the preview is the second memo, as the asserted job name
        // shows.
        Memo memo = Utils.db.getPDFPreview("2024-03-02", "2024-03-31");
        SummaryPDFAdapter adapter = new SummaryPDFAdapter(activity, memo, true, true, true);
        // A4 at 300 dpi with no minimum margins. The resolution id and label strings are not
        // checked.
        PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        AtomicReference<PrintDocumentInfo> info = new AtomicReference<>();
        // A null old-attributes argument is passed, as for a first layout. The callback only
        // stores its info for the asserts.
        adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
                info.set(i);
            }
        }, new Bundle());
        for (int i = 0; i < 500 && info.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals("vivi_202403021000" + String.format(Locale.US, "%05d", memo.getId()), info.get().getName());
        // The whole entry is laid out as a single page.
        assertEquals(1, info.get().getPageCount());

        for (int n = 0; n < 2; n++) {   // the print UI writes the preview and then the job after one layout
            File out = File.createTempFile("print", ".pdf");
            AtomicReference<PageRange[]> written = new AtomicReference<>();
            // The output file is read only after the try block has closed the descriptor.
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE)) {
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                written.set(pages);
                            }
                        });
                for (int i = 0; i < 500 && written.get() == null; i++) {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(10);
                }
            }
            // Both the preview write and the job write must give exactly one page from the same
            // layout.
            assertEquals(1, pages(out));
            assertTrue(out.delete());
        }
    }

    @Test
    public void failedEntryStillFinishesTheProgress() throws Exception {
        memo("2024-04-01 08:00", "\u3014img\u3015broken.jpg");   // no template field: this entry fails
        // April holds only the broken memo, so the dialog processes one entry.
        new SummaryPDFDialog(activity, Utils.db.getPDFMemoList("2024-04-01", "2024-04-30"), "04/01 ~ 04/30",
                false, true, true, true, "", PathUtils.STORAGE_PDF, 0).show();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.pdf_content);
        TextView positive = ShadowDialog.getLatestDialog().findViewById(R.id.positive);
        // The finish text is the setting_131 format filled with 1 and 0, so completion is reported
        // even though the only entry fails.
        String done = String.format(activity.getString(R.string.setting_131), 1, 0);
        for (int i = 0; i < 300 && !done.contentEquals(content.getText()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(done, content.getText().toString());
        // The positive button is shown once the failed run ends.
        assertEquals(android.view.View.VISIBLE, positive.getVisibility());
    }
}
