// Stand-in for Play Billing's ConsumeResponseListener (com.android.billingclient:billing).
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface ConsumeResponseListener {
    void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken);
}
