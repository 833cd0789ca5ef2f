/*
 * Replaces the native half of android.graphics.pdf.PdfDocument under Robolectric. Each document
 * handle maps to a list of white ARGB bitmaps, and nativeStartPage hands back a raster canvas over
 * a new bitmap, so the framework's page Canvas draws into it. nativeWriteTo then turns those
 * bitmaps into a minimal PDF 1.4 file with one JPEG image object per page. Calls go create, start
 * pages, write, then close. The handle map and counter are static, so every instance in a run
 * shares them.
 */
package com.lornevel.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's PDF engine: the native part of the platform's android.graphics.pdf.PdfDocument,
 * which a device has and Robolectric lacks. Named in robolectric.properties, so every Robolectric run
 * (the app's start too) has it. Each page is a bitmap the page canvas really draws on (native
 * graphics), written as one JPEG image per PDF page.
 */
@Implements(PdfDocument.class)
public class PdfDocumentStandIn {

    /**
     * Keyed by the handle from nativeCreateDocument. Pages are appended in start order, which
     * becomes the page order of the written PDF. Entries leave the map only in nativeClose.
     */
    private static final Map<Long, List<Bitmap>> DOCUMENTS = new HashMap<>();
    /**
     * Handles start at 1 and rise by one per document. The counter is not reset here and is not
     * synchronised.
     */
    private static long next = 1;

    @Implementation
    protected long nativeCreateDocument() {
        // The empty list is registered before the handle is returned, so nativeStartPage can
        // append to it.
        DOCUMENTS.put(next, new ArrayList<>());
        return next++;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        // The content box arguments are ignored. The bitmap's pixel size is reused unchanged as
        // the page's MediaBox in nativeWriteTo.
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A fresh ARGB_8888 bitmap is fully transparent, and JPEG has no alpha channel, so without
        // this fill untouched areas would come out black.
        page.eraseColor(Color.WHITE);
        // A handle that was never created or is already closed gives null here, which throws
        // NullPointerException.
        DOCUMENTS.get(document).add(page);
        try {
            // Canvas.nInitRaster is private and native. It is called reflectively with the
            // bitmap's native pointer, and the canvas handle it returns lets the page Canvas draw
            // straight into this bitmap.
            Method raster = Canvas.class.getDeclaredMethod("nInitRaster", long.class);
            raster.setAccessible(true);
            return (long) raster.invoke(null, page.getNativeInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void nativeFinishPage(long document) {
    }

    @Implementation
    protected void nativeClose(long document) {
        // Later use of this handle in nativeStartPage or nativeWriteTo fails with
        // NullPointerException.
        DOCUMENTS.remove(document);
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<Bitmap> pages = DOCUMENTS.get(document);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        // Objects 1 and 2 are the catalog and the page tree. Page i then owns three objects
        // starting at n = 3 + 3i: the page, its content stream and its image. With two pages the
        // kids are 3 and 6.
        for (int i = 0; i < pages.size(); i++) kids.append(3 + i * 3).append(" 0 R ");
        offsets.add(pdf.size());
        write(pdf, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        offsets.add(pdf.size());
        write(pdf, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >> endobj\n");
        for (int i = 0; i < pages.size(); i++) {
            Bitmap page = pages.get(i);
            int w = page.getWidth(), h = page.getHeight(), n = 3 + i * 3;
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The JPEG bytes are stored as-is under DCTDecode, so no other image encoding is
            // needed.
            page.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            // The matrix scales the unit image square to w by h, filling the MediaBox.
            String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q";
            offsets.add(pdf.size());
            write(pdf, n + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                    + (n + 2) + " 0 R >> >> /Contents " + (n + 1) + " 0 R >> endobj\n");
            offsets.add(pdf.size());
            // Length counts chars. That equals the byte count because the content is ASCII and is
            // written as ISO-8859-1.
            write(pdf, (n + 1) + " 0 obj << /Length " + content.length() + " >> stream\n" + content + "\nendstream endobj\n");
            offsets.add(pdf.size());
            write(pdf, (n + 2) + " 0 obj << /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >> stream\n");
            jpeg.writeTo(pdf);
            write(pdf, "\nendstream endobj\n");
        }
        int xref = pdf.size();
        // Row 0 is the free-list head, so there are offsets.size() + 1 rows. One page gives 5
        // offsets, so 6 rows.
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        // Each row is exactly 20 bytes: a 10-digit offset, a space, a 5-digit generation, a space,
        // n, a space and a newline.
        for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
        write(pdf, table + "trailer << /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        // The whole file is built in memory before being copied to out. The chunk buffer is not
        // used.
        pdf.writeTo(out);
    }

    private static void write(ByteArrayOutputStream out, String s) {
        // ISO-8859-1 writes one byte per char, which keeps the recorded offsets and lengths
        // byte-exact.
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
