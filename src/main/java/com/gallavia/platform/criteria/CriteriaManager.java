/*
 * Keeps a process-wide cache of criteria groups and per-gender allowed value ids, filled from a
 * web service or from JSON stored in prefs, and hands out copies so callers can mark values
 * selected without altering the cache. getAllGroups answers synchronously when the cache or prefs
 * can supply groups; otherwise it starts one CriteriaData request and queues listeners until
 * handleGroupsResult notifies them together. getUserGroups, getFilteredGroups and
 * getCriteriaGroupsFromValueIds build on it: they filter copies by gender value ids and mark
 * selected value ids on them. Static helpers search groups, copy them and turn selected values
 * into web service parameters.
 */
package com.gallavia.platform.criteria;

import android.content.Context;
import android.support.annotation.Nullable;

import com.gallavia.platform.Gender;
import com.gallavia.platform.Log;
import com.gallavia.platform.prefs.Prefs;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CriteriaManager {

	private static final String TAG = "CriteriaManager";

	/**
	 * Created by the first getInstance call and then shared by every caller.
	 */
	private static CriteriaManager sInstance;

	/**
	 * Null until the first successful load; only ever holds a copy made by setCriteriaGroups, and
	 * getCriteriaGroups returns another copy, so selection changes on returned groups do not reach
	 * this list.
	 */
	private ArrayList<CriteriaGroup> mCriteriaGroups;
	/**
	 * Gender to allowed value ids, rebuilt from "sex_criteria_value" by createGroupsFromData; null
	 * until then, so both getGenderValueFilters overloads require a load to have happened first.
	 */
	private HashMap<Gender, HashSet<Integer>> mGenderValueFilters;

	/**
	 * Listeners waiting on the pending CriteriaData request; while non-empty, loadAllGroups starts
	 * no new request. A request started with a null listener leaves this empty, so a later load
	 * starts another one.
	 */
	private ArrayList<GroupsListener> mListeners = new ArrayList<GroupsListener>();

	public final static int CRITERIA_WEBCAM_VALUE_NO = 894;
	public final static int CRITERIA_WEBCAM_VALUE_YES = 895;
	public final static int CRITERIA_WEBCAM_PUBLIC_VALUE_NO = 896;
	public final static int CRITERIA_WEBCAM_PUBLIC_VALUE_YES = 897;

	/**
	 * Webcam value ids that createGroupsFromData leaves out of every gender filter.
	 */
	public static final Integer[] EXCEPTIONS_CRITERIA_VALUE_IDS = new Integer[]{CRITERIA_WEBCAM_VALUE_NO,
		CRITERIA_WEBCAM_VALUE_YES,	CRITERIA_WEBCAM_PUBLIC_VALUE_NO, CRITERIA_WEBCAM_PUBLIC_VALUE_YES};

	public final static int CRITERIA_HAIRCOLOR = 47;
	public final static int CRITERIA_EYECOLOR = 46;
	public final static int CRITERIA_JOB = 50;
	public final static int CRITERIA_BODY = 52;

	/**
	 * Criteria ids that findAndRemoveDescriptionCriterias pulls out of groups; CRITERIA_BODY is
	 * not among them.
	 */
	public final static int[] DESCRIPTION_CRITERIA_IDS = new int[] {CRITERIA_HAIRCOLOR, CRITERIA_EYECOLOR, CRITERIA_JOB};

	/**
	 * Double-checked locking: the unsynchronized check skips the lock once created, and the second
	 * check inside the lock stops two threads from both constructing.
	 */
	public static CriteriaManager getInstance() {

		if (sInstance == null) {
			synchronized (CriteriaManager.class) {
				if (sInstance == null) {
					sInstance = new CriteriaManager();
				}
			}
		}

		return sInstance;
	}

	private CriteriaManager() {
	}

	/**
	 * A fresh copy on each call, or null before any groups have been set.
	 */
	public ArrayList<CriteriaGroup> getCriteriaGroups() {
		return mCriteriaGroups != null ? duplicateCriteriaGroups(mCriteriaGroups) : null;
	}

	/**
	 * Stores a copy, so later edits to the caller's list or groups leave the cache unchanged; the
	 * argument must not be null.
	 */
	public void setCriteriaGroups(ArrayList<CriteriaGroup> criteriaGroups) {
		mCriteriaGroups = duplicateCriteriaGroups(criteriaGroups);
	}

	/**
	 * Merges the sets of all listed genders that have an entry, e.g. filters {A:{1,2}, B:{2,3}}
	 * with genders [A, B] give {1,2,3}. Returns null when the list is null or empty or no listed
	 * gender has an entry.
	 */
	@Nullable
	public HashSet<Integer> getGenderValueFilters(ArrayList<Gender> genders) {
		HashSet<Integer> result = new HashSet<Integer>();
		boolean success = false;
		if (genders != null && genders.size() > 0) {
			for (Gender gender : genders) {
				if (mGenderValueFilters.containsKey(gender)) {

					HashSet<Integer> values = mGenderValueFilters.get(gender);
					// result is a new set, so adding to it never modifies the cached per-gender
					// sets.
					result.addAll(values);
					success = true;
				}
			}
		}

		if (!success) {
			result = null;
		}
		return result;
	}

	/**
	 * Returns the cached set itself, or null when the gender has no entry.
	 */
	public HashSet<Integer> getGenderValueFilters(Gender gender) {
		return  mGenderValueFilters.get(gender);
	}

	public void setGenderValueFilters(HashMap<Gender, HashSet<Integer>> genderValueFilters) {
		mGenderValueFilters = genderValueFilters;
	}

	/**
	 * Asks the Criterias route for mandatory groups only; the answer goes to this listener alone,
	 * is parsed by createGroups with reset true, and does not update the cache or prefs.
	 */
	public void getMandatoryGroups(final Context context, final GroupsListener listener) {
		WebServices ws = WebServices.getInstance();
		EasyMap params = new EasyMap();
		params.put("mandatory", 1);
		ws.callService(context, new Route(Route.RouteEnum.Criterias), params, new CriteriaManagerCallerExtras(true), new WebServices.WebServicesCallbacks() {
			@Override
			public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, final EZJson resultJSon) {
				handleGroupsResult(context, resultCode, route, callerExtras, resultJSon, listener);
			}
		});
	}

	/**
	 * Tries the cached copy, then JSON stored in prefs (which also refills the cache and gender
	 * filters), then the network. Returns null only when it started or joined a network load; only
	 * then is the listener called later, so a non-null return means the listener will not fire.
	 */
	public ArrayList<CriteriaGroup> getAllGroups(final Context context, final GroupsListener listener) {
		ArrayList<CriteriaGroup> groups = getCriteriaGroups();
		if (groups == null || groups.size() <= 0) {
			// try prefs
			JSONObject json = Prefs.getCriterias(context);
			if (json != null) {
				// createGroupsFromData returns a list even when "criteria_group" is absent, so any
				// stored JSON object ends the lookup here, possibly with an empty list.
				groups = createGroupsFromData(json, true);
				if (groups != null) {
					return groups;
				}
			}
			// load it
			loadAllGroups(context, listener);
			return null;
		}
		return groups;
	}

	/**
	 * Coalesces loads: only a caller arriving while no listener is queued issues the request, and
	 * its callback passes a null listener so handleGroupsResult notifies the whole queue at once.
	 */
	private void loadAllGroups(final Context context, @Nullable final GroupsListener listener) {

		if (mListeners.size() == 0) {
			WebServices ws = WebServices.getInstance();
			EasyMap params = new EasyMap();
			ws.callService(context, new Route(Route.RouteEnum.CriteriaData), params, new CriteriaManagerCallerExtras(false), new WebServices.WebServicesCallbacks() {
				@Override
				public void onWebResult(final Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, final EZJson resultJSon) {
					handleGroupsResult(context, resultCode, route, callerExtras, resultJSon, null);
				}
			});
		}

		if (listener != null) {
			mListeners.add(listener);
		}
	}

	/**
	 * Exactly one of the two paths runs loadUserValues: the synchronous one when getAllGroups
	 * returns groups, or the queued listener when it returns null after starting a network load.
	 */
	public void getUserGroups(final Context context,
							final long userId,
							final boolean concatSearch,
							final Gender userFilterGender,
							final ArrayList<Gender> searchFilterGenders,
							final ValuesListener listener) {

		ArrayList<CriteriaGroup> groups = getAllGroups(context, new GroupsListener() {
			@Override
			public void onGroupsLoaded(ArrayList<CriteriaGroup> groups) {
				loadUserValues(context, userId, concatSearch, userFilterGender, searchFilterGenders, groups, listener);
			}

			@Override
			public void onLoadFailed(@Nullable String message) {
				listener.onLoadFailed(message);
			}
		});

		if (groups != null) {
			loadUserValues(context, userId, concatSearch, userFilterGender, searchFilterGenders, groups, listener);
		}
	}

	private void loadUserValues(final Context context,
								final long userId,
								final boolean concatSearch,
								final Gender userFilterGender,
								final ArrayList<Gender> searchFilterGenders,
								ArrayList<CriteriaGroup> groups,
								final ValuesListener listener) {

		// Two independently filtered copies: user groups by the single user gender, search groups
		// by the merged search genders. They travel in the caller extras so the callback marks
		// values on these copies, not on the cache.
		ArrayList<CriteriaGroup> userGroups = duplicateCriteriaGroups(groups, getGenderValueFilters(userFilterGender));
		ArrayList<CriteriaGroup> searchGroups = duplicateCriteriaGroups(groups, getGenderValueFilters(searchFilterGenders));

		WebServices ws = WebServices.getInstance();
		EasyMap params = new EasyMap();
		params.put("user_id", userId);

		ws.callService(context, Route.RouteEnum.CriteriaValue, params, new CriteriaManagerCallerExtras(userGroups, searchGroups, concatSearch), new WebServices.WebServicesCallbacks() {
			@Override
			public void onWebResult(final Context context,
									WebServices.ServiceResultCode resultCode,
									Route.RouteEnum route,
									CallerExtras callerExtras,
									final EZJson resultJSon) {
				handleValuesResult(context, resultCode, route, callerExtras, resultJSon, listener);
			}
		});
	}

	/**
	 * Only the Criterias and CriteriaData routes are handled; a successful result for another
	 * route returns false and calls no listener. A non-null listener gets the outcome directly,
	 * otherwise the queued listeners do.
	 */
	private boolean handleGroupsResult(final Context context,
									WebServices.ServiceResultCode resultCode,
									Route.RouteEnum route,
									CallerExtras callerExtras,
									final EZJson resultJSon,
									@Nullable final GroupsListener listener) {
		boolean success = false;

		if (resultCode.isSuccess() && resultJSon.isValid()) {

			if (route == Route.RouteEnum.Criterias ||
				route == Route.RouteEnum.CriteriaData) {

				// The cast holds because both group requests in this class pass extras built with
				// the isMandatory constructor; it is true for Criterias and false for
				// CriteriaData.
				boolean reset = ((CriteriaManagerCallerExtras)callerExtras).mIsMandatory;
				ArrayList<CriteriaGroup> groups;
				if (route == Route.RouteEnum.Criterias) {
					groups = createGroups(resultJSon, reset);
				} else {
					// Besides returning groups, this replaces the cached groups and gender
					// filters.
					groups = createGroupsFromData(resultJSon, true);
					if (groups != null) {
						// save result
						Prefs.setCriterias(context, resultJSon);
					}
				}

				if (groups != null) {
					success = true;
					if (listener != null) {
						listener.onGroupsLoaded(groups);
					} else {
						notifySuccess(groups);
					}
				} else {
					if (listener != null) {
						listener.onLoadFailed(null);
					} else {
						notifyFail(null);
					}
				}
			}
		} else {
			// On a failed call or invalid body, the message comes from the response and is
			// reported as a failure.
			String message = resultJSon.getMessage(context, true);
			if (listener != null) {
				listener.onLoadFailed(message);
			} else {
				notifyFail(message);
			}
		}

		return success;
	}

	/**
	 * Marks the user's selected values on the group copies carried in the extras; on error only
	 * the given listener is told.
	 */
	private boolean handleValuesResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon,
									   ValuesListener listener) {
		boolean success = false;

		if (resultCode.isSuccess() && resultJSon.isValid()) {
			if (route == Route.RouteEnum.CriteriaValue) {
				ArrayList<CriteriaGroup> userGroups = ((CriteriaManagerCallerExtras)callerExtras).userGroups;
				ArrayList<CriteriaGroup> searchGroups = ((CriteriaManagerCallerExtras)callerExtras).searchGroups;
				boolean concatSearch = ((CriteriaManagerCallerExtras)callerExtras).mConcatSearch;
				success = loadValues(userGroups, searchGroups, resultJSon, concatSearch, listener);
			}
		} else {
			String message = resultJSon.getMessage(context, true);
			listener.onLoadFailed(message);
		}
		return success;
	}

	/**
	 * Null when the "groups" array is missing; otherwise a list of the valid groups, with invalid
	 * or non-object entries logged and skipped. The cache is not touched.
	 */
	private ArrayList<CriteriaGroup> createGroups(JSONObject resultJSon, boolean reset) {

		JSONArray groups = EZJson.getJSONArray(resultJSon, "groups");
		ArrayList<CriteriaGroup> result = new ArrayList<>();
		if (groups != null) {
			for (int i = 0; i < groups.length(); i++) {
				JSONObject jsonGroup = EZJson.getJSONObject(groups, i);
				if (jsonGroup != null) {
					CriteriaGroup group = new CriteriaGroup(jsonGroup, reset);
					if (group.isValid()) {
						result.add(group);
					} else {
						Log.w(TAG, "invalid CriteriaGroup " + group);
					}
				} else {
					Log.w(TAG, "invalid CriteriaGroup ");
				}
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * First builds gender filters from "sex_criteria_value", whose keys are numeric gender ids,
	 * e.g. {"1":[10,894,11]} gives gender 1 the set {10,11} since 894 is a webcam id; empty arrays
	 * add no entry. Then builds one group per key of "criteria_group", replaces the cache and
	 * filters, and returns the uncopied list.
	 */
	private ArrayList<CriteriaGroup> createGroupsFromData(JSONObject resultJSon, boolean reset) {

		HashMap<Gender, HashSet<Integer>> genderValueFilters = new HashMap<Gender, HashSet<Integer>>();

		JSONObject filterGroup = EZJson.getJSONObject(resultJSon, "sex_criteria_value");

		if (filterGroup != null) {
			Iterator<String> itGroups =  filterGroup.keys();
			while (itGroups.hasNext()) {
				String key = itGroups.next();

				try {
					int genderId = Integer.parseInt(key);
					Gender gender = Gender.getGender(genderId);

					if (gender == null) {
						// Throwing here sends unknown gender ids into the same log-and-skip path
						// as keys that are not numbers.
						throw new NumberFormatException("Unknown gender : " + genderId);
					}

					JSONArray valuesJson = EZJson.getJSONArray(filterGroup, key);
					if (valuesJson != null && valuesJson.length() > 0) {
						HashSet<Integer> values = new HashSet<Integer>();
						for (int iFilter = 0; iFilter < valuesJson.length(); iFilter++) {

							// optInt yields 0 for an entry that is not a number, so such entries
							// are stored as 0.
							int value = valuesJson.optInt(iFilter);
							// Skip webcam values
							if(!Arrays.asList(EXCEPTIONS_CRITERIA_VALUE_IDS).contains(value)) {
								values.add(value);
							}
						}
						genderValueFilters.put(gender, values);
					}

				}
				catch (NumberFormatException e) {
					Log.e(TAG, "Impossible to get the value gender filters, impossible to determine gender : " + key);
					e.printStackTrace();
				}
			}
		}

		ArrayList<CriteriaGroup> groups = new ArrayList<>();
		JSONObject groupsObject = EZJson.getJSONObject(resultJSon, "criteria_group");
		if (groupsObject != null) {
			Iterator<String> itGroups =  groupsObject.keys();
			while (itGroups.hasNext()) {
				String key = itGroups.next();
				groups.add(new CriteriaGroup().parseFromData(EZJson.getJSONObject(groupsObject, key), reset, null));
			}
		}

		setCriteriaGroups(groups);
		setGenderValueFilters(genderValueFilters);

		return groups;
	}

	/**
	 * The user array marks values on userGroups; the search array either marks them on
	 * searchGroups or, with concatSearch, gathers every matching criteria into one new group. Each
	 * part is reported separately. searchSuccess is set only in the concat branch, so true comes
	 * back only for concatSearch with both arrays fully parsed.
	 */
	private boolean loadValues(ArrayList<CriteriaGroup> userGroups,
							   ArrayList<CriteriaGroup> searchGroups,
						 	   EZJson resultJSon,
							   boolean concatSearch,
							   ValuesListener listener) {
		boolean userSuccess = false;

		JSONArray valuesId = resultJSon.getJSONArray("user");
		if (valuesId != null) {
			ArrayList<CriteriaGroup> result = loadValuesInternal(userGroups, valuesId);
			if (result != null) {
				listener.onUserValuesLoaded(result);
				userSuccess = true;
			}
		}

		boolean searchSuccess = false;
		JSONArray searchIds = resultJSon.getJSONArray("search");
		if (searchIds != null) {

			ArrayList<CriteriaGroup> result = null;
			if (!concatSearch) {

				result = loadValuesInternal(searchGroups, searchIds);
			}
			else {

				// Empty name and an id one above the highest existing id; criteria are taken from
				// a fresh copy so the carried search groups stay unmarked.
				CriteriaGroup searchGroup = new CriteriaGroup("", getFreeGroupId(searchGroups));
				ArrayList<CriteriaGroup> dupCriteriaGroup = duplicateCriteriaGroups(searchGroups);

				searchSuccess = loadValuesIntoGroup(dupCriteriaGroup, searchGroup, searchIds);
				if (searchSuccess) {
					result = new ArrayList<>();
					result.add(searchGroup);
				}
			}

			if (result != null) {
				listener.onSearchValuesLoaded(result);
			}
		}

		return userSuccess && searchSuccess;
	}

	/**
	 * Entries that are not ints become null, which makes the list overload return null.
	 */
	private ArrayList<CriteriaGroup> loadValuesInternal(ArrayList<CriteriaGroup> groups, JSONArray valuesId) {

		ArrayList<Integer> valuesIdArray = new ArrayList<>();

		for (int iValues = 0; iValues < valuesId.length(); iValues ++) {

			Integer id = EZJson.getIntInArrayOrNull(valuesId, iValues);
			valuesIdArray.add(id);
		}

		return loadValuesInternal(groups, valuesIdArray);
	}

	/**
	 * Marks values selected in place on the given groups; unknown ids are logged and skipped. A
	 * null id aborts and returns null, but ids before it stay marked, e.g. [10, null] marks 10 and
	 * returns null.
	 */
	private ArrayList<CriteriaGroup> loadValuesInternal(ArrayList<CriteriaGroup> groups, ArrayList<Integer> valuesId) {

		for (Integer id : valuesId) {
			if (id == null) {
				groups = null;
				break;
			}

			CriteriaValue criteriaValue = findCriteriaValueById(groups, id);
			if (criteriaValue != null) {
				criteriaValue.setSelected(true);
			} else {
				Log.i(TAG, "invalid CriteriaValue id " + id);
			}
		}
		return groups;
	}

	/**
	 * Adds each criteria owning a listed value to group once, using the object found in groups
	 * rather than a copy. A null id stops the loop and yields false; unknown ids are logged and
	 * still count as success.
	 */
	private boolean loadValuesIntoGroup(ArrayList<CriteriaGroup> groups, CriteriaGroup group, JSONArray valuesId) {
		boolean ok = true;
		for (int iValues = 0; iValues < valuesId.length(); iValues ++) {

			Integer id = EZJson.getIntInArrayOrNull(valuesId, iValues);
			if (id == null) {
				ok = false;
				break;
			}

			Criteria criteria = findCriteriaByValueId(groups, id);
			if (criteria != null) {
				// The criteria was found by this value id, so this lookup is expected to find it.
				CriteriaValue criteriaValue = criteria.findCriteriaValueById(id);
				criteriaValue.setSelected(true);
				if (!group.getCriterias().contains(criteria)) {
					group.addCriteria(criteria);
				}
			} else {
				Log.i(TAG, "invalid CriteriaValue id " + id);
			}
		}

		return ok;
	}

	/**
	 * Both the synchronous return and the listener receive new copies filtered by the merged value
	 * ids of the genders.
	 */
	public ArrayList<CriteriaGroup> getFilteredGroups(final Context context, final ArrayList<Gender> genders, final GroupsListener listener) {

		ArrayList<CriteriaGroup> groups = getAllGroups(context, new GroupsListener() {
			@Override
			public void onGroupsLoaded(ArrayList<CriteriaGroup> groups) {
				if (listener != null) {
					listener.onGroupsLoaded(duplicateCriteriaGroups(groups, getGenderValueFilters(genders)));
				}
			}

			@Override
			public void onLoadFailed(@Nullable String message) {
				if (listener != null) {
					listener.onLoadFailed(message);
				}
			}
		});

		// Returns copies filtered by the genders, or null while loading.
		if (groups != null) {
			return duplicateCriteriaGroups(groups, getGenderValueFilters(genders));
		}
		return null;
	}

	/**
	 * Gets groups filtered for one gender and marks the given value ids selected on those copies;
	 * a null id in valuesId turns the result into null, as in loadValuesInternal.
	 */
	public ArrayList<CriteriaGroup> getCriteriaGroupsFromValueIds(final Context context,
																final Gender gender,
																final ArrayList<Integer> valuesId,
															  	final GroupsListener listener) {
		final ArrayList<Gender> genders = new ArrayList<>();
		genders.add(gender);

		ArrayList<CriteriaGroup> groups = getFilteredGroups(context, genders, new GroupsListener() {
			@Override
			public void onGroupsLoaded(ArrayList<CriteriaGroup> groups) {
				if (listener != null) {
					listener.onGroupsLoaded(loadValuesInternal(groups, valuesId));
				}
			}

			@Override
			public void onLoadFailed(@Nullable String message) {
				if (listener != null) {
					listener.onLoadFailed(message);
				}
			}
		});

		if (groups != null) {
			return loadValuesInternal(groups, valuesId);
		}
		return null;
	}

	/**
	 * Every queued listener receives the same list, in queue order; clearing lets the next
	 * loadAllGroups start a new request.
	 */
	private void notifySuccess(ArrayList<CriteriaGroup> groups) {
		if (mListeners != null) {
			for (GroupsListener listener : mListeners) {
				listener.onGroupsLoaded(groups);
			}
			mListeners.clear();
		}
	}

	/**
	 * Same as notifySuccess, but each queued listener receives the failure message, which may be
	 * null.
	 */
	private void notifyFail(@Nullable String message) {
		if (mListeners != null) {
			for (GroupsListener listener : mListeners) {
				listener.onLoadFailed(message);
			}
			mListeners.clear();
		}
	}

	/**
	 * The first match in group order wins when ids repeat across groups.
	 */
	public static Criteria findCriteriaById(ArrayList<CriteriaGroup> groups, int criteriaId) {
		if (groups != null) {
			for (CriteriaGroup group : groups) {
				Criteria c = group.findCriteriaById(criteriaId);
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Searches groups in order and returns the first value with this id, or null.
	 */
	public static CriteriaValue findCriteriaValueById(ArrayList<CriteriaGroup> groups, int criteriaValueId) {
		if (groups != null) {
			for (CriteriaGroup group : groups) {
				CriteriaValue c = group.findCriteriaValueById(criteriaValueId);
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the criteria that owns the value id, searching groups in order.
	 */
	public static Criteria findCriteriaByValueId(ArrayList<CriteriaGroup> groups, int criteriaValueId) {
		if (groups != null) {
			for (CriteriaGroup group : groups) {
				Criteria c = group.findCriteriaByValueId(criteriaValueId);
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Returns copies of the hair color, eye color and job criteria and removes the originals from
	 * the groups in place; every group is checked for all three ids, and groups must not be null.
	 */
	public static ArrayList<Criteria> findAndRemoveDescriptionCriterias(ArrayList<CriteriaGroup> groups) {
		ArrayList<Criteria> results = new ArrayList<>();

		for (CriteriaGroup curGroup : groups) {
			for (int criteriaId : DESCRIPTION_CRITERIA_IDS) {
				Criteria criteria = curGroup.findCriteriaById(criteriaId);
				if (criteria != null) {
					results.add(new Criteria(criteria));
					curGroup.removeCriteriaWithId(criteria.getId());
				}
			}
		}
		return results;
	}

	/**
	 * Null only for null groups; criteria from every group go into one map, so a key repeated in a
	 * later group overwrites an earlier one.
	 */
	public static EasyMap createWebServicesParams(ArrayList<CriteriaGroup> groups, boolean forceSearch) {

		EasyMap map = null;
		if (groups != null) {
			map = new EasyMap();
			for (CriteriaGroup group : groups) {

				ArrayList<Criteria> criterias = group.getCriterias();
				if (criterias != null) {

					addWebServiceParams(map, criterias, forceSearch);
				}
			}
		}
		return map;
	}

	/**
	 * Only criteria that opt in contribute, and removeEmptyValue changes them first. No selection
	 * writes the key with an empty string, a selection writes the array of selected ids, and a
	 * null selection list writes nothing.
	 */
	public static EasyMap addWebServiceParams(EasyMap easyMap, ArrayList<Criteria> criterias, boolean forceSearch) {

		for (Criteria criteria : criterias) {
			if (criteria.useCriteriaValuesForWebServices()) {

				criteria.removeEmptyValue();
				ArrayList<CriteriaValue> values = criteria.getSelectedValues();
				if (values != null) {
					if (values.size() == 0) {
						String key = criteria.getWebServiceParamKey(forceSearch);
						String value = "";
						easyMap.put(key, value);
					} else {
						String key = criteria.getWebServiceParamKey(forceSearch);
						String[] value = criteria.getSelectedIds();
						easyMap.put(key, value);
					}
				}
			}
		}
		return easyMap;
	}

	/**
	 * One new CriteriaGroup per non-null entry; null entries are logged and dropped, and a null
	 * list is not accepted.
	 */
	public static ArrayList<CriteriaGroup> duplicateCriteriaGroups(ArrayList<CriteriaGroup> groups) {
		ArrayList<CriteriaGroup> finalGroups = new ArrayList<>();
		for (CriteriaGroup group : groups) {
			if (group != null) {
				finalGroups.add(new CriteriaGroup(group));
			} else {
				Log.e(TAG, "Something went wrong, trying to duplicate a null group !");
			}
		}
		return finalGroups;
	}

	/**
	 * Like the static overload, but hands valueFilter, possibly null, to the CriteriaGroup copy
	 * constructor.
	 */
	public ArrayList<CriteriaGroup> duplicateCriteriaGroups(ArrayList<CriteriaGroup> groups, HashSet<Integer> valueFilter) {
		ArrayList<CriteriaGroup> finalGroups = new ArrayList<>();
		for (CriteriaGroup group : groups) {
			if (group != null) {
				finalGroups.add(new CriteriaGroup(group, valueFilter));
			} else {
				Log.e(TAG, "Something went wrong, trying to duplicate a null group !");
			}
		}
		return finalGroups;
	}

	/**
	 * One new Criteria per non-null entry; nulls are logged and dropped.
	 */
	public static ArrayList<Criteria> duplicateCriterias(ArrayList<Criteria> criterias) {
		ArrayList<Criteria> finalCriterias = new ArrayList<>();
		for (Criteria criteria : criterias) {
			if (criteria != null) {
				finalCriterias.add(new Criteria(criteria));
			} else {
				Log.e(TAG, "Something went wrong, trying to duplicate a criteria !");
			}
		}
		return finalCriterias;
	}

	/**
	 * One above the highest id, e.g. ids 3, 7, 5 sort to 3, 5, 7 and give 8; 0 for a null or empty
	 * list.
	 */
	public static int getFreeGroupId(ArrayList<CriteriaGroup> groups) {
		int id = 0;
		if (groups != null && groups.size() > 0) {
			int[] ids = new int[groups.size()];
			for (int iGroup = 0; iGroup < groups.size(); iGroup++) {
				ids[iGroup] = groups.get(iGroup).getId();
			}

			Arrays.sort(ids);
			id = ids[ids.length - 1] + 1;
		}

		return id;
	}

	public interface GroupsListener {
		void onGroupsLoaded(ArrayList<CriteriaGroup> groups);
		void onLoadFailed(@Nullable String message);
	}

	/**
	 * User and search results arrive through separate calls; onLoadFailed is used when the values
	 * request itself fails.
	 */
	public interface ValuesListener {
		void onUserValuesLoaded(ArrayList<CriteriaGroup> groups);
		void onSearchValuesLoaded(ArrayList<CriteriaGroup> groups);
		void onLoadFailed(@Nullable String message);
	}

	public interface CriteriasListener {
		void onCriteriasLoaded(ArrayList<Criteria> criterias);
		void onLoadFailed(@Nullable String message);
	}

	/**
	 * Carries per-request state to the web service callback: the first constructor serves group
	 * loads, the second value loads, and the other kind's fields keep their defaults.
	 */
	private class CriteriaManagerCallerExtras extends CallerExtras {

		public boolean mIsMandatory;

		public ArrayList<CriteriaGroup> userGroups;
		public ArrayList<CriteriaGroup> searchGroups;

		public boolean mConcatSearch;

		public CriteriaManagerCallerExtras(boolean isMandatory) {
			super();
			mIsMandatory = isMandatory;
		}

		public CriteriaManagerCallerExtras(ArrayList<CriteriaGroup> userGroups, ArrayList<CriteriaGroup> searchGroups, boolean concatSearch) {
			super();
			this.userGroups = userGroups;
			this.searchGroups = searchGroups;
			mConcatSearch = concatSearch;
		}
	}
}
