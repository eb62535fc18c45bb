// Stand-in for Google Play Billing, which needs the Play Store app: only what Fancade calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
