/*
 * Stand-in for Google Play's in-app billing service, the store service behind
 * IInAppBillingService. It can't be had here and is not rebuilt: this is a plain in-process object
 * that knows the app's products and prices and ANSWERS UNPAID. Buying never completes (the purchase
 * screen ends as cancelled by the user, response 1) and nothing is ever owned.
 *
 * The only way to get a paid answer is the package-visible field mCashier, which test code alone
 * sets (a test in package com.android.vending.billing); nothing in the app or in these stubs
 * changes it, and the stand-in takes no licence key. When a test's cashier accepts a purchase, the
 * stand-in records it as owned and signs its data (SHA1withRSA) with the private half of the key
 * pair whose public half is the app's string resource pf_googleplay_publickey. That key pair was
 * generated for this stand-in only.
 *
 * The app reaches it through connect(Context), a direct in-process lookup (no bindService), so it
 * works the same under Robolectric in tests and when the app is started. There is one store per
 * Application object: it lives as long as the app process (purchases survive activities and
 * helpers), and every Robolectric test, which gets a new Application, starts with a new, unpaid one.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.gallavia.platform.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;

public final class BillingServiceStandIn implements IInAppBillingService {

    /**
     * Decides how the purchase screen ends. Only test code provides one that pays.
     */
    interface Cashier {
        /**
         * @return true if the user paid for the SKU, false if the purchase screen was cancelled
         */
        boolean pay(String sku, String type, String developerPayload);
    }

    /**
     * The stand-in's answer: nobody pays.
     */
    static final Cashier UNPAID = new Cashier() {
        @Override
        public boolean pay(String sku, String type, String developerPayload) {
            return false;
        }
    };

    private static final int API_VERSION = 3;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String CURRENCY = "EUR";

    /**
     * PKCS#8, Base64. Signs purchase data for the public key in pf_googleplay_publickey.
     */
    private static final String SIGNING_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQC/O0oD5piaL+JAADrMpm7pHH7+/clzBxqSx5n8"
            + "56buPOSXpSBgY7IyqTLXoQXtjjEe1mGBBuKzUEHTdSPIjW3wMUPHWeG7ORw4gd4DCAeXWzVyU2/U0MfFk/r1WveS"
            + "MwUDJP9dYpOQ1xIz4IgZmw58Wr/Xd7Rq7gnXZIISBp7NrkpYvVrODEsT7KHi1jHwXq2h2yVClrEjacO4Ys1XlDTQ"
            + "QrhiNkfILd+rEKOmSkzH0CdkZ27PCvaWoiU40lkkXkdUe0Hjchk0JAbkKZlFb3HlKZc2NbKd4xPo195vYSwAnpDn"
            + "qmjNyeuyqodghRlSQ4qDbC4wo5Hlz8wB+HlwDKzBAgMBAAECggEAA93xzvbihpmpyFQI3FsQOpgILGVa5b/Sxn2R"
            + "TFct3bru/28IItLZR2N7Ave/XDCoJyC8K4UFYA1jK2C+xr8vZjBE19rmMOhEfRMJN4P5zVJ7l/J+fC31oDXwGPaM"
            + "M5FjDE9693s3EzJ6LIDhl6z2Q8b9AqEpzZC/M7MVW0J1gyC2arcHbZD8tnt4KFWBUv8mklaaUGRighvDpZDu4qyB"
            + "Adssr6XaTe2gGcZLfkm1v6jXFoNYJ/8gXEqt0Tk+yoi+ztujmQZIxV7bQj02IlvifV098+hI3hYHOTBLko6hq3Kp"
            + "8lqykXLMElzwoGv1k1DyFcusPFt69mj92YN4kGa7XQKBgQDq+V4Tcp02H29oyAZZV1EQVDxbySS45XDvCPGVsf/J"
            + "recxO5wB68D4a4PLvm2KngfpjmxD8VHCPwzQyUcin3ghm0I2fffQVWQa8zzOqrKk5+W3vsWpy55PlMTd0u839+nc"
            + "mhNzo9lNhqsLtAPeTI7wzt0yrwWkvDSfsMtQauJLVQKBgQDQV+WyvetVYizWPTaVIet1UaSmOL4lisDPZ+e8uJSH"
            + "RIOBlUg7kZXNPN2umXGjVE+bT4wPtT9wDD0sqUo1QgGoC7eUhCqXwCfe+u1lOWyE426ZXWkG9oIisurqz7FRXlxy"
            + "CrmAgjJjg3Q1b0DCn5xHqFbDexqa2DGBsp4aH1TTvQKBgFkW0yRsgE7U/Fit/jpBcOrQBVKHoPS5iWgX7ADlzCWb"
            + "WdzAzRWtXSzTFtVZDg9Qe4+CAGqCRI1xelpu9hmafOHBDAm9GQhUV/Af6R4yeiksA1z3Z9pI6W0i6sFwCGMgC/so"
            + "L9fYd7t9I7z8M7tFK60BwbxFv84Fza3+ShfjbolBAoGBAJ+fKEIYlgv1yspdXctGkKJy6cXcZXpX4z9EqVyCwnEc"
            + "gfCvEgdplC8JegKCV3k+aDti57lFMRREnD3yegNxzdkVGRK1a/iV5TZGY8mRBF6P7TWdRpFqHew9zhQXChCATi2l"
            + "n9ggaECr/0XNNf2m0dJo3Aiq8Yg/KTboRY9X/+K1AoGACK2YGWNi5eVGwGb9wyZyYQz337Nupesy57ucPwHVJlok"
            + "7HBCZ0rBFPr+ZE8o2v+THHnEjeuISFW3PfevWWDANtzinUxVMGFyIoUyHfHt6IyotdPqSiwgbr1bWMW7s+hOL+ED"
            + "xQgKuCshh8CE7hBBCEwR39el32OpdOvw3c5g77g=";

    private static final Map<Context, BillingServiceStandIn> sStores = new WeakHashMap<>();

    /**
     * How the purchase screen ends; {@link #UNPAID} unless a test sets another cashier.
     */
    Cashier mCashier = UNPAID;

    /**
     * Catalogue by SKU, in the order week, month, year, pole position.
     */
    private final Map<String, Product> mProducts = new LinkedHashMap<>();

    /**
     * Owned purchases by SKU (only ever filled through a test's cashier).
     */
    private final Map<String, Owned> mOwned = new LinkedHashMap<>();

    private final Random mRandom = new Random();

    private BillingServiceStandIn(Context context) {
        addProduct(context, R.string.pf_product_sub_week, ITEM_TYPE_SUBS, "Weekly subscription",
                "Membership for one week, renewed every week.", 4990000L);
        addProduct(context, R.string.pf_product_sub_month, ITEM_TYPE_SUBS, "Monthly subscription",
                "Membership for one month, renewed every month.", 14990000L);
        addProduct(context, R.string.pf_product_sub_year, ITEM_TYPE_SUBS, "Yearly subscription",
                "Membership for one year, renewed every year.", 79990000L);
        addProduct(context, R.string.pf_product_poleposition, ITEM_TYPE_INAPP, "Pole position",
                "Your profile on top of the spotlight strip.", 1990000L);
    }

    /**
     * Returns the store of the application the context belongs to, creating it on first use.
     */
    public static BillingServiceStandIn connect(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (sStores) {
            BillingServiceStandIn store = sStores.get(app);
            if (store == null) {
                store = new BillingServiceStandIn(app);
                sStores.put(app, store);
            }
            return store;
        }
    }

    private void addProduct(Context context, int skuRes, String type, String title, String description, long priceMicros) {
        String sku = context.getString(skuRes);
        if (sku != null && !sku.isEmpty() && !mProducts.containsKey(sku)) {
            mProducts.put(sku, new Product(sku, type, title, description, priceMicros));
        }
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        if (apiVersion < API_VERSION || packageName == null) {
            return RESULT_BILLING_UNAVAILABLE;
        }
        if (!ITEM_TYPE_INAPP.equals(type) && !ITEM_TYPE_SUBS.equals(type)) {
            return RESULT_DEVELOPER_ERROR;
        }
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        int supported = isBillingSupported(apiVersion, packageName, type);
        ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        if (supported != RESULT_OK || skus == null) {
            answer.putInt("RESPONSE_CODE", supported != RESULT_OK ? supported : RESULT_DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skus) {
                Product product = mProducts.get(sku);
                if (product != null && product.mType.equals(type)) {
                    details.add(product.toJson().toString());
                }
            }
        } catch (JSONException e) {
            answer.putInt("RESPONSE_CODE", RESULT_ERROR);
            return answer;
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        int supported = isBillingSupported(apiVersion, packageName, type);
        Product product = mProducts.get(sku);
        if (supported != RESULT_OK) {
            answer.putInt("RESPONSE_CODE", supported);
            return answer;
        }
        if (product == null || !product.mType.equals(type)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return answer;
        }
        if (mOwned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return answer;
        }

        // What the purchase screen returns to onActivityResult.
        Intent data = new Intent();
        int resultCode;
        if (mCashier.pay(sku, type, developerPayload)) {
            try {
                Owned owned = buy(packageName, product, developerPayload);
                data.putExtra("RESPONSE_CODE", RESULT_OK);
                data.putExtra("INAPP_PURCHASE_DATA", owned.mData);
                data.putExtra("INAPP_DATA_SIGNATURE", owned.mSignature);
                resultCode = Activity.RESULT_OK;
            } catch (JSONException | GeneralSecurityException e) {
                data.putExtra("RESPONSE_CODE", RESULT_ERROR);
                resultCode = Activity.RESULT_OK;
            }
        } else {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            resultCode = Activity.RESULT_CANCELED;
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putInt("BUY_RESULT_CODE", resultCode);
        answer.putParcelable("BUY_RESULT_DATA", data);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        int supported = isBillingSupported(apiVersion, packageName, type);
        if (supported != RESULT_OK) {
            answer.putInt("RESPONSE_CODE", supported);
            return answer;
        }
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Owned owned : mOwned.values()) {
            if (owned.mType.equals(type)) {
                skus.add(owned.mSku);
                data.add(owned.mData);
                signatures.add(owned.mSignature);
            }
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        answer.putString("INAPP_CONTINUATION_TOKEN", null);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        int supported = isBillingSupported(apiVersion, packageName, ITEM_TYPE_INAPP);
        if (supported != RESULT_OK) {
            return supported;
        }
        Iterator<Owned> it = mOwned.values().iterator();
        while (it.hasNext()) {
            Owned owned = it.next();
            if (owned.mToken.equals(purchaseToken)) {
                if (!ITEM_TYPE_INAPP.equals(owned.mType)) {
                    return RESULT_DEVELOPER_ERROR;
                }
                it.remove();
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /**
     * Records a paid purchase as owned, with signed purchase data.
     */
    private Owned buy(String packageName, Product product, String developerPayload) throws JSONException, GeneralSecurityException {
        String token = UUID.randomUUID().toString();
        JSONObject json = new JSONObject();
        json.put("orderId", String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d",
                mRandom.nextInt(10000), mRandom.nextInt(10000), mRandom.nextInt(10000), mRandom.nextInt(100000)));
        json.put("packageName", packageName);
        json.put("productId", product.mSku);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 0);
        json.put("developerPayload", developerPayload != null ? developerPayload : "");
        json.put("purchaseToken", token);
        if (ITEM_TYPE_SUBS.equals(product.mType)) {
            json.put("autoRenewing", true);
        }
        String data = json.toString();
        Owned owned = new Owned(product.mSku, product.mType, token, data, sign(data));
        mOwned.put(product.mSku, owned);
        return owned;
    }

    private static String sign(String data) throws GeneralSecurityException {
        byte[] keyBytes = Base64.decode(SIGNING_KEY, Base64.DEFAULT);
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        try {
            signature.update(data.getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private static final class Product {
        final String mSku;
        final String mType;
        final String mTitle;
        final String mDescription;
        final long mPriceMicros;

        Product(String sku, String type, String title, String description, long priceMicros) {
            mSku = sku;
            mType = type;
            mTitle = title;
            mDescription = description;
            mPriceMicros = priceMicros;
        }

        JSONObject toJson() throws JSONException {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            format.setCurrency(Currency.getInstance(CURRENCY));
            JSONObject json = new JSONObject();
            json.put("productId", mSku);
            json.put("type", mType);
            json.put("price", format.format(mPriceMicros / 1000000.0));
            json.put("price_amount_micros", mPriceMicros);
            json.put("price_currency_code", CURRENCY);
            json.put("title", mTitle);
            json.put("description", mDescription);
            return json;
        }
    }

    private static final class Owned {
        final String mSku;
        final String mType;
        final String mToken;
        final String mData;
        final String mSignature;

        Owned(String sku, String type, String token, String data, String signature) {
            mSku = sku;
            mType = type;
            mToken = token;
            mData = data;
            mSignature = signature;
        }
    }
}
