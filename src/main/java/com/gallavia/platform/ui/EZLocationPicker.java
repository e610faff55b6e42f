/*
 * A compound form that picks a country, a city and a distance, and it builds its child views only
 * when init is called. In manual use the country comes from a spinner filled from an embedded JSON
 * resource, and city suggestions come from the CityCompletion web service as the user types.
 * Checking the device-location box switches to a flow that reads the device position, asks
 * LocateCoordinate for the matching country and city, and writes them back into the form. mMode,
 * which starts at INIT, decides whether a city set in code also updates the visible text and
 * whether a country change clears the city. The getters read mSelectedCountry, mSelectedCity and
 * the slider, so they need init first.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.location.UserLocation;
import com.gallavia.platform.prefs.EmbeddedTools;
import com.gallavia.platform.tools.PermissionTools;
import com.gallavia.platform.ui.EZAutoCompleteAdapter.AutoCompleteItem;
import com.gallavia.platform.ui.EZSlider.SliderPin;
import com.gallavia.platform.ui.EZSpinner.SpinnerItem;
import com.gallavia.platform.ui.EZSpinner.TitleComparator;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.Route.RouteEnum;
import com.gallavia.webservices.WebServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZLocationPicker extends EZLinearLayout {
    private static final String TAG = EZLocationPicker.class.getSimpleName();

    /**
     * Also drives the text watcher: a server lookup fires when the text grows from below this
     * length to at least this length.
     */
    private static final int CITY_AUTOCOMPLETE_THRESHOLD = 2;
    /**
     * The slider stores an offset from DISTANCE_MIN, so offset 0 shows 10 and offset 90 shows 100.
     */
    private static final int DISTANCE_MIN = 10;
    private static final int DISTANCE_MAX = 100;

    /**
     * Key names read from the LocateCoordinate response: a "country" group and a "city" group,
     * each with an "id" and a "name".
     */
    private static final String FIELD_LOCATE_COORD_ID = "id";
    private static final String FIELD_LOCATE_COORD_NAME = "name";
    private static final String GROUP_LOCATE_COORD_COUNTRY = "country";
    private static final String GROUP_LOCATE_COORD_CITY = "city";

    /**
     * Used by loadCountries as the last fallback selection when no default id or locale match is
     * found.
     */
    public static final int COUNTRY_ID_FRANCE = 78;

    /**
     * Needed for the permission request in loadDeviceLocation, which does nothing while this is
     * null.
     */
    private BaseActivity mActivity;

    /**
     * Child views are found in init after inflation and stay null until init runs.
     */
    EZCheckBox cbLocationDevice;
    EZSpinner spCountry;
    AutoCompleteTextView autoTvCity;
    ProgressBar pbAutoCompleteCityLoading;
    ViewGroup vgDistanceWrapper;
    EZTextView tvDistanceValue;
    EZSlider slDistance;

    /**
     * These back the id getters. mSelectedCity changes only through a suggestion click,
     * setSelectedCityManualy or a manual country change, so typed text alone does not change it.
     */
    private SpinnerItem mSelectedCountry;
    private EZAutoCompleteAdapter.AutoCompleteItem mSelectedCity;

    /**
     * Checked by the city suggestion callback so that a response arriving after detach does not
     * touch the views.
     */
    private boolean mIsAttached;
    /**
     * Starts at INIT, switches to MANUAL on the first country selection, and after that follows
     * the checkbox between MANUAL and DEVICE.
     */
    private Mode mMode = Mode.INIT;

    private enum Mode {
        INIT,
        MANUAL,
        DEVICE
    }

    public EZLocationPicker(Context context) {
        super(context);
    }

    public EZLocationPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With no default country or city, loadCountries falls back to the locale country or to
     * COUNTRY_ID_FRANCE.
     */
    public void init(@NonNull BaseActivity activity, Integer distance) {
        this.init(activity, null, null, null, distance, false);
    }

    public void init(@NonNull BaseActivity activity, Integer distance, boolean showAsterisk) {
        this.init(activity, null, null, null, distance, showAsterisk);
    }

    /**
     * The layout is inflated with this view as its parent, so every findViewById below depends on
     * that inflation happening first.
     */
    public void init(@NonNull BaseActivity activity, Long defaultCountryId, Long defaultCityId, String defaultCityName, Integer distance, boolean showAsterisk) {
        mActivity = activity;

        EZLocationPicker.this.inflate(getContext(), R.layout.location_picker_layout, this);

        if (showAsterisk) {
            //Add asterisk to labels:
            TextView tvCoutryLabel = (TextView) findViewById(R.id.tv_location_country_label);
            TextView tvCityLabel = (TextView) findViewById(R.id.tv_location_city_label);
            tvCoutryLabel.setText(tvCoutryLabel.getText() + " *");
            tvCityLabel.setText(tvCityLabel.getText() + " *");
        }

        cbLocationDevice = (EZCheckBox) findViewById(R.id.cb_location_device);
        // Toggling the box is the only user path into DEVICE mode, and unchecking it returns to
        // MANUAL.
        cbLocationDevice.setListener(new EZCheckBox.EZCheckBoxListener() {
            @Override
            public void onCheckChanged(boolean isChecked) {
                EZLocationPicker.this.changeMode(isChecked ? Mode.DEVICE : Mode.MANUAL);
            }
        });

        spCountry = (EZSpinner) findViewById(R.id.sp_location_country);

        autoTvCity = (AutoCompleteTextView) EZLocationPicker.this.findViewById(R.id.et_location_city);
        // The dropdown's local filtering starts at the same length as the server lookup trigger.
        autoTvCity.setThreshold(CITY_AUTOCOMPLETE_THRESHOLD);
        autoTvCity.addTextChangedListener(new TextWatcher() {
            // Holds the previous text so the watcher can tell when the length crosses the
            // threshold.
            String lastText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Deleting below the threshold clears suggestions. Growing from under the
                // threshold to 2 or more characters fetches once. For example, "p" to "pa"
                // fetches, "pa" to "par" filters locally, and "pa" back to "p" resets.
                if (lastText.length() > s.length() && s.length() < CITY_AUTOCOMPLETE_THRESHOLD) {
                    if (autoTvCity.getAdapter() != null) {
                        ((EZAutoCompleteAdapter) autoTvCity.getAdapter()).reset();
                    }
                } else if (lastText.length() < CITY_AUTOCOMPLETE_THRESHOLD && s.length() >= CITY_AUTOCOMPLETE_THRESHOLD) {
                    EZLocationPicker.this.loadAutoCompleteCities();
                }
                // Stored after the checks so that the next change compares against this one.
                lastText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Takes the item from the adapter at the clicked position, because the click arguments
        // carry only the position.
        autoTvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (autoTvCity.getAdapter() != null) {
                    mSelectedCity = (EZAutoCompleteAdapter.AutoCompleteItem) autoTvCity.getAdapter().getItem(position);
                }
            }
        });
        // Reopens the existing suggestions on a tap, but only when there are items and the popup
        // is closed.
        autoTvCity.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoTvCity.getAdapter() != null && autoTvCity.getAdapter().getCount() > 0 && !autoTvCity.isPopupShowing()) {
                    autoTvCity.showDropDown();
                }
            }
        });
        pbAutoCompleteCityLoading = (ProgressBar) EZLocationPicker.this.findViewById(R.id.pb_city_autocomplete_loading);
        // Hidden at start and shown only while a city or location request is running.
        pbAutoCompleteCityLoading.setVisibility(View.GONE);

        vgDistanceWrapper = (ViewGroup) EZLocationPicker.this.findViewById(R.id.vg_distance_wrapper);
        tvDistanceValue = (EZTextView) findViewById(R.id.tv_distance_value);
        slDistance = (EZSlider) findViewById(R.id.sl_distance);

        // Null hides the distance row but still sets the slider. For example, null or 5 gives 55
        // and slider offset 45, while 30 gives 30 and offset 20.
        vgDistanceWrapper.setVisibility(distance != null ? View.VISIBLE : View.GONE);
        final int defaultDistance = (distance != null && distance >= DISTANCE_MIN) ? distance : 55;
        this.tvDistanceValue.setText(defaultDistance + " " + getResources().getString(R.string.distance_unit));
        // 100 - 10 + 1 = 91 positions, one for each whole value from 10 to 100.
        slDistance.setNumValues(DISTANCE_MAX - DISTANCE_MIN + 1);
        slDistance.setLeftValue(defaultDistance - DISTANCE_MIN);
        slDistance.setListener(new EZSlider.EZSliderListener() {
            @Override
            public void onSliderChanged(SliderPin pin, int value) {
                // Converts the slider offset back into the shown value, for example offset 45
                // shows 55.
                EZLocationPicker.this.tvDistanceValue.setText((value + DISTANCE_MIN) + " " + EZLocationPicker.this.getResources().getString(R.string.distance_unit));
            }
        });

        // In the layout editor preview, reading the embedded resource and the default city is
        // skipped.
        if (!this.isInEditMode()) {
            this.loadCountries(defaultCountryId);
            // Both an id and a name are required. Since mMode is still INIT here, the city name is
            // also written into the text field.
            if (defaultCityId != null && defaultCityName != null) {
                setSelectedCityManualy(new EZAutoCompleteAdapter.AutoCompleteItem(defaultCityId.intValue(), defaultCityName));
            }
        }
    }

    /**
     * Null until a country has been chosen, including when loadCountries found no fallback.
     */
    public Long getSelectedCountryId() {
        return (mSelectedCountry != null ? Long.valueOf(mSelectedCountry.getId()) : null);
    }

    public Long getSelectedCityId() {
        return (mSelectedCity != null ? Long.valueOf(mSelectedCity.getId()) : null);
    }

    /**
     * Returns the raw field text, which can differ from the city behind getSelectedCityId after
     * free typing.
     */
    public String getSelectedCityName() {
        return this.autoTvCity.getText().toString();
    }

    /**
     * Adds DISTANCE_MIN back to the slider offset, so offset 45 returns 55.
     */
    public int getSelectedDistance() {
        return this.slDistance.getLeftValue() + DISTANCE_MIN;
    }

    @Override
    protected void onAttachedToWindow() {
        mIsAttached = true;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        mIsAttached = false;
        super.onDetachedFromWindow();
    }

    /**
     * MANUAL enables the inputs and clears the text, and the text watcher sees that clear as a
     * shrink below the threshold. DEVICE disables the inputs and starts the location lookup. INIT
     * only stores the mode.
     */
    private void changeMode(Mode newMode) {
        mMode = newMode;
        switch (mMode) {
            case INIT:
                break;
            case MANUAL:
                cbLocationDevice.setChecked(false);
                spCountry.setEnabled(true);
                autoTvCity.setEnabled(true);
                autoTvCity.setText("");
                if (this.autoTvCity.getAdapter() != null) {
                    ((EZAutoCompleteAdapter) EZLocationPicker.this.autoTvCity.getAdapter()).reset();
                }
                break;
            case DEVICE:
                cbLocationDevice.setChecked(true);
                spCountry.setEnabled(false);
                autoTvCity.setEnabled(false);
                loadDeviceLocation();
                break;
        }
    }

    /**
     * Entries that lack a "name" or "iso" are skipped. The selection priority is the default id,
     * then an iso code equal to the locale country, then COUNTRY_ID_FRANCE. If several entries
     * match the locale, the last one iterated wins. If none of the three is found, the country
     * stays null.
     */
    private void loadCountries(Long defaultCountryId) {
        final ArrayList<SpinnerItem> countrySpinnerItems = new ArrayList<SpinnerItem>();
        String countries = EmbeddedTools.readEmbeddedResource(getContext(), EmbeddedTools.EmbeddedResource.COUNTRIES);
        JSONObject json = EZJson.createFromString(countries);
        SpinnerItem france = null;
        SpinnerItem userLocal = null;
        SpinnerItem defaultItem = null;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            final JSONObject value = EZJson.getJSONObject(json, key);
            String title = EZJson.getString(value, "name");
            String isoCode = EZJson.getString(value, "iso");
            if (title != null && isoCode != null) {
                // The JSON keys must be numeric strings because they become the item ids.
                long id = Long.parseLong(key);
                SpinnerItem spinnerItem = new SpinnerItem((int) id, title);
                countrySpinnerItems.add(spinnerItem);

                if (defaultCountryId != null && id == defaultCountryId) {
                    defaultItem = spinnerItem;
                }
                if (isoCode.equalsIgnoreCase(Locale.getDefault().getCountry())) {
                    userLocal = spinnerItem;
                }
                if (id == COUNTRY_ID_FRANCE) {
                    france = spinnerItem;
                }
            }
        }
        // Sorting happens after the matches are found, and those matches are references to items
        // in the list, so they stay valid.
        Collections.sort(countrySpinnerItems, new TitleComparator());
        if (defaultItem != null) {
            mSelectedCountry = defaultItem;
        } else if (userLocal != null) {
            mSelectedCountry = userLocal;
        } else {
            mSelectedCountry = france;
        }
        spCountry.setList(countrySpinnerItems, mSelectedCountry);
        // onCountrySelected runs before the INIT to MANUAL switch, so the first selection in INIT
        // keeps any city already set, and only later manual selections clear it.
        spCountry.setListener(new EZSpinner.EZSpinnerListener() {
            @Override
            public void onItemSelected(SpinnerItem item) {
                mSelectedCountry = item;
                EZLocationPicker.this.onCountrySelected();

                if (mMode == Mode.INIT) {
                    mMode = Mode.MANUAL;
                }
            }
        });
    }

    private void onCountrySelected() {
        if (mMode == Mode.MANUAL) {
            mSelectedCity = null;
            autoTvCity.setText("");
        }
    }

    /**
     * The search key is lower-cased and captured at request time so that the response can be
     * checked against newer typing. The country id comes from the spinner's current item rather
     * than from mSelectedCountry.
     */
    private void loadAutoCompleteCities() {
        //Update suggestions:
        final String citySearchKey = EZLocationPicker.this.autoTvCity.getText().toString().toLowerCase();
        SpinnerItem selectedCountry = (SpinnerItem) EZLocationPicker.this.spCountry.getSelectedItem();
        int countryId = selectedCountry.getId();

        pbAutoCompleteCityLoading.setVisibility(View.VISIBLE);

        EasyMap params = new EasyMap();
        params.put("countryId", countryId);
        params.put("restrictedName", citySearchKey);

        WebServices.getInstance().callService(getContext(),
                Route.RouteEnum.CityCompletion,
                params,
                new WebServices.WebServicesCallbacks() {
                    @Override
                    public void onWebResult(Context context,
                                            WebServices.ServiceResultCode resultCode,
                                            RouteEnum route,
                                            CallerExtras callerExtras,
                                            EZJson resultJSon) {
                        // When the view is detached, the whole result is ignored, including hiding
                        // the progress bar.
                        if (mIsAttached) {
                            EZLocationPicker.this.pbAutoCompleteCityLoading.setVisibility(View.GONE);

                            if (resultCode.isSuccess() && resultJSon.isValid()) {
                                JSONArray array = EZJson.getJSONArray(resultJSon, "array");
                                if (array != null) {
                                    ArrayList<AutoCompleteItem> results = new ArrayList<AutoCompleteItem>();
                                    for (int i = 0; i < array.length(); i++) {
                                        final JSONObject city = EZJson.getJSONObject(array, i);
                                        final String cityName = EZJson.getString(city, "value");
                                        // Cities without an id get -1 from the default value and
                                        // are dropped.
                                        final int cityId = EZJson.getIntValue(city, "id", -1);
                                        if (cityId != -1) {
                                            results.add(new AutoCompleteItem(cityId, cityName));
                                        }
                                    }

                                    // A stale response is dropped unless the current text still
                                    // starts with the key searched. For example, "pa" results
                                    // apply while the text reads "par", but not after it becomes
                                    // "lo".
                                    String searchText = EZLocationPicker.this.autoTvCity.getText().toString().toLowerCase();
                                    if (searchText.startsWith(citySearchKey)) {
                                        EZAutoCompleteAdapter adapter = (EZAutoCompleteAdapter) autoTvCity.getAdapter();
                                        // The first result set creates the adapter and opens the
                                        // dropdown, and later sets replace the adapter's values
                                        // instead.
                                        if (adapter == null) {
                                            adapter = new EZAutoCompleteAdapter(context, results);
                                            autoTvCity.setAdapter(adapter);
                                            adapter.notifyDataSetChanged();
                                            if (!autoTvCity.isPopupShowing()) {
                                                autoTvCity.showDropDown();
                                            }
                                        } else {
                                            adapter.setNewValues(results);
                                        }

                                        // Typing that continued while the request ran, such as
                                        // "pa" to "par", is filtered locally against the new
                                        // results.
                                        if (autoTvCity.getText().toString().length() > citySearchKey.length()) {
                                            adapter.getFilter().filter(autoTvCity.getText().toString());
                                        }
                                    }
                                }
                            } else {
                                // On failure the server's message is shown as a toast, and the
                                // current suggestions stay as they are.
                                final String message = resultJSon.getMessage(EZLocationPicker.this.getContext(), true);
                                EZLocationPicker.this.toast(message);
                            }
                        }
                    }
                }
        );
    }

    private void loadDeviceLocation() {
        // Continues only when mActivity is set and the permission call returns false. When the
        // call returns true, the listener later restarts this method or falls back to MANUAL.
        if (mActivity != null && !UserLocation.handleLocationPermissionRequest(mActivity, getContext().getString(R.string.permission_location_explanation_location_picker), new PermissionTools.PermissionRequestListener() {
            @Override
            public void onPermissionGranted() {
                Log.d(TAG, "Location permission granted, restart the process");
                EZLocationPicker.this.loadDeviceLocation();
            }

            @Override
            public void onPermissionDenied() {
                Log.d(TAG, "Location permission denied, going back to manual mode");
                changeMode(Mode.MANUAL);
            }
        })) {
            // With no location, the dialog offers a retry that reruns this method, while cancel or
            // the params button returns to MANUAL.
            Location userLocation = UserLocation.getBestLocation(getContext());
            if (userLocation == null) {
                UserLocation.showNoLocationDialog(getContext(), new UserLocation.NoLocationDialogListener() {
                    @Override
                    public void onRetryClicked() {
                        EZLocationPicker.this.loadDeviceLocation();
                    }

                    @Override
                    public void onCancelClicked() {
                        changeMode(Mode.MANUAL);
                    }

                    @Override
                    public void onParamsClicked() {
                        changeMode(Mode.MANUAL);
                    }

                    @Override
                    public void onParamsResult() {

                    }

                    @Override
                    public void onDismiss() {

                    }
                });
            } else {
                pbAutoCompleteCityLoading.setVisibility(View.VISIBLE);

                // getAccuracy is in meters, so a fix of 1000 m or worse shows a warning but the
                // lookup still goes ahead.
                if (userLocation.getAccuracy() >= 1000.0F) {
                    UserLocation.showAccuracyDialog(getContext());
                }

                EasyMap params = new EasyMap();
                params.put("lat", userLocation.getLatitude());
                params.put("lon", userLocation.getLongitude());

                WebServices.getInstance().callService(getContext(),
                        Route.RouteEnum.LocateCoordinate,
                        params,
                        new WebServices.WebServicesCallbacks() {
                            @Override
                            public void onWebResult(final Context context,
                                                    WebServices.ServiceResultCode resultCode,
                                                    RouteEnum route,
                                                    CallerExtras callerExtras,
                                                    EZJson resultJSon) {
                                EZLocationPicker.this.pbAutoCompleteCityLoading.setVisibility(View.GONE);

                                // Success needs a valid response with both groups and all four
                                // values. Any missing piece reverts to MANUAL and shows a toast.
                                boolean success = true;
                                if (resultCode.isSuccess() && resultJSon.isValid()) {
                                    EZJson groupCountry = resultJSon.getEZJson(GROUP_LOCATE_COORD_COUNTRY);
                                    EZJson groupCity = resultJSon.getEZJson(GROUP_LOCATE_COORD_CITY);
                                    if (groupCountry != null && groupCity != null) {
                                        Integer countryId = groupCountry.getIntOrNull(FIELD_LOCATE_COORD_ID);
                                        String countryName = groupCountry.getString(FIELD_LOCATE_COORD_NAME);

                                        Integer cityId = groupCity.getIntOrNull(FIELD_LOCATE_COORD_ID);
                                        String cityName = groupCity.getString(FIELD_LOCATE_COORD_NAME);

                                        if (cityId != null && cityName != null && countryId != null && countryName != null) {
                                            // The mode is DEVICE here, so setSelectedCityManualy
                                            // also writes the city name into the text field.
                                            setSelectedCountry(new SpinnerItem(countryId, countryName));
                                            setSelectedCityManualy(new AutoCompleteItem(cityId, cityName));
                                        } else {
                                            success = false;
                                        }
                                    } else {
                                        success = false;
                                    }
                                } else {
                                    success = false;
                                }

                                if (!success) {
                                    EZLocationPicker.this.changeMode(Mode.MANUAL);

                                    EZLocationPicker.this.toast(resultJSon.getMessage(EZLocationPicker.this.getContext(), true));
                                }
                            }
                        }
                );
            }
        }
    }

    /**
     * Selects the matching spinner entry by id, or adds the item to the spinner when no entry
     * matches.
     */
    private void setSelectedCountry(SpinnerItem item) {
        mSelectedCountry = item;
        if (!spCountry.setSelectedItem(item.getId())) {
            spCountry.addItem(item, true);
        }
    }

    /**
     * The text is written only in DEVICE or INIT. In MANUAL only the stored city changes, so
     * whatever the user typed is kept.
     */
    private void setSelectedCityManualy(AutoCompleteItem item) {
        mSelectedCity = item;
        if (mMode == Mode.DEVICE || mMode == Mode.INIT) {
            autoTvCity.setText(item.getValue());
        }
    }

    /**
     * A short toast, shown for both the city lookup and the location lookup failures.
     */
    private void toast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
