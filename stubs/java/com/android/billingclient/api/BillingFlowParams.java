// Stands in for Google Play Billing's BillingFlowParams: the product a purchase flow buys.
package com.android.billingclient.api;

public class BillingFlowParams {
    final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /**
         * Ignores its argument, unlike the Play Billing class, which carries these params into the
         * flow to replace an old subscription.
         */
        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams params) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails);
        }
    }

    public static class SubscriptionUpdateParams {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            public Builder setOldSkuPurchaseToken(String purchaseToken) {
                return this;
            }

            public SubscriptionUpdateParams build() {
                return new SubscriptionUpdateParams();
            }
        }
    }
}
