/*
 * Screen for editing the connected user's display name, birth date, location and editable criteria
 * groups, sending each changed part to the server when Save is pressed. The caller hands in the
 * criteria groups through setCriteriaGroups before the view is created, and onViewCreated builds
 * the form, fills the fields from ConnectedUser and asks the server which fields may be changed.
 * Field edits set dirty flags, and onClick starts one web request per dirty part. Each successful
 * callback clears its own flag and calls checkAndGoToNextScreen, which leaves the screen only once
 * every flag is false.
 */
package com.gallavia.platform.profile.edit;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.criteria.Criteria;
import com.gallavia.platform.criteria.CriteriaGroup;
import com.gallavia.platform.criteria.CriteriaManager;
import com.gallavia.platform.ui.EZDatePickerFragment;
import com.gallavia.platform.ui.EZDatePickerFragment.EZDatePickerFragmentListener;
import com.gallavia.platform.ui.EZEditTextDeletable;
import com.gallavia.platform.ui.EZLocationPicker;
import com.gallavia.platform.ui.Form;
import com.gallavia.platform.ui.Form.FormListener;
import com.gallavia.platform.ui.Form.FormType;
import com.gallavia.platform.ui.FormSearchText;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route.RouteEnum;
import com.gallavia.webservices.WebServices;
import com.gallavia.webservices.WebServices.ServiceResultCode;
import com.gallavia.webservices.WebServices.WebServicesCallbacks;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class EditProfileInfos extends MainFragment implements FormListener, OnClickListener {
    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------

    private static final String GROUP_LOCATION = "location";
    private static final String GROUP_COUNTRY = "country";
    private static final String GROUP_LOCATION_EXTRA = "locationExtra";

    /**
     * Keys read from the "locationExtra" and "location"/"country" objects in the SaveLocation
     * response.
     */
    private static final String FIELD_LOCATION_EXTRA_LATITUDE = "latitude";
    private static final String FIELD_LOCATION_EXTRA_LONGITUDE = "longitude";
    private static final String FIELD_LOCATION_NAME = "name";
    private static final String FIELD_LOCATION_ID = "id";

    // ------------------------------------------------------------------------
    // Attributes
    // ------------------------------------------------------------------------

    private View mView;

    /**
     * Working copy edited by the form; mSavedCriteriaGroups is the caller's list, updated only
     * after the server accepts the criteria.
     */
    ArrayList<CriteriaGroup> mCriteriaGroups;
    ArrayList<CriteriaGroup> mSavedCriteriaGroups;
    /**
     * Dirty flags: each is set by a user edit and cleared by the matching save callback, and
     * checkAndGoToNextScreen needs all four false.
     */
    boolean mIsCriteriaModified;

    /**
     * Birth date shown and edited here, kept separate from the ConnectedUser value until the
     * server accepts it.
     */
    GregorianCalendar mBirthDate;
    boolean mIsBirthDateModified;

    boolean mIsPseudoModified;
    boolean mIsLocationModified;
    /**
     * City id loaded at start, or null when the user had no country or city; onClick compares the
     * picked city against it.
     */
    Long mUserLocationCityId;

    /**
     * Created on each Save press and shared by every save callback, so whichever callback fails or
     * finishes last dismisses it.
     */
    LoadingDialog mLoadingDialog;

    // ------------------------------------------------------------------------
    // UI Elements
    // ------------------------------------------------------------------------

    ViewGroup vgPseudoWrapper;
    EZEditTextDeletable etPseudo;

    ViewGroup vgBirthDateWrapper;
    EZLocationPicker mLocationPicker;

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.profile_edit_infos_layout, container, false);

        return mView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Without groups from setCriteriaGroups the screen is not built and only an error toast is
        // shown.
        if (mCriteriaGroups != null) {
            // Save
            Button saveButton = (Button) view.findViewById(R.id.btn_save);
            saveButton.setOnClickListener(this);

            // Pseudo
            vgPseudoWrapper = (ViewGroup) view.findViewById(R.id.vg_pseudo_wrapper);
            vgBirthDateWrapper = (ViewGroup) view.findViewById(R.id.vg_birthdate_wrapper);
            etPseudo = (EZEditTextDeletable) view.findViewById(R.id.et_pseudo);
            // The current name is set before the watcher is attached, so filling the field does
            // not mark the pseudo as modified.
            etPseudo.getEditText().setText(ConnectedUser.getInstance(getActivity()).getPseudo());
            etPseudo.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                }

                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count,
                        final int after) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Any change counts, even typing the name back to its first value, so Save
                    // then still sends it.
                    mIsPseudoModified = true;
                }
            });

            // Date
            View dateView = view.findViewById(R.id.tv_birthdate_placeholder);
            dateView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    displayDatePicker();
                }
            });
            GregorianCalendar savedBirthDate = ConnectedUser.getInstance(getActivity()).getBirthDate();
            // Copies only year, month and day into a new calendar, so the time of day is dropped
            // and picker edits leave the ConnectedUser calendar unchanged until the save succeeds.
            mBirthDate = new GregorianCalendar(savedBirthDate.get(GregorianCalendar.YEAR), savedBirthDate.get(
                    GregorianCalendar.MONTH), savedBirthDate.get(GregorianCalendar.DAY_OF_MONTH));

            // Location
            mLocationPicker = (EZLocationPicker) view.findViewById(R.id.location_picker);

            Long countryId = null;
            String locationName = null;
            // The picker gets a preset only when the user has both a country and a city; otherwise
            // all three values stay null and mUserLocationCityId stays null.
            if (ConnectedUser.getInstance(getActivity()).getCountryId() != null
                    && ConnectedUser.getInstance(getActivity()).getLocationId() != null) {
                countryId = ConnectedUser.getInstance(getActivity()).getCountryId();

                mUserLocationCityId = ConnectedUser.getInstance(getActivity()).getLocationId();
                locationName = ConnectedUser.getInstance(getActivity()).getLocationName();
            }

            mLocationPicker.init((BaseActivity) getActivity(), countryId, mUserLocationCityId, locationName, null,
                    false);

            // The form must be inflated before loadEditPossibilities so the wrappers exist when
            // the server reply arrives.
            createForm(mCriteriaGroups);
            updateDateDisplay();
            loadEditPossibilities();
        } else if (isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show();
        }
        super.onViewCreated(view, savedInstanceState);
    }

    // ------------------------------------------------------------------------
    // Own Methods
    // ------------------------------------------------------------------------

    /**
     * Set Criterias Shared groups.
     */
    public void setCriteriaGroups(final ArrayList<CriteriaGroup> groups) {
        // Save the groups (so we can update it after saving) and create copies (so we can restore if user don't save)
        mSavedCriteriaGroups = groups;
        // The duplicate is what the form edits; if the user leaves without saving, the caller's
        // groups stay as they were.
        mCriteriaGroups = CriteriaManager.duplicateCriteriaGroups(groups);
    }

    // ------------------------------------------------------------------------
    // Implements MainFragment
    // ------------------------------------------------------------------------

    @Override
    public boolean stackFragmentForBack() {
        return true;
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
    public String getDisplayTitle(final Context context) {
        return context.getString(R.string.profile_edit_infos_title);
    }

    // ------------------------------------------------------------------------
    // Implements FormListener
    // ------------------------------------------------------------------------

    @Override
    public void onCriteriaValueChanged(final Criteria criteria) {
        mIsCriteriaModified = true;
    }

    @Override
    public void onGroupInflated(final CriteriaGroup group, final ViewGroup viewGroup) {
        // Nothing to do
    }

    @Override
    public void onCriteriaInflated(final Criteria criteria) {
        // Nothing to do
    }

    @Override
    public void onSearchTextInflated(final FormSearchText component) {
        // Nothing to do
    }

    @Override
    public void onSearchTextTyping(final FormSearchText searchView, final Criteria criteria, final String query) {
        // Nothing to do
    }

    @Override
    public void onCriteriaButtonClicked(final Criteria criteria) {
        // Nothing to do
    }

    @Override
    public void onCriteriaDeleteButtonClicked(final Criteria criteria) {
        // Nothing to do
    }

    // ------------------------------------------------------------------------
    // Private Methods
    // ------------------------------------------------------------------------

    private void loadEditPossibilities() {
        // Asks the server which fields may be edited; the name and birth date rows are hidden when
        // the reply flags are false. If the request fails or the fragment is detached, an error
        // toast is shown instead.
        WebServices.getInstance().callService(getActivity(), RouteEnum.EditGeneral, null,
                new WebServicesCallbacks() {
                    @Override
                    public void onWebResult(final Context context, final ServiceResultCode resultCode,
                            final RouteEnum route, final CallerExtras callerExtras, final EZJson resultJSon) {
                        if (isAdded() && resultCode.isSuccess() && resultJSon.isValid()) {
                            vgPseudoWrapper.setVisibility(resultJSon.getBoolean("canChangeDisplayName") ? View.VISIBLE
                                    : View.GONE);
                            vgBirthDateWrapper.setVisibility(resultJSon.getBoolean("canChangeBornDate") ? View.VISIBLE
                                    : View.GONE);
                        } else {
                            WebServices.toastError(getActivity(), resultJSon);
                        }
                    }
                });
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.btn_save) {
            mLoadingDialog = new LoadingDialog(getActivity());
            mLoadingDialog.show();
            // Criteria, name and birth date flags are already known here; the location is checked
            // below because it is compared rather than flagged.
            boolean requestStarted = mIsCriteriaModified || mIsPseudoModified || mIsBirthDateModified;

            // All needed saves run at once, and their callbacks may finish in any order.
            if (mIsCriteriaModified) {
                saveCriterias();
            }

            if (mIsPseudoModified) {
                savePseudo();
            }

            if (mIsBirthDateModified) {
                saveBirthDate();
            }

            // The location counts as changed when a city is picked and either no city was loaded at
            // start or their ids differ.
            if (mLocationPicker.getSelectedCityId() != null && (mUserLocationCityId == null
                    || mLocationPicker.getSelectedCityId().longValue() != mUserLocationCityId.longValue())) {
                // Set before saveLocation so no callback that finishes early sees all flags false
                // and leaves the screen while the location save is still running.
                mIsLocationModified = true;
                requestStarted = true;
                saveLocation();
            }

            // Nothing changed: close the dialog and leave at once, since no callback will do it.
            if (!requestStarted) {
                mLoadingDialog.dismiss();
                getActivity().onBackPressed();
            }
        }
    }

    private void createForm(final ArrayList<CriteriaGroup> groups) {
        // Create Form
        Form form = new Form(getActivity(), null);
        // EditableOnly is passed to the form, which uses this fragment as its listener so criteria
        // changes reach onCriteriaValueChanged.
        form.inflateForm(this, groups, FormType.EditableOnly);

        // Add Form
        LinearLayout groupsView = (LinearLayout) mView.findViewById(R.id.ll_groups_wrapper);
        groupsView.addView(form);

        // Reset dirty flag
        mIsCriteriaModified = false;
    }

    private void copyGroupsIntoSaved() {
        // Pairs groups by index, so the working copy must have the same number and order of groups
        // as the saved list; only each group's criteria list is copied across.
        for (int iGroup = 0; iGroup < mCriteriaGroups.size(); iGroup++) {
            CriteriaGroup modifiedGroup = mCriteriaGroups.get(iGroup);
            CriteriaGroup savedGroup = mSavedCriteriaGroups.get(iGroup);
            savedGroup.setCriterias(modifiedGroup.getCriterias());
        }
    }

    private void displayDatePicker() {
        EZDatePickerFragment datePicker = new EZDatePickerFragment();
        datePicker.setDate(mBirthDate);
        datePicker.show(getChildFragmentManager(), "datePicker");
        datePicker.setListener(new EZDatePickerFragmentListener() {
            @Override
            public void onDateChanged(final GregorianCalendar date) {
                // Latest birth date allowed: now minus 18 years. For example, if now is year 30 of
                // some calendar, a date in year 13 that falls after today's month and day is after
                // maxDate and is rejected.
                GregorianCalendar maxDate = new GregorianCalendar();
                maxDate.add(GregorianCalendar.YEAR, -18);

                // A rejected date leaves mBirthDate and the dirty flag unchanged, so the shown
                // date keeps its old value.
                if (date.after(maxDate)) {
                    Toast.makeText(getActivity(), R.string.profile_edit_infos_birthdate_minor, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Copies the instant into the existing calendar rather than replacing the
                    // object, so later pickers start from the chosen date.
                    mBirthDate.setTimeInMillis(date.getTimeInMillis());
                    mIsBirthDateModified = true;
                    updateDateDisplay();
                }
            }
        });
    }

    private void updateDateDisplay() {
        TextView dateView = (TextView) mView.findViewById(R.id.tv_birthdate_placeholder);
        // Long locale date style, built from the calendar's millisecond time.
        DateFormat dateformat = DateFormat.getDateInstance(DateFormat.LONG);
        Date date = new Date(mBirthDate.getTimeInMillis());
        String result = dateformat.format(date);
        dateView.setText(result);
    }

    private void savePseudo() {
        EasyMap params = new EasyMap();
        // Sends the text of the field as it is when Save is pressed.
        params.put("displayname", etPseudo.getText());

        WebServices.getInstance().callService(getActivity(), RouteEnum.UpdateDisplayName, params,
                new WebServicesCallbacks() {
                    @Override
                    public void onWebResult(final Context context, final ServiceResultCode resultCode,
                            final RouteEnum route, final CallerExtras callerExtras, final EZJson resultJSon) {
                        // The request must succeed and the server must report "usernameUpdated";
                        // otherwise this is treated as a failure.
                        if (resultCode.isSuccess() && resultJSon.isValid() && resultJSon.getBoolean("usernameUpdated")) {
                            ConnectedUser connectedUser = ConnectedUser.getInstance(getActivity());
                            connectedUser.setPseudo(etPseudo.getText());
                            // The new name is stored in ConnectedUser and written to preferences
                            // even if the fragment is detached; only the flag and navigation need
                            // the fragment.
                            connectedUser.updateUserPrefs(getActivity(), connectedUser);

                            if (isAdded()) {
                                mIsPseudoModified = false;
                                checkAndGoToNextScreen();
                            }
                        } else {
                            if (isAdded()) {
                                String message = resultJSon.getMessage(getActivity(), false);
                                // Falls back to a local error string when the server reply has no
                                // message.
                                if (message == null) {
                                    message = getString(R.string.profile_edit_infos_pseudo_error);
                                }
                                // On failure the flag stays set, so pressing Save again sends the
                                // name again together with any other part still unsaved.
                                if (mLoadingDialog != null) {
                                    mLoadingDialog.dismiss();
                                }
                                toast(message);
                            }
                        }
                    }
                });
    }

    private void saveBirthDate() {
        EasyMap params = new EasyMap();
        params.put("borndate-day", mBirthDate.get(GregorianCalendar.DAY_OF_MONTH));
        // Calendar months start at 0, so 1 is added: March is month 2 here and is sent as 3.
        params.put("borndate-month", mBirthDate.get(GregorianCalendar.MONTH) + 1);
        params.put("borndate-year", mBirthDate.get(GregorianCalendar.YEAR));

        WebServices.getInstance().callService(getActivity(), RouteEnum.UpdateBirthday, params,
                new WebServicesCallbacks() {
                    @Override
                    public void onWebResult(final Context context, final ServiceResultCode resultCode,
                            final RouteEnum route, final CallerExtras callerExtras, final EZJson resultJSon) {
                        if (resultCode.isSuccess() && resultJSon.isValid()) {
                            // Stores this fragment's calendar object in ConnectedUser.
                            ConnectedUser.getInstance(getActivity()).setBirthDate(mBirthDate);

                            if (isAdded()) {
                                mIsBirthDateModified = false;
                                checkAndGoToNextScreen();
                            }
                        } else {
                            if (isAdded()) {
                                String message = resultJSon.getMessage(getActivity(), false);
                                if (message == null) {
                                    message = getString(R.string.profile_edit_infos_birthdate_error);
                                }
                                if (mLoadingDialog != null) {
                                    mLoadingDialog.dismiss();
                                }
                                toast(message);
                            }
                        }
                    }
                });
    }

    private void saveCriterias() {
        // All criteria groups of the working copy are turned into request parameters.
        EasyMap params = CriteriaManager.createWebServicesParams(mCriteriaGroups, false);
        WebServices.getInstance().callService(getActivity(), RouteEnum.SaveCriterias, params,
                new WebServicesCallbacks() {
                    @Override
                    public void onWebResult(final Context context, final ServiceResultCode resultCode,
                            final RouteEnum route, final CallerExtras callerExtras, final EZJson resultJSon) {
                        if (resultCode.isSuccess() && resultJSon.isValid()) {
                            // The accepted criteria are copied into the caller's groups before the
                            // isAdded check, so the caller sees them even if this fragment is
                            // gone.
                            copyGroupsIntoSaved();

                            if (isAdded()) {
                                mIsCriteriaModified = false;
                                checkAndGoToNextScreen();
                            }
                        } else {
                            if (isAdded()) {
                                if (mLoadingDialog != null) {
                                    mLoadingDialog.dismiss();
                                }
                                toast(resultJSon.getMessage(getActivity(), true));
                            }
                        }
                    }
                });
    }

    private void saveLocation() {
        EasyMap params = new EasyMap();
        // Sends only the picked city id; the server reply carries the resolved city, country and
        // coordinates.
        params.put("locationId", mLocationPicker.getSelectedCityId());

        WebServices.getInstance().callService(getActivity(), RouteEnum.SaveLocation, params,
                new WebServicesCallbacks() {
                    @Override
                    public void onWebResult(final Context context, final ServiceResultCode resultCode,
                            final RouteEnum route, final CallerExtras callerExtras, final EZJson resultJSon) {
                        // getActivity() is checked instead of isAdded because the reply is written
                        // into ConnectedUser, which needs only a context.
                        if (resultCode.isSuccess() && resultJSon.isValid() && getActivity() != null) {
                            User user = ConnectedUser.getInstance(getActivity());

                            EZJson groupCity = resultJSon.getEZJson("location");
                            EZJson groupCountry = resultJSon.getEZJson("country");
                            EZJson groupExtras = resultJSon.getEZJson("locationExtra");

                            if (groupCity != null) {
                                Long id = groupCity.getLongOrNull(FIELD_LOCATION_ID);
                                String name = groupCity.getString(FIELD_LOCATION_NAME);

                                // Each part of the user's location is updated only when both its
                                // id and name are present; a partial object is ignored.
                                if (id != null && name != null) {
                                    user.setLocationId(id);
                                    user.setLocationName(name);
                                }
                            }

                            if (groupCountry != null) {
                                Long id = groupCountry.getLongOrNull(FIELD_LOCATION_ID);
                                String name = groupCountry.getString(FIELD_LOCATION_NAME);

                                if (id != null && name != null) {
                                    user.setCountryId(id);
                                    user.setCountryName(name);
                                }
                            }

                            if (groupExtras != null) {
                                Double longitude = groupExtras.getDoubleOrNull(FIELD_LOCATION_EXTRA_LONGITUDE);
                                Double latitude = groupExtras.getDoubleOrNull(FIELD_LOCATION_EXTRA_LATITUDE);

                                if (longitude != null && latitude != null) {
                                    // The Location's provider name is built from the user id; only
                                    // latitude and longitude are set.
                                    Location location = new Location("User-" + user.getUserId());
                                    location.setLatitude(latitude);
                                    location.setLongitude(longitude);
                                    user.setLocation(location, false);
                                }
                            }

                            // Cleared whenever the save succeeded with an activity, even when the
                            // fragment is no longer added, unlike the other flags.
                            mIsLocationModified = false;

                            if (isAdded()) {
                                checkAndGoToNextScreen();
                            }
                        } else {
                            if (isAdded()) {
                                if (mLoadingDialog != null) {
                                    mLoadingDialog.dismiss();
                                }
                                toast(resultJSon.getMessage(getActivity(), true));
                            }
                        }
                    }
                });
    }

    /**
     * Called by each successful save callback; it does nothing until the last of the four flags is
     * cleared. Whichever request finishes last therefore dismisses the dialog and goes back to the
     * previous screen.
     */
    public void checkAndGoToNextScreen() {
        if (!mIsBirthDateModified && !mIsCriteriaModified && !mIsPseudoModified && !mIsLocationModified) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            // We have everything saved, go back to previous screen
            getActivity().onBackPressed();
        }
    }
}
