/*
 * Runs the photo picker against StartApp.DeviceGallery, registered as the media content provider,
 * so albums and photos come from that fixed provider. The list opens on albums (all photos,
 * Camera, Trips). Tapping one swaps the same RecyclerView to that album's photos, the first back
 * returns to the albums, and a second back cancels. The limit passed to Utils.openGallery caps how
 * many photos can be picked. Confirming returns the chosen Uris under extra.SELECTION with
 * RESULT_OK. The sort popup's choices are saved to preferences and applied to the album grid.
 */
package com.lornevel.lib.louvre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevel.StartApp;
import com.lornevel.lib.louvre.home.GalleryActivity;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    private static void idle() {
        // Drains posted work without moving the clock forward. These taps do not pass through the
        // click interval.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void picksTwoPhotosWithinTheLimit() {
        Robolectric.setupContentProvider(StartApp.DeviceGallery.class, "media");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // openGallery starts the picker for a result with a limit of 2. The test reuses that
        // intent so the limit travels with it.
        Utils.openGallery(caller, 2);
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        idle();
        RecyclerView list = gallery.findViewById(R.id.gallery_list);
        TextView title = gallery.findViewById(R.id.toolbar_title);
        assertEquals(3, list.getAdapter().getItemCount());   // all photos, Camera, Trips

        tap(list, 0);                                          // all photos
        assertEquals(3, list.getAdapter().getItemCount());
        tap(list, 0);
        tap(list, 2);
        tap(list, 1);                                          // over the limit: refused
        // Photos 0 and 2 were picked, and photo 1 was refused because the limit was reached, so
        // the title reads "2/2".
        assertEquals("2/2", title.getText().toString());

        // toolbar_action_01 confirms the selection.
        gallery.findViewById(R.id.toolbar_action_01).performClick();
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        ArrayList<Uri> picked = shadowOf(gallery).getResultIntent().getParcelableArrayListExtra("extra.SELECTION");
        assertEquals(2, picked.size());
        assertEquals("content://media/external/images/media/1", picked.get(0).toString());
        // The result holds media ids 1 and 3, the first and third rows.
        assertEquals("content://media/external/images/media/3", picked.get(1).toString());
    }

    @Test
    public void backFromPhotosShowsAlbumsThenCancels() {
        Robolectric.setupContentProvider(StartApp.DeviceGallery.class, "media");
        // Started without an intent. Only the back path is exercised here.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        idle();
        RecyclerView list = gallery.findViewById(R.id.gallery_list);
        tap(list, 2);                                          // album "Trips"
        // Trips holds a single photo.
        assertEquals(1, list.getAdapter().getItemCount());
        gallery.onBackPressed();
        // The first back leaves the photos and goes back to the albums instead of closing.
        assertFalse(gallery.isFinishing());
        assertEquals(3, list.getAdapter().getItemCount());
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
    }

    /** GAL-2: the Sort popup's order and column choices are kept and applied to the album grid. */
    @Test
    public void sortPopupSwitchesAlbumOrderAndColumns() {
        Robolectric.setupContentProvider(StartApp.DeviceGallery.class, "media");
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        idle();
        gallery.findViewById(R.id.toolbar_action_02).performClick();
        // The sort popup is the latest dialog shown.
        android.app.Dialog popup = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.popup_order_2).performClick();
        popup.findViewById(R.id.popup_column_2).performClick();
        popup.findViewById(R.id.popup_ok).performClick();
        idle();

        RecyclerView list = gallery.findViewById(R.id.gallery_list);
        assertEquals(2, Utils.pref.getInt("bucketColumns", 0));
        // Choosing column option 2 saves 2 and sets the grid's span count to 2.
        assertEquals(2, ((androidx.recyclerview.widget.GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(2, Utils.pref.getInt("bucketOrderBy", 0));
        // With order option 2 applied, row 1 of the album grid is Camera.
        assertEquals("Camera", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.gallery_item_name)).getText().toString());
    }
}
