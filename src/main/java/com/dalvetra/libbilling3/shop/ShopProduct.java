/*
 * Holds one shop item's display and pricing data, built either from a Play Billing ProductDetails
 * or from display strings alone.
 */
package com.dalvetra.libbilling3.shop;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

/**
 * Shop 전용 상품 정보 모델
 */
public class ShopProduct {
    private ProductDetails productDetails; // 빌링 원본 (ProductDetails 없이 생성 시 null)

    private String productId;
    private String productType;    // "inapp" or "subs"
    private String title;
    private String description;
    private String formattedPrice; // 예: "₩9,900"
    private long priceAmountMicros;

    // ProductDetails 기반 생성자
    public ShopProduct(ProductDetails productDetails, String productType) {
        this.productDetails = productDetails;
        this.productId = productDetails.getProductId();
        this.productType = productType;

        // 제목 끝의 괄호 부분 제거
        String rawTitle = productDetails.getTitle();
        int parenIdx = rawTitle.lastIndexOf('(');
        // The last parenthesised suffix is cut. For example, "Gem Pack (Shop)" has '(' at index 9,
        // giving "Gem Pack". A title that starts with '(' (index 0) is kept whole.
        this.title = parenIdx > 0 ? rawTitle.substring(0, parenIdx).trim() : rawTitle;

        this.description = productDetails.getDescription();

        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
        // Only one-time offers are read. Without one, the price text is empty and the price is 0.
        if (offer != null) {
            this.formattedPrice = offer.getFormattedPrice();
            this.priceAmountMicros = offer.getPriceAmountMicros();
        } else {
            this.formattedPrice = "";
            this.priceAmountMicros = 0L;
        }
    }

    // ProductDetails 없이 표시 정보만으로 만드는 생성자
    public ShopProduct(String title, String description, String formattedPrice) {
        // Display-only items have no billing details, an empty id and a zero price, so
        // getPriceInUnits returns 0.
        this.productDetails = null;
        this.productId = "";
        this.productType = BillingClient.ProductType.INAPP;
        this.title = title;
        this.description = description;
        this.formattedPrice = formattedPrice;
        this.priceAmountMicros = 0L;
    }

    // Getters
    public ProductDetails getProductDetails() { return productDetails; }
    public String getProductId() { return productId; }
    public String getProductType() { return productType; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getFormattedPrice() { return formattedPrice; }
    public long getPriceAmountMicros() { return priceAmountMicros; }

    /** 마이크로 단위 가격을 통화 단위로 환산한 값 */
    public long getPriceInUnits() {
        // Integer division truncates: 9,900,000,000 micros gives 9900, and 1,500,000 gives 1.
        return priceAmountMicros / 1_000_000L;
    }
}
