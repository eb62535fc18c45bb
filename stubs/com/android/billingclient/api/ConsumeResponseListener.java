// Stand-in for Google Play Billing, which needs the Play Store app: only what Fancade calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
