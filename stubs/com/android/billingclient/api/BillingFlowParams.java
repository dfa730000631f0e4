// Stand-in for the Play Billing library (billing is not rebuilt here; see README, "Stand-ins").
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
        private SkuDetails mSkuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mSkuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(mSkuDetails);
        }
    }
}
