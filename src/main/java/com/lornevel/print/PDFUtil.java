package com.lornevel.print;

import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornevel.lib.loadingview.CircularLoadingView;
import com.lornevel.utils.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes page views into a PDF file: each view is laid out at the page size and drawn onto one page
 * of an android.graphics.pdf.PdfDocument, which is saved as folderPath + fileName + ".pdf".
 */
public class PDFUtil {

    /** The result of generatePDF, reported on the main thread. */
    public interface PDFUtilListener {
        void pdfGenerationSuccess();

        void pdfGenerationFailure(String fileName);
    }

    private static PDFUtil sInstance;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    private PDFUtil() {
    }

    public static PDFUtil getInstance() {
        if (sInstance == null) sInstance = new PDFUtil();
        return sInstance;
    }

    /**
     * Draws the pages on the calling (main) thread and writes the file in the background. A merged
     * file, which takes longest, shows the loading view while it is written.
     */
    public void generatePDF(Context context, List<View> pageViews, PDFUtilListener listener,
                            double pageWidth, double pageHeight, boolean isMerge, String fileName,
                            String folderPath, TextView content, ProgressBar progressBar,
                            CircularLoadingView loading) {
        Handler main = new Handler(Looper.getMainLooper());
        int width = (int) pageWidth;
        int height = (int) pageHeight;
        PdfDocument document = new PdfDocument();
        try {
            for (int i = 0; i < pageViews.size(); i++) {
                View page = pageViews.get(i);
                page.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                page.layout(0, 0, width, height);
                PdfDocument.Page pdfPage = document.startPage(
                        new PdfDocument.PageInfo.Builder(width, height, i + 1).create());
                page.draw(pdfPage.getCanvas());
                document.finishPage(pdfPage);
            }
        } catch (RuntimeException e) {
            document.close();
            listener.pdfGenerationFailure(fileName);
            return;
        }
        if (isMerge && loading != null) {
            progressBar.setVisibility(View.INVISIBLE);
            loading.setVisibility(View.VISIBLE);
            loading.startAnim();
        }
        writer.execute(() -> {
            boolean success;
            PathUtils.createDirectory(folderPath);
            // Written beside the target and renamed, so a file under the final name is complete.
            File file = new File(folderPath, fileName + ".pdf");
            File part = new File(folderPath, fileName + ".pdf.part");
            try (FileOutputStream out = new FileOutputStream(part)) {
                document.writeTo(out);
                success = true;
            } catch (IOException e) {
                success = false;
            } finally {
                document.close();
            }
            success = success && part.renameTo(file);
            if (!success) part.delete();
            boolean ok = success;
            main.post(() -> {
                if (ok) listener.pdfGenerationSuccess();
                else listener.pdfGenerationFailure(fileName);
            });
        });
    }
}
