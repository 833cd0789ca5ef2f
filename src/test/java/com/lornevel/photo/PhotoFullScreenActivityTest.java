/*
 * Writes real JPEG files into the photo directory and starts the full-screen viewer with the
 * "photoArray" and "position" extras an entry would pass. Tests then check the page counter, the
 * share intent for the page on screen, and the info popup's file size, pixel dimensions and EXIF
 * date.
 */
package com.lornevel.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.viewpager.widget.ViewPager;

import com.lornevel.utils.PathUtils;
import com.lornevel.vivibook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** PHOTO-2 to PHOTO-4: the full-screen viewer as an entry starts it (photoArray of paths, position). */
@RunWith(RobolectricTestRunner.class)
public class PhotoFullScreenActivityTest {

    /**
     * Writes a 64x48 JPEG to DIRECTORY_PHOTO under the given name and returns its path. A file
     * already at that path is overwritten.
     */
    private static String photo(String name) throws Exception {
        File file = new File(PathUtils.DIRECTORY_PHOTO + name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /**
     * The viewer reads the paths and the starting index from the "photoArray" and "position"
     * extras.
     */
    private PhotoFullScreenActivity start(ArrayList<String> paths, int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoFullScreenActivity.class);
        intent.putExtra("position", position);
        intent.putStringArrayListExtra("photoArray", paths);
        return Robolectric.buildActivity(PhotoFullScreenActivity.class, intent).setup().get();
    }

    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void viewerCountsPagesAndSharesTheShownPhoto() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) paths.add(photo(name));
        PhotoFullScreenActivity a = start(paths, 1);
        // The counter is one-based, so position 1 of three paths shows "2/3".
        assertEquals("2/3", text(a.getWindow().getDecorView(), R.id.photoView_count));

        ((ViewPager) a.findViewById(R.id.photoView_pager)).setCurrentItem(2);
        // Idling lets the pager's page-change callback update the counter to "3/3".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3/3", text(a.getWindow().getDecorView(), R.id.photoView_count));

        // Share starts a chooser that wraps an ACTION_SEND. Its stream uri is the photo on screen,
        // c.jpg.
        a.findViewById(R.id.photoView_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("c.jpg"));
    }

    @Test
    public void infoPopupShowsSizeAndExifDate() throws Exception {
        String path = photo("info.jpg");
        // Writes an original date into the file's EXIF so the popup has a date to show.
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:06 14:30:00");
        exif.saveAttributes();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        // Granted before the viewer starts, ahead of its reading the file's metadata.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_MEDIA_LOCATION);
        PhotoFullScreenActivity a = start(paths, 0);

        a.findViewById(R.id.photoView_info).performClick();
        // Idles 300 ms so the popup is shown before getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("info.jpg", text(popup.findViewById(R.id.photo_popup_container), R.id.photo_popup_title));
        String info = text(popup.findViewById(R.id.photo_popup_container), R.id.photo_popup_info);
        // The size uses whole kilobytes from integer division, so a file of 2047 bytes shows
        // "1kB".
        assertTrue(info, info.contains(a.getString(R.string.file_10) + " : " + new File(path).length() / 1024 + "kB"));
        // The dimensions are the bitmap's width and height as written by photo().
        assertTrue(info, info.contains("64 x 48"));
        assertTrue(text(popup.findViewById(R.id.photo_popup_container), R.id.photo_popup_date).contains("2024"));
    }
}
