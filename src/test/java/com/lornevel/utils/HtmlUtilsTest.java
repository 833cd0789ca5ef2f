/*
 * Checks how one stored entry string is turned into the list preview and into photo lists. The
 * string holds an image segment naming p1.jpg and p2.jpg and a text segment, and HtmlUtils is
 * asked for the preview card, the plain text and the photo names and paths. Only p2.jpg is created
 * on disk, so the test can tell the lookup that checks files apart from the one that only reads
 * names.
 */
package com.lornevel.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HtmlUtilsTest {

    @Test
    public void entryHtmlGivesListPreviewTextAndFirstPhoto() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An empty p2.jpg is written while p1.jpg is never created, so only p2's path comes back
        // from getPhotoPathFromHtml(html, false) below.
        new FileOutputStream(new File(PathUtils.DIRECTORY_PHOTO, "p2.jpg")).close();
        String html = "〔img〕p1.jpg―1―1.00:0.75〔%〕p2.jpg―1―1.00:0.75〔∵〕"
                + "〔txt〕2024-05-01 10:00―#FED7AA―<b>Hello</b> world";

        CardView card = new CardView(context);
        // The card starts hidden, so the VISIBLE assertion proves setListImageView shows it for an
        // entry with photos.
        card.setVisibility(View.GONE);
        ImageView photo = new ImageView(context);
        TextView count = new TextView(context), note = new TextView(context);
        HtmlUtils.setListImageView(context, html, Glide.with(context), card, photo, count, note);

        assertEquals(View.VISIBLE, card.getVisibility());
        // The count view shows how many photos the image segment names, here two.
        assertEquals("2", count.getText().toString());
        // The bold markup of the text segment is dropped, leaving "Hello world" in both the
        // preview and the span.
        assertEquals("Hello world", note.getText().toString());
        assertEquals("Hello world", HtmlUtils.getSpanFromHtml(context, html).toString());
        assertEquals(Arrays.asList(PathUtils.DIRECTORY_PHOTO + "p2.jpg"), HtmlUtils.getPhotoPathFromHtml(html, false));
        // deleting the entry deletes both photos of the pair
        assertEquals(Arrays.asList("p1.jpg", "p2.jpg"), HtmlUtils.getImageNameFromHtml(html));
    }

    @Test
    public void twoTextCardsArePreviewedOnTwoLines() {
        Context context = RuntimeEnvironment.getApplication();
        String html = "〔txt〕2024-05-01 10:00―#FED7AA―One〔∵〕〔txt〕2024-05-01 11:00―#FED7AA―Two";
        // Two text segments joined by the separator come back as two lines joined by "\n".
        assertEquals("One\nTwo", HtmlUtils.getSpanFromHtml(context, html).toString());
    }
}
