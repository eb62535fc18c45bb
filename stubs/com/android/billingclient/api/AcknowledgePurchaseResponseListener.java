// Stand-in for Google Play Billing, which needs the Play Store app: only what Fancade calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
