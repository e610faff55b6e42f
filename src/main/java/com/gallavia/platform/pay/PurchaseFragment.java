/*
 * Shows the subscription offers and can start a purchase. The caller sets the user, the reason and
 * the shop helper before the view is created. onCreateView picks one of three paths from the
 * helper's state: offers at once, a retried inventory query behind a loading dialog, or an error
 * view whose retry button runs that same query again. The offers screen puts an optional profile
 * header of the user above the weekly, monthly and yearly cards, and tapping a card starts a
 * purchase. Notifications are blocked while the fragment is resumed, and the chosen user also
 * changes the action bar title and colours.
 */
package com.gallavia.platform.pay;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.Gender;
import com.gallavia.platform.Log;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.notifications.NotifManager;
import com.gallavia.platform.pay.google.IabResult;
import com.gallavia.platform.tools.ImageLoaderTools;
import com.gallavia.platform.ui.ErrorDialog;
import com.gallavia.platform.ui.ErrorView;
import com.gallavia.platform.ui.LoadingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PurchaseFragment extends MainFragment
{
	private static final String TAG = "PurchaseFragment";

	public enum PurchaseReason
	{
		SEE_PROFILE,
		CHAT_MEMBER,
		KISS_MEMBER,
	}

	/**
	 * Set only in onCreateView; the inventory callbacks check it for null before touching the
	 * layout.
	 */
	private View mView;
	private ShopHelper mShopHelper;
	private User mUser;
	/**
	 * Used only by getDisplayTitle, and only when a user is set, so SEE_PROFILE is the title when
	 * none is given.
	 */
	private PurchaseReason mPurchaseReason = PurchaseReason.SEE_PROFILE;

	public PurchaseFragment() {
	}
	public void setUser(User user)
	{
		mUser = user;
	}
	public void setPurchaseReason(PurchaseReason reason)
	{
		mPurchaseReason = reason;
	}
	public void setShopHelper(Context context, ShopHelper shopHelper)
	{
		mShopHelper = shopHelper;
	}

	/**
	 * First try to connect to shop failed, retry it then
	 * @param activity
	 */
	private void retryInventory(final BaseActivity activity)
	{
		// Both inventory callbacks dismiss this dialog. The listener is registered before
		// retryQueryInventory runs, so whichever outcome the retry reports reaches it.
		final LoadingDialog loadingDialog = new LoadingDialog(activity);
		loadingDialog.show();
		/**
		 * Define the listener, that will be trigered after inventory
		 */
		mShopHelper.setInventoryListener(new ShopHelper.ShopInventoryListener()
		{
			@Override
			public void onInventoryRetrieved()
			{
				loadingDialog.dismiss();
				// Inventory has been retrieve, we can display offers now
				if (mView != null) {
					displayOffers();
				}
			}

			@Override
			public void onInventoryNotRetrieved(@Nullable String error)
			{
				loadingDialog.dismiss();
				// Well, problem with shop, we don't have access to offers. Show a generic error message
				if (mView != null && getActivity() != null) {
					// Needs a live activity, because the error view is built from it and its
					// default message is read through it.
					displayError(activity, error);
				}
			}
		});
		/**
		 * Retry to connect to shop now, that will launch inventory
		 */
		mShopHelper.retryQueryInventory(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		mView = inflater.inflate(R.layout.purchase_fragment, container, false);
		if (mShopHelper != null) {
			// Retrieved inventory means offers now. A ready store without inventory means a retry.
			// Anything else means the billing-unavailable error.
			if (mShopHelper.isInventoryRetrieved()) {
				// Inventory has already been retrieved, normal case, we can display offer now
				displayOffers();
			} else if (mShopHelper.isInventoryReady()) {
				// Here, connection to store was a success, but inventory failed. Well, let's retry
				retryInventory((BaseActivity) getActivity());
			} else {
				// Here, connection to store failed, well, not much we could do against it, just display a generic error
				displayError(getActivity(), getString(R.string.purchase_error_billing_unavailable));
			}
		} else {
			// No shop helper, display a generic error
			if (getActivity() != null) {
				// With no activity, getString cannot be used, so the empty layout is returned
				// without error content.
				displayError(getActivity(), getString(R.string.purchase_error_billing_unavailable));
			}
		}
		return mView;
	}

	/**
	 * Something bad happened with shop, we can not access it
	 * Display an error to user
	 * @param errorMsg
	 */
	private void inflateErrorView(@Nullable String errorMsg)
	{
		// Clearing the holder lets error and offer content replace each other, e.g. a successful
		// retry swaps the error view for the offers.
		final LinearLayout view = (LinearLayout) mView.findViewById(R.id.viewHolder);
		view.removeAllViews();

		// A null message, such as one passed by onInventoryNotRetrieved, falls back to the generic
		// network error text.
		String message = errorMsg == null ? getActivity().getString(R.string.error_network_unknown) : errorMsg;
		new ErrorView(getActivity(), view, message, new ErrorView.ErrorViewListener()
		{
			@Override
			public void onRetryPressed(ViewGroup errorView, View  view)
			{
				// Retrying shows a new loading dialog and registers the inventory listener again
				// before querying.
				retryInventory((BaseActivity) getActivity());
			}
		});
	}
	/**
	 * Connection to shop has been a success, we can allow user to buy things
	 */
	private void inflateSuccessView()
	{
		if (getActivity() != null) {
			final LinearLayout view = (LinearLayout) mView.findViewById(R.id.viewHolder);
			view.removeAllViews();

			// With a root given, View.inflate attaches the layout to the holder and returns the
			// holder, so the lookups below search the whole holder.
			final View purchaseLayout = View.inflate(getActivity(), R.layout.purchase_layout, view);

			// Profile user views
			final View profileContainerView = purchaseLayout.findViewById(R.id.profileContainerView);
			// Without a user the profile header stays hidden, leaving only the offers.
			if (mUser != null) {
				profileContainerView.setVisibility(View.VISIBLE);

				// The username view
				String aPseudo = mUser.getPseudo();
				TextView usernameView = (TextView) purchaseLayout.findViewById(R.id.userNameView);
				usernameView.setText(aPseudo);

				// The picture is requested at two sizes, the larger one for the background with
				// the blur options from ImageLoaderTools.
				if (mUser.hasDefaultPicture()) {  // If user has a picture
					// Load the user's picture and a blurred copy as background
					int imageSize = getResources().getDimensionPixelSize(R.dimen.profile_picture);
					String pictureUrl = mUser.getDefaultPictureUrl(getActivity(), imageSize).toString();
					ImageView photoView = (ImageView) purchaseLayout.findViewById(R.id.photoView);
					ImageLoader.getInstance().displayImage(pictureUrl, photoView);

					int imageBackgroundSize = getResources().getDimensionPixelSize(R.dimen.profile_picture_background);
					String pictureBackgroundUrl = mUser.getDefaultPictureUrl(getActivity(), imageBackgroundSize).toString();
					ImageView backgroundView = (ImageView) purchaseLayout.findViewById(R.id.backgroundView);
					ImageLoader.getInstance().displayImage(pictureBackgroundUrl, backgroundView, ImageLoaderTools.getBlurImageOptions(getActivity(), 4));
				} else {
					// Choose a picture to display to user according to his gender
					Gender aGender = mUser.getGender();
					// With no picture, the same gender-based resource fills both the photo and the
					// background.
					int defaultResId = aGender.getDefaultResId(true);
					ImageView proilePhotoView = (ImageView) purchaseLayout.findViewById(R.id.photoView);
					proilePhotoView.setImageResource(defaultResId);

					// Background image view
					ImageView backgroundView = (ImageView) purchaseLayout.findViewById(R.id.backgroundView);
					backgroundView.setImageResource(defaultResId);
				}

				// User age view
				TextView ageView = (TextView) purchaseLayout.findViewById(R.id.userAgeView);
				// The age is both the plural quantity and the format argument, e.g. age 25 selects
				// the plural form and formats 25 into it.
				ageView.setText(getResources().getQuantityString(R.plurals.year, mUser.getAge(), mUser.getAge()));

				// User location
				String locationName = mUser.getLocationName();
				View locationContainer = purchaseLayout.findViewById(R.id.locationContainerView);
				// A null or empty location hides its whole container rather than showing an empty
				// label.
				if (locationName != null && !locationName.isEmpty()) {
					locationContainer.setVisibility(View.VISIBLE);
					TextView locationView = (TextView) purchaseLayout.findViewById(R.id.locationView);
					locationView.setText(locationName);
				} else {
					locationContainer.setVisibility(View.GONE);
				}
			} else {
				profileContainerView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Paired with onPause, so notifications are blocked only while this screen is in the
		// foreground.
		NotifManager.getInstance().blockNotifications(true);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		NotifManager.getInstance().blockNotifications(false);
	}

	private void displayOffers()
	{
		// Must run first, because the offer cards looked up below come from the purchase layout
		// this inflates into the holder.
		inflateSuccessView();

		Context context = getActivity();
		// This only informs the user; the offers are still filled, and fillOffer hides any product
		// that is already bought.
		if (mShopHelper.isSubscriptionActive(context)) {
			toast(R.string.purchase_subscription_alreadyactive);
		}

		// Weekly offer
		final View weeklySubscriptionView = mView.findViewById(R.id.weekSubscriptionView);
		// The lookup is by the SKU resource id and may return null, in which case fillOffer hides
		// the card.
		EZProduct aWeeklyProduct = mShopHelper.getProduct(context, R.string.pf_product_sub_week);
		fillOffer(weeklySubscriptionView, aWeeklyProduct);

		// Monthly offer
		final View monthlySubscriptionView = mView.findViewById(R.id.monthSubscriptionView);
		EZProduct aMonthlyProduct = mShopHelper.getProduct(context, R.string.pf_product_sub_month);
		fillOffer(monthlySubscriptionView, aMonthlyProduct);

		// Yearly offer
		final View yearlySubscriptionView = mView.findViewById(R.id.yearSubscriptionView);
		EZProduct aYearlyProduct = mShopHelper.getProduct(context, R.string.pf_product_sub_year);
		fillOffer(yearlySubscriptionView, aYearlyProduct);
	}

	/**
	 * Fill product infos in appropriate containerView
	 * @param view : container of product view
	 * @param product
	 */
	private void fillOffer(View view, final EZProduct product)
	{
		// A card shows only for a known, unbought, active subscription with store details. For
		// example, a yearly product whose purchase state is 0 counts as bought, so its card is
		// hidden.
		if (product != null && !product.isBought() && product.getDetails() != null && product.isSubscription() && product.isActive()) {
			view.setVisibility(View.VISIBLE);

			TextView offerView = (TextView) view.findViewById(R.id.offerView);
			if (product.isWeeklySubscription()) {
				offerView.setText(R.string.purchase_item_weekly_offer);
			} else if (product.isMonthlySubscription()) {
				offerView.setText(R.string.purchase_item_monthly_offer);
			} else if (product.isYearlySubscription()) {
				offerView.setText(R.string.purchase_item_yearly_offer);
			} else {
				Log.w(TAG, "Unknown subscription type "+product.getSku());
				// A subscription with none of the three durations is hidden, not shown without a
				// label.
				view.setVisibility(View.GONE);
				return;
			}

			TextView priceView = (TextView) view.findViewById(R.id.priceView);
			priceView.setText(product.getDetails().getPrice());

			TextView unitView = (TextView) view.findViewById(R.id.unitView);
			// The chain above already returned for other durations, so the final else here only
			// covers yearly.
			if (product.isWeeklySubscription()) {
				unitView.setText(R.string.purchase_item_perweek);
			} else if (product.isMonthlySubscription()) {
				unitView.setText(R.string.purchase_item_permonth);
			} else {
				unitView.setText(R.string.purchase_item_peryear);
			}

			/**
			 * Action to launch subscription, onClick on corresponding view
			 */
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A tap after the fragment has left its activity does nothing.
					final MainActivity activity = getMainActivity();
					if (activity != null) {
						final LoadingDialog loadingDialog = new LoadingDialog(activity);
						loadingDialog.show();
						/**
						 * Initiate purchase of selected item
						 */
						mShopHelper.queryPurchaseItem(activity, product.getSku(), new ShopHelper.ShopPurchaseListener()
						{
							@Override
							public void onPurchaseSuccess(String sku)
							{
								loadingDialog.dismiss();
								// The active subscription is checked again instead of trusting the
								// success callback; if it is not active, a failure toast is shown
								// and the screen stays.
								if (mShopHelper.isSubscriptionActive(activity)) {
									toast(R.string.purchase_subscription_thankyou);
									differedBack();
								} else {
									// Reached when the purchase callback reports success but the
									// subscription check still fails.
									toast(R.string.pole_purchase_boughtitem_failed);
								}
							}

							@Override
							public void onPurchaseFailed(String sku, @Nullable IabResult iabResult, @Nullable String error)
							{
								loadingDialog.dismiss();
								// A failure without a message only closes the loading dialog,
								// leaving the offers on screen.
								if (error != null && getActivity() != null) {
									// Small popup to inform user that purchase has failed
									new ErrorDialog(getActivity(), error, new ErrorDialog.ErrorDialogListener()
									{
										@Override
										public void onDialogClose(boolean retry)
										{
										}
									});
								}
							}
						});
					}
				}
			});
		} else {
			view.setVisibility(View.GONE);
		}
	}

	private void differedBack() {
		// Posting to the view queues back() to run after the purchase callback has returned, not
		// from inside it.
		mView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				back();
			}
		}, 1);
	}

	@Override
	public String getShortCutName()
	{
		return null;
	}
	@Override
	public boolean stackFragmentForBack()
	{
		return true;
	}
	@Override
	public boolean keepInMemory()
	{
		return false;
	}
	@Override
	public boolean isClosable()
	{
		return true;
	}
	@Override
	public boolean displayShortcuts()
	{
		return false;
	}
	@Override
	public String getDisplayTitle(Context context)
	{
		if (mUser != null) {
			// With a user, the reason picks the title, and SEE_PROFILE shares the final fallback.
			// Without a user, the plain purchase title is used.
			if (mPurchaseReason == PurchaseReason.CHAT_MEMBER) {
				return context.getString(R.string.purchase_reason_chatwith_actionbar);
			} else if (mPurchaseReason == PurchaseReason.KISS_MEMBER) {
				return context.getString(R.string.purchase_reason_kiss_actionbar);
			} else {
				return context.getString(R.string.purchase_reason_seeprofile_actionbar);
			}
		}
		return context.getString(R.string.purchase_actionbar);
	}
	@Override
	public String getActionBarBackgroundColorName()
	{
		// The user-specific colour names replace the defaults only when a user is set, matching
		// the title logic.
		if (mUser != null) {
			return "item-home-background-color";
		}
		return super.getActionBarBackgroundColorName();
	}
	@Override
	public String getActionBarTextColorName()
	{
		if (mUser != null) {
			return "item-home-color";
		}
		return super.getActionBarTextColorName();
	}
	@Override
	public String getActionBarBigTitleText(Context context)
	{
		if (mUser != null) {
			return context.getString(R.string.purchase_bigtitlepremium_actionbar);
		}
		return null;
	}

	private void displayError(Context context, @Nullable String errorMsg)
	{
		// Every error path, initial or after a retry, ends here and replaces the holder with the
		// error view.
		inflateErrorView(errorMsg);
	}
}
