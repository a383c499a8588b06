/*
 * Holds one catalogue item's id, Play product type, title, description and category;
 * getProductList reads its type to decide which ids to query.
 */
package com.dalvetra.libbilling3.playbilling;

public class InAppProduct {
    /**
     * Fields are package-visible and final, set once in the constructor.
     */
    final String productId;
    final String productType;
    final String title;
    final String description;
    final ProductConfig.ProductCategory category;

    public InAppProduct(String productId, String productType, String title, String description, ProductConfig.ProductCategory category) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.category = category;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public ProductConfig.ProductCategory getCategory() {
        return category;
    }
}
