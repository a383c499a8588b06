// Stand-in for Play Billing's PendingPurchasesParams (com.android.billingclient:billing). The stand-in
// never leaves a purchase pending; the flag is only required, as the real client requires it.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public final class PendingPurchasesParams {
    final boolean oneTimeProducts;

    private PendingPurchasesParams(boolean oneTimeProducts) {
        this.oneTimeProducts = oneTimeProducts;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean oneTimeProducts;

        @NonNull
        public Builder enableOneTimeProducts() {
            this.oneTimeProducts = true;
            return this;
        }

        @NonNull
        public PendingPurchasesParams build() {
            if (!oneTimeProducts) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            return new PendingPurchasesParams(true);
        }
    }
}
