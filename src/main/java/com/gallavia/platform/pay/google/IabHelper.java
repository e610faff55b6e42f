package com.gallavia.platform.pay.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.gallavia.platform.Log;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing helper (billing API version 3): sets up the connection to the billing service,
 * queries the inventory (owned purchases and product details, in-app items and subscriptions),
 * launches purchase flows with a developer payload, handles their activity result and consumes
 * in-app items.
 * <p>
 * The billing service is reached in process through {@link BillingServiceStandIn#connect(Context)}
 * (the store's service can't be bound here). Every listener is called later on the main thread,
 * never from inside the call that started the operation; nothing is delivered once the helper is
 * disposed of. Purchases are accepted only when their signature checks out against the Base64
 * public key given to the constructor.
 * <p>
 * One asynchronous operation (inventory query, purchase flow, consumption) runs at a time; another
 * one asked for meanwhile fails with {@link #IABHELPER_UNKNOWN_ERROR}. {@link #flagEndAsync()} ends
 * the current one by force.
 * <p>
 * Meant to be used from the main thread.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    // Billing service responses
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // The helper's own errors
    static final int IABHELPER_ERROR_BASE = -1000;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_MISSING_TOKEN = -1007;
    static final int IABHELPER_UNKNOWN_ERROR = -1008;
    static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    // Item types
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;

    /**
     * The billing service takes at most this many SKUs per details query.
     */
    private static final int SKU_DETAILS_BATCH = 20;

    // Keys of the billing service's Bundles and result Intent
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_RESULT_CODE = "BUY_RESULT_CODE";
    private static final String BUY_RESULT_DATA = "BUY_RESULT_DATA";
    private static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private final Context mContext;
    private final String mSignatureBase64;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private IInAppBillingService mService;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    private boolean mSubscriptionsSupported = false;

    // Asynchronous operation in progress: 0 when none
    private int mAsyncSerial = 0;
    private int mLastSerial = 0;
    private String mAsyncOperation;

    // Purchase flow waiting for its activity result
    private int mRequestCode;
    private int mPurchaseSerial;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param ctx             any context of the app (its application context is kept)
     * @param base64PublicKey the app's Base64 X.509 RSA public key, which purchase signatures are checked against
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        Context app = ctx.getApplicationContext();
        mContext = app != null ? app : ctx;
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Connects to the billing service and checks that it supports in-app items (required) and
     * subscriptions. Can be called again after a failure.
     *
     * @throws IllegalStateException if the helper was disposed of
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        Log.d(TAG, "Starting in-app billing setup.");
        post(new Runnable() {
            @Override
            public void run() {
                IabResult result = setUp();
                Log.d(TAG, "Setup finished: " + result);
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }
        });
    }

    private IabResult setUp() {
        if (mSetupDone) {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful (already set up).");
        }
        IInAppBillingService service = BillingServiceStandIn.connect(mContext);
        if (service == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        String packageName = mContext.getPackageName();
        try {
            int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error checking for billing v3 support.");
            }
            response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
            mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
            if (!mSubscriptionsSupported) {
                Log.w(TAG, "Subscriptions not available, response " + response);
            }
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
        mService = service;
        mSetupDone = true;
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
    }

    /**
     * Releases the billing service. The helper can't be used afterwards and delivers no pending result.
     */
    public void dispose() {
        Log.d(TAG, "Disposing.");
        mHandler.removeCallbacksAndMessages(null);
        mSetupDone = false;
        mDisposed = true;
        mService = null;
        mPurchaseListener = null;
        mAsyncSerial = 0;
        mAsyncOperation = null;
    }

    /**
     * Queries the user's purchases of in-app items and subscriptions and, if querySkuDetails, the
     * store details of the owned products and of moreSkus. The inventory is null on failure.
     *
     * @throws IllegalStateException if the helper was disposed of
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        IabResult refused = checkReady("refresh inventory");
        if (refused != null) {
            deliverInventory(listener, refused, null);
            return;
        }
        final int serial = startAsync("refresh inventory");
        post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result = queryInventory(querySkuDetails, moreSkus, inventory);
                endAsync(serial);
                Log.d(TAG, "Inventory query finished: " + result);
                if (listener != null) {
                    listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                }
            }
        });
    }

    private IabResult queryInventory(boolean querySkuDetails, List<String> moreSkus, Inventory inventory) {
        try {
            int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails) {
                response = querySkuDetails(ITEM_TYPE_INAPP, inventory, moreSkus);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying prices of items).");
                }
            }
            if (mSubscriptionsSupported) {
                response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned subscriptions).");
                }
                if (querySkuDetails) {
                    response = querySkuDetails(ITEM_TYPE_SUBS, inventory, moreSkus);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        return new IabResult(response, "Error refreshing inventory (querying prices of subscriptions).");
                    }
                }
            }
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Adds the owned purchases of one item type whose signature checks out.
     *
     * @return a billing response, or {@link #IABHELPER_VERIFICATION_FAILED} if a purchase was left
     * out for its signature
     */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        boolean verificationFailed = false;
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.w(TAG, "getPurchases(" + itemType + ") failed: " + getResponseDesc(response));
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            if (owned.getStringArrayList(INAPP_PURCHASE_ITEM_LIST) == null || dataList == null
                    || signatureList == null || dataList.size() != signatureList.size()) {
                Log.w(TAG, "getPurchases(" + itemType + ") returned incomplete lists.");
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); i++) {
                String purchaseData = dataList.get(i);
                String signature = signatureList.get(i);
                if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    Purchase purchase = new Purchase(itemType, purchaseData, signature);
                    if (TextUtils.isEmpty(purchase.getToken())) {
                        Log.w(TAG, "Purchase of " + purchase.getSku() + " has no token.");
                    }
                    inventory.addPurchase(purchase);
                } else {
                    Log.w(TAG, "Purchase signature verification failed, purchase left out: " + purchaseData);
                    verificationFailed = true;
                }
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Adds the store details of the owned products of one item type and of moreSkus (SKUs of
     * another type are ignored by the service).
     */
    private int querySkuDetails(String itemType, Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
        ArrayList<String> skus = new ArrayList<>(inventory.getOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (sku != null && !skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }

        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            ArrayList<String> batch = new ArrayList<>(skus.subList(start, Math.min(skus.size(), start + SKU_DETAILS_BATCH)));
            Bundle query = new Bundle();
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, batch);
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
            int response = getResponseCodeFromBundle(details);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.w(TAG, "getSkuDetails(" + itemType + ") failed: " + getResponseDesc(response));
                return response;
            }
            ArrayList<String> detailsList = details.getStringArrayList(DETAILS_LIST);
            if (detailsList == null) {
                Log.w(TAG, "getSkuDetails(" + itemType + ") returned no details list.");
                return IABHELPER_BAD_RESPONSE;
            }
            for (String json : detailsList) {
                inventory.addSkuDetails(new SkuDetails(itemType, json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Buys an in-app item. See {@link #launchSubscriptionPurchaseFlow}.
     *
     * @throws IllegalStateException if the helper was disposed of
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    /**
     * Buys a subscription. The purchase screen's answer comes back through
     * {@link #handleActivityResult} with this request code, then to the listener.
     *
     * @param act         the activity the purchase screen belongs to
     * @param requestCode request code of the purchase screen's activity result
     * @param extraData   developer payload, returned in the purchase
     * @throws IllegalStateException if the helper was disposed of
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    private void launchPurchaseFlow(Activity act, String sku, String itemType, final int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        IabResult refused = checkReady("launchPurchaseFlow");
        if (refused != null) {
            deliverPurchase(listener, refused);
            return;
        }
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            deliverPurchase(listener, new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."));
            return;
        }
        int serial = startAsync("launchPurchaseFlow");

        Log.d(TAG, "Launching purchase flow for " + itemType + " " + sku);
        Bundle buy;
        try {
            buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
        } catch (RemoteException e) {
            endAsync(serial);
            deliverPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."));
            return;
        }
        int response = getResponseCodeFromBundle(buy);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            endAsync(serial);
            deliverPurchase(listener, new IabResult(response, "Unable to buy item."));
            return;
        }
        final Intent data = buy.getParcelable(BUY_RESULT_DATA);
        if (!buy.containsKey(BUY_RESULT_CODE) || data == null) {
            endAsync(serial);
            deliverPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to open the purchase screen."));
            return;
        }
        final int resultCode = buy.getInt(BUY_RESULT_CODE);

        mRequestCode = requestCode;
        mPurchaseSerial = serial;
        mPurchasingItemType = itemType;
        mPurchaseListener = listener;

        // The store's purchase screen has no counterpart here: the service hands back at once what
        // it would have returned to onActivityResult, and it is handled as that result would be.
        post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Handles the activity result of a purchase flow.
     *
     * @return true if it was the result of the pending purchase flow (then its listener is called),
     * false otherwise
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mDisposed || mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        String itemType = mPurchasingItemType;
        mPurchaseListener = null;
        endAsync(mPurchaseSerial);

        IabResult result;
        Purchase purchase = null;
        int responseCode = data != null ? getResponseCodeFromIntent(data) : IABHELPER_BAD_RESPONSE;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result.");
        } else if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Purchase result without purchase data or signature.");
            } else {
                try {
                    purchase = new Purchase(itemType, purchaseData, signature);
                    if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    } else {
                        result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                    }
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(responseCode, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (responseCode == BILLING_RESPONSE_RESULT_OK || responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new IabResult(responseCode, "Purchase canceled.");
            }
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response: " + resultCode);
        }

        Log.d(TAG, "Purchase finished: " + result + ", " + purchase);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes an owned in-app item, so that it can be bought again. Subscriptions can't be consumed.
     *
     * @throws IllegalStateException if the helper was disposed of
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkNotDisposed();
        final IabResult refused = checkReady("consume");
        if (refused != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onConsumeFinished(purchase, refused);
                    }
                }
            });
            return;
        }
        final int serial = startAsync("consume");
        post(new Runnable() {
            @Override
            public void run() {
                IabResult result = consume(purchase);
                endAsync(serial);
                Log.d(TAG, "Consumption finished: " + result);
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    private IabResult consume(Purchase purchase) {
        if (purchase == null) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION, "No purchase to consume.");
        }
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        String token = purchase.getToken();
        if (TextUtils.isEmpty(token)) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing token for sku " + purchase.getSku());
        }
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
            }
            return new IabResult(response, "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
        }
    }

    /**
     * Ends the asynchronous operation in progress, if any, so that another one can start (a purchase
     * flow whose result never came would otherwise block every later operation).
     */
    public void flagEndAsync() {
        if (mAsyncSerial != 0) {
            Log.d(TAG, "Ending async operation: " + mAsyncOperation);
        }
        mAsyncSerial = 0;
        mAsyncOperation = null;
    }

    /**
     * @return null if an operation can start, else the failure to report
     */
    private IabResult checkReady(String operation) {
        if (!mSetupDone) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "In-app billing is not set up (" + operation + ").");
        }
        if (mAsyncSerial != 0) {
            return new IabResult(IABHELPER_UNKNOWN_ERROR, "Can't start " + operation + " while " + mAsyncOperation + " is in progress.");
        }
        return null;
    }

    private int startAsync(String operation) {
        mAsyncSerial = ++mLastSerial;
        mAsyncOperation = operation;
        return mAsyncSerial;
    }

    /**
     * Ends the given operation, unless flagEndAsync already ended it and another one started.
     */
    private void endAsync(int serial) {
        if (mAsyncSerial == serial) {
            mAsyncSerial = 0;
            mAsyncOperation = null;
        }
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, it can't be used any more.");
        }
    }

    /**
     * Runs on the main thread later, unless the helper is disposed of in between.
     */
    private void post(final Runnable runnable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    runnable.run();
                }
            }
        });
    }

    private void deliverInventory(final QueryInventoryFinishedListener listener, final IabResult result, final Inventory inventory) {
        Log.d(TAG, "Inventory query refused: " + result);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onQueryInventoryFinished(result, inventory);
                }
            }
        });
    }

    private void deliverPurchase(final OnIabPurchaseFinishedListener listener, final IabResult result) {
        Log.d(TAG, "Purchase flow failed: " + result);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabPurchaseFinished(result, null);
                }
            }
        });
    }

    /**
     * The service leaves RESPONSE_CODE out when it is OK.
     */
    private static int getResponseCodeFromBundle(Bundle bundle) {
        if (bundle == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        Object code = bundle.get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            return ((Long) code).intValue();
        }
        Log.w(TAG, "Unexpected type for response code: " + code.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    private static int getResponseCodeFromIntent(Intent intent) {
        return getResponseCodeFromBundle(intent.getExtras() != null ? intent.getExtras() : new Bundle());
    }

    /**
     * Checks that signedData was signed by the private key matching base64PublicKey.
     */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException | UnsupportedEncodingException e) {
            Log.w(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    /**
     * Text of a billing response or helper error code.
     */
    static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK:
                return "OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return "User cancelled";
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                return "Service unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return "Billing unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return "Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                return "Developer error";
            case BILLING_RESPONSE_RESULT_ERROR:
                return "Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return "Item already owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                return "Item not owned";
            case IABHELPER_ERROR_BASE:
                return "IAB helper error";
            case IABHELPER_REMOTE_EXCEPTION:
                return "Remote exception";
            case IABHELPER_BAD_RESPONSE:
                return "Bad response received";
            case IABHELPER_VERIFICATION_FAILED:
                return "Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED:
                return "Send intent failed";
            case IABHELPER_USER_CANCELLED:
                return "User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
                return "Unknown purchase response";
            case IABHELPER_MISSING_TOKEN:
                return "Missing token";
            case IABHELPER_UNKNOWN_ERROR:
                return "Unknown error";
            case IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE:
                return "Subscriptions not available";
            case IABHELPER_INVALID_CONSUMPTION:
                return "Invalid consumption attempt";
            default:
                return "Unknown response code " + code;
        }
    }

    /**
     * Told when {@link #startSetup} is done.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Told when {@link #queryInventoryAsync} is done; the inventory is null on failure.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Told when a purchase flow is done; the purchase is null when nothing was bought.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Told when {@link #consumeAsync} is done.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
