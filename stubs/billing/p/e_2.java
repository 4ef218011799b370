// Stand-in for the billing library (see com.android.billingclient.api.BillingClient): hears the
// product details of a product query.
package p;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface e_2 {
    void a(BillingResult billingResult, List list);
}
