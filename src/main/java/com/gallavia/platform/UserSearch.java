/*
 * Holds the criteria of a user search: a list of genders, optional age, height and weight bounds,
 * a city and a country (each as id and name) and a range. Any criterion may be null, meaning it is
 * unset. The copy constructor gives the copy its own gender list, while copyInto hands the same
 * list object to the target. toSpannableString turns the genders, the age bounds and the city into
 * one styled sentence. equals compares genders as sets and compares location by id.
 */
package com.gallavia.platform;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.gallavia.platform.tools.ObjectTools;
import com.gallavia.platform.tools.PositionedSpan;
import com.gallavia.platform.ui.Colors;
import com.gallavia.platform.ui.EZTypefaceSpan;
import com.gallavia.platform.ui.Fonts;

import java.util.ArrayList;

/**
 * UserSearch data
 *
 */
public class UserSearch {
	/**
	 * A null list means no gender criterion; getSearchGenders(true) and addSearchGender replace
	 * null with an empty list on demand.
	 */
	private ArrayList<Gender> searchGenders;
	/**
	 * Boxed types let null stand for an unset bound; the age text in toSpannableString appears
	 * only when both age bounds are non-null.
	 */
	private Integer searchMinAge;
	private Integer searchMaxAge;
	private Integer searchMinHeight;
	private Integer searchMaxHeight;
	private Integer searchMinWeight;
	private Integer searchMaxWeight;
	private Long locationSearchCityId;
	private String locationSearchCityName;
	private Long locationSearchCountryId;
	private String locationSearchCountryName;
	private Integer range;

	/* Add here other members when user search stategy change */

	public UserSearch() {

	}

	/**
	 * The gender list is copied into a new ArrayList, so adding a gender to the copy leaves src
	 * unchanged. The remaining fields are boxed numbers and strings, which are shared as they are.
	 */
	public UserSearch(UserSearch src) {
		if (src.getSearchGenders() != null) {
			this.searchGenders = new ArrayList<Gender>(src.getSearchGenders());
		}
		this.searchMinAge = src.getSearchMinAge();
		this.searchMaxAge = src.getSearchMaxAge();
		this.searchMinHeight = src.getSearchMinHeight();
		this.searchMaxHeight = src.getSearchMaxHeight();
		this.searchMinWeight = src.getSearchMinWeight();
		this.searchMaxWeight = src.getSearchMaxWeight();
		this.locationSearchCityId = src.getLocationSearchCityId();
		this.locationSearchCityName = src.getLocationSearchCityName();
		this.locationSearchCountryId = src.getLocationSearchCountryId();
		this.locationSearchCountryName = src.getLocationSearchCountryName();
		this.range = src.getRange();
	}

	/**
	 * Returns the searched genders
	 *
	 * @return the searched genders, may be null
	 */
	public ArrayList<Gender> getSearchGenders() {
		return searchGenders;
	}

	/**
	 * With true, a null list is replaced by a new empty list stored in the field, so later calls
	 * return that same list. equals calls this on both objects, so comparing can turn a null
	 * gender list into an empty one.
	 */
	public ArrayList<Gender> getSearchGenders(boolean neverReturnsNull) {
		if (neverReturnsNull && this.searchGenders == null) {
			this.searchGenders = new ArrayList<Gender>();
		}
		return searchGenders;
	}

	/**
	 * The list is created on first use. Duplicates are not checked, so adding the same gender
	 * twice stores it twice.
	 */
	public void addSearchGender(Gender newGender) {
		if (this.searchGenders == null) {
			this.searchGenders = new ArrayList<Gender>();
		}
		this.searchGenders.add(newGender);
	}

	/**
	 * Stores the caller's list itself, so later changes the caller makes to that list also change
	 * this search.
	 */
	public void setSearchGenders(ArrayList<Gender> searchGenders) {
		this.searchGenders = searchGenders;
	}

	/**
	 * Returns the search genders in the format 1,2,3
	 *
	 * @return a String containing genders separated by comas
	 */
	public String getSearchGendersString() {
		// Starting from null makes a null or empty list return null rather than an empty string.
		// Genders with values 1 and 3 give "1,3".
		String returnedStr = null;

		if (searchGenders != null && !searchGenders.isEmpty()) {
			for (Gender sex : searchGenders) {
				if (returnedStr == null) {
					returnedStr = "" + sex.getValue();
				} else {
					returnedStr += "," + sex.getValue();
				}
			}
		}
		return returnedStr;
	}

	public Integer getSearchMinAge() {
		return searchMinAge;
	}

	public void setSearchMinAge(Integer searchMinAge) {
		this.searchMinAge = searchMinAge;
	}

	public Integer getSearchMaxAge() {
		return searchMaxAge;
	}

	public void setSearchMaxAge(Integer searchMaxAge) {
		this.searchMaxAge = searchMaxAge;
	}

	public Integer getSearchMinHeight() {
		return searchMinHeight;
	}

	public void setSearchMinHeight(Integer searchMinHeight) {
		this.searchMinHeight = searchMinHeight;
	}

	public Integer getSearchMaxHeight() {
		return searchMaxHeight;
	}

	public void setSearchMaxHeight(Integer searchMaxHeight) {
		this.searchMaxHeight = searchMaxHeight;
	}

	public Integer getSearchMinWeight() {
		return searchMinWeight;
	}

	public void setSearchMinWeight(Integer searchMinWeight) {
		this.searchMinWeight = searchMinWeight;
	}

	public Integer getSearchMaxWeight() {
		return searchMaxWeight;
	}

	public void setSearchMaxWeight(Integer searchMaxWeight) {
		this.searchMaxWeight = searchMaxWeight;
	}

	public Long getLocationSearchCityId() {
		return locationSearchCityId;
	}

	public void setLocationSearchCityId(Long locationSearchCityId) {
		this.locationSearchCityId = locationSearchCityId;
	}

	public String getLocationSearchCityName() {
		return locationSearchCityName;
	}

	public void setLocationSearchCityName(String locationSearchCityName) {
		this.locationSearchCityName = locationSearchCityName;
	}

	public Long getLocationSearchCountryId() {
		return locationSearchCountryId;
	}

	public void setLocationSearchCountryId(Long locationSearchCountryId) {
		this.locationSearchCountryId = locationSearchCountryId;
	}

	public String getLocationSearchCountryName() {
		return locationSearchCountryName;
	}

	public void setLocationSearchCountryName(String locationSearchCountryName) {
		this.locationSearchCountryName = locationSearchCountryName;
	}

	public Integer getRange() {
		return range;
	}

	public void setRange(Integer range) {
		this.range = range;
	}

	/**
	 * Returns a styled String describing this search
	 *
	 * @param context
	 *            Caller context
	 * @return Return the description text
	 */
	public SpannableString toSpannableString(Context context) {
		// The regular font is used for the bold parts and the light font for the normal parts of
		// the text.
		Typeface boldFont = Fonts.getFont(context, context.getString(R.string.font_regular));
		Typeface normalFont = Fonts.getFont(context, context.getString(R.string.font_light));

		String profileStatus = "";
		PositionedSpan boldSpanStatus = null;
		int length;
		// Display names are joined with ", " and a space is appended, giving for example "Women,
		// Men ". The bold span covers offset 0 up to that length, trailing space included.
		if (getSearchGenders() != null && getSearchGenders().size() > 0) {
			String strGenders = "";
			for (int i = 0; i < getSearchGenders().size(); i++) {
				if (i > 0) {
					strGenders += ", ";
				}
				strGenders += getSearchGenders().get(i).getDisplayName(context);
			}
			strGenders += " ";
			profileStatus += strGenders;

			boldSpanStatus = new PositionedSpan(new EZTypefaceSpan("", boldFont), 0, strGenders.length(), 0);
		}

		PositionedSpan normalSpanBetween = null;
		PositionedSpan boldSpanBetween = null;
		// length holds the text length before each append, so each span covers exactly the piece
		// just added. For example, if "Men " (length 4) comes first and the between text is
		// "between " (length 8), the normal span covers offsets 4 to 12. The bold part then holds
		// "min and max year ".
		if (getSearchMinAge() != null && getSearchMaxAge() != null) {
			String betweenTemp = context.getString(R.string.usersearch_between) + " ";
			length = profileStatus.length();
			profileStatus += betweenTemp;
			normalSpanBetween = new PositionedSpan(new EZTypefaceSpan("", normalFont), length, length + betweenTemp.length(), 0);

			betweenTemp = getSearchMinAge() + " " + context.getString(R.string.usersearch_and) + " " + getSearchMaxAge() + " " + context.getString(R.string.usersearch_year) + " ";
			length = profileStatus.length();
			profileStatus += betweenTemp;
			boldSpanBetween = new PositionedSpan(new EZTypefaceSpan("", boldFont), length, length + betweenTemp.length(), 0);
		}

		PositionedSpan normalSpanStatus = null;
		PositionedSpan boldSpanLocation = null;
		// Only the city name is shown. The country and the range never appear in this text, and
		// nothing is appended after the city, so it ends the sentence.
		if (getLocationSearchCityName() != null) {
			String statusTemp = context.getString(R.string.usersearch_living) + " ";
			length = profileStatus.length();
			profileStatus += statusTemp;
			normalSpanStatus = new PositionedSpan(new EZTypefaceSpan("", normalFont), length, length + statusTemp.length(), 0);

			String locationTemp = getLocationSearchCityName();
			length = profileStatus.length();
			profileStatus += locationTemp;
			boldSpanLocation = new PositionedSpan(new EZTypefaceSpan("", boldFont), length, length + locationTemp.length(), 0);
		}

		// The spans are collected first and applied only here, because the SpannableString is
		// built from the finished text. The recorded offsets refer to that text.
		SpannableString ssProfile = new SpannableString(profileStatus);

		// Each pair of spans is set together in the same if block, so both are null or both are
		// set. The segments do not overlap, so the order in which spans are applied does not
		// matter.
		if (normalSpanStatus != null && boldSpanLocation != null) {
			PositionedSpan.setPositionedSpan(ssProfile, normalSpanStatus);
			PositionedSpan.setPositionedSpan(ssProfile, boldSpanLocation);
		}

		if (normalSpanBetween != null && boldSpanBetween != null) {
			PositionedSpan.setPositionedSpan(ssProfile, normalSpanBetween);
			PositionedSpan.setPositionedSpan(ssProfile, boldSpanBetween);
		}

		if (boldSpanStatus != null) {
			PositionedSpan.setPositionedSpan(ssProfile, boldSpanStatus);
		}

		// The text colour covers the whole string. If no criterion is set, the text is empty and
		// the span covers 0 to 0.
		ForegroundColorSpan colorTextSpan = new ForegroundColorSpan(Colors.getColor(context, null, context.getString(R.string.color_text)).intValue());
		ssProfile.setSpan(colorTextSpan, 0, ssProfile.length(), 0);

		return ssProfile;
	}

	/**
	 * Copies the properties of a UserSearch into another one
	 *
	 * @param searchFrom
	 *            UserSearch to copy from
	 * @param searchTo
	 *            UserSearch to copy into
	 */
	public static void copyInto(UserSearch searchFrom, UserSearch searchTo) {
		// Unlike the copy constructor, this copies the gender list reference. Afterwards both
		// searches share one list, so addSearchGender on either one changes both.
		searchTo.setSearchGenders(searchFrom.getSearchGenders());
		searchTo.setSearchMinAge(searchFrom.getSearchMinAge());
		searchTo.setSearchMaxAge(searchFrom.getSearchMaxAge());
		searchTo.setSearchMinHeight(searchFrom.getSearchMinHeight());
		searchTo.setSearchMaxHeight(searchFrom.getSearchMaxHeight());
		searchTo.setSearchMinWeight(searchFrom.getSearchMinWeight());
		searchTo.setSearchMaxWeight(searchFrom.getSearchMaxWeight());
		searchTo.setLocationSearchCityId(searchFrom.getLocationSearchCityId());
		searchTo.setLocationSearchCityName(searchFrom.getLocationSearchCityName());
		searchTo.setLocationSearchCountryId(searchFrom.getLocationSearchCountryId());
		searchTo.setLocationSearchCountryName(searchFrom.getLocationSearchCountryName());
		searchTo.setRange(searchFrom.getRange());
	}

	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o != null && o instanceof UserSearch) {
			UserSearch userSearch = (UserSearch) o;
			// Checking containsAll in both directions compares the genders as sets, ignoring order
			// and repeats: [A, A, B] equals [B, A]. A null list compares equal to an empty one.
			// City and country names are not compared, only their ids, so two searches that differ
			// only in names are equal.
			if (this.getSearchGenders(true).containsAll(userSearch.getSearchGenders(true)) && userSearch.getSearchGenders(true).containsAll(this.getSearchGenders(true)))
				if (ObjectTools.nullSafeEquals(this.getSearchMinAge(), userSearch.getSearchMinAge()))
					if (ObjectTools.nullSafeEquals(this.getSearchMaxAge(), userSearch.getSearchMaxAge()))
						if (ObjectTools.nullSafeEquals(this.getSearchMinHeight(), userSearch.getSearchMinHeight()))
							if (ObjectTools.nullSafeEquals(this.getSearchMaxHeight(), userSearch.getSearchMaxHeight()))
								if (ObjectTools.nullSafeEquals(this.getSearchMinWeight(), userSearch.getSearchMinWeight()))
									if (ObjectTools.nullSafeEquals(this.getSearchMaxWeight(), userSearch.getSearchMaxWeight()))
										if (ObjectTools.nullSafeEquals(this.getLocationSearchCityId(), userSearch.getLocationSearchCityId()))
											if (ObjectTools.nullSafeEquals(this.getLocationSearchCountryId(), userSearch.getLocationSearchCountryId()))
												if (ObjectTools.nullSafeEquals(this.getRange(), userSearch.getRange()))
													isEqual = true;
		}
		return isEqual;
	}
}
