/*
 * Adds the device's coordinates to every search request and is a variant of the search screen
 * without an options button. Coordinates are held as nullable values: while they are unknown the
 * list is hidden and a no-location dialog is offered, with only one such dialog showing at a time.
 * Retrying from that dialog reloads the location and, on success, clears and refreshes the list.
 * The title is the generic geolocation label until a looked-up place name has been cached.
 */
package com.gallavia.platform.search;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.location.UserLocation;
import com.gallavia.webservices.EasyMap;

public class SearchGeolocFragment extends SearchFragment
{
	/**
	 * The request keys are built as PARAM_SEARCH followed by EasyMap.wrapParam of the latitude or
	 * longitude key.
	 */
	public static final String PARAM_SEARCH = "search";
	public static final String PARAM_SEARCH_LATITUDE = "latitude";
	public static final String PARAM_SEARCH_LONGITUDE = "longitude";

	/**
	 * Boxed types let null stand for "no location yet"; loadLocation always sets or clears both
	 * together.
	 */
	Double mLatitude;
	Double mLongitude;
    String mLocationName;

    boolean mLocationPopupShown;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Until coordinates exist, the list is hidden and a location load is attempted before the
        // base class sets up the view.
        if (mLongitude == null || mLatitude == null)
        {
            changeViewVisibility(false);
            loadLocation();
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
	public EasyMap addAdditionalParams(EasyMap requestParam)
	{
		// Check if location has been load ?
		if (mLongitude == null || mLatitude == null)
		{
            // A last attempt to get coordinates; if it still fails, the null values are put into
            // the request unchanged.
            loadLocation();
        }
		requestParam = super.addAdditionalParams(requestParam);
		requestParam.put(PARAM_SEARCH + EasyMap.wrapParam(PARAM_SEARCH_LATITUDE), mLatitude);
		requestParam.put(PARAM_SEARCH + EasyMap.wrapParam(PARAM_SEARCH_LONGITUDE), mLongitude);
		return requestParam;
	}

	@Override
	public void onRefresh()
	{
        // Every refresh reads the location again, so moving the device changes the results and
        // clears the cached place name.
        loadLocation();
		super.onRefresh();
	}

	@Override
	public String getDisplayTitle(final Context c)
	{
		// A cached name is returned at once. Otherwise, when coordinates are known, an
		// asynchronous lookup starts and the generic label is returned for now. On success the
		// name is cached and the action bar is asked to refresh; on failure the generic label is
		// cached, which stops further lookups until loadLocation clears it.
		String title = null;
		if (mLocationName != null)
        {
            title = mLocationName;
        }
		else
		{
            if (mLatitude != null && mLongitude != null)
                UserLocation.getUserLocationName(c, mLatitude, mLongitude, new UserLocation.LocationNameListener()
                {
                    @Override
                    public void onLocationNameRetrieved(@NonNull String name)
                    {
                        mLocationName = name;

                        if(c instanceof BaseActivity)
                        {
                            ((BaseActivity)c).refreshActionBar();
                        }
                    }

                    @Override
                    public void onFail()
                    {
                        mLocationName = c.getString(R.string.menu_search_geoloc);
                    }
                });

            title = c.getString(R.string.menu_search_geoloc);
        }

		return title;
	}

    @Override
    public boolean hasOptionsButton()
    {
        // Location search has no options button, so the base class's SearchOptions flow is never
        // started from this screen.
        return false;
    }

    private void loadLocation()
    {
        final Activity a = getActivity();
        if (a != null)
        {
            // Location.getAccuracy is in metres: a fix at 1000 m or worse still gets used, but the
            // user first sees the accuracy dialog.
            final Location location = UserLocation.getBestLocation(getActivity());
            if (location != null)
            {
                if (location.getAccuracy() >= 1000.0F)
                    UserLocation.showAccuracyDialog(a);

                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
                changeViewVisibility(true);
            }
            else if (!mLocationPopupShown)
            {
                // With no fix, the coordinates are cleared and the list is hidden.
                // mLocationPopupShown keeps a second dialog from stacking on one that is already
                // open, and onDismiss clears it again.
                mLatitude = null;
                mLongitude = null;
                changeViewVisibility(false);

                // Ask the user to enable GPS
                UserLocation.showNoLocationDialog(a, new UserLocation.NoLocationDialogListener()
                {
                    @Override
                    public void onRetryClicked()
                    {
                        retryLoadLocation();
                    }

                    @Override
                    public void onCancelClicked()
                    {
                        // Cancelling leaves the screen, because the search cannot run without a
                        // location.
                        a.onBackPressed();
                    }

                    @Override
                    public void onParamsClicked()
                    {

                    }

                    @Override
                    public void onParamsResult()
                    {
                        retryLoadLocation();
                    }

                    @Override
                    public void onDismiss()
                    {
                        mLocationPopupShown = false;
                    }
                });

                mLocationPopupShown = true;
            }

            // Whatever the outcome, the cached place name is dropped and the action bar is
            // redrawn, so getDisplayTitle looks the name up again for the new coordinates.
            mLocationName = null;

            ((BaseActivity)a).refreshActionBar();
        }
    }

    private void retryLoadLocation()
    {
        // On success the old results are cleared and the base onRefresh runs directly; calling
        // this class's onRefresh would run loadLocation a second time.
        loadLocation();
        // If location known, then load users.
        if (mLatitude != null && mLongitude != null)
        {
            // Clear the existing list of user.
            mItems.clear();
            super.onDataSetChanged();
            super.onRefresh();
        }
    }

    private void changeViewVisibility(boolean show)
    {
        if (mRecyclerView != null)
        {
            mRecyclerView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
