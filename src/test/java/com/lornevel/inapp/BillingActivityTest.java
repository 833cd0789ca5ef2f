/*
 * Opens the purchase screen and taps buy. It checks that the screen stays open and shows a status
 * line, while the premium check and the REMOVE_ADS preference stay unset. Closing from the toolbar
 * then finishes with RESULT_CANCELED.
 */
package com.lornevel.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** SET-2: the purchase screen, as Settings opens it (request 10000), leaves the app unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    @Test
    public void buyingLeavesTheAppUnpaid() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillingActivity.class);
        ActivityController<BillingActivity> controller = Robolectric.buildActivity(BillingActivity.class, intent).setup();
        BillingActivity activity = controller.get();
        // Drains the work posted during setup before the buy button is tapped.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.billing_buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        // Any non-empty status text passes. Its wording is not pinned.
        assertTrue(((TextView) activity.findViewById(R.id.billing_status)).getText().length() > 0);
        assertFalse(Utils.isPremium());
        assertFalse(Utils.pref.contains(Utils.REMOVE_ADS));

        activity.findViewById(R.id.toolbar_close).performClick();
        assertTrue(activity.isFinishing());
        // Closing never set a result, so the code stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
