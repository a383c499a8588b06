// Stand-in for Play Billing's QueryProductDetailsResult (com.android.billingclient:billing 8.x).
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    /**
     * Unlike Play Billing, unfetched products are not listed.
     */
    @NonNull
    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}
