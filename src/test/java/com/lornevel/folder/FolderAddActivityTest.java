/*
 * Drives the folder add and edit screen under Robolectric and checks what ends up in Utils.db. The
 * screen is started with a folder_mode extra: 0 opens an empty form, and 1 loads the folder whose
 * id is passed. Each test first clears the click-throttle timestamp and seeds a folder named Main,
 * so the first tap registers and there is a name to collide with. Taps go through a helper that
 * moves the main looper clock forward before the click and drains it afterwards. The throttle
 * reset and the toast reader are package-private statics, so other tests in this package can call
 * them.
 */
package com.lornevel.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lornevel.sqlite.table.Folder;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** FOLD-4 and FOLD-5: the folder screen as the albums page and the editor start it. */
@RunWith(RobolectricTestRunner.class)
public class FolderAddActivityTest {

    /** Utils.clickInterval keeps the last click time (static) across tests, on another clock. */
    static void resetClickInterval() {
        try {
            // setAccessible lets the write go through even when the field is not public. setLong
            // accepts a null receiver here because the field is static.
            java.lang.reflect.Field last = Utils.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test instead of quietly skipping the reset.
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() {
        // The reset comes first, so the first click in each test clears the interval check.
        resetClickInterval();
        // Main sits at position 0. A new folder is therefore expected at position 1, and a clash
        // on the name "Main" can be checked.
        Utils.db.CreateFolder(new Folder(1, "Main", "#02B3E4", 0));
    }

    /**
     * Only mode 1 carries folder_id. Mode 0 needs no id because the form starts empty.
     */
    private FolderAddActivity start(int mode, int folderId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolderAddActivity.class);
        intent.putExtra("folder_mode", mode);
        if (mode == 1) intent.putExtra("folder_id", folderId);
        // setup() runs create, start and resume, so the views exist when the activity is returned.
        return Robolectric.buildActivity(FolderAddActivity.class, intent).setup().get();
    }

    private static void click(Activity a, int id) {
        // Moving the shadow clock 400 ms forward puts this tap outside the click interval of the
        // previous one. The idle() that follows runs whatever the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toastText() {
        // The text is read from toast_msg in the toast's own layout. If no toast has been shown
        // yet, getLatestToast() is null and this line throws.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)).getText().toString();
    }

    @Test
    public void createFolder_withNameColourAndGalleryCover() throws Exception {
        FolderAddActivity a = start(0, 0);
        ((EditText) a.findViewById(R.id.album_name)).setText("Travel");

        // A real 40x30 JPEG is written to the cache directory, so copying the cover has bytes to
        // read.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // With the image permission granted, the add_cover tap goes on to start an activity for a
        // result. The next step picks up that activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        click(a, R.id.add_cover);
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        // The chosen Uri comes back under extra.SELECTION, the same key the gallery screen uses in
        // its own result.
        result.putParcelableArrayListExtra("extra.SELECTION", new ArrayList<>(java.util.List.of(Uri.fromFile(picked))));
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, result);

        click(a, R.id.album_save);

        Folder saved = Utils.db.getFolder("Travel");
        assertNotNull(saved);
        assertEquals("#02B3E4", saved.getColor());
        // The cover file name must be fourteen digits followed by "_1.jpg".
        assertTrue(saved.getImage().matches("\\d{14}_1\\.jpg"));
        // The name is resolved against PathUtils.DIRECTORY_COVER, and a non-empty file there shows
        // the picked image was copied.
        assertTrue(new File(PathUtils.DIRECTORY_COVER + saved.getImage()).length() > 0);
        // Position 1 follows the seeded Main at position 0.
        assertEquals(1, saved.getPosition());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A successful save both sets RESULT_OK and finishes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyAndDuplicateNamesAreRefused() {
        FolderAddActivity a = start(0, 0);
        // Saving with an empty name brings up the memo_013 toast.
        click(a, R.id.album_save);
        assertEquals(a.getString(R.string.memo_013), toastText());

        ((EditText) a.findViewById(R.id.album_name)).setText(" Ma in ");
        click(a, R.id.album_save);
        assertEquals(a.getString(R.string.memo_012), toastText());
        assertFalse(a.isFinishing());
        // The folder count is still 1, so nothing was written for either refused attempt.
        assertEquals(1, Utils.db.getAllFolderCount());
    }

    @Test
    public void editFolder_renamesAndTakesBuiltInCover() {
        Folder trip = new Folder();
        trip.setName("Trip");
        trip.setColor("#112233");
        trip.setImage("album_01");
        trip.setPosition(1);
        // CreateFolder returns the new row id as a long. It is narrowed to int because the screen
        // reads folder_id as an int.
        int id = (int) Utils.db.CreateFolder(trip);

        FolderAddActivity a = start(1, id);
        // In edit mode the stored name is loaded into the field.
        assertEquals("Trip", ((EditText) a.findViewById(R.id.album_name)).getText().toString());
        ((EditText) a.findViewById(R.id.album_name)).setText("Trip 2024");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // This tap does not go through click(), so the clock is advanced by hand first. Built-in
        // covers are found by their view tag.
        a.getWindow().getDecorView().findViewWithTag("album_03").performClick();
        click(a, R.id.album_save);

        Folder saved = Utils.db.getFolder(id);
        assertEquals("Trip 2024", saved.getName());
        assertEquals("album_03", saved.getImage());
        // The colour was not touched, so it keeps its stored value.
        assertEquals("#112233", saved.getColor());
        // The result intent passes mode 1 back to the caller.
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("folder_mode", -1));
    }
}
