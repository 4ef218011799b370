// Stand-in for the billing library's product details (see BillingClient): its id and type.
package com.android.billingclient.api;

public class ProductDetails {
    final String productId;
    final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }
}
