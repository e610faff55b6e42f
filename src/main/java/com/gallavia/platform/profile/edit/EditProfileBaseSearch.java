/*
 * Edits the connected user's base search, made of searched genders, an age range and a location
 * with a distance, on a working copy of the UserSearch from ConnectedUser. On save, each of the
 * three parts is compared with the saved search, and only changed parts are sent, each through its
 * own web route. Three ack flags track the parts: sending a part clears its flag, and its success
 * callback sets it again and calls checkGoToNextScreen. Once all three are set, the working copy
 * is copied into the saved search and the screen closes; a failure dismisses the loading dialog
 * and shows an error, leaving the screen open.
 */
package com.gallavia.platform.profile.edit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.Gender;
import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.UserSearch;
import com.gallavia.platform.ui.EZGenderPicker;
import com.gallavia.platform.ui.EZLocationPicker;
import com.gallavia.platform.ui.EZSlider;
import com.gallavia.platform.ui.EZSlider.EZSliderListener;
import com.gallavia.platform.ui.EZSlider.SliderPin;
import com.gallavia.platform.ui.EZSlider.SliderType;
import com.gallavia.platform.ui.EZTextView;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route.RouteEnum;
import com.gallavia.webservices.WebServices;
import com.gallavia.webservices.WebServices.ServiceResultCode;
import com.gallavia.webservices.WebServices.WebServicesCallbacks;

import java.util.ArrayList;

public class EditProfileBaseSearch extends MainFragment implements OnClickListener {

	/**
	 * Keys read from the SaveLocationSearch answer: the result group holds the location, city and
	 * country groups, whose fields are named by the FIELD_ keys.
	 */
	private final static String GROUP_LOCATION = "searchLocation";
	private final static String GROUP_LOCATION_MODEL = "searchLocationModel";
	private final static String GROUP_COUNTRY = "searchLocationCountry";
	private final static String GROUP_RESULT = "result";
	private final static String FIELD_LOCATION_RANGE = "searchLocationRange";
	private final static String FIELD_LOCATION_NAME = "name";
	private final static String FIELD_LOCATION_ID = "id";

	/**
	 * Distance given to the working copy when the user has none yet; the saved search keeps its
	 * null range, so the next save always sends the location.
	 */
	private static final int RANGE_DEFAULT = 55;
	/**
	 * Working copy bound to the pickers; mSavedUserSearch is what onClick compares against and
	 * what checkGoToNextScreen overwrites.
	 */
	private UserSearch mUserSearch;
	private UserSearch mSavedUserSearch;
	EZSlider mSlAge;
	EZTextView mTvAgeValue;
	EZLocationPicker mLocationPicker;
	EZGenderPicker mGenderPicker;
	private View mView;

	/**
	 * A flag is true when its part awaits no answer; they start true so unchanged parts never hold
	 * back checkGoToNextScreen.
	 */
	boolean mAckGender = true;
	boolean mAckAge = true;
	boolean mAckLocation = true;

	private boolean mIsClosable;

	LoadingDialog mLoadingDialog;

	@Override
	public boolean stackFragmentForBack() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.profile_edit_basesearch_layout, container, false);
		Button btnSave = (Button) mView.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(this);

		// Without a saved search there is nothing to edit, so the fragment shows an error and goes
		// back.
		mSavedUserSearch = ConnectedUser.getInstance(getActivity()).getBaseSearch();
		if (mSavedUserSearch != null) {
			mUserSearch = new UserSearch(mSavedUserSearch);

			mLocationPicker = (EZLocationPicker) mView.findViewById(R.id.location_picker);
			mSlAge = (EZSlider) mView.findViewById(R.id.sl_age);
			mTvAgeValue = (EZTextView) mView.findViewById(R.id.tv_age_value);

			createAgePicker();
			createLocationPicker();

			mGenderPicker = (EZGenderPicker) mView.findViewById(R.id.gender_picker);
			mGenderPicker.setSelectedGenders(mUserSearch.getSearchGenders());
		} else {
			toast(R.string.error_unknown);
			getActivity().onBackPressed();
		}
		return mView;
	}

	@Override
	public boolean keepInMemory() {
		return false;
	}

	@Override
	public String getShortCutName() {
		return null;
	}

	@Override
	public String getDisplayTitle(Context context) {
		return context.getString(R.string.profile_search_title_current_user);
	}

	@Override
	public boolean isClosable() {
		return mIsClosable;
	}

	public void setIsClosable(boolean isClosable) {
		mIsClosable = isClosable;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			mLoadingDialog = new LoadingDialog(getActivity());
			mLoadingDialog.show();
			// The picker's genders go into the working copy before the comparison below.
			mUserSearch.setSearchGenders(mGenderPicker.getSelectedGenders());
			// Equal size plus containsAll treats the lists as equal in any order, so picking the
			// same genders in another order sends nothing.
			if (mUserSearch.getSearchGenders(true).size() == mSavedUserSearch.getSearchGenders(true)
					.size()
					&& mUserSearch.getSearchGenders(true).containsAll(
							mSavedUserSearch.getSearchGenders(true))) {
				mAckGender = true;
			} else {
				saveGenders();
			}

			// Equal min and max ages mean no SaveAgeSearch call; for example 25 to 40 against a
			// saved 25 to 40 keeps the flag true.
			if (mUserSearch.getSearchMinAge().equals(mSavedUserSearch.getSearchMinAge())
					&& mUserSearch.getSearchMaxAge().equals(mSavedUserSearch.getSearchMaxAge())) {
				mAckAge = true;
			} else {
				saveAge();
			}

			// Location is sent if a selected city differs from the saved one, the country differs,
			// the saved range is null or the distance differs; getSelectedCountryId must not be
			// null here, as equals is called on it.
			if ((mLocationPicker.getSelectedCityId() != null && !mLocationPicker.getSelectedCityId()
					.equals(mSavedUserSearch.getLocationSearchCityId()))
					|| !mLocationPicker.getSelectedCountryId().equals(
							mSavedUserSearch.getLocationSearchCountryId())
					|| mSavedUserSearch.getRange() == null
					|| !mSavedUserSearch.getRange().equals(mLocationPicker.getSelectedDistance())) {
				saveLocation();
			} else {
				mAckLocation = true;
			}

			// If nothing changed, all flags are still true and this call closes the screen at
			// once; otherwise it does nothing and the web callbacks call it again.
			checkGoToNextScreen();

			break;

		}
	}

	/**
	 * Sets up a two-pin range slider from the working copy; for example a min age of 25 puts the
	 * left pin at 7, and moving that pin to 12 stores an age of 30 in the working copy only.
	 */
	private void createAgePicker() {
		// slider positions 0..81 map to ages 18..99
		mSlAge.setType(SliderType.RANGE);
		mSlAge.setNumValues(82);
		mSlAge.setLeftValue(mUserSearch.getSearchMinAge() - 18);
		mSlAge.setRightValue(mUserSearch.getSearchMaxAge() - 18);

		mSlAge.setListener(new EZSliderListener() {
			@Override
			public void onSliderChanged(SliderPin pinId, int value) {
				int ageValue = value + 18;
				if (pinId == SliderPin.PINLEFT) {
					mUserSearch.setSearchMinAge(ageValue);
				} else if (pinId == SliderPin.PINRIGHT) {
					mUserSearch.setSearchMaxAge(ageValue);
				}
				updateAgeValue();
			}
		});

		updateAgeValue();
	}

	/**
	 * The max age picks the plural form and min and max fill the text; for example 25 and 40
	 * select the form for quantity 40.
	 */
	private void updateAgeValue() {
		mTvAgeValue.setText(getResources().getQuantityString(
				R.plurals.profile_edit_basesearch_age_value, mUserSearch.getSearchMaxAge(),
				mUserSearch.getSearchMinAge(), mUserSearch.getSearchMaxAge()));
	}

	private void createLocationPicker() {
		// The default range must be in place before init so the picker starts with a distance.
		if (mUserSearch.getRange() == null) {
			mUserSearch.setRange(RANGE_DEFAULT);
		}

		mLocationPicker.init((BaseActivity) getActivity(),
				mUserSearch.getLocationSearchCountryId(), mUserSearch.getLocationSearchCityId(),
				mUserSearch.getLocationSearchCityName(), mUserSearch.getRange(), false);
	}

	/**
	 * Sends each selected gender's value as a string; for example values 1 and 2 go out as
	 * genderIds "1" and "2".
	 */
	private void saveGenders() {
		mAckGender = false;
		mUserSearch.setSearchGenders(mGenderPicker.getSelectedGenders());

		ArrayList<Gender> editedGenders = mUserSearch.getSearchGenders();
		EasyMap params = new EasyMap();
		String[] arrGenders = new String[editedGenders.size()];
		for (int iGender = 0; iGender < editedGenders.size(); iGender++) {
			arrGenders[iGender] = "" + editedGenders.get(iGender).getValue();
		}
		params.put("genderIds", arrGenders);

		WebServices.getInstance().callService(getActivity(), RouteEnum.SaveGenderSearch, params,
				new WebServicesCallbacks() {

					@Override
					public void onWebResult(Context context, ServiceResultCode resultCode,
							RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
						// Success sets the flag even when the fragment is detached;
						// checkGoToNextScreen then decides whether anything else happens.
						if (resultCode.isSuccess() && resultJSon.isValid()) {
							mAckGender = true;
							checkGoToNextScreen();
						} else if (isAdded()) {
							if(mLoadingDialog.isShowing()) {
								mLoadingDialog.dismiss();
							}
							WebServices.toastError(getActivity(), resultJSon);
						}
					}
				});
	}

	private void saveAge() {
		mAckAge = false;
		EasyMap params = new EasyMap();
		// The range goes out as one string, min then max, for example "25,40".
		params.put("ageRange", mUserSearch.getSearchMinAge() + "," + mUserSearch.getSearchMaxAge());
		WebServices.getInstance().callService(getActivity(), RouteEnum.SaveAgeSearch, params,
				new WebServicesCallbacks() {

					@Override
					public void onWebResult(Context context, ServiceResultCode resultCode,
							RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
						if (resultCode.isSuccess() && resultJSon.isValid()) {
							mAckAge = true;
							checkGoToNextScreen();
						} else if (isAdded()) {
							if(mLoadingDialog.isShowing()) {
								mLoadingDialog.dismiss();
							}
							WebServices.toastError(getActivity(), resultJSon);
						}
					}
				});
	}

	private void saveLocation() {
		mAckLocation = false;
		EasyMap params = new EasyMap();
		// The working copy takes the picker's country, city and distance; the city id is sent only
		// when one is selected, while the distance is always sent.
		mUserSearch.setLocationSearchCountryId(mLocationPicker.getSelectedCountryId());
		if (mLocationPicker.getSelectedCityId() != null) {
			mUserSearch.setLocationSearchCityId(mLocationPicker.getSelectedCityId());
			params.put("searchLocationId", mUserSearch.getLocationSearchCityId());
		}
		mUserSearch.setRange(mLocationPicker.getSelectedDistance());
		params.put("searchLocationRange", mUserSearch.getRange());
		WebServices.getInstance().callService(getActivity(), RouteEnum.SaveLocationSearch, params,
				new WebServicesCallbacks() {

					@Override
					public void onWebResult(Context context, ServiceResultCode resultCode,
							RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
						if (resultCode.isSuccess() && resultJSon.isValid()) {
							// The server's answer updates the working copy only while the fragment
							// still has an activity.
							if (getActivity() != null) {
								EZJson resultJson = resultJSon.getEZJson(GROUP_RESULT);
								EZJson groupLocation = resultJson.getEZJson(GROUP_LOCATION);
								EZJson groupCity = resultJson.getEZJson(GROUP_LOCATION_MODEL);
								EZJson groupCountry = resultJson.getEZJson(GROUP_COUNTRY);
								Integer range;
								Long id;
								String name;
									
								// Each group is optional; a value replaces the local one only when
								// present, and city or country need both id and name.
								if (groupLocation != null) {
									range = groupLocation.getIntOrNull(FIELD_LOCATION_RANGE);
									
									if (range != null) {
										mUserSearch.setRange(range);
									}
								}
								
								if (groupCity != null) {
									id = groupCity.getLongOrNull(FIELD_LOCATION_ID);
									name = groupCity.getString(FIELD_LOCATION_NAME);
									if (id != null && name != null) {
										mUserSearch.setLocationSearchCityId(id);
										mUserSearch.setLocationSearchCityName(name);
									}
								}
								
								if (groupCountry != null) {
									id = groupCountry.getLongOrNull(FIELD_LOCATION_ID);									
									name = groupCountry.getString(FIELD_LOCATION_NAME);
									if (id != null && name != null) {
										mUserSearch.setLocationSearchCountryId(id);
										mUserSearch.setLocationSearchCountryName(name);
									}
								}
							}
							// The flag is set even when the answer could not be read, so the save
							// still completes.
							mAckLocation = true;
							checkGoToNextScreen();

						} else if (isAdded()) {
							if(mLoadingDialog.isShowing()) {
								mLoadingDialog.dismiss();
							}
							WebServices.toastError(getActivity(), resultJSon);
						}

					}
				});
	}

	/**
	 * Needs an activity and all three acknowledgements; the working copy then goes into the
	 * UserSearch returned by ConnectedUser.getBaseSearch() before the dialog is dismissed and the
	 * screen left.
	 */
	private void checkGoToNextScreen() {
		if (getActivity() != null) {
			if (mAckLocation && mAckAge && mAckGender) {

				UserSearch.copyInto(mUserSearch, mSavedUserSearch);

				// The saved search is updated even when the fragment is detached; only dismissing
				// the dialog and going back require it to be attached.
				if (isAdded()) {
					if(mLoadingDialog.isShowing()) {
						mLoadingDialog.dismiss();
					}
					getActivity().onBackPressed();
				}
			}
		}
	}
}
