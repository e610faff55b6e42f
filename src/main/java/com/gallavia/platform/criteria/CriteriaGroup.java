package com.gallavia.platform.criteria;

import android.support.annotation.NonNull;

import com.gallavia.platform.Log;
import com.gallavia.platform.tools.Strings;
import com.gallavia.webservices.EZJson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class describing a criteria group, ie a set of criteria.
 */
public class CriteriaGroup
{
	private static final String TAG                   = "CriteriaGroup";

	// Group title
	private String    mTitle;
	// Group Id
	private int       mId;
	// List of criterias inside this group
	private ArrayList<Criteria> mCriterias;
	// Valid = coming from a WS is "correct"
	private boolean   mValid;

	/**
	 * Empty constructor
	 */
	public CriteriaGroup()
	{

	}

	/**
	 * Constructor.
	 */
	public CriteriaGroup(String groupTitle, int gid)
	{
		this();
		mTitle = groupTitle;
		mId = gid;
		mValid = true;
	}

	/**
	 * Copy constructor
	 *
	 * @param criteriaGroup
	 */
	public CriteriaGroup(CriteriaGroup criteriaGroup)
	{
		// The copy is always marked valid, whatever the source's state.
		this();
		mTitle = criteriaGroup.getTitle();
		mId = criteriaGroup.getId();
		mCriterias = new ArrayList<>();

		// Copy values
		for(Criteria criteria : criteriaGroup.getCriterias())
		{
			// Each criteria goes through the Criteria copy constructor, which gives it its own
			// value objects.
			mCriterias.add(new Criteria(criteria));
		}

		mValid = true;
	}

	/**
	 * Copy constructor
	 *
	 * @param criteriaGroup
	 */
	public CriteriaGroup(CriteriaGroup criteriaGroup, HashSet<Integer> keepedValuesId)
	{
		this();
		mTitle = criteriaGroup.getTitle();
		mId = criteriaGroup.getId();
		mCriterias = new ArrayList<>();

		// Copy values
		for(Criteria criteria : criteriaGroup.getCriterias())
		{
			Criteria value = new Criteria(criteria, keepedValuesId);
			// Without a filter, every criteria is kept; with a filter, criteria left without values are dropped
			if(keepedValuesId == null || (value.getValues() != null && value.getValues().size() > 0))
				mCriterias.add(value);
		}

		mValid = true;
	}

	/**
	 * @param critGroupJson
	 * @param uiCopy
	 */
	public CriteriaGroup(JSONObject critGroupJson, boolean uiCopy)
	{
		// Invalid or null criteria are dropped with a log line, so the group may end up with fewer
		// criteria than the JSON holds.
		this();
		mValid = parseBasics(critGroupJson);
		if (mValid) {
			JSONArray criteriasJson = EZJson.getJSONArray(critGroupJson, "criterias");
			// An empty "criterias" array is accepted here, while parseFromData rejects it.
			mValid = criteriasJson != null;
			if (mValid) {
				Log.i(TAG, "Create Group " + mId + ": " + mTitle);
				// a list of criterias
				for (int i = 0; i < criteriasJson.length(); i++) {
					JSONObject jsonObject = EZJson.getJSONObject(criteriasJson, i);
					if (jsonObject != null) {
						Criteria critj = new Criteria(jsonObject, uiCopy);
						addCriteria(critj);
					} else {
						Log.i(TAG, "invalid Criteria " + jsonObject);
					}
				}
			}
		}
	}

	/**
	 * Creates a valid (server) CriteriaGroup from data
	 *
	 * @param critGroupJson
	 * @param uiCopy
	 * @return
	 */
	public CriteriaGroup parseFromData(JSONObject critGroupJson, boolean uiCopy, ArrayList<Integer> valuesList)
	{
		mValid = parseBasics(critGroupJson);
		if(!mValid)
			return null;

		JSONArray criteriasJson = EZJson.getJSONArray(critGroupJson, "criterias");
		mValid = criteriasJson != null && criteriasJson.length() > 0;
		if(!mValid)
			return null;

		// a list of criterias
		Log.i(TAG, "Create Group " + mId + ": " + mTitle);
		for(int i = 0; i < criteriasJson.length(); i++)
		{
			// Each entry holds a "criteria" object and a sibling "values" array. The values are
			// put into the criteria JSON so Criteria.parseFromData can read them in one place.
			EZJson ezJsonCriteria = EZJson.getEZJsonInArray(criteriasJson, i);
			EZJson critJson = ezJsonCriteria.getEZJson("criteria");
			JSONArray criteriaValues = ezJsonCriteria.getJSONArray("values");
			if(critJson != null && criteriaValues != null)
			{
				EZJson.put(critJson, "values", criteriaValues);
				Criteria critj = new Criteria();
				// The return value is ignored; a failed parse leaves no values, and such a
				// criteria is dropped by the size check below.
				critj.parseFromData(critJson, uiCopy, valuesList);

				// To avoid empty criteria
				if(critj.getValues() != null && critj.getValues().size() > 0)
					addCriteria(critj);
			}
			else
			{
				Log.i(TAG, "invalid Criteria " + critJson);
			}
		}

		return this;
	}

	// Parse Json. Return true if fields found and valid
	private boolean parseBasics(JSONObject critGroupJson)
	{
		mTitle = EZJson.getString(critGroupJson, "label");
		mId = EZJson.getIntValue(critGroupJson, "id", -1);
		// The title is capitalized only once the group is known to be valid.
		mValid = mTitle != null && mId >= 0;
		if(mValid)
			mTitle = Strings.capitalize(mTitle);
		return mValid;
	}

	public boolean isValid()
	{
		return mValid;
	}

	@NonNull
	public ArrayList<Criteria> getCriterias()
	{
		// Created lazily, so callers never get null.
		if(mCriterias == null)
		{
			mCriterias = new ArrayList<>();
		}

		return mCriterias;
	}

	public void setCriterias(ArrayList<Criteria> criterias)
	{
		mCriterias = criterias;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setTitle(String mTitle)
	{
		this.mTitle = mTitle;
	}

	public int getId()
	{
		return mId;
	}

    public void setId(int id)
    {
        mId = id;
    }

	/**
	 * Find a specific criteria.
	 *
	 * @param criteriaId (ServerId)
	 */
	public Criteria findCriteriaById(int criteriaId)
	{
		if(mCriterias != null)
		{
			for(Criteria criteria : mCriterias)
			{
				if(criteria.getId() == criteriaId)
					return criteria;
			}
		}

		return null;
	}

	/**
	 * Remove a criteria from group criterias
	 *
	 *
	 * @param criteriaId (ServerId)
	 * @return
	 */
	public boolean removeCriteriaWithId(int criteriaId)
	{
		if(mCriterias != null)
		{
			Iterator<Criteria> iterator = mCriterias.iterator();
			while(iterator.hasNext())
			{
				Criteria crit = iterator.next();
				if(crit.getId() == criteriaId)
				{
					// Removing through the list instead of the iterator is safe from a
					// ConcurrentModificationException only because the method returns right away.
					// The remove goes through Criteria.equals, so it takes the first criteria with
					// that id.
					mCriterias.remove(crit);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Find a criteriaValue inside this group
	 *
	 * @param critValId
	 * @return
	 */
	public CriteriaValue findCriteriaValueById(int critValId)
	{
		// Criteria are searched in list order, and the first match wins when ids repeat across
		// criteria.
		if(mCriterias != null)
		{
			for(Criteria crit : mCriterias)
			{
				CriteriaValue value = crit.findCriteriaValueById(critValId);
				if(value != null)
				{
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * Find the @Criteria  containing a specific Id CriteriaValue
	 *
	 * @param critValId
	 * @return
     */
	public Criteria findCriteriaByValueId(int critValId)
	{
		if(mCriterias != null)
		{
			for(Criteria crit : mCriterias)
			{
				CriteriaValue value = crit.findCriteriaValueById(critValId);
				if(value != null)
				{
					return crit;
				}
			}
		}
		return null;
	}

	/**
	 * Returns true if at least one criteria has one selected value
	 *
	 * @return
	 */
	public boolean hasSelectedValue()
	{
		if(mCriterias != null)
		{
			for(Criteria crit : mCriterias)
			{
				if(crit.hasSelectedValue())
					return true;
			}
		}
		return false;
	}

	/**
	 * Add a criteria inside this group
	 *
	 * @param criteria
	 */
	public void addCriteria(Criteria criteria)
	{
		// Null or invalid criteria are never stored, so every criteria in the group reports
		// isValid().
		if(criteria == null || !criteria.isValid())
		{
			Log.w(TAG, "invalid Criteria " + criteria);
			return;
		}
		else
		{
			getCriterias().add(criteria);
		}
	}

    /**
     * Unselect all values in the group
     */
    public void resetSelectedCriteriaValues()
    {
        // This reads the list through getCriterias, so it is created when missing.
        for(Criteria crit : getCriterias())
        {
            crit.resetSelectedCriteriaValues();
        }
    }
}
