// Stand-in for the billing library's purchase (see BillingClient). State 1 is purchased.
package com.android.billingclient.api;

public class Purchase {
    final String productType;
    private final String purchaseToken;
    private final int purchaseState;
    boolean acknowledged = false;

    /**
     * The library's Purchase is built from its JSON and signature instead.
     */
    public Purchase(String productType, String purchaseToken, int purchaseState) {
        this.productType = productType;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
