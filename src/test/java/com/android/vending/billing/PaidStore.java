package com.android.vending.billing;

import android.content.Context;

/** Test code only: the billing stand-in's one seam, set to paid, so that every purchase completes. */
public final class PaidStore {

    private PaidStore() {
    }

    /** From now on the app's store (that of this context's application) is paid for each purchase. */
    public static void payEverything(Context context) {
        BillingServiceStandIn.connect(context).mCashier = (sku, type, developerPayload) -> true;
    }
}
