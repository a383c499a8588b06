// Stand-in for Play Billing's PurchasesUpdatedListener (com.android.billingclient:billing): the end of
// a purchase flow (the purchases when paid, null when cancelled or failed).
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
}
