// STAND-IN for the Play Billing library (com.android.billingclient, not served by Maven Central):
// the store cannot be reached here, so this stand-in connects, lists no purchases and refuses every
// purchase; the app always stays unpaid. Only the members the app calls.
package com.android.billingclient.api;

import java.util.List;

/** A purchase the store reports (this stand-in reports none). */
public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final List<String> products;
    private final int purchaseState;

    public Purchase(List<String> products, int purchaseState) {
        this.products = products;
        this.purchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
