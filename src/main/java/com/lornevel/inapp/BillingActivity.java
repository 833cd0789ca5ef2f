/*
 * Opens a billing connection as the screen is created and keeps it until the screen is destroyed.
 * The buy button starts the purchase flow only while that connection is ready. The outcome arrives
 * later in onPurchasesUpdated, which the builder registers as the purchase listener. Failures from
 * setup, from launching or in an update all go through showError. A user cancel, or an OK update
 * without a made REMOVE_ADS purchase, leaves the screen as it is.
 */
package com.lornevel.inapp;

import android.os.Bundle;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.R;

import java.util.List;

/**
 * The purchase screen (Settings, request 10000): what premium adds and a buy button that starts
 * the store's purchase of the product Utils.REMOVE_ADS. Only a purchase the store reports as made
 * ends the screen with RESULT_OK; anything else leaves the app unpaid with a message.
 */
public class BillingActivity extends BaseActivity {

    /**
     * Created in onCreate and ended in onDestroy; buy and the update callback both rely on it.
     */
    private BillingClient billingClient;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing_activity);
        status = findViewById(R.id.billing_status);
        findViewById(R.id.toolbar_close).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.billing_buy).setOnClickListener(v -> buy());

        // The method reference makes onPurchasesUpdated the receiver of every purchase update from
        // this client.
        billingClient = BillingClient.newBuilder(this).setListener(this::onPurchasesUpdated).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) showError(result);
            }

            // Nothing reconnects here; while the client is not ready, buy reports
            // SERVICE_DISCONNECTED instead of launching.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void buy() {
        // When the client is not ready, a local SERVICE_DISCONNECTED result is built so the same
        // error check below shows its code.
        BillingResult result = billingClient.isReady()
                ? billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setProductId(Utils.REMOVE_ADS).build())
                : new BillingResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "");
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) showError(result);
    }

    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // An OK update with a null list does nothing and shows no message.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Both conditions must hold, so a purchase in any state other than PURCHASED does
                // not end the screen.
                if (purchase.getProducts().contains(Utils.REMOVE_ADS)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // The loop stops at the first matching purchase, so the result is set only
                    // once.
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
            }
        } else if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            showError(result);
        }
    }

    private void showError(BillingResult result) {
        // The response code is shown as a number in the status text; the debug message is not
        // shown.
        status.setText(getString(R.string.core_billing_unavailable, result.getResponseCode()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    @Override
    protected void onDestroy() {
        // Ends the connection before the activity is torn down, so the client outlives no screen.
        billingClient.endConnection();
        super.onDestroy();
    }
}
