// STAND-IN for the Play Billing library (com.android.billingclient, not served by Maven Central):
// the store cannot be reached here, so this stand-in connects, lists no purchases and refuses every
// purchase; the app always stays unpaid. Only the members the app calls.
package com.android.billingclient.api;

import java.util.List;

/** Hears the store's list of the products bought before. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
