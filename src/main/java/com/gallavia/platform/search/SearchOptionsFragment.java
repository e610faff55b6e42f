/*
 * Screen that edits a SearchOptions passed in through setSearchOptions before the view is created.
 * onViewCreated loads the options into pickers for gender, age range, location and distance,
 * photo-only and criteria. Missing genders are filled from the user's base search or, failing
 * that, from the channel's values. If no options were given, it shows an error and goes back. Save
 * writes the picker states back into that same SearchOptions object, marks it modified, and goes
 * back, so the caller sees the changes through the shared reference.
 */
package com.gallavia.platform.search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.Channel;
import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.Gender;
import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.UserSearch;
import com.gallavia.platform.ui.EZButton;
import com.gallavia.platform.ui.EZCheckBox;
import com.gallavia.platform.ui.EZGenderPicker;
import com.gallavia.platform.ui.EZLocationPicker;
import com.gallavia.platform.ui.EZSlider;
import com.gallavia.platform.ui.EZTextView;

import java.util.ArrayList;

public class SearchOptionsFragment extends MainFragment implements View.OnClickListener
{
    /**
     * Kept so createAgePicker's view lookups can use the inflated root.
     */
    private View mView;
    /**
     * The selected ages live here, updated by the slider listener, and are read on save.
     */
    int mCurMinAge;
    int mCurMaxAge;
    SearchOptions mSearchOptions;
    EZGenderPicker mGenderPicker;
    EZSlider mSlAge;
    EZTextView mTvAgeValue;
    EZLocationPicker mLocationPicker;
    EZCheckBox mCbWithPhotoOnly;
    EZButton mBtnSave;
    EZCriteriaPicker mCriteriaPicker;

    public SearchOptionsFragment()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.search_options_layout, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // setSearchOptions must have been called before this point, or the error branch runs.
        if (mSearchOptions != null)
        {
            mBtnSave = (EZButton)view.findViewById(R.id.btn_save);
            mBtnSave.setOnClickListener(this);

            //noinspection ConstantConditions
            mGenderPicker = (EZGenderPicker)view.findViewById(R.id.gender_picker);
            // When the selected genders change, the criteria picker is filtered to match them.
            mGenderPicker.init(new EZGenderPicker.EZGenderPickerListener() {
                @Override
                public void onSelectedGenderChanged(ArrayList<Gender> newSelectedGenders) {
                    mCriteriaPicker.setFilterGenders(newSelectedGenders);
                }
            });
            UserSearch baseSearch = ConnectedUser.getInstance(getActivity()).getBaseSearch();
            ArrayList<Gender> genders;
            // Genders come from the options first, then the base search, then the channel; the
            // fallback result is stored back so the criteria picker at the end gets the same list.
            if (mSearchOptions.getGenders() != null && mSearchOptions.getGenders().size() != 0)
                genders = new ArrayList<>(mSearchOptions.getGenders());
            else
            {
                if (baseSearch != null)
                    genders = new ArrayList<>(baseSearch.getSearchGenders(true));
                else
                {
                    Channel channel = new Channel(getActivity());
                    genders = channel.getSearchValues(getActivity());
                }
                mSearchOptions.setGenders(genders);
            }

            mGenderPicker.setSelectedGenders(genders);

            mSlAge = (EZSlider)mView.findViewById(R.id.sl_age);
            mTvAgeValue = (EZTextView)mView.findViewById(R.id.tv_age_value);
            createAgePicker();

            mLocationPicker = (EZLocationPicker)view.findViewById(R.id.location_picker);
            // Values are passed as stored and may be null.
            mLocationPicker.init((BaseActivity)getActivity(), mSearchOptions.getCountryId(), mSearchOptions.getCityId(), mSearchOptions.getCityName(), mSearchOptions.getRange(), false);

            mCbWithPhotoOnly = (EZCheckBox)view.findViewById(R.id.cb_with_photo_only);
            mCbWithPhotoOnly.setChecked(mSearchOptions.getWithPhotoOnly());

            mCriteriaPicker = (EZCriteriaPicker)view.findViewById(R.id.criteria_picker);
            mCriteriaPicker.init(mSearchOptions.getCriterias(), mSearchOptions.getGenders());
        }
        else if (isAdded() && getActivity() != null)
        {
            toast(R.string.error_unknown);
            getActivity().onBackPressed();

        }

        super.onViewCreated(view, savedInstanceState);
    }

    public void setSearchOptions(SearchOptions searchOptions)
    {
        mSearchOptions = searchOptions;
    }

    /*************************************************/
    /** Main fragment implementation                **/
    /*************************************************/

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
    public String getDisplayTitle(Context context) {
        return context.getString(R.string.search_options_title);
    }

    @Override
    public boolean isClosable() {
        return true;
    }

    private void createAgePicker()
    {
        mSlAge.setType(EZSlider.SliderType.RANGE);
        // One slider position per age from 18 to 99 inclusive, which is 82 positions.
        mSlAge.setNumValues(99-18+1);
        // A null bound falls back to the slider's end, 18 or 99.
        mCurMinAge = ((mSearchOptions.getMinAge() != null) ? (mSearchOptions.getMinAge()) : 18);
        mCurMaxAge = ((mSearchOptions.getMaxAge() != null) ? (mSearchOptions.getMaxAge()) : 99);
        // Ages map to zero-based positions: age 25 becomes position 7.
        mSlAge.setLeftValue(mCurMinAge-18);
        mSlAge.setRightValue(mCurMaxAge - 18);
        mSlAge.setListener(new EZSlider.EZSliderListener() {
            @Override
            public void onSliderChanged(EZSlider.SliderPin slider, int value)
            {
                // Turns a slider position back into an age: position 7 becomes 25.
                value += 18;
                if (slider == EZSlider.SliderPin.PINLEFT)
                    mCurMinAge = value;
                else if (slider == EZSlider.SliderPin.PINRIGHT)
                    mCurMaxAge = value;
                // The label is refreshed on each change; the options object is only updated on
                // save.
                updateAgeValue();
            }
        });

        updateAgeValue();
    }


    private void updateAgeValue()
    {
        // The plural form is chosen by the maximum age, and the minimum and maximum ages are
        // filled into the string.
        mTvAgeValue.setText(getResources().getQuantityString(R.plurals.profile_edit_basesearch_age_value, mCurMaxAge, mCurMinAge, mCurMaxAge));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_save)
        {
            // The modified flag tells the caller that the user saved; without it, changes written
            // to the shared object cannot be told apart from the original.
            mSearchOptions.setModified(true);
            mSearchOptions.setGenders(mGenderPicker.getSelectedGenders());
            mSearchOptions.setMinAge(mCurMinAge);
            mSearchOptions.setMaxAge(mCurMaxAge);
            mSearchOptions.setCountryId(mLocationPicker.getSelectedCountryId());
            mSearchOptions.setCityId(mLocationPicker.getSelectedCityId());
            mSearchOptions.setCityName(mLocationPicker.getSelectedCityName());
            mSearchOptions.setRange(mLocationPicker.getSelectedDistance());
            mSearchOptions.setWithPhotoOnly(mCbWithPhotoOnly.isChecked());
            // Going back only once all values are written ensures the previous screen reads the
            // complete options.
            mSearchOptions.setCriterias(mCriteriaPicker.getSelectedCriterias());

            Activity activity = getActivity();
            if (activity != null)
                activity.onBackPressed();
        }
    }
}
