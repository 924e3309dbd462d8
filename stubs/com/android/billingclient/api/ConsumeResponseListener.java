// Stand-in for Google Play Billing's ConsumeResponseListener: hears how a consume went.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
