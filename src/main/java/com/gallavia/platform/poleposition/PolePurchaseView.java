/*
 * Builds the pole-position purchase panel and picks one of three contents. It shows a loading view
 * while the shop inventory is pending. It shows a no-photo message, with an add-photo button when
 * needed, if the connected user has no default picture. Otherwise it shows a buy button with price
 * and rank. init makes that choice and runs again after each asynchronous step: the inventory
 * callbacks, an upload error or cancel, and the profile reload. Purchase, closing, photo refresh
 * and access to the hosting activity all go through PolePurchaseViewListener.
 */
package com.gallavia.platform.poleposition;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.Photo;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.pay.EZProduct;
import com.gallavia.platform.pay.ShopHelper;
import com.gallavia.platform.pay.google.SkuDetails;
import com.gallavia.platform.tools.PhotoUploader;
import com.gallavia.platform.ui.EZButton;
import com.gallavia.platform.ui.EZLinearLayout;
import com.gallavia.platform.ui.EZTextView;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

public class PolePurchaseView extends EZLinearLayout {

	private PolePurchaseViewListener mListener;
	private ShopHelper mShopHelper;
	/**
	 * Rank shown on the panel. Zero or below hides the rank view.
	 */
	private int mCurrentRank;

	public PolePurchaseView(Context context) {
		// This constructor leaves the shop helper null and never calls init, so no content is
		// inflated.
		super(context);
	}

	public PolePurchaseView(Context context, ShopHelper shopHelper, PolePurchaseViewListener listener, int currentRank) {
		super(context);
		mShopHelper = shopHelper;
		mListener = listener;
		mCurrentRank = currentRank;
		init();
	}

	private void init() {
		// In the layout editor, only the bare purchase layout is inflated, with no shop or user
		// data.
		if (isInEditMode()) {
			inflatePurchaseView();
		}

		else {

			ConnectedUser user = ConnectedUser.getInstance(getContext());
			if (user != null) {

				if (user.hasDefaultPicture()) {
					if (mShopHelper.isInventoryReady()) {
						EZProduct product = mShopHelper.getProduct(getContext(), R.string.pf_product_poleposition);
						// Without a pole-position product, the current children are left as they
						// are.
						if (product != null) {
							inflatePurchaseView();
							setModePurchase(product);
						}
					} else {
						inflateLoadingView();
						// Success and failure both run init again, which checks readiness once
						// more. If the inventory is still not ready, it shows loading again and
						// registers a new listener.
						mShopHelper.setInventoryListener(new ShopHelper.ShopInventoryListener() {
							@Override
							public void onInventoryRetrieved() {
								init();
							}

							@Override
							public void onInventoryNotRetrieved(@Nullable String message) {
								init();
							}
						});
					}

				} else {
					inflatePurchaseView();
					setModeNoPhoto(user);
				}
			}

		}
	}

	private void inflateLoadingView() {
		LayoutInflater li = LayoutInflater.from(getContext());
		// Removing the children first makes repeated calls swap content instead of stacking
		// layouts.
		removeAllViews();
		li.inflate(R.layout.loading_dialog, this, true);
	}

	private void inflatePurchaseView() {
		LayoutInflater li = LayoutInflater.from(getContext());
		removeAllViews();
		li.inflate(R.layout.pole_purchase_layout, this, true);

		// The close button is wired on every inflation because removeAllViews discards the old
		// children and their listeners.
		View close = findViewById(R.id.closeButton);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.closePurchaseView();
				}
			}
		});
	}

	private void setModeNoPhoto(User user) {

		// Hides the purchase-only parts; the rest keeps its inflated visibility.
		findViewById(R.id.buyButton).setVisibility(GONE);
		findViewById(R.id.rankView).setVisibility(GONE);
		TextView errorView = (TextView) findViewById(R.id.errorView);
		View addPhotoButton = findViewById(R.id.addPhotoButton);

		Photo profilePhoto = user.getDefaultPhoto(false);

		// With no photo at all, an upload is offered. If getDefaultPhoto returns a photo while
		// hasDefaultPicture is false, the not-validated message is shown and the button is hidden.
		if (profilePhoto == null) {
			errorView.setText(R.string.pole_purchase_nophoto);
			addPhotoButton.setVisibility(View.VISIBLE);
			addPhotoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					addPhoto();
				}
			});
		} else {
			errorView.setText(R.string.pole_purchase_photo_notvalidated);
			addPhotoButton.setVisibility(View.GONE);
		}

	}

	private void addPhoto() {
		if (mListener != null) {
			final BaseActivity activity = mListener.getBaseActivity();
			if (activity != null) {
				// The loading view covers the panel while the photo is chosen. The two
				// chosen-photo callbacks do nothing and wait for upload, error or cancel.
				inflateLoadingView();

				PhotoUploader photoUploader = new PhotoUploader(activity, true,
						new PhotoUploader.PhotoUploaderListener() {
					@Override
					public void onPhotoChosenFromNetwork(String photoUrl) {
					}

					@Override
					public void onPhotoChosenFromFile(String imageFilePath) {
					}

					@Override
					public void onPhotoUploaded() {
						// After the upload, the profile is fetched again so the user's picture
						// data is refreshed before init picks the content.
						reloadProfile(activity);
					}

					@Override
					public void onError(String message) {
						Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

						// After the toast, init restores the content that fits the unchanged user.
						init();
					}

					@Override
					public void onCancel() {
						init();
					}
				});

				photoUploader.showModeChooser();
			}
		}
	}

	private void reloadProfile(Context context) {
		final User user = ConnectedUser.getInstance(context);
		// With no connected user, no request is sent and init runs at once.
		if (user == null) {
			init();
		} else {
			WebServices ws = WebServices.getInstance();
			EasyMap params = new EasyMap();
			params.put("id", user.getUserId());
			// Asks the User route for this user's id. On a valid success the result is parsed into
			// the same user object. Whatever the result, init then runs, followed by the
			// listener's refreshUserPhoto.
			ws.callService(context, Route.RouteEnum.User, params, null, new WebServices.WebServicesCallbacks() {
				@Override
				public void onWebResult(Context context, WebServices.ServiceResultCode resultCode,
						Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
					if (resultCode.isSuccess() && resultJSon.isValid()) {
						user.parseFromUserResult(context, resultJSon);
					}

					init();

					if (mListener != null) {
						mListener.refreshUserPhoto();
					}
				}
			});
		}
	}

	private void setModePurchase(final EZProduct product) {

		findViewById(R.id.addPhotoButton).setVisibility(GONE);
		findViewById(R.id.errorView).setVisibility(GONE);

		// Stays empty when the product or its details are missing, so the button text is formatted
		// with an empty price.
		String price = "";
		if (product != null) {
			SkuDetails details = product.getDetails();
			if (details != null) {
				price = details.getPrice();
			}
		}

		EZButton buyButton = (EZButton) findViewById(R.id.buyButton);
		String format = getContext().getString(R.string.pole_purchase_buy_button);
		String buttonText = String.format(format, price);
		buyButton.setText(buttonText);

		// Only positive ranks are shown, so mCurrentRank - 1 below is at least 0.
		if (mCurrentRank > 0) {

			// Set rank View

			String[] ranks = getContext().getResources().getStringArray(R.array.ranks);
			EZTextView rankView = (EZTextView) findViewById(R.id.rankView);

			// The ranks array holds one format per rank from 1, and its last entry covers every
			// higher rank. With 5 entries, rank 3 uses ranks[2] and rank 7 uses ranks[4].
			if (mCurrentRank < ranks.length) {
				format = ranks[mCurrentRank - 1];
			} else {
				format = ranks[ranks.length - 1];
			}
			String text = String.format(format, mCurrentRank);

			rankView.setText(text);
			rankView.setVisibility(VISIBLE);

			// Ranks 1 to 9 get the valid colours; 10 and up get the warning colours.
			if (mCurrentRank <= 9) {
				rankView.setBackgroundColorName(getContext().getString(R.string.color_valid_background));
				rankView.setTextColorName(getContext().getString(R.string.color_valid_text));
			} else {
				rankView.setBackgroundColorName(getContext().getString(R.string.color_warning_background));
				rankView.setTextColorName(getContext().getString(R.string.color_warning_text));
			}

		} else {
			findViewById(R.id.rankView).setVisibility(GONE);
		}

		buyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the product whose price is on the button.
				mListener.queryPurchasePolePosition(product);
			}
		});
	}

	/**
	 * Implemented by the host. It carries out the purchase and close, provides the activity for
	 * photo upload, and updates its own photo after a profile reload.
	 */
	public interface PolePurchaseViewListener {
		void queryPurchasePolePosition(EZProduct product);

		void closePurchaseView();

		BaseActivity getBaseActivity();

		void refreshUserPhoto();
	}

}
