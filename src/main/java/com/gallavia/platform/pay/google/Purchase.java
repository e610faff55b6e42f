package com.gallavia.platform.pay.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the signed purchase data (a JSON object with
 * orderId, packageName, productId, purchaseTime, purchaseState, developerPayload, purchaseToken) and
 * its signature.
 */
public class Purchase {

    private final String mItemType;
    private final String mOriginalJson;
    private final JSONObject mJson;
    private final String mSku;
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mSignature;

    /**
     * @param itemType {@link IabHelper#ITEM_TYPE_INAPP} or {@link IabHelper#ITEM_TYPE_SUBS}
     * @param jsonPurchaseInfo the purchase data exactly as signed by the store
     * @param signature Base64 signature of jsonPurchaseInfo
     * @throws JSONException when the purchase data is not a JSON object
     */
    Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mJson = new JSONObject(jsonPurchaseInfo);
        mSku = mJson.optString("productId");
        mPurchaseState = mJson.optInt("purchaseState");
        mDeveloperPayload = mJson.optString("developerPayload");
        mToken = mJson.optString("token", mJson.optString("purchaseToken"));
        mSignature = signature;
    }

    /**
     * {@link IabHelper#ITEM_TYPE_INAPP} or {@link IabHelper#ITEM_TYPE_SUBS}.
     */
    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    /**
     * 0 purchased, 1 cancelled, 2 refunded.
     */
    public int getPurchaseState() {
        return mPurchaseState;
    }

    /**
     * The payload given when the purchase flow was launched (empty if none).
     */
    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    String getToken() {
        return mToken;
    }

    /**
     * The purchase data as parsed; the caller clones it before adding fields.
     */
    public JSONObject getJson() {
        return mJson;
    }

    /**
     * Base64 signature of the purchase data, made with the store's private key.
     */
    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
