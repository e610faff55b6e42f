/*
 * A row of female, male and couple buttons whose visible set comes from the channel's search
 * values and whose selection lives in mSelectedGenders. init inflates and wires the buttons only
 * the first time; later calls only swap the listener. A click asks for confirmation in a dialog
 * until a preference records that the search gender was changed. It then toggles the gender,
 * keeping at least one selected, and reports the list. setSelectedGenders adopts the caller's list
 * and marks its genders as selected.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.gallavia.platform.Channel;
import com.gallavia.platform.Gender;
import com.gallavia.platform.R;
import com.gallavia.platform.prefs.Prefs;

import java.util.ArrayList;

public class EZGenderPicker extends LinearLayout implements View.OnClickListener {

	EZLinearLayout mBtnGenderFemale;
	EZLinearLayout mBtnGenderMale;
	EZLinearLayout mBtnGenderCouple;
	ArrayList<Gender> mSelectedGenders; //Carefull, watch out for member not init yet.
	EZGenderPickerListener mListener;

	public EZGenderPicker(Context context)
	{
		super(context);
		init(null);
	}

	public EZGenderPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Passes a null listener, so a listener is only set by calling init again, which then
		// only sets the listener.
		init(null);
	}

	public void init(EZGenderPickerListener listener)
	{
		// A non-null selection list marks the view as already built.
		if (mSelectedGenders != null) {
			mListener = listener;
			return;
		}
		// Inflates straight into this layout, so the three buttons become its children.
		inflate(getContext(), R.layout.gender_picker_layout , this);

		mBtnGenderFemale = (EZLinearLayout)findViewById(R.id.btn_gender_female);
		mBtnGenderMale = (EZLinearLayout)findViewById(R.id.btn_gender_male);
		mBtnGenderCouple = (EZLinearLayout)findViewById(R.id.btn_gender_couple);

		Channel channel = new Channel(getContext());
		ArrayList<Gender> possibleGenders = channel.getSearchValues(getContext());

		// Buttons are shown and wired only when the channel offers more than one gender; otherwise
		// they keep the layout's visibility and get no click handler.
		if (possibleGenders != null && possibleGenders.size() > 1)
		{
			for (Gender genderChannel: possibleGenders)
			{
				getSearchGenderView(genderChannel).setVisibility(View.VISIBLE);
				getSearchGenderView(genderChannel).setOnClickListener(this);
			}
		}

		// The first init starts with an empty selection.
		mSelectedGenders = new ArrayList<>();

		mListener = listener;
	}

	public ArrayList<Gender> getSelectedGenders() {
		return mSelectedGenders;
	}

	@Nullable
	public void setSelectedGenders(ArrayList<Gender> selectedGenders) {

		if (selectedGenders != null) {
			// The caller's list is kept, not copied, so later clicks change it; genders missing
			// from it are not deselected.
			this.mSelectedGenders = selectedGenders;
			for (Gender currentGender : this.mSelectedGenders) {
				getSearchGenderView(currentGender).setSelectedState(true);
			}
		} else {
			mSelectedGenders = new ArrayList<>();
		}
	}

	@Override
	public void onClick(View v) {

		// Button ids map to genders; any other id is ignored.
		switch(v.getId()) {
			case R.id.btn_gender_female:
				this.onGenderClicked(Gender.FEMALE);
				break;
			case R.id.btn_gender_male:
				this.onGenderClicked(Gender.MALE);
				break;
			case R.id.btn_gender_couple:
				this.onGenderClicked(Gender.COUPLE);
				break;
			default:
				break;
		}
	}

	@NonNull
	private EZLinearLayout getSearchGenderView(Gender gender) {

		EZLinearLayout view;

		switch (gender)
		{
			case MALE:
				view = mBtnGenderMale;
				break;
			case FEMALE:
				view = mBtnGenderFemale;
				break;
			case COUPLE:
				view = mBtnGenderCouple;
				break;
			default:
				// Any gender other than these three throws.
				throw new UnsupportedOperationException("Unkown gender : " + gender );
		}
		return view;
	}

	private void onGenderClicked(final Gender gender) {

		// Until the preference records a change, each click first opens a dialog; only a
		// confirmation applies the click and sets the preference, so closing without confirming
		// leaves both as they were.
		if (!Prefs.isSearchGenderChanged(getContext()))
		{
			new ErrorDialog(getContext(), getContext().getString(R.string.genderpicker_user_personal_data_message, getContext().getString(R.string.app_name)), new ErrorDialog.ErrorDialogListener() {
				@Override
				public void onDialogClose(boolean validate) {

					if (validate && getContext() != null) {
						EZGenderPicker.this.onGenderClickedInternal(gender);
						Prefs.setSearchGenderChanged(getContext(), true);
					}
				}
			});
		} else {
			this.onGenderClickedInternal(gender);
		}
	}

	private void onGenderClickedInternal(final Gender gender) {

		// A toggle with a floor of one: with [FEMALE, MALE], clicking MALE leaves [FEMALE];
		// clicking FEMALE then changes nothing, yet the listener is still called.
		boolean genderAlreadySelected = this.mSelectedGenders.contains(gender);

		// Keep at least one gender selected
		if (genderAlreadySelected && mSelectedGenders.size() > 1) {
			this.mSelectedGenders.remove(gender);
			this.getSearchGenderView(gender).setSelectedState(false);
		}

		if (!genderAlreadySelected) {
			this.mSelectedGenders.add(gender);
			this.getSearchGenderView(gender).setSelectedState(true);
		}

		if (mListener != null)
		{
			// Passes the live list, not a copy.
			mListener.onSelectedGenderChanged(getSelectedGenders());
		}
	}

	public interface EZGenderPickerListener
	{
		public void onSelectedGenderChanged(ArrayList<Gender> selectedGenders);
	}
}
