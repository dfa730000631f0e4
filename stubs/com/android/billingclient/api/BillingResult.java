// Stand-in for the Play Billing library (billing is not rebuilt here; see README, "Stand-ins").
package com.android.billingclient.api;

public class BillingResult {
    private final int mResponseCode;

    BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
