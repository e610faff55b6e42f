package com.gallavia.platform.criteria;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.tools.Strings;
import com.gallavia.platform.ui.Colors;
import com.gallavia.platform.ui.EZTypefaceSpan;
import com.gallavia.platform.ui.Fonts;
import com.gallavia.webservices.EZJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class describing a criteria : name and type (spinner, multiple, slider) and list of possible values
 */
public class Criteria
{
	public static enum SelectType {SPINNER, MULTIPLE, SLIDER, BUTTON, SEARCHTEXT}

	private static final String TAG  = "Criteria";

	/**
	 * Server ids of specific criteria. HEIGHT and WEIGHT become sliders in parseBasics unless the
	 * JSON type is "multi", and KINDOFDATE always uses the "searchCriteria" key in
	 * getWebServiceParamKey.
	 */
	public static final int CRITERIA_EYECOLOR = 46;
	public static final int CRITERIA_HAIRCOLOR = 47;
	public static final int CRITERIA_HEIGHT = 48;
	public static final int CRITERIA_WEIGHT = 49;
	public static final int CRITERIA_JOB = 50;
	public static final int CRITERIA_BODY = 52;
	public static final int CRITERIA_KINDOFDATE = 104;

	// Title of criteria : presented to user in spinner menu, etc...
	private SpannableString mTitle;
    // id in search of a profile
	private int mId;
	// List of values inside this criteria
	private ArrayList<CriteriaValue> mValues;
	// Valid = coming from a WS is "correct"
	private boolean mValid;
	// if criteria can be edited by user(will be displayed in some views).
	private boolean mEditable;
	// Type of criteria : Spinner, Multiple
	private SelectType mSelectType = SelectType.SPINNER;
	// The minimum number of selected values, used only with multiple select
	private int mMinSelectedValues = 0;
	// Whether the values of this criteria are used for webServices calls
	private boolean mUseCriteriaValuesForWebServices = true;
	// If a criteria can be inflated if this criteria is present on the viewpager
	private boolean mInflatable = true;
	// true if user MUST fill the information
	private boolean mIsMandatory = false;

	/**
	 * Empty constructor
	 */
	public Criteria()
	{
		// create an empty criteria
	}

	/**
	 * Constructor.
	 *
	 * @param id
	 * @param label
	 * @param critType
	 */
	public Criteria(int id, String label, SelectType critType)
	{
		mId = id;
		mTitle = new SpannableString(label);
		mSelectType = critType;
		mValues = new ArrayList<>();
		mValid = true;

	}

	/**
	 * Copy constructor
	 *
	 * @param criteria
	 */
	public Criteria(Criteria criteria)
	{
		mId = criteria.getId();
		// A null context adds no spans, and the returned object is the source's own
		// SpannableString, so the copy and the source share one title and any span set later shows
		// on both.
		mTitle = criteria.getSpannableTitle(null);
		mSelectType = criteria.getSelectType();
		mValues = new ArrayList<>();

		// Copy values
		for(CriteriaValue value : criteria.getValues())
		{
			// Each value becomes a new CriteriaValue object, so the two lists hold no common
			// elements.
			mValues.add(new CriteriaValue(value));
		}

		mValid = criteria.isValid();
		mEditable = criteria.isEditable();
		mMinSelectedValues = criteria.getMinSelectedValues();
		mUseCriteriaValuesForWebServices = criteria.useCriteriaValuesForWebServices();
		mIsMandatory = criteria.isMandatory();
		mInflatable = criteria.isInflatable();
	}

	/**
	 * Copy constructor
	 *
	 * @param criteria
	 * @param keepedValuesId
	 */
	public Criteria(Criteria criteria, HashSet<Integer> keepedValuesId)
	{
		mId = criteria.getId();
		mTitle = criteria.getSpannableTitle(null);
		mSelectType = criteria.getSelectType();
		mValues = new ArrayList<>();

		// Copy values
		for(CriteriaValue value : criteria.getValues())
		{
			// A null set keeps every value; otherwise only values whose id is in the set are
			// copied, and the criteria may end up with none.
			if(!(keepedValuesId == null) && !keepedValuesId.contains(value.getId()))
			{
				continue;
			}

			mValues.add(new CriteriaValue(value));
		}

		mValid = criteria.isValid();
		mEditable = criteria.isEditable();
		mMinSelectedValues = criteria.getMinSelectedValues();
		mUseCriteriaValuesForWebServices = criteria.useCriteriaValuesForWebServices();
		mIsMandatory = criteria.isMandatory();
		mInflatable = criteria.isInflatable();
	}

	/**
	 * Constructor from JSON.
	 *
	 * @param critJson
	 */
	public Criteria(JSONObject critJson, boolean uiContext)
	{
		// this() leaves mValues null, so a criteria that fails parseBasics or has no "values"
		// array stays invalid with a null value list.
		this();
		mValid = parseBasics(critJson);
		if (mValid) {
			JSONArray valuesArray = EZJson.getJSONArray(critJson, "values");
			// An empty "values" array is still valid here, unlike parseFromData, which needs at
			// least one entry.
			mValid = valuesArray != null;
			if (mValid) {
				ArrayList<CriteriaValue> valuesList = new ArrayList<>();
				for (int i = 0; i < valuesArray.length(); i++) {
					// Parse this value
					JSONObject valJson = EZJson.getJSONObject(valuesArray, i);
					if (valJson != null) {
						CriteriaValue value = new CriteriaValue(valJson, uiContext);
						if (value.isValid()) {
							valuesList.add(value);
						} else {
							Log.w(TAG, "invalid CriteriaValue " + value);
						}
					} else {
						Log.i(TAG, "invalid CriteriaValue");
					}
				}
				// The list is assigned only after the loop, so values skipped as null or invalid
				// never appear in it.
				mValues = valuesList;
				// If the type of display is a slider, we want to sort the values in the list
				if(mSelectType == SelectType.SLIDER)
					sortCriteriaValuesById();
			}
		}
	}

	public void setInflatable(boolean isInflatable)
	{
		mInflatable = isInflatable;
	}

	public boolean isInflatable()
	{
		return mInflatable;
	}

	/**
	 * Creates a valid (server) Criteria from data
	 *
	 * @param critJson
	 * @param uiContext
	 * @param valuesList
	 * @return
	 */
	public Criteria parseFromData(JSONObject critJson, boolean uiContext, ArrayList<Integer> valuesList)
	{
		// On failure this returns null but leaves this object with mValid false.
		mValid = parseBasics(critJson);
		if(!mValid)
			return null;

		JSONArray valuesArray = EZJson.getJSONArray(critJson, "values");
		// A missing or empty "values" array makes the criteria invalid.
		mValid = valuesArray != null && valuesArray.length() > 0;
		if(!mValid)
			return null;

		// Add all values
		for(int i = 0; i < valuesArray.length(); i++)
		{
			// Parse this value
			JSONObject valJson = EZJson.getJSONObject(EZJson.getEZJsonInArray(valuesArray, i), "criteriaValue");
			if (valJson != null) {
				CriteriaValue value = new CriteriaValue(valJson, uiContext);
				if (value.isValid()) {
					// A null list keeps every valid value. Otherwise a value is kept only if its
					// id is listed, so a criteria can parse as valid yet hold no values.
					if(valuesList == null || valuesList.contains(value.getId()))
					{
						// addValue appends, so values already in this object are kept before the
						// parsed ones.
						addValue(value);
					}
				}
				else
				{
					Log.w(TAG, "invalid CriteriaValue " + value);
				}
			} else {
				Log.i(TAG, "invalid CriteriaValue");
			}

			// If the type of display is a slider, we want to sort the values in the list
			if(mSelectType == SelectType.SLIDER)
				sortCriteriaValuesById();
		}

		return this;
	}

	// Parse Json. Return true if fields are found
	private boolean parseBasics(JSONObject critJson)
	{
		// Parse this criteria
		mTitle = new SpannableString(Strings.capitalize(EZJson.getString(critJson, "label")));
		// A missing id falls back to -1, which fails the validity check below.
		mId = EZJson.getIntValue(critJson, "id", -1);
		mEditable = EZJson.getBooleanValue(critJson, "isEditable",false);

		String type = EZJson.getString(critJson, "type");
		// "multi" takes priority over the HEIGHT and WEIGHT slider rule, and any other type string
		// gives a spinner.
		if(type != null && type.equals("multi"))
			mSelectType = SelectType.MULTIPLE;
		else if(mId == CRITERIA_HEIGHT || mId == CRITERIA_WEIGHT)
			mSelectType = SelectType.SLIDER;
		else
			mSelectType = SelectType.SPINNER;

		// Validity rests on a non-negative id.
		mValid = mTitle != null && mId >= 0;
		return mValid;
	}

	/**
	 * Method to add a dumb value to this criteria, while we wait for server data when creating a new membersearch.
	 *
	 * @param title
	 * @return
	 */
	public Criteria createPlaceHolder(SpannableString title)
	{
		setTitle(title);
		setValid(true);

		// An empty-titled value is selected so that getFirstSelectedValue and hasSelectedValue
		// find something before the server data arrives.
		CriteriaValue val = new CriteriaValue();
		val.setTitle("");
		val.setSelected(true);
		addValue(val);

		return this;
	}

	public String getTitle()
	{
		// The marker appears only in the plain-text title, e.g. "Height" becomes "Height *".
		// getSpannableTitle never adds it.
		return isMandatory()? mTitle.toString() + " *" : mTitle.toString();
	}

	public SpannableString getSpannableTitle(@Nullable Context context)
	{
		if (context != null) {
			// Default styling is applied only when the title has no spans yet, so repeated calls
			// don't stack spans. The title is changed in place.
			CharacterStyle[] spans = mTitle.getSpans(0, mTitle.length(), CharacterStyle.class);
			if (spans.length == 0)
				setDefaultTitleSpan(context);
		}
		return mTitle;
	}

	public void setTitle(SpannableString title)
	{
		mTitle = title;
	}

	public void setDefaultTitleSpan(Context context)
	{
		int titleColor = Colors.getColor(context, null, context.getString(R.string.color_text));
		// Spans cover the title's length at this moment, so text set later through setTitle needs
		// styling again.
		mTitle.setSpan(new ForegroundColorSpan(titleColor), 0, mTitle.length(), 0);

		Typeface tf = Fonts.getFont(context, context.getString(R.string.font_regular));
		mTitle.setSpan(new EZTypefaceSpan("", tf), 0, mTitle.length(), 0);
	}

	public SelectType getSelectType()
	{
		return mSelectType;
	}

	/**
	 * Change the type of criteria
	 *
	 * @param selectType
	 */
	public void setSelectType(SelectType selectType)
	{
		mSelectType = selectType;
	}

	public boolean isValid()
	{
		return mValid;
	}

	public void setValid(boolean valid)
	{
		mValid = valid;
	}

	public boolean isEditable()
	{
		return mEditable;
	}

	public void setEditable(boolean editable)
	{
		mEditable = editable;
	}

	public boolean isSpinner()
	{
		return mSelectType == SelectType.SPINNER;
	}

	public boolean isSelectMultiple()
	{
		return mSelectType == SelectType.MULTIPLE;
	}

	public boolean isSlider()
	{
		return mSelectType == SelectType.SLIDER;
	}

    public boolean isButton() { return mSelectType == SelectType.BUTTON; }

	public boolean isSearchText()
	{
		return mSelectType == SelectType.SEARCHTEXT;
	}

	public void setMinSelectedValues(int nb)
	{
		mMinSelectedValues = nb;
	}

	public int getMinSelectedValues()
	{
		return mMinSelectedValues;
	}

	public void addValue(CriteriaValue value)
	{
		if (mValues == null)
			mValues = new ArrayList<>();
		mValues.add(value);
	}

	public void addValue(CriteriaValue value, int position)
	{
		if (mValues == null)
			mValues = new ArrayList<>();
		mValues.add(position, value);
	}

	public ArrayList<CriteriaValue> getValues()
	{
		return mValues;
	}

	public int getId()
	{
		return mId;
	}

	//---------------------------------------------------
	//  useCriteriaValuesForWebServices
	//---------------------------------------------------
	public void setUseCriteriaValuesForWebServices(boolean valueForWebServices)
	{
		mUseCriteriaValuesForWebServices = valueForWebServices;
	}

	public boolean useCriteriaValuesForWebServices()
	{
		return mUseCriteriaValuesForWebServices;
	}

	public void setId(int id)
	{
		mId = id;
	}

	public boolean isMandatory()
	{
		return mIsMandatory;
	}

	public Criteria setIsMandatory(boolean isMandatory)
	{
		mIsMandatory = isMandatory;
		return this;
	}

	public ArrayList<CriteriaValue> getSelectedValues()
	{
		ArrayList<CriteriaValue> result = new ArrayList<>();

		if (mValues == null)
			return result;

		for (CriteriaValue val : mValues)
		{
			if(val.isSelected())
				result.add(val);
		}

		return result;
	}

	/**
	 * Get the ids of selected criteriaValues
	 *
	 * @return
	 */
	public String[] getSelectedIds()
	{
		ArrayList<String> ids = new ArrayList<>();
		String[]  result=null;

		// Returns null when the value list was never created and an empty array when nothing is
		// selected, e.g. selected ids 3 and 7 give {"3", "7"}.
		if(mValues != null)
		{
			for(CriteriaValue val : mValues)
			{
				if(val.isSelected())
				{
					ids.add("" + val.getId());
				}
			}

			result = new String[ids.size()];
			for(int index = 0; index < ids.size(); index++)
			{
				result[index] = ids.get(index);
			}
		}

		return result;
	}

	/**
	 * Get the first selected CriteriaValue. If there is no selected value, return the first in list if requested
	 */
	public CriteriaValue getFirstSelectedValue(boolean returnFirstIfNone_bln)
	{
		// Needs a non-null value list; the empty constructor leaves it null until addValue is
		// called.
		for(CriteriaValue value : mValues)
		{
			if(value.isSelected())
				return value;
		}
		if(returnFirstIfNone_bln && (mValues.size() > 0))
			return mValues.get(0);
		else
			return null;
	}

	/**
	 * Method very similar to #getFirstSelectedValue.
	 * It just returns the second selected value in the ArrayList.
	 * If there is less than 2 selected values and returnLastIfNone_bln is set to true, I return the last value of
	 * criteria
	 * @param returnLastIfNone_bln
	 * @return
	 */
	public CriteriaValue getSecondSelectedValue(boolean returnLastIfNone_bln)
	{
		final int SECOND = 1;
		// Selection order follows list order. With values A, B, C, only A selected and the flag
		// true, this returns C.
		if(this.getSelectedValues().size() >= 2)
		{
			// if there is more than 1 element
			return this.getSelectedValues().get(SECOND);
		}
		else {
			// if there is 1 or 0 element
			if(returnLastIfNone_bln && (mValues.size() >0))
				// if there is only one element in the ArrayList, then the first and the last element are the same.
				return mValues.get(mValues.size()-1);
			else
				return null;
		}
	}

	/**
	 * Method to check if a criteria has at least one selected value or not
	 * @return boolean
	 */
	public boolean hasSelectedValue()
	{
		CriteriaValue critVal = getFirstSelectedValue(false);
		return (critVal != null);
	}

	/**
	 * permit to empty the arraylist
	 */
	public void removeAllValues()
	{
		mValues.clear();
	}

	/**
	 * Remove all other selected values and select target
	 *
	 * @param critVal
	 */
	public void selectUniqueValue(CriteriaValue critVal)
	{
		for(CriteriaValue val : mValues)
		{
			val.setSelected(val == critVal);
		}
	}

    public void selectUniqueValue(int critValId)
    {
        for(CriteriaValue val : mValues)
        {
            val.setSelected(val.getId() == critValId);
        }
    }

    public int getNumberOfCriteriaValues()
    {
        return mValues.size();
    }

	/**
	 * Find the position of a CriteriaValue inside the Criteria
	 * Return 0 if not found !
	 *
	 * @param critVal
	 * @return int :  index of this value or 0.
	 */
	public int getPositionInList(CriteriaValue critVal)
	{

		for(int i = 0; i < mValues.size(); i++)
		{
			// Compares by reference, not id. Not found gives 0, which cannot be told apart from
			// the first position.
			if(critVal == mValues.get(i))
				return i;
		}
		return 0;
	}

    /**
     * Returns the criteria value at a certain position
     * @param position
     * @return
     */
    public CriteriaValue getCriteriaValueAtPosition(int position)
    {
        if (mValues.isEmpty())
            return null;
        // Out-of-range positions are clamped, e.g. with 5 values, position 9 gives index 4 and -2
        // gives index 0.
        if (position < 0)
            position = 0;
        else if (position >= mValues.size())
            position = mValues.size() - 1;
        return mValues.get(position);
    }


	/**
     * Finds a criteria value by id
     * @param criteriaValueId
     * @return
     */
    public CriteriaValue findCriteriaValueById(int criteriaValueId)
    {
        for (CriteriaValue cv : mValues) {
            if (cv.getId() == criteriaValueId )
                return cv;
        }
        return null;
    }

	/**
	 * Sort the list of criteriaValues by alphabetical order.
	 */
	public void sortCriteriaValuesByTitle()
	{
		if(mValues == null || mValues.isEmpty())
			return;
		Collections.sort(mValues, new Comparator<CriteriaValue>()
		{
			@Override
			public int compare(CriteriaValue lhs, CriteriaValue rhs)
			{
				return lhs.getTitle().compareTo(rhs.getTitle());
			}
		});
	}

	/**
	 * Sort the list of criteriaValues by id
	 */
	private void sortCriteriaValuesById()
	{
		if(mValues == null || mValues.isEmpty())
			return;
		Collections.sort(mValues, new Comparator<CriteriaValue>()
		{
			@Override
			public int compare(CriteriaValue lhs, CriteriaValue rhs)
			{
				// Ascending by id, which slider criteria rely on for their value order.
				return  lhs.getId() - rhs.getId();
			}
		});
	}

    /**
     * The if is very useful to pass the "search" prefix depending on the criteria.
     *
     * @return
     */
    public String getWebServiceParamKey(boolean isSearch)
    {
        // Example: id 48 with isSearch false gives "criteria[48]". A search, or the KINDOFDATE
        // criteria in any case, gives "searchCriteria[...]".
        if(mId != CRITERIA_KINDOFDATE && ! isSearch)
            return "criteria[" + mId + "]";
        else
            return "searchCriteria[" + mId + "]";
    }


    /**
     * Unselect all values.
     */
    public void resetSelectedCriteriaValues()
    {
        for(CriteriaValue value : mValues)
            value.setSelected(false);
    }

    /**
     * Remove empty value
     */
    public void removeEmptyValue()
    {

        for(Iterator<CriteriaValue> iterator = getValues().iterator(); iterator.hasNext();)
        {
            CriteriaValue critVal = iterator.next();
            // -1 is the id of the empty value
            if(critVal.getId() == -1)
            {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                iterator.remove();
            }
        }
    }

    /**
     * @param context
     * @return SpannablString "Not Filled"
     */
    public static SpannableString getNotFilledText(Context context)
    {
        String text = context.getString(R.string.profile_not_filled);
        SpannableString result = new SpannableString(text);
        // The light font and small color set this text apart from filled values.
        result.setSpan(new EZTypefaceSpan("", Fonts.getFont(context, context.getString(R.string.font_light))), 0,
                text.length(), 0);
        result.setSpan(new ForegroundColorSpan(Colors.getColor(context, null, context.getString(R.string.color_small))
                .intValue()), 0, text.length(), 0);
        return result;
    }

    /**
     * Equality is by id alone, so the list methods contains and remove match any criteria with the
     * same id, whatever its values or title.
     */
    public boolean equals(Object object) {
        if (object instanceof Criteria)
            return getId() == ((Criteria) object).getId();
        return false;
    }

    @Override
    public int hashCode() {
        return getId();
    }

}
