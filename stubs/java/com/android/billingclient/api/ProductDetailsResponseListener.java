// Stand-in for Play Billing's ProductDetailsResponseListener (com.android.billingclient:billing, the
// 8.x form that BillingFacade uses: the details come in a QueryProductDetailsResult).
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult result);
}
