package com.gallavia.platform.pay.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one product, as the billing service sends it in a SKU details query
 * (a JSON object with productId, type, price, title, description, ...).
 */
public class SkuDetails {

    private final String mItemType;
    private final String mJsonString;
    private final JSONObject mJson;
    private final String mSku;
    private final String mPrice;
    private final String mTitle;

    /**
     * @param itemType {@link IabHelper#ITEM_TYPE_INAPP} or {@link IabHelper#ITEM_TYPE_SUBS}
     * @param jsonSkuDetails one entry of the service's DETAILS_LIST
     * @throws JSONException when the entry is not a JSON object
     */
    SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJsonString = jsonSkuDetails;
        mJson = new JSONObject(jsonSkuDetails);
        mSku = mJson.optString("productId");
        mPrice = mJson.optString("price");
        mTitle = mJson.optString("title");
    }

    String getSku() {
        return mSku;
    }

    /**
     * The price formatted by the store, currency included (e.g. "€4.99").
     */
    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The details as received from the store. ShopHelper keeps them in the Prefs and merges them into
     * the purchase sent to the server.
     */
    public JSONObject getJson() {
        return mJson;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + mItemType + "):" + mJsonString;
    }
}
