/*
 * Stand-in for the Play Billing Library (3.x API), which is not served here. There is no store: it
 * answers unpaid.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
