package com.gallavia.platform.pay;

import android.content.Context;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.pay.google.Purchase;
import com.gallavia.platform.pay.google.SkuDetails;

import java.util.ArrayList;

/**
 * Product available in the app on the store
 * Can be subscription or simple one shot purchase
 */
public class EZProduct
{
	/**
	 * Log tag shared by this class's warnings.
	 */
	private static final String TAG = "EZProduct";

	/**
	 * isBought() treats only state 0 as owned. Any other state, including 1 and 2, counts as not
	 * bought.
	 */
	private static final int PURCHASE_STATE_PURCHASED = 0;  // code 0 means bought
	private static final int PURCHASE_STATE_CANCELLED = 1;  // code 1 means cancelled
	private static final int PURCHASE_STATE_REFUNDED = 2;  // code 2 means refunded

	/**
	 * List of all products we propose
	 * @param context
	 * @return
	 */
	static ArrayList<EZProduct> createProductList(Context context)
	{
		// Products are added in this order: week, month, year, then the consumable. getSkuList and
		// the lookups keep this order. With a duplicate SKU, the earlier entry wins.
		ArrayList<EZProduct> aProductArrayList = new ArrayList<>();
		addProductIfDefined(context, aProductArrayList, R.string.pf_product_sub_week, PurchaseType.SUBSCRIPTION, SubscriptionDuration.WEEK, ProductActivity.ACTIVE);
		addProductIfDefined(context, aProductArrayList, R.string.pf_product_sub_month, PurchaseType.SUBSCRIPTION, SubscriptionDuration.MONTH, ProductActivity.ACTIVE);
		addProductIfDefined(context, aProductArrayList, R.string.pf_product_sub_year, PurchaseType.SUBSCRIPTION, SubscriptionDuration.YEAR, ProductActivity.ACTIVE);

		// Consumable products
		addProductIfDefined(context, aProductArrayList, R.string.pf_product_poleposition, PurchaseType.CONSUMABLE, null, ProductActivity.ACTIVE);

		return aProductArrayList;
	}

	/**
	 * Add a product if is it defined
	 * @param context
	 * @param productArrayList
	 * @param productId
	 * @param purchaseType
	 * @param subscriptionDuration
	 * @param productActivity
	 */
	private static void addProductIfDefined(Context context, ArrayList<EZProduct> productArrayList, int productId, PurchaseType purchaseType, SubscriptionDuration subscriptionDuration, ProductActivity productActivity)
	{
		String aSku = context.getString(productId);
		// A product whose SKU string resource is empty is left out. The list can then hold fewer
		// than four entries, and lookups for that SKU return null.
		if (aSku != null && !aSku.isEmpty()) {
			productArrayList.add(new EZProduct(aSku, purchaseType, subscriptionDuration, productActivity));
		}
	}

	enum PurchaseType
	{
		SUBSCRIPTION,  // Subscription
		CONSUMABLE,    // One shot purchase (We can ask for it again and again)
		ONESHOT        // Can't be bought two times
	}
	enum SubscriptionDuration
	{
		WEEK,
		MONTH,
		YEAR
	}
	enum ProductActivity
	{
		ACTIVE,
		OBSOLETE,
	}

	// Infos about the product (provided on the store)
	private String mSku;
	private PurchaseType mType;
	private SubscriptionDuration mSubscriptionDuration;
	private SkuDetails mDetails;

	// If there is a purchase for this product
	private Purchase mPurchase;

	private ProductActivity mProductActivity;

	/**
	 * Consumables pass a null duration, so every is*Subscription check is false for them.
	 */
	private EZProduct(String sku, PurchaseType type, SubscriptionDuration subscriptionDuration, ProductActivity productActivity)
	{
		this(sku, type);
		mSubscriptionDuration = subscriptionDuration;
		mProductActivity = productActivity;
	}
	private EZProduct(String sku, PurchaseType type)
	{
		mSku = sku;
		mType = type;
	}

	public String getSku()
	{
		return mSku;
	}

	void setDetails(SkuDetails details)
	{
		mDetails = details;
	}

	public SkuDetails getDetails()
	{
		return mDetails;
	}

	void setPurchase(Purchase purchase)
	{
		mPurchase = purchase;
	}

	Purchase getPurchase()
	{
		return mPurchase;
	}

	boolean isActive()
	{
		return mProductActivity == ProductActivity.ACTIVE;
	}

	public boolean isBought()
	{
		// This is false while no purchase is recorded, for example between resetValuesForInventory
		// and the next inventory fill.
		return mPurchase != null && mPurchase.getPurchaseState() == PURCHASE_STATE_PURCHASED;
	}

	boolean isConsumable()
	{
		return mType == PurchaseType.CONSUMABLE;
	}

	public boolean isSubscription()
	{
		return mType == PurchaseType.SUBSCRIPTION;
	}
	public boolean isWeeklySubscription()
	{
		return mType == PurchaseType.SUBSCRIPTION && mSubscriptionDuration == SubscriptionDuration.WEEK;
	}
	public boolean isMonthlySubscription()
	{
		return mType == PurchaseType.SUBSCRIPTION && mSubscriptionDuration == SubscriptionDuration.MONTH;
	}
	public boolean isYearlySubscription()
	{
		return mType == PurchaseType.SUBSCRIPTION && mSubscriptionDuration == SubscriptionDuration.YEAR;
	}
	SubscriptionDuration getSubscriptionDuration()
	{
		return mSubscriptionDuration;
	}

	/**
	 * Linear search on the exact SKU. It returns null and logs a warning when nothing matches, so
	 * callers must handle null.
	 */
	static EZProduct getProductBySkuName(String sku, ArrayList<EZProduct> products)
	{
		for (EZProduct product : products) {
			if (product.mSku.equals(sku)) {
				return product;
			}
		}
		// This should never occur
		Log.w(TAG, "Unknown EZProduct "+sku);
		return null;
	}
	static ArrayList<String> getSkuList(ArrayList<EZProduct> products)
	{
		ArrayList<String> list = new ArrayList<>();
		for (EZProduct product : products) {
			list.add(product.mSku);
		}
		return list;
	}

	/**
	 * Reset known value of each produc
	 * @param products
	 */
	static void resetValuesForInventory(ArrayList<EZProduct> products)
	{
		// Purchase and details are both cleared before an inventory refill. Until the refill,
		// every product reads as not bought and without details.
		for (EZProduct product : products) {
			product.mPurchase = null;
			product.mDetails = null;
		}
	}

	/**
	 * Returns the recorded purchase of every consumable. Its purchase state is not checked.
	 */
	static ArrayList<Purchase> getConsumables(ArrayList<EZProduct> products)
	{
		ArrayList<Purchase> list = new ArrayList<>();
		for (EZProduct product : products) {
			if (product.isConsumable() && product.mPurchase != null) {
				list.add(product.mPurchase);
			}
		}
		return list;
	}
}
