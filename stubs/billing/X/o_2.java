// Stand-in for the billing library (see com.android.billingclient.api.BillingClient): the list
// type that its requests take.
package X;

import java.util.ArrayList;

public class o_2<E> extends ArrayList<E> {
    public static <E> o_2<E> o(E element) {
        o_2<E> list = new o_2<>();
        list.add(element);
        return list;
    }
}
