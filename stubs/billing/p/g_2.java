// Stand-in for the billing library (see com.android.billingclient.api.BillingClient): hears the
// purchases of a purchase flow or of a purchases query.
package p;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface g_2 {
    void a(BillingResult billingResult, List list);
}
