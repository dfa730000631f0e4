// Stand-in for the Play Billing library (billing is not rebuilt here; see README, "Stand-ins").
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    final List<String> skus;

    private SkuDetailsParams(List<String> skus) {
        this.skus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> mSkus;

        public Builder setSkusList(List<String> skus) {
            mSkus = skus;
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(mSkus);
        }
    }
}
