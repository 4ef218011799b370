// Stand-in for the billing library (see com.android.billingclient.api.BillingClient): hears the
// connection's loss (a) and its set-up (b).
package p;

import com.android.billingclient.api.BillingResult;

public interface d_2 {
    void a();

    void b(BillingResult billingResult);
}
