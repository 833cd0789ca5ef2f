// STAND-IN for the Play Billing library (com.android.billingclient, not served by Maven Central):
// the store cannot be reached here, so this stand-in connects, lists no purchases and refuses every
// purchase; the app always stays unpaid. Only the members the app calls.
package com.android.billingclient.api;

/** What a purchase flow is for: one product id. */
public class BillingFlowParams {
    private final String productId;

    private BillingFlowParams(String productId) {
        this.productId = productId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productId;

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(productId);
        }
    }
}
