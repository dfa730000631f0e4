// Stand-in for the Play Billing library (billing is not rebuilt here; see README, "Stand-ins").
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
