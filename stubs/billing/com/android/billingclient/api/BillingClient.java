// Stand-in for the billing library's client (not served by the registries here). It bills
// nothing: products are described as asked, the purchase flow answers unpaid, and it holds no
// purchase unless a test hands it one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import p.a_2;
import p.d_2;
import p.e_2;
import p.g_2;
import p.h_2;

public class BillingClient {
    private final g_2 purchasesUpdatedListener;
    private final List<Purchase> purchases = new ArrayList<>();

    private BillingClient(g_2 purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private g_2 listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(g_2 listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Only a test's own call hands the stand-in a purchase. */
    public void hold(Purchase purchase) {
        purchases.add(purchase);
    }

    public void startConnection(d_2 listener) {
        listener.b(new BillingResult(0));
    }

    public void queryPurchasesAsync(h_2 params, g_2 listener) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.productType.equals(params.productType)) {
                result.add(purchase);
            }
        }
        listener.a(new BillingResult(0), result);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, e_2 listener) {
        List<ProductDetails> result = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            result.add(new ProductDetails(product.productId, product.productType));
        }
        listener.a(new BillingResult(0), result);
    }

    /** The user is taken to no payment: the flow ends as cancelled (1), with no purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (BillingFlowParams.ProductDetailsParams item : params.productDetailsParamsList) {
            Log.i("BillingClient", "billing flow for " + item.productDetails.productId);
        }
        BillingResult result = new BillingResult(1);
        purchasesUpdatedListener.a(result, null);
        return result;
    }

    /** 0 for a held purchase, which is then acknowledged; 6 (error) for any other token. */
    public void acknowledgePurchase(a_2 params, Consumer<BillingResult> listener) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                listener.accept(new BillingResult(0));
                return;
            }
        }
        listener.accept(new BillingResult(6));
    }
}
