// Stand-in for Play Billing's ProductDetails (com.android.billingclient:billing): one product of the
// stand-in catalogue (see BillingStandIn). The formatted price is the price in the product's currency
// as the default locale writes it.
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimeOffer;

    ProductDetails(String productId, String productType, String title, String description,
                   long priceMicros, String currencyCode) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.oneTimeOffer = BillingClient.ProductType.INAPP.equals(productType)
                ? new OneTimePurchaseOfferDetails(priceMicros, currencyCode) : null;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    @NonNull
    public String getProductType() {
        return productType;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @NonNull
    public String getDescription() {
        return description;
    }

    /** The price of a one-time product; null for a subscription. */
    @Nullable
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String currencyCode;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String currencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.currencyCode = currencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        /**
         * Play Billing returns the price string that Play supplies, but this stub formats it
         * locally in the default locale, e.g. 1990000 USD micros gives $1.99 under a US locale.
         */
        @NonNull
        public String getFormattedPrice() {
            Currency currency = Currency.getInstance(currencyCode);
            NumberFormat f = NumberFormat.getCurrencyInstance();
            f.setCurrency(currency);
            f.setMinimumFractionDigits(currency.getDefaultFractionDigits());
            f.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            return f.format(BigDecimal.valueOf(priceAmountMicros, 6));
        }
    }
}
