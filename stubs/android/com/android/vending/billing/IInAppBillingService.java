/*
 * Stand-in for the AIDL interface of Google Play's in-app billing service (API version 3), which
 * is a store service that can't be had here. It keeps the v3 calls and their Bundle answers but is a
 * plain in-process Java interface (no Binder): the only implementation is BillingServiceStandIn,
 * reached through BillingServiceStandIn.connect(Context).
 *
 * One difference from the store's contract: getBuyIntent can't hand back a PendingIntent for the
 * store's purchase screen, because there is no such screen. On RESPONSE_CODE 0 its Bundle carries
 * instead what that screen would have returned to onActivityResult: BUY_RESULT_CODE (an Activity
 * result code) and BUY_RESULT_DATA (the result Intent).
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

public interface IInAppBillingService {

    /**
     * @param type "inapp" or "subs"
     * @return 0 if this API version and item type are supported, else a billing response code
     */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * @param skusBundle holds the SKUs to describe under "ITEM_ID_LIST"
     * @return RESPONSE_CODE, and on 0 DETAILS_LIST: one JSON string per known SKU of that type
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * Starts buying a SKU.
     *
     * @return RESPONSE_CODE (4 unknown SKU, 7 already owned), and on 0 BUY_RESULT_CODE and
     * BUY_RESULT_DATA (RESPONSE_CODE, and when bought INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE)
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * @return RESPONSE_CODE, and on 0 the owned items of that type: INAPP_PURCHASE_ITEM_LIST,
     * INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST and INAPP_CONTINUATION_TOKEN (null when
     * this was the last page)
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /**
     * @return 0 when the in-app purchase with this token was consumed, 8 if there is none
     */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
