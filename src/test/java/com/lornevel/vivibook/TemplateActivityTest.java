/*
 * Tests the photo layout editor, TemplateActivity, started with one photo, template 1, a 1.00:0.75
 * ratio and a caption, as the entry editor passes them. setUp writes a real 400×300 JPEG under
 * that photo's name and resets the click timer before starting the activity. Each test clicks
 * template tiles, size presets, the replace button or save, then reads the result. The result
 * intent carries mTemplateNo, mName1 and mRatio1, or nothing when nothing changed.
 */
package com.lornevel.vivibook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.lornevel.diary.ViviAddActivityTest;
import com.lornevel.utils.PathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** TPL-1 to TPL-5: the photo layout editor started as the entry editor starts it. */
@RunWith(RobolectricTestRunner.class)
public class TemplateActivityTest {
    /**
     * The photo's file name. It is passed as extra.NAME1 and expected back unchanged as mName1
     * unless the photo is replaced.
     */
    private static final String PHOTO = "20240101120000_0.jpg";
    private TemplateActivity activity;

    @Before
    public void setUp() throws Exception {
        PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
        // lastClickTime is a static that outlives a test and is used by the click-interval check.
        // Resetting it lets the first click of each test through.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.lornevel.utils.Utils.class, "lastClickTime", -1000L);
        // 400×300 gives the same 4:3 shape as the 1.00:0.75 ratio passed in extra.RATIO1.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(PathUtils.DIRECTORY_PHOTO + PHOTO))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateActivity.class);
        intent.putExtra("extra.NAME1", PHOTO);
        // Null second name and ratio start the editor with a single photo.
        intent.putExtra("extra.NAME2", (String) null);
        intent.putExtra("extra.TEMPLATE_NO", 1);
        intent.putExtra("extra.RATIO1", "1.00:0.75");
        intent.putExtra("extra.RATIO2", (String) null);
        intent.putExtra("extra.HTML", "<b>caption</b>");
        ActivityController<TemplateActivity> controller = Robolectric.buildActivity(TemplateActivity.class, intent).setup();
        activity = controller.get();
        // One second of looper time lets the layout and image loading settle before a test clicks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void templateChangeAndSaveReturnsTemplateNameAndRatio() {
        // Template tiles are found by their tag, here the tile for template 3.
        activity.findViewById(R.id.template_layout).findViewWithTag("3").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.save_btn).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals(3, result.getIntExtra("mTemplateNo", 0));
        assertEquals(PHOTO, result.getStringExtra("mName1"));
        // The pattern accepts 0.74 as well as 0.75. After the template change the returned ratio
        // may differ from the starting one in the last digit.
        assertTrue(result.getStringExtra("mRatio1"), result.getStringExtra("mRatio1").matches("1\\.00:0\\.7[45]"));
    }

    @Test
    public void replacedPhotoIsCopiedAndReturned() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The image permission is granted first, and the test then expects the replace click to
        // start a screen for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        activity.findViewById(R.id.replace_btn1).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // Replies as the gallery would: RESULT_OK with an extra.SELECTION list holding one file
        // Uri.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("extra.SELECTION",
                new java.util.ArrayList<>(java.util.Collections.singletonList(android.net.Uri.fromFile(picked)))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.save_btn).performClick();

        String name = shadowOf(activity).getResultIntent().getStringExtra("mName1");
        // A replaced photo comes back under a new name ending in "_1.jpg", and that file must
        // exist in the photo directory, so the pick was copied there.
        assertTrue(name, name.endsWith("_1.jpg") && new File(PathUtils.DIRECTORY_PHOTO + name).exists());
    }

    @Test
    public void squarePresetResizesThePhoto() {
        activity.findViewById(R.id.image_size_tab).performClick();
        // Size presets are tagged with their ratio. "1:1" makes the photo square, which comes back
        // as "1.00:1.00".
        activity.findViewById(R.id.image_size_panel).findViewWithTag("1:1").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.save_btn).performClick();

        assertEquals("1.00:1.00", shadowOf(activity).getResultIntent().getStringExtra("mRatio1"));
    }

    @Test
    public void saveWithoutChangeReturnsNothing() {
        // Saving straight after start changes nothing. The editor finishes with RESULT_CANCELED
        // and no result intent.
        activity.findViewById(R.id.save_btn).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void maxPresetWarnsAtTheHeightLimit() {
        activity.findViewById(R.id.image_size_tab).performClick();
        // The "1:0" preset is expected to hit the height limit and show the vivi_108 message
        // instead of resizing.
        activity.findViewById(R.id.image_size_panel).findViewWithTag("1:0").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.vivi_108), ViviAddActivityTest.toast());
    }

    @Test
    public void tappingTheActiveTemplateKeepsItSelected() {
        // Tag "1" is the template the editor was started with, so tapping it again must leave it
        // selected rather than toggling it off.
        View tile = activity.findViewById(R.id.template_layout).findViewWithTag("1");
        tile.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(tile.isSelected());
    }
}
