/*
 * Tests RestoreCleanGDrive, the screen that removes Drive files no memo refers to, started with a
 * plain intent as Settings starts it. Tests seed memos and ViviBook folders on the local server
 * through DriveTestBase. They then wait for the screen's background scan to show its summary or
 * finish the activity, and check the summary text, the folder contents and the last toast. The
 * last test covers the SYNC_USE_DATA gate on mobile data.
 */
package com.lornevel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.google.api.services.drive.model.File;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** SYNC-8 and the network gate, as Settings starts the clean screen (request 100). */
@RunWith(RobolectricTestRunner.class)
public class RestoreCleanGDriveTest extends DriveTestBase {

    private ActivityController<RestoreCleanGDrive> start() {
        // setup() runs the lifecycle through resume, so the scan starts at once; the tests then
        // wait on its visible result.
        return Robolectric.buildActivity(RestoreCleanGDrive.class, new Intent(app, RestoreCleanGDrive.class)).setup();
    }

    @Test
    public void deletesTheDrivePhotosNoEntryNames() throws Exception {
        Memo memo = new Memo();
        memo.setTitle("walk");
        memo.setImage("kept.jpg");
        Utils.db.CreateMemo(memo, 1);
        File photo = folder("photo", folder("ViviBook", null));
        // Three photos, of which only kept.jpg is named by the memo's image.
        for (String name : new String[]{"kept.jpg", "stray1.jpg", "stray2.jpg"}) upload(name, photo, "image/jpeg", "3", new byte[]{1, 2, 3});

        RestoreCleanGDrive activity = start().get();
        TextView content = activity.findViewById(R.id.sync_gdrive_content);
        waitFor(() -> content.getVisibility() == View.VISIBLE);
        // Formatted with 3 and 2: the three photos found and the two no memo names.
        assertEquals(app.getString(R.string.setting_211, 3, 2), content.getText().toString());

        // Confirming deletes the strays; the screen finishes when done, leaving only kept.jpg and
        // the setting_106 toast.
        activity.findViewById(R.id.positive).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Arrays.asList("kept.jpg"), titles("ViviBook", "photo"));
        assertEquals(app.getString(R.string.setting_106), lastToast());
    }

    @Test
    public void strayFontsAreNotCountedAmongTheFilesToClean() throws Exception {
        Utils.savePrefs(Utils.REMOVE_ADS, true);   // paid: the font folder is scanned too
        Memo memo = new Memo();
        memo.setTitle("walk");
        memo.setImage("kept.jpg");
        memo.setFont("Kept.ttf");
        Utils.db.CreateMemo(memo, 1);
        File root = folder("ViviBook", null);
        File font = folder("font", root);
        for (String name : new String[]{"Kept.ttf", "Stray.ttf"}) upload(name, font, "", "font", new byte[]{1});
        File photo = folder("photo", root);
        for (String name : new String[]{"kept.jpg", "stray1.jpg"}) upload(name, photo, "image/jpeg", "3", new byte[]{1, 2, 3});

        RestoreCleanGDrive activity = start().get();
        TextView content = activity.findViewById(R.id.sync_gdrive_content);
        waitFor(() -> content.getVisibility() == View.VISIBLE);
        // Formatted with 4 and 1: both fonts and both photos are counted as scanned, but only
        // stray1.jpg is to be deleted, not Stray.ttf.
        assertEquals(app.getString(R.string.setting_211, 4, 1), content.getText().toString());
    }

    @Test
    public void nothingToCleanAndDuplicateFoldersCloseWithTheirMessage() throws Exception {
        // An empty photo folder leaves nothing to clean, so the screen closes with setting_110.
        folder("photo", folder("ViviBook", null));
        RestoreCleanGDrive activity = start().get();
        waitFor(activity::isFinishing);
        assertEquals(app.getString(R.string.setting_110), lastToast());

        // A second top-level ViviBook folder makes the folder lookup ambiguous, and the screen
        // closes with intro_21.
        folder("ViviBook", null);
        activity = start().get();
        waitFor(activity::isFinishing);
        assertEquals(app.getString(R.string.intro_21), lastToast());
    }

    @Test
    public void mobileDataIsUsedOnlyWhenSyncUseDataAllowsIt() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        // get() is not needed here: the gate shows its toast during setup and the server receives
        // no request.
        start();
        assertEquals(app.getString(R.string.sync_10), lastToast());
        assertEquals(0, server.requests());

        // With SYNC_USE_DATA on, the same mobile network is accepted and the scan reaches the
        // server.
        Utils.savePrefs("SYNC_USE_DATA", true);
        RestoreCleanGDrive activity = start().get();
        waitFor(activity::isFinishing);
        assertTrue(server.requests() > 0);
    }
}
