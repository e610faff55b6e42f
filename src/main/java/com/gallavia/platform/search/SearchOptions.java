/*
 * Holds a user's search filters (genders, age range, country, city and distance, a photo-only flag
 * and chosen criteria) and turns them into web service parameters. The no-argument constructor
 * sets a range of 55 and ages 18 to 99; all other fields start as null or false. The copy
 * constructor copies the values, builds new Criteria objects for each criterion, and shares the
 * same genders list reference. createWebServiceParams builds each key as "search" followed by
 * EasyMap.wrapParam segments.
 */
package com.gallavia.platform.search;

import com.gallavia.platform.Gender;
import com.gallavia.platform.criteria.Criteria;
import com.gallavia.platform.criteria.CriteriaValue;
import com.gallavia.webservices.EasyMap;

import java.util.ArrayList;

public class SearchOptions
{
    public static final String PARAM_SEARCH = "search";
    public static final String PARAM_SEARCH_GENDER = "gender";
    public static final String PARAM_SEARCH_AGE = "age";
    public static final String PARAM_SEARCH_WITH_PHOTO_ONLY = "validPicture";
    public static final String PARAM_SEARCH_COUNTRY = "country";
    public static final String PARAM_SEARCH_LOCATION = "location";
    public static final String PARAM_SEARCH_LOCATION_CITY = "locationId";
    public static final String PARAM_SEARCH_LOCATIONID = "locationId";
    public static final String PARAM_SEARCH_CRITERIA = "criterias";

    /**
     * Null means no gender filter has been set; getGenders(true) returns an empty list instead of
     * null.
     */
    private ArrayList<Gender> mGenders;
    private Long mCityId;
    private String mCityName;
    private Long mCountryId;
    private Integer mRange;
    private Integer mMinAge;
    private Integer mMaxAge;
    private boolean mWithPhotoOnly;
    private ArrayList<Criteria> mCriterias;
    /**
     * Set to true by the options screen on save; the copy constructor does not copy it, so a copy
     * starts unmodified.
     */
    private boolean mModified;

    public SearchOptions()
    {
        mRange = 55;
        mMinAge = 18;
        mMaxAge = 99;
    }

    /**
     * Criteria are copied one by one, so editing a copy's criteria leaves the source's criteria
     * unchanged. Genders go through setGenders, so both objects hold the same list.
     */
    public SearchOptions(SearchOptions toCopy)
    {
        setGenders(toCopy.getGenders());
        setCityId(toCopy.getCityId());
        setCountryId(toCopy.getCountryId());
        setCityName(toCopy.getCityName());
        setRange(toCopy.getRange());
        setMinAge(toCopy.getMinAge());
        setMaxAge(toCopy.getMaxAge());
        setWithPhotoOnly(toCopy.getWithPhotoOnly());

        // A null criteria list in the source stays null in the copy rather than becoming empty.
        if (toCopy.getCriterias() != null)
        {
            mCriterias = new ArrayList<>();
            for (Criteria crit : toCopy.getCriterias())
                mCriterias.add(new Criteria(crit));
        }
    }

    public ArrayList<Gender> getGenders()
    {
        return mGenders;
    }

    /**
     * The empty list returned for a null field is new and is not stored, so adding to it does not
     * change these options.
     */
    public ArrayList<Gender> getGenders(boolean neverNullResult)
    {
        if (mGenders == null && neverNullResult)
            return new ArrayList<>();
        return mGenders;
    }

    public void setGenders(ArrayList<Gender> genders)
    {
        mGenders = genders;
    }

    public Long getCityId()
    {
        return mCityId;
    }

    /**
     * Returns 0L in place of a missing city when the caller asks for a non-null result.
     */
    public Long getCityId(boolean neverNullResult)
    {
        if (mCityId == null && neverNullResult)
            return 0L;
        return mCityId;
    }

    public void setCityId(Long cityId)
    {
        this.mCityId = cityId;
    }

    public Long getCountryId()
    {
        return mCountryId;
    }

    public Long getCountryId(boolean neverNullResult)
    {
        if (mCountryId == null && neverNullResult)
            return 0L;
        return mCountryId;
    }

    public void setCountryId(Long countryId)
    {
        this.mCountryId = countryId;
    }

    public ArrayList<Criteria> getCriterias()
    {
        return mCriterias;
    }

    public ArrayList<Criteria> getCriterias(boolean neverNullResult)
    {
        if (mCriterias == null && neverNullResult)
            return new ArrayList<>();
        return mCriterias;
    }

    public void setCriterias(ArrayList<Criteria> criterias)
    {
        mCriterias = criterias;
    }

    public String getCityName()
    {
        return mCityName;
    }

    public void setCityName(String cityName)
    {
        mCityName = cityName;
    }

    public Integer getRange()
    {
        return mRange;
    }

    /**
     * The fallback of 55 matches the default set by the no-argument constructor.
     */
    public Integer getRange(boolean neverNullResult)
    {
        if (mRange == null && neverNullResult)
            return 55;
        return mRange;
    }

    public void setRange(Integer range)
    {
        mRange = range;
    }

    public boolean getWithPhotoOnly()
    {
        return mWithPhotoOnly;
    }

    public void setWithPhotoOnly(boolean withPhotoOnly)
    {
        mWithPhotoOnly = withPhotoOnly;
    }

    public boolean isModified()
    {
        return mModified;
    }

    public void setModified(boolean modified)
    {
        mModified = modified;
    }

    public Integer getMinAge()
    {
        return mMinAge;
    }

    public void setMinAge(Integer minAge)
    {
        mMinAge = minAge;
    }

    public Integer getMaxAge()
    {
        return mMaxAge;
    }

    public void setMaxAge(Integer maxAge)
    {
        mMaxAge = maxAge;
    }

    @Override
    public String toString()
    {
        return this.getClass().getName() + "[genders=" + mGenders + ", minAge=" + mMinAge + ", maxAge=" + mMaxAge + ", withPhotoOnly=" + mWithPhotoOnly + ", cityId=" + mCityId + ", countryId=" + mCountryId + ", range=" + mRange + ", criterias=" + mCriterias + "]";
    }

    /**
     * Fills the given map, creating a new one when null, and returns it so calls can be chained.
     */
    public EasyMap createWebServiceParams(EasyMap params)
    {
        if (params == null)
            params = new EasyMap();

        /*************************************/
        /** GENDER                          **/
        /*************************************/
        if (getGenders() != null && getGenders().size() > 0)
        {
            for (Gender g : getGenders())
            {
                // One key per selected gender, with its numeric value as the last segment and "1"
                // as the entry's value.
                params.put(PARAM_SEARCH + EasyMap.wrapParam(SearchOptions.PARAM_SEARCH_GENDER) +
                        EasyMap.wrapParam(Integer.toString(g.getValue())), "1");
            }
        }

        /*************************************/
        /** AGE                             **/
        /*************************************/
        params.put(PARAM_SEARCH + EasyMap.wrapParam(SearchOptions.PARAM_SEARCH_AGE) +
                EasyMap.wrapParam("0"), getMinAge());
        // Both age bounds are always sent, with index "0" for the minimum and "1" for the maximum,
        // even if a setter left one of them null.
        params.put(PARAM_SEARCH + EasyMap.wrapParam(SearchOptions.PARAM_SEARCH_AGE) +
                EasyMap.wrapParam("1"), getMaxAge());

        /*************************************/
        /** WITH PHOTO ONLY                 **/
        /*************************************/
        if (getWithPhotoOnly())
            params.put(PARAM_SEARCH + EasyMap.wrapParam(SearchOptions.PARAM_SEARCH_WITH_PHOTO_ONLY), "1");

        /*************************************/
        /** CITY                            **/
        /*************************************/
        params.put(PARAM_SEARCH + EasyMap.wrapParam(SearchOptions.PARAM_SEARCH_COUNTRY), "1");
        // The country key is always sent with "1", whatever mCountryId holds. The range falls back
        // to 55 when it is null and is sent as a long.
        params.put(PARAM_SEARCH + EasyMap.wrapParam(SearchOptions.PARAM_SEARCH_LOCATION), (long) getRange(true).intValue());
        // The location id key is added only when a city is set.
        if (getCityId() != null)
            params.put(PARAM_SEARCH + EasyMap.wrapParam(SearchOptions.PARAM_SEARCH_LOCATIONID), getCityId().longValue());

        /*************************************/
        /** CRITERIAS                       **/
        /*************************************/

        if (getCriterias() != null && getCriterias().size() > 0)
        {
            for (Criteria crit : getCriterias())
            {
                ArrayList<CriteriaValue> values = crit.getSelectedValues();
                for (int iValue = 0; iValue < values.size(); iValue++)
                {
                    // One key per criterion id and value index: criterion 7 with selected value
                    // ids 12 and 15 gives criterias/7/0 = 12 and criterias/7/1 = 15 inside the
                    // wrapped segments.
                    params.put(PARAM_SEARCH + EasyMap.wrapParam(PARAM_SEARCH_CRITERIA) +
                            EasyMap.wrapParam(Integer.toString(crit.getId())) + EasyMap.wrapParam(Integer.toString(iValue)), values.get(iValue).getId());
                }
            }
        }

        return params;
    }
}
