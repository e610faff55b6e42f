/*
 * Connects to Google Play in-app billing, loads product details and owned purchases into EZProduct
 * objects, runs purchase flows, and records bought subscriptions and pole positions both in Prefs
 * and on the server. onActivity_onCreate builds the billing helper and product list and starts
 * setup; a successful setup queries the inventory, and every inventory outcome ends in
 * notifyInventoryListener, which also replays any purchase queued in mAutoPurchase. Each purchase
 * carries a developer payload derived from the connected user's id and the SKU, and it is checked
 * again when the purchase returns. Purchases of consumables are consumed only after the server
 * acknowledges them. The host activity has to forward its lifecycle calls, including
 * onActivityResult, or purchase flows never complete.
 */
package com.gallavia.platform.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.pay.google.IabHelper;
import com.gallavia.platform.pay.google.IabResult;
import com.gallavia.platform.pay.google.Inventory;
import com.gallavia.platform.pay.google.Purchase;
import com.gallavia.platform.pay.google.SkuDetails;
import com.gallavia.platform.prefs.Prefs;
import com.gallavia.tracking.Ad4Screen;
import com.gallavia.tracking.AdjustTracking;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route.RouteEnum;
import com.gallavia.webservices.WebServices;
import com.gallavia.webservices.WebServices.ServiceResultCode;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.json.JSONObject;

public class ShopHelper {

    private static final String TAG = "ShopHelper";
    /**
     * Request code passed to both launch flows; the result comes back through
     * onActivity_onActivityResult.
     */
    private static final int REQCODE_BUY_ITEM = 1972;
    /**
     * 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, computed in int arithmetic and still within int
     * range; this is the maximum age of a locally stored subscription or pole position state.
     */
    private static long TIMEOUT_RESULT = 3 * 24 * 60 * 60 * 1000; // 3 days

    public enum PurchaseResult {SUCCESS, CANCEL, ALREADY_OWNED, ERROR}

    /**
     * Created in onActivity_onCreate and set to null in onActivity_onDestroy; methods that call it
     * directly assume onCreate has already run.
     */
    private IabHelper mHelper;

    /**
     * Shared product list: inventory queries and purchase callbacks write details and purchases
     * into these objects, and lookups go by SKU name.
     */
    private ArrayList<EZProduct> mProducts;

    private ShopInventoryListener mInventoryListener;

    /**
     * Purchase request held until billing setup finishes; purchaseItem clears it, so it is
     * replayed at most once.
     */
    private AutoPurchase mAutoPurchase;

    /**
     * True only while startSetup is in flight, so queryPurchaseItem does not start a second setup.
     */
    private boolean mConnecting = false;

    /**
     * Set once setup succeeds and cleared on destroy; it is never reset when setup fails.
     */
    private boolean mReady = false;
    /**
     * Set by notifyInventoryListener after any inventory outcome, success or failure, and cleared
     * when a new query starts.
     */
    private boolean mInventoryReady = false;
    /**
     * Becomes true only after a successful query and is never cleared, so retryQueryInventory can
     * report success without querying again.
     */
    private boolean mInventoryRetrieved = false;

    public ShopHelper() {
    }

    public void setInventoryListener(ShopInventoryListener inventoryListener) {
        mInventoryListener = inventoryListener;
    }

    /**
     * Resolves a string resource to a SKU name; it returns null for an empty name or for an
     * unknown SKU.
     */
    public EZProduct getProduct(Context context, int resSkuName) {
        String skuName = context.getString(resSkuName);
        if (skuName != null && !skuName.isEmpty()) {
            return EZProduct.getProductBySkuName(skuName, mProducts);
        }
        return null;
    }

    public void onActivity_onCreate(BaseActivity activity) {
        // The public key string resource is handed to the helper; it is not read anywhere else
        // here.
        String base64EncodedPublicKey = activity.getString(R.string.pf_googleplay_publickey);

        mHelper = new IabHelper(activity, base64EncodedPublicKey);

        // The product list has to exist before setup finishes, because the setup callback queries
        // the inventory against it.
        mProducts = EZProduct.createProductList(activity);

        connectGooglePlay(activity);

    }

    public void onActivity_onPause(BaseActivity activity) {


    }

    public void onActivity_onResume(BaseActivity activity) {
        // Both server checks run on every resume and update Prefs asynchronously; they do not
        // depend on billing setup.
        requestEzPolePositionState(activity);
        requestEzSubscriptionState(activity);
    }

    private void connectGooglePlay(final BaseActivity activity) {
        mConnecting = true;
        // The callback runs later. On success it loads the inventory and then replays any queued
        // purchase. On failure it reports to the queued purchase's listener if there is one,
        // otherwise to the inventory listener.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                mConnecting = false;
                if (result.isSuccess()) {
                    Log.d(TAG, "In-app Billing Connected");
                    mReady = true;

                    // queryInventory is started first; purchaseItem then clears mAutoPurchase, so
                    // the later notifyInventoryListener does not launch the same purchase a second
                    // time.
                    queryInventory(activity);
                    if (mAutoPurchase != null) {
                        purchaseItem(activity, mAutoPurchase.mSku, mAutoPurchase.mListener);
                    }
                } else {
                    Log.d(TAG, "In-app Billing Failed to connect: " + result);
                    // A queued purchase takes the failure report, and the inventory listener gets
                    // nothing in this case; the request is dropped so it is not retried.
                    if (mAutoPurchase != null) {
                        notifyPurchaseListener(activity, false, mAutoPurchase.mSku, result, mAutoPurchase.mListener);
                        mAutoPurchase = null;
                    } else {
                        notifyInventoryListener(activity, false, result);
                    }
                }
            }
        });
    }

    public void onActivity_onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper is null before onCreate and after onDestroy; results that arrive then are
        // ignored.
        if (mHelper != null) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void onActivity_onDestroy(final Activity activity) {
        // Clearing mReady makes a later retryQueryInventory or queryPurchaseItem reconnect rather
        // than use the disposed helper.
        mReady = false;
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * If setup has not succeeded, it reconnects. If a query is still running (mInventoryReady is
     * false), it does nothing. Otherwise it reports the cached success or queries again.
     */
    public void retryQueryInventory(BaseActivity activity) {
        if (!mReady) {
            connectGooglePlay(activity);
        } else if (mInventoryReady) {
            if (mInventoryRetrieved) {
                notifyInventoryListener(activity, true, null);
            } else {
                queryInventory(activity);
            }
        }
    }

    private void queryInventory(final BaseActivity context) {
        // Cleared before the async query so that callers see the inventory as pending until
        // notifyInventoryListener runs.
        mInventoryReady = false;
        // Old details and purchases are reset first, so SKUs missing from this result do not keep
        // stale data.
        EZProduct.resetValuesForInventory(mProducts);
        final ArrayList<String> skuList = EZProduct.getSkuList(mProducts);

        // The true argument also requests SKU details. The SKU list is captured as final so the
        // callback loops over exactly the names that were queried.
        mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isSuccess()) {
                    for (String sku : skuList) {
                        EZProduct product = EZProduct.getProductBySkuName(sku, mProducts);
                        if (product != null) {
                            if (inventory.hasDetails(sku)) {
                                SkuDetails details = inventory.getSkuDetails(sku);
                                if (details != null) {
                                    product.setDetails(details);
                                    // Details JSON is stored per SKU in Prefs; mergeJSON later
                                    // reads it back to build the server payload.
                                    Prefs.updateSkuDetails(context, sku, details.getJson());
                                    Log.i(TAG, "Added Details for product " + sku + ": " + details.getTitle());
                                }
                            }
                            // An owned purchase is kept only if its payload matches the one
                            // regenerated for the current user. A purchase made under another user
                            // id is therefore ignored.
                            if (inventory.hasPurchase(sku)) {
                                Purchase purchase = inventory.getPurchase(sku);

                                // sanity check : if wrong developer payload, forget about this purchase
                                if (purchase != null && checkPurchasePayLoad(purchase, sku, context)) {
                                    product.setPurchase(purchase);
                                    Log.i(TAG, "Added Purchase for product " + purchase.getSku());

                                    // Owned items are activated again on every successful query.
                                    // For consumables not yet consumed, this posts to the server
                                    // again and retries consumption.
                                    if (product.isBought()) {
                                        if (product.isSubscription()) {
                                            activateSubscriptionAfterPurchase(context, sku, product);
                                        } else if (product.isConsumable()) {
                                            activateConsumableAfterPurchase(context, sku, product);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Set before notifying so that listeners, and a later retryQueryInventory, see
                    // the retrieved state.
                    mInventoryRetrieved = true;
                    notifyInventoryListener(context, true, null);
                } else {
                    notifyInventoryListener(context, false, result);
                }
            }
        });

    }

    /**
     * Will try to purchase an item, asynchronously.
     * If the helper isn't connected while the inventory is ready, the purchase is kept pending
     * and launched once the connection is done.
     */
    public void queryPurchaseItem(final BaseActivity activity, final String skuName, final ShopPurchaseListener listener) {
        // Queues the purchase only when setup has not succeeded but an inventory outcome was
        // already reported, for example after a failed connection. Every other case launches at
        // once.
        if (!mReady && mInventoryReady) { // not connected, will need to purchase AFTER connection is done

            mAutoPurchase = new AutoPurchase(skuName, listener);

            // If a setup is already running, its callback will pick up the queued request, so no
            // new setup is started.
            if (!mConnecting && mInventoryReady) {
                connectGooglePlay(activity);
            }
        } else {
            purchaseItem(activity, skuName, listener);
        }
    }

    private void purchaseItem(final BaseActivity activity, final String sku, final ShopPurchaseListener listener) {
        mAutoPurchase = null;
        // The payload is fixed here and captured by the callback, so the returned purchase is
        // compared against the value used at launch.
        final String payLoad = generatePayLoad(sku, activity);
        EZProduct product = EZProduct.getProductBySkuName(sku, mProducts);
        // A null payload means there is no connected user. That case and an unknown SKU both fail
        // at once with a null result, so the listener gets a null error message.
        if (payLoad != null && product != null) {
            IabHelper.OnIabPurchaseFinishedListener iabPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    ShopHelper.this.onPurchaseFinished(activity, sku, listener, payLoad, result, info);
                }
            };

            // Clears the helper's in-progress marker before launching, so the launch is not
            // refused while an earlier operation is still flagged as running.
            mHelper.flagEndAsync();

            // Subscriptions and one-time products use separate launch calls; both report through
            // the same listener and request code.
            if (product.isSubscription()) {
                mHelper.launchSubscriptionPurchaseFlow(activity, sku, REQCODE_BUY_ITEM, iabPurchaseListener, payLoad);
            } else {
                mHelper.launchPurchaseFlow(activity, sku, REQCODE_BUY_ITEM, iabPurchaseListener, payLoad);
            }
        } else {
            notifyPurchaseListener(activity, false, sku, null, listener);
        }
    }

    private void onPurchaseFinished(BaseActivity activity, String sku, ShopPurchaseListener listener, String payLoad, IabResult result, Purchase info) {
        EZProduct product = EZProduct.getProductBySkuName(sku, mProducts);

        // Success requires both a successful result and a Purchase object; otherwise the response
        // code is logged and the failure is passed on.
        if (result.isSuccess() && info != null) {
            android.util.Log.i(TAG, "purchaseItem success");
            String receivedPayload = info.getDeveloperPayload();
            // The returned payload must equal the one generated at launch; on a mismatch the
            // product is not updated and the listener gets a failure.
            if (receivedPayload != null && receivedPayload.equals(payLoad)) {
                if (!receivedPayload.equals(payLoad)) {
                    Toast.makeText(activity, "Bad payload, canceled subscription not expired on another user ?", Toast.LENGTH_LONG).show();
                }

                android.util.Log.i(TAG, "purchaseItem good payload");
                if (product != null) {
                    product.setPurchase(info);

                    if (product.isBought()) {
                        if (product.isSubscription()) {
                            // Tracking calls are made only for subscriptions bought in this flow,
                            // not for those found again by an inventory query.
                            Ad4Screen ad4Screen = activity.getAd4Screen();
                            ad4Screen.trackPurchase(sku);
                            AdjustTracking.trackEvent(activity.getApplicationContext(), AdjustTracking.Event.Subscribe);
                            activateSubscriptionAfterPurchase(activity, sku, product);
                        } else if (product.isConsumable()) {
                            activateConsumableAfterPurchase(activity, sku, product);
                        }
                    }
                }
                // Success is reported even when the product is unknown or not marked bought, as
                // long as the payload matched.
                notifyPurchaseListener(activity, true, sku, result, listener);
            } else {
                android.util.Log.i(TAG, "purchaseItem wrong payload");
                notifyPurchaseListener(activity, false, sku, result, listener);
            }

        } else {
            int response = result.getResponse();
            android.util.Log.i(TAG, "purchaseItem failed, response: " + response + ", Purchase: " + info);
            notifyPurchaseListener(activity, false, sku, result, listener);
        }
    }

    public boolean isInventoryReady() {
        return mInventoryReady;
    }

    public boolean isInventoryRetrieved() {
        return mInventoryRetrieved;
    }

    /**
     * A null listener is allowed and ignored. A failure with a null result produces a null error
     * message.
     */
    private void notifyPurchaseListener(Context context, boolean success, String sku, @Nullable IabResult result, ShopPurchaseListener listener) {
        if (listener != null) {
            if (success) {
                listener.onPurchaseSuccess(sku);
            } else {
                String errorMessage = null;
                if (result != null) {
                    errorMessage = getDisplayErrorMessage(context, result);
                }
                listener.onPurchaseFailed(sku, result, errorMessage);
            }
        }
    }

    private void notifyInventoryListener(BaseActivity context, boolean success, @Nullable IabResult result) {
        // Marked ready on both success and failure; this is what lets queryPurchaseItem queue a
        // purchase after a failed setup.
        mInventoryReady = true;
        if (mInventoryListener != null) {
            if (success) {
                mInventoryListener.onInventoryRetrieved();
            } else {
                String errorMessage;
                // A failure without a result still gives the listener a generic message; purchase
                // failures do not get one.
                if (result == null) {
                    errorMessage = context.getString(R.string.error_unknown);
                } else {
                    errorMessage = getDisplayErrorMessage(context, result);
                }

                mInventoryListener.onInventoryNotRetrieved(errorMessage);
            }
        }

        // Now execute pending purchase, if any
        if (mAutoPurchase != null) {
            // A queued purchase is replayed whatever the inventory outcome was; purchaseItem
            // clears the queue first.
            purchaseItem(context, mAutoPurchase.mSku, mAutoPurchase.mListener);
        }
    }

    /**
     * Returns null when no user is connected. Otherwise it returns the decimal string of a String
     * hash, so it is fully determined by the SKU and the user id.
     */
    private String generatePayLoad(String skuName, Context context) {
        String payLoad = null;
        User user = ConnectedUser.getInstance(context);
        if (user != null) {
            long payLoadLong = user.getUserId();
            // Example: user id 70 gives 70/7 + 42 = 52, and 70 ^ 52 = 114, so the hashed source is
            // the SKU name followed by "114".
            payLoadLong ^= ((payLoadLong / 7) + 42);
            String payloadSource = skuName + Long.toString(payLoadLong);
            // hashCode can be negative, so the payload may start with a minus sign.
            payLoad = String.valueOf(payloadSource.hashCode());
        }
        return payLoad;
    }

    private boolean checkPurchasePayLoad(Purchase purchase, String sku, Context context) {
        if (purchase != null) {
            String payload = purchase.getDeveloperPayload();
            String payLoad = generatePayLoad(sku, context);
            // Returns false when the purchase has no payload or no user is connected, so such
            // purchases are never applied.
            if (payload != null && payLoad != null) {
                return payload.equals(payLoad);
            }
        }
        return false;
    }

    /**
     * Inner, non-static class holding the SKU and listener of one deferred purchase request.
     */
    private class AutoPurchase {
        private String mSku;
        private ShopPurchaseListener mListener;

        AutoPurchase(String sku, ShopPurchaseListener listener) {
            mSku = sku;
            mListener = listener;
        }
    }

    /**
     * Reported once per inventory attempt, on the thread that the billing or setup callback runs
     * on.
     */
    public interface ShopInventoryListener {
        void onInventoryRetrieved();

        void onInventoryNotRetrieved(@Nullable String errorMessage);
    }

    public interface ShopPurchaseListener {
        void onPurchaseSuccess(String sku);

        void onPurchaseFailed(String sku, @Nullable IabResult result, @Nullable String errorMessage);
    }

    /*
     * ----------------- ( EZ Platform purchase routines ) ----------------------------
     */

    private void activateSubscriptionAfterPurchase(Context context, String sku, EZProduct product) {
        // The local flag is set first, so isSubscriptionActive turns true right away whatever the
        // server answers.
        updateSubscriptionLocally(context, true);
        activateSubscriptionOnEzServer(context, sku, product);
    }

    /**
     * A null context is skipped quietly. Prefs is assumed to stamp the stored state with the
     * "date" that isSubscriptionActive checks.
     */
    private void updateSubscriptionLocally(Context context, boolean active) {
        if (context != null) {
            Prefs.updateSubscription(context, active);
        }
    }

    private void activateSubscriptionOnEzServer(Context context, String sku, EZProduct product) {
        // The product must hold a purchase, since mergeJSON reads it directly.
        JSONObject jsonObject = mergeJSON(context, sku, product);
        Log.i(TAG, "activateSubscriptionOnEzServer: " + sku);

        WebServices ws = WebServices.getInstance();
        EasyMap params = new EasyMap();
        params.put("data", jsonObject.toString());
        // The server response is only logged; a failed post is not retried except by the next
        // inventory query re-activating the subscription.
        ws.callService(context, RouteEnum.PlaystorePurchase, params, new WebServices.WebServicesCallbacks() {
            @Override
            public void onWebResult(Context context, ServiceResultCode result, RouteEnum routeEnum, CallerExtras extras, EZJson json) {
                android.util.Log.i(TAG, "PlaystorePurchase result (Subscription): " + json);
            }
        });
    }

    private void activateConsumableAfterPurchase(final Context context, String sku, final EZProduct product) {
        // Rank 1 with forceUpdate true overrides whatever the stored pole position was.
        updatePolePositionLocally(context, true, 1, true);
        activatePolePositionOnEzServer(context, sku, product);
    }

    private void updatePolePositionLocally(Context context, boolean active, int rank, boolean forceUpdate) {
        if (context != null) {
            Prefs.updatePolePosition(context, active, rank, forceUpdate);
        }
    }

    private void activatePolePositionOnEzServer(Context context, String sku, final EZProduct product) {
        Log.i(TAG, "activatePolePositionOnEzServer: " + product.toString());

        JSONObject jsonObject = mergeJSON(context, sku, product);

        WebServices ws = WebServices.getInstance();
        EasyMap params = new EasyMap();
        params.put("data", jsonObject.toString());
        ws.callService(context, RouteEnum.PlaystorePurchase, params, new WebServices.WebServicesCallbacks() {
            @Override
            public void onWebResult(Context context, ServiceResultCode result, RouteEnum routeEnum, CallerExtras extras, EZJson json) {
                Log.i(TAG, "PlaystorePurchase result (Pole Position): " + json);
                // Consumption happens only once the server response contains a "success" key.
                // Otherwise the purchase stays owned and the next inventory query activates and
                // posts it again.
                if (json != null && json.has("success")) {
                    consumePurchaseOnGooglePlay(product);
                }
            }
        });
    }

    private void consumePurchaseOnGooglePlay(EZProduct product) {
        Purchase purchaseSrc = product.getPurchase();
        // Uses mHelper without a null check, so a server reply arriving after onDestroy reaches a
        // null helper.
        mHelper.consumeAsync(purchaseSrc, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                if (result.isSuccess()) {
                    android.util.Log.i(TAG, "Consumed product : " + purchase.getSku());
                    // The product is looked up again by the consumed purchase's SKU, and its
                    // stored purchase is cleared so that it no longer counts as bought.
                    EZProduct product = EZProduct.getProductBySkuName(purchase.getSku(), mProducts);
                    if (product != null) {
                        product.setPurchase(null);
                    }
                } else {
                    android.util.Log.i(TAG, "Failed to consume product : " + purchase.getSku() + " : " + result.getMessage());
                }
            }
        });
    }

    /**
     * Trusts the locally stored flag only while it is recent; state refreshed within
     * TIMEOUT_RESULT counts, and older state reads as inactive.
     */
    public boolean isSubscriptionActive(Context context) {
        JSONObject json = Prefs.getSubscription(context);
        boolean subscribed = EZJson.getBooleanValue(json, "subscribed", false);
        if (subscribed) {
            // GregorianCalendar defaults to the current time, so this is the current epoch
            // milliseconds.
            long receivedTimeMs = new GregorianCalendar().getTimeInMillis();
            long resultTimeMs = EZJson.getLongValue(json, "date", 0);
            // Example: a date 4 days old differs by 345,600,000 ms > 259,200,000, so the result is
            // false. A missing date defaults to 0 and also times out. abs makes a future date time
            // out too.
            if (Math.abs(receivedTimeMs - resultTimeMs) > TIMEOUT_RESULT) {
                // TIMEOUT
                subscribed = false;
            }
        }

        return subscribed;
    }

    /**
     * Returns 0 when there is no pole position or it has expired; otherwise it returns the stored
     * rank, which defaults to 0 if absent.
     */
    public int getPolePositionRank(Context context) {
        JSONObject json = Prefs.getPolePosition(context);
        boolean subscribed = EZJson.getBooleanValue(json, "subscribed", false);
        int rank = 0;
        if (subscribed) {
            rank = EZJson.getIntValue(json, "rank", 0);
            long receivedTimeMs = new GregorianCalendar().getTimeInMillis();
            long resultTimeMs = EZJson.getLongValue(json, "date", 0);
            // Uses the same three-day window and abs rule as isSubscriptionActive.
            if (Math.abs(receivedTimeMs - resultTimeMs) > TIMEOUT_RESULT) {
                // TIMEOUT
                rank = 0;
            }
        }
        return rank;
    }

    /**
     * Builds the server payload from the purchase JSON, the stored SKU details, and a few purchase
     * fields.
     */
    private JSONObject mergeJSON(Context context, String sku, EZProduct product) {
        Purchase purchase = product.getPurchase();
        JSONObject originalJsonSrcObject = purchase.getJson();
        // Cloned through a string round trip so the added keys do not change the Purchase's own
        // JSON.
        JSONObject originalJsonObject = EZJson.createFromString(originalJsonSrcObject.toString()); // clone

        // Add details to our purchase json object
        JSONObject detailsJson = Prefs.getSkuDetails(context, sku);
        // Detail keys overwrite purchase keys that share a name; with no stored details only the
        // purchase fields are sent.
        if (detailsJson != null) {
            Iterator<String> keys = detailsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object object = EZJson.get(detailsJson, key);
                EZJson.put(originalJsonObject, key, object);
            }
        }

        // Added after the details, so these values win over any detail keys with the same names.
        EZJson.put(originalJsonObject, "itemType", purchase.getItemType());
        EZJson.put(originalJsonObject, "signature", purchase.getSignature());
        if (product.isSubscription()) {
            // Subscriptions also send their duration as the enum constant name.
            EZJson.put(originalJsonObject, "duration", product.getSubscriptionDuration().name());
        }

        return originalJsonObject;
    }

    private void requestEzSubscriptionState(Context context) {
        // Check if the subscription is still active (expiration etc)
        WebServices ws = WebServices.getInstance();
        ws.callService(context, RouteEnum.PlaystoreSubscriptionCheck, null, new WebServices.WebServicesCallbacks() {
            @Override
            public void onWebResult(Context context, ServiceResultCode result, RouteEnum routeEnum, CallerExtras extras, EZJson json) {
                android.util.Log.i(TAG, "PlaystoreSubscriptionCheck result: " + json);
                // Only a successful, valid response updates the state, and subscribed false there
                // turns the local subscription off.
                if (result.isSuccess() && json.isValid()) {
                    boolean subscribed = EZJson.getBooleanValue(json, "subscribed", false);
                    updateSubscriptionLocally(context, subscribed);
                }
            }
        });
    }

    private void requestEzPolePositionState(Context context) {
        // Check if the pole position is still active (expiration etc)
        WebServices ws = WebServices.getInstance();
        ws.callService(context, RouteEnum.PlaystorePolePositionCheck, null, new WebServices.WebServicesCallbacks() {
            @Override
            public void onWebResult(Context context, ServiceResultCode result, RouteEnum routeEnum, CallerExtras extras, EZJson json) {
                android.util.Log.i(TAG, "PlaystorePolePositionCheck result: " + json);
                if (result.isSuccess() && json.isValid()) {
                    boolean subscribed = EZJson.getBooleanValue(json, "subscribed", false);
                    // Pole position is only switched on here, never off. forceUpdate false leaves
                    // the decision about overwriting the stored rank to Prefs.
                    if (subscribed) {
                        int rank = EZJson.getIntValue(json, "rank", 0);
                        updatePolePositionLocally(context, true, rank, false);
                    }
                }
            }
        });
    }

    /*
     * ------------ ERROR MESSAGE DISPLAY ----------------------------
     */

    @Nullable
    public static String getDisplayErrorMessage(Context context, IabResult result) {
        String errorMessage = null;

        // Groups the helper's negative codes and the store's non-negative response codes onto
        // shared messages; unlisted codes get the generic message.
        switch (result.getResponse()) {
            case -1011:
            case 7:
                errorMessage = context.getString(R.string.purchase_error_item_already_owned);
                break;
            case -1010:
            case 8:
                errorMessage = context.getString(R.string.purchase_error_item_not_owned);
                break;
            case -1009:
            case -1004:
            case 3:
                errorMessage = context.getString(R.string.purchase_error_billing_unavailable);
                break;
            case -1008:
            case -1007:
            case -1003:
            case -1000:
            case 6:
                errorMessage = context.getString(R.string.error_unknown);
                break;
            case -1006:
            case -1002:
            case -1001:
            case 2:
                errorMessage = context.getString(R.string.error_network_unknown);
                break;
            case 4:
                errorMessage = context.getString(R.string.purchase_error_item_unavailable);
                break;
            case 5:
                errorMessage = context.getString(R.string.purchase_error_dev);
                break;
            // These codes return null, so callers show no message for them.
            case -1005:
            case 0:
            case 1:
                // no message to display
                break;
            default:
                errorMessage = context.getString(R.string.error_unknown);
                break;
        }

        return errorMessage;
    }

}
