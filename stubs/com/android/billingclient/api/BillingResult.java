// STAND-IN for the Play Billing library (com.android.billingclient, not served by Maven Central):
// the store cannot be reached here, so this stand-in connects, lists no purchases and refuses every
// purchase; the app always stays unpaid. Only the members the app calls.
package com.android.billingclient.api;

/** A response code (the message is kept by the real library only). */
public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
