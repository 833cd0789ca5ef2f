/*
 * Builds a billing client whose purchase listener ignores updates, because this class only reads
 * past purchases. initBillingClient must be called to connect. On a successful setup it queries
 * in-app purchases, and the answer goes to onPurchases. The connection is ended either when setup
 * fails or after the answer is handled, so each call is a one-shot check.
 */
package com.lornevel.inapp;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lornevel.utils.Utils;

import java.util.List;

/**
 * Asks the store at start-up which products were bought before. A purchase of Utils.REMOVE_ADS
 * that the store reports as made is stored as the premium pref; nothing else changes it.
 */
public class PurchaseHistory {

    private final BillingClient billingClient;

    public PurchaseHistory(Activity activity) {
        // The builder is given a listener, but it is empty; purchases made elsewhere are not
        // handled here.
        billingClient = BillingClient.newBuilder(activity).setListener((result, purchases) -> {
        }).build();
    }

    public void initBillingClient() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // The query runs only after setup succeeds; any other setup code closes the
                // connection with no query made.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, PurchaseHistory.this::onPurchases);
                else billingClient.endConnection();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void onPurchases(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                // Only ever writes true, so an answer without the purchase keeps an earlier
                // premium pref.
                if (purchase.getProducts().contains(Utils.REMOVE_ADS)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    Utils.savePrefs(Utils.REMOVE_ADS, true);
            }
        }
        // Runs for every response code, closing the connection after the single query.
        billingClient.endConnection();
    }
}
