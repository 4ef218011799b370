// Stand-in for the billing library (see com.android.billingclient.api.BillingClient): a purchases
// query for one product type.
package p;

public class h_2 {
    public final String productType;

    private h_2(String productType) {
        this.productType = productType;
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private String productType;

        public Builder b(String productType) {
            this.productType = productType;
            return this;
        }

        public h_2 a() {
            return new h_2(productType);
        }
    }
}
