/*
 * Shows a horizontal strip of users loaded page by page from the Spotlight route, plus a self area
 * the host can switch between text and the user's photo. The item list, paging helper and adapter
 * are static, so they outlive one view. A new PoleView reuses the loaded items and builds only a
 * new adapter, until clearResults drops them. PaginatedListHelper drives loading through this
 * class's callbacks. parsePage appends users, the show and hide methods add or remove the helper's
 * loading and error rows, and the notification methods pass changes to the adapter. Scrolling near
 * the end asks for the next page.
 */
package com.gallavia.platform.poleposition;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.gallavia.platform.Photo;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.ui.EZLinearLayout;
import com.gallavia.platform.ui.paginatedlist.PaginatedListAdapterHelper;
import com.gallavia.platform.ui.paginatedlist.PaginatedListHelper;
import com.gallavia.platform.ui.paginatedlist.PaginatedListItem;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoleView extends EZLinearLayout implements PoleItemAdapter.OnListItemClickListener,
		PaginatedListHelper.PaginatedListHelperListener, PaginatedListAdapterHelper.PaginatedListAdapterListener {

	/**
	 * TEXT hides the owner image; PHOTO shows the user's photo in the self area.
	 */
	public enum PoleViewState {
		TEXT, PHOTO
	}

	// ////////////////////////////////
	// LISTENER
	// ////////////////////////////////

	public interface PoleViewListener {
		void onClickOnSelf(PoleViewState poleViewState);

		void onClickOnUser(PoleItem item);
	}

	private PoleViewListener mListener;

	// ////////////////////////////////
	// VARIABLES
	// ////////////////////////////////

	private static ArrayList<PaginatedListItem> sPoleItems = null;
	/**
	 * These statics are shared by every PoleView instance; only the recycler view and state belong
	 * to each instance.
	 */
	private static PaginatedListHelper sPaginatedListHelper = null;
	private static PoleItemAdapter sAdapter = null;
	private RecyclerView mRecyclerView;
	/**
	 * Passed to the self-click callback so the host knows which mode was tapped.
	 */
	private PoleViewState mPoleViewState;

	// ////////////////////////////////
	// CONSTRUCTORS
	// ////////////////////////////////

	public PoleView(Context context) {
		super(context);
		init();
	}

	public PoleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		inflateLayout();
	}

	// ////////////////////////////////
	// METHODS
	// ////////////////////////////////

	public void setListener(PoleViewListener listener) {
		mListener = listener;
	}

	private void inflateLayout() {

		inflate(getContext(), R.layout.pole_layout, this);

		View selfView = findViewById(R.id.selfView);
		selfView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClickOnSelf(mPoleViewState);
				}
			}
		});

		// A fresh list and helper are built on the first view or after clearResults. Otherwise the
		// items are kept, the helper is restored, and only a new adapter is made for this view's
		// context and listener.
		if (sPoleItems == null || sPaginatedListHelper == null || sAdapter == null) {
			sPoleItems = new ArrayList<PaginatedListItem>();
			// The helper and adapter share one list instance: the helper's callbacks here fill it
			// and the adapter reads it.
			sPaginatedListHelper = new PaginatedListHelper(getContext(), sPoleItems, this);
			sAdapter = new PoleItemAdapter(getContext(), sPoleItems, this);
			sPaginatedListHelper.init();
		} else {
			sAdapter = new PoleItemAdapter(getContext(), sPoleItems, this);
			sPaginatedListHelper.restore();
		}

		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		mRecyclerView.setHasFixedSize(true);

		final LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		mRecyclerView.setLayoutManager(manager);

		mRecyclerView.setAdapter(sAdapter);

		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// Requests the next page near the end. With 20 items, it fires once item 17 or
				// later is fully visible, and it fires again on each scroll event past that point.
				if (manager.findLastCompletelyVisibleItemPosition() >= sPoleItems.size() - 3) {
					sPaginatedListHelper.requestNextPage();
				}
			}
		});

		// Starts in text mode. A null user is acceptable only for TEXT, because PHOTO reads from
		// the user.
		changeSelfState(PoleViewState.TEXT, null);
	}

	public void changeSelfState(PoleViewState state, User user) {

		mPoleViewState = state;

		final ImageView ownerImageView = (ImageView) findViewById(R.id.ownerImageView);
		if (mPoleViewState == PoleViewState.PHOTO) {

			// The gender placeholder is shown first and later replaced by the sized photo once it
			// loads.
			ownerImageView.setVisibility(VISIBLE);

			// Set default resource

			int defaultResId = user.getGender().getDefaultResId(false);
			ownerImageView.setImageResource(defaultResId);

			// Get user's default picture

			Photo profilePhoto = user.getDefaultPhoto(false);
			if (profilePhoto != null) {

				View selfView = findViewById(R.id.selfView);
				// Before the first layout pass, getHeight returns 0, and that value is passed on
				// as the requested size.
				int height = selfView.getHeight();
				URL url = profilePhoto.getSizedUrl(getContext(), height);

				ImageLoader.getInstance().loadImage(url.toString(), new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

						// The state is checked again because loading is asynchronous. If the host
						// switched back to TEXT in the meantime, the bitmap is dropped.
						if (mPoleViewState == PoleViewState.PHOTO) {
							ownerImageView.setImageBitmap(loadedImage);
						}

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			}

		} else {
			ownerImageView.setVisibility(GONE);
		}
	}

	@Override
	public void onItemClicked(PoleItem item) {
		if (mListener != null) {
			mListener.onClickOnUser(item);
		}
	}

	public void setPolePositionBought() {
		View selfView = findViewById(R.id.selfView);
		// Removes the self-area click so the listener gets no more self clicks after the purchase.
		selfView.setOnClickListener(null);
	}

	public PoleViewState getState() {
		return mPoleViewState;
	}

	/**
	 * The next PoleView built then finds these null and starts a fresh load. The adapter field is
	 * left as it is.
	 */
	public static void clearResults() {
		sPoleItems = null;
		sPaginatedListHelper = null;
	}

	@Override
	public void onRetryClicked() {
		sPaginatedListHelper.reload();
	}

	@Override
	public void onDataSetChanged() {
		if (sAdapter != null) {
			sAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemsInserted(int positionStart, int itemCount) {
		if (sAdapter != null) {
			sAdapter.notifyItemRangeInserted(positionStart, itemCount);
		}
	}

	@Override
	public void onItemsRemoved(int positionStart, int itemCount) {
		if (sAdapter != null) {
			sAdapter.notifyItemRangeRemoved(positionStart, itemCount);
		}
	}

	// ////////////////
	// PAGINATED LIST HELPER LISTENER
	// ////////////////

	@Override
	public void parsePage(Context context, JSONArray pageResults) {
		// Without a context the page is skipped. Entries that are null or do not become a User are
		// also skipped, so a page can add fewer items than it holds.
		if (context != null) {
			for (int i = 0; i < pageResults.length(); ++i) {
				JSONObject userJson = EZJson.getJSONObject(pageResults, i);
				if (userJson != null) {
					User user = User.createUserFromUserListRoute(context, userJson);
					if (user != null) {
						sPoleItems.add(new PoleItem(user, userJson, ""));
					}
				}
			}
		}
	}

	@Override
	public void showReload() {
		if (sPoleItems != null && sPaginatedListHelper != null) {
			// Loading and error rows are inserted only into an empty list, at position 0, so they
			// stand in for the whole list rather than act as a footer.
			if (sPoleItems.isEmpty()) {
				sPoleItems.add(0, sPaginatedListHelper.getLoadingItem());
			}
		}
	}

	@Override
	public void hideReload() {
		if (sPoleItems != null && sPaginatedListHelper != null) {
			if (!sPoleItems.isEmpty()) {
				// ArrayList.remove uses equals, so this does nothing when the loading row is
				// absent.
				sPoleItems.remove(sPaginatedListHelper.getLoadingItem());
			}
		}
	}

	@Override
	public void showError(String message) {
		if (sPoleItems != null && sPaginatedListHelper != null) {
			if (sPoleItems.isEmpty()) {
				sPoleItems.add(0, sPaginatedListHelper.getErrorItem());
			}
		}
	}

	@Override
	public void hideError() {
		if (sPoleItems != null && sPaginatedListHelper != null) {
			if (!sPoleItems.isEmpty()) {
				sPoleItems.remove(sPaginatedListHelper.getErrorItem());
			}
		}
	}

	@Override
	public void showNoResult(String message) {
	}

	@Override
	public void hideNoResult() {
	}

	@Override
	public Route getRoute() {
		// Pages come from the Spotlight route; addAdditionalParams adds nothing to the request.
		return new Route(Route.RouteEnum.Spotlight);
	}

	@Override
	public EasyMap addAdditionalParams(EasyMap params) {
		return params;
	}

	public void restoreState() {
		// Does nothing after clearResults, when no helper exists yet.
		if (sPaginatedListHelper != null) {
			sPaginatedListHelper.restore();
		}
	}

}
