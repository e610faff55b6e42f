/*
 * Holds one member's profile and fills it from several server JSON response shapes: user route,
 * user list, search, speed flirt and alert. Each static factory reads the user id, reuses the
 * instance returned by UserManager.getCachedUser or creates and caches a new one, and then runs
 * the parser for its route. Because instances are shared through that cache, every parse updates
 * fields in place and leaves alone anything its route does not carry. Online state merges a Jabber
 * presence answer with a web flag; the web flag drops back to offline after a timer. Helpers also
 * build picture URLs, distances and placeholder text.
 */
package com.gallavia.platform;

import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;

import com.gallavia.platform.criteria.Criteria;
import com.gallavia.platform.criteria.CriteriaGroup;
import com.gallavia.platform.criteria.CriteriaManager;
import com.gallavia.platform.location.UserLocation;
import com.gallavia.platform.tools.DateTools;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.jabber.Jabber;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class User
{
	private static final String							TAG = "User";
	/**
	 * Lifetime of a web "online" flag: 5 * 60 * 1000 = 300000 ms, after which the timer set in
	 * setOnlineStateFromWeb clears it.
	 */
	public static final long							ONLINE_STATUS_TIMOUT = 5 * 60 * 1000; // 5 minutes
	/**
	 * How long an instance may stay cached: 24 * 60 * 60 * 1000 = 86400000 ms, measured from
	 * construction by shouldRemoveFromCache.
	 */
	private static final long							CACHE_DURATION = 24 * 60 * 60 * 1000; // 1 day
	public static final String							GROUP_U = "u";
	public static final String							FIELD_U_AGE = "age";
	public static final String							FIELD_U_GENDER = "genderId";
	private static final String							GROUP_MODELS = "models";
	private static final String							GROUP_DESCRIPTION = "description";
	private static final String							GROUP_USER = "user";
	private static final String							GROUP_USER_DESCRIPTION = "user_description";
	public static final String							GROUP_USER_STATUS = "userStatus";
	private static final String							GROUP_PICTURE_AUTH = "pictureAuthorization";
	private static final String							GROUP_COUNTRY = "country";
	private static final String							FIELD_COUNTRY_ID = "id";
	private static final String							FIELD_COUNTRY_NAME = "name";
	public static final String							FIELD_RAW_PICTURE_URL = "picture_default_with_size_url";
	public static final String							FIELD_RAW_PICTURE_SIZE_KEY = "picture_default_with_size_size";
	private static final String							FIELD_CRITERIAS = "criterias";
	private static final String							FIELD_SEARCH_CRITERIAS = "criterias_search";
	private static final String							GROUP_PICTURES = "pictures";
	private static final String							GROUP_UHC = "uhc";
	public static final String							FIELD_UHC_USERID = "user_id";
	public static final String							FIELD_UHC_DISPLAYNAME = "display_name";
	private static final String							FIELD_AGE = "age";
	private static final String							FIELD_IS_ONLINE = "is_online";
	private static final String							FIELD_IS_KISSED = "kissed";
	private static final String							FIELD_GENDER = "gender_id";
	private static final String							FIELD_PSEUDO = "displayName";
	private static final String							GROUP_LOCATION = "location";
	private static final String							FIELD_LOCATION_ID = "id";
	private static final String							FIELD_LOCATION_NAME = "name";
	private static final String							GROUP_LOCATION_EXTRA = "locationExtra";
	private static final String							FIELD_LOCATION_LATITUDE = "latitude";
	private static final String							FIELD_LOCATION_LONGITUDE = "longitude";
	public static final String							FIELD_LIKES = "likes";
	public static final String							FIELD_LIKED = "liked";
	private static final String							FIELD_PICTURE = "picture_default";
	private static final String							FIELD_DESCRIPTION = "description";
	private static final String							FIELD_DESCRIPTION_STATUS = "status";
	private static final String							PICTURE_DEFAULT = "default";
	private static final String							FIELD_PICTURE_AUTH_GIVEN = "given";
	private static final String							FIELD_PICTURE_AUTH_GRANTED = "granted";
	private static final String							GROUP_PSC = "psc";
	private static final String							FIELD_PSC_SELECTED = "selected";
	private static final String							GROUP_CHANNEL = "user_has_channel";
	private static final String							GROUP_BASE_SEARCH = "baseSearch";
	private static final String							GROUP_BASE_SEARCH_DATA = "data";
	private static final String							GROUP_BASE_SEARCH_LOCATION_SEARCH = "locationSearch";
	private static final String							FIELD_BASE_SEARCH_LOCATION_RANGE = "range";
	private static final String							GROUP_BASE_SEARCH_LOCATION_MODEL = "locationSearchModel";
	private static final String							GROUP_BASE_SEARCH_LOCATION_MODEL_COUNTRY = "locationSearchModelCountry";
	private static final String							FIELD_BASE_SEARCH_AGEMIN = "ageMin";
	private static final String							FIELD_BASE_SEARCH_AGEMAX = "ageMax";
	private static final String							FIELD_BASE_SEARCH_HEIGHTMIN = "heightMin";
	private static final String							FIELD_BASE_SEARCH_HEIGHTMAX = "heightMax";
	private static final String							FIELD_BASE_SEARCH_WEIGHTMIN = "weightMin";
	private static final String							FIELD_BASE_SEARCH_WEIGHTMAX = "weightMax";
	private static final String							FIELD_BASE_SEARCH_GENDERS = "from";

	private String										pseudo;
	/**
	 * Starts at 18, the same value the list parser uses when the age field is missing.
	 */
	private int											mAge = 18;
	private long										userId;
	private Gender										mGender;
	private GregorianCalendar							mBirthDate;
	private ArrayList<Criteria>							mDescriptionCriterias;
	private ArrayList<Photo>							photos;
	/**
	 * Three states: TRUE or FALSE once Jabber has answered, null when Jabber gives no usable
	 * answer, in which case isOnline falls back to mIsOnlineFromWeb.
	 */
	private Boolean										mIsOnlineFromJabber;
	/**
	 * Volatile because the timer thread clears it; writes go through synchronized blocks on this
	 * instance.
	 */
	private volatile boolean							mIsOnlineFromWeb;
	private long										mOnlineTimeStamp;
	private boolean										isKissed;
	/**
	 * Set only in the constructor, so later parses of a cached instance do not extend its cache
	 * life.
	 */
	private long										mCacheTimeStamp;
	@Nullable
	private Location									location;
	@Nullable
	private String										locationName;
	@Nullable
	private Long										locationId;
	@Nullable
	private Long										countryId;
	@Nullable
	private String										countryName;
	@Nullable
	private UserSearch									baseSearch;
	@Nullable
	private String										description;
	@Nullable
	private ReviewStatus								descriptionReviewStatus;
	private boolean										hasPictureAuthGranted;
	private boolean										hasPictureAuthGiven;
	private ArrayList<PSC.Type>							mPSCTypes;
	private boolean										isBlocked;
	/**
	 * Replaced on every web status change; the scheduled task compares its captured Timer with
	 * this field to tell whether a newer change has replaced it.
	 */
	private Timer										mOnlineTimer = new Timer();
	@Nullable
	String												notificationPhotoRawUrl;
	@Nullable
	String												notificationPhotoSizeKey;

	//region Constructors/factories
	public User()
	{
		mCacheTimeStamp  = new GregorianCalendar().getTimeInMillis();
	}

	/**
	 * Needs models.user.id in the response; returns null if it is missing or if
	 * parseFromUserResult finds the result invalid. The instance was already cached by then, so it
	 * stays in the cache even when null is returned.
	 */
	public static User createUserFromUserRoute(Context context, EZJson sourceJson)
	{
		User result = null;

		EZJson jsonModels = sourceJson.getEZJson(GROUP_MODELS);

		if(jsonModels != null)
		{
			EZJson jsonUser = jsonModels.getEZJson(GROUP_USER);
			if(jsonUser != null)
			{
				Long userId = jsonUser.getLongOrNull("id");
				if(userId != null)
				{
					result = UserManager.getInstance().getCachedUser(userId);
					if(result == null)
					{
						result = new User();
						result.setUserId(userId);
						UserManager.getInstance().cacheUser(result);
					}
					if(!result.parseFromUserResult(context, sourceJson))
					{
						result = null;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Unlike the user-route factory, this one ignores the validity result of
	 * parseFromUserListResult and returns the instance whenever an id was found.
	 */
	public static User createUserFromUserListRoute(Context context, JSONObject sourceJson)
	{
		User result = null;

		JSONObject jsonUser = EZJson.getJSONObject(sourceJson, GROUP_USER);

		Long userId = EZJson.getLong(jsonUser, "id");
		if(userId != null)
		{
			result = UserManager.getInstance().getCachedUser(userId);
			if(result == null)
			{
				result = new User();
				result.setUserId(userId);
				UserManager.getInstance().cacheUser(result);
			}
			result.parseFromUserListResult(context, sourceJson);
		}
		return result;
	}

	/**
	 * Builds the user as for a list entry and then starts criteria loading. Results may be applied
	 * at once or later through listener, so the returned user can still lack its description
	 * criterias.
	 */
	public static User createUserFromSearchRoute(Context context, JSONObject sourceJson, User.UserSearchParsingListener listener)
	{
		User user = User.createUserFromUserListRoute(context, sourceJson);
		if(user != null)
		{
			user.parseCriteriasFromSearchRoute(context, sourceJson, listener); // Launch criteria loading
		}
		return user;
	}

	/**
	 * Same fetch-or-create pattern as the list factory, keyed on user.id; the parse result is
	 * ignored.
	 */
	public static User createUserFromSpeedFlirtRoute(Context context, EZJson sourceJson)
	{
		User result = null;

		JSONObject jsonUser = EZJson.getJSONObject(sourceJson, GROUP_USER);

		Long userId = EZJson.getLong(jsonUser, "id");
		if(userId != null)
		{
			result = UserManager.getInstance().getCachedUser(userId);
			if(result == null)
			{
				result = new User();
				result.setUserId(userId);
				UserManager.getInstance().cacheUser(result);
			}
			result.parseFromSpeedFlirtResult(context, sourceJson);
		}
		return result;
	}

	/**
	 * Same fetch-or-create pattern, then parseFromAlert, which also stores the notification
	 * picture template.
	 */
	public static User createUserFromAlert(Context context, EZJson sourceJson)
	{
		User result = null;

		JSONObject jsonUser = EZJson.getJSONObject(sourceJson, GROUP_USER);

		Long userId = EZJson.getLong(jsonUser, "id");
		if(userId != null)
		{
			result = UserManager.getInstance().getCachedUser(userId);
			if(result == null)
			{
				result = new User();
				result.setUserId(userId);
				UserManager.getInstance().cacheUser(result);
			}
			result.parseFromAlert(context, sourceJson);
		}
		return result;
	}

	//endregion

	public boolean shouldRemoveFromCache()
	{
		long now = new GregorianCalendar().getTimeInMillis();
		return (Math.abs(now - mCacheTimeStamp) > CACHE_DURATION);
	}

	public long getUserId()
	{
		return userId;
	}
	public void setUserId(long item_id){
		userId = item_id;
	}

	public String getPseudo()
	{
		return pseudo;
	}
	public void setPseudo(String pseudo)
	{
		this.pseudo = pseudo;
	}

	/**
	 * Counts either a visible DEFAULT photo or a notification template that builds a well-formed
	 * URL; size 0 is only a probe value here.
	 */
	public boolean hasDefaultPicture()
	{
		return getDefaultPhoto(true) != null || getNotificationPhotoUrl(0) != null;
	}

	@Nullable
	public URL getDefaultPictureUrl(Context context, int size)
	{
		Photo defaultPhoto = getDefaultPhoto(true);
		return (defaultPhoto != null) ? getDefaultPictureUrlInternal(context, defaultPhoto, size) : getNotificationPhotoUrl(size);
	}

	private URL getDefaultPictureUrlInternal(Context context, Photo defaultPhoto, int size)
	{
		return defaultPhoto.getSizedUrl(context, size);
	}

	@Nullable
	public URL getNotificationPhotoUrl(int size)
	{
		URL result = null;
		if(notificationPhotoRawUrl != null && notificationPhotoSizeKey != null)
		{
			String urlWithSize = notificationPhotoRawUrl.replace(notificationPhotoSizeKey, Integer.toString(size));
			urlWithSize = "http:" + urlWithSize;
			try
			{
				result = new URL(urlWithSize);
			}
			catch(MalformedURLException e)
			{
			}
		}
		return result;
	}

	public int getAge()
	{
		return mAge;
	}
	public void setAge(int age)
	{
		mAge = age;
	}

	public Gender getGender()
	{
		return mGender;
	}
	public void setGender(Gender gender)
	{
		mGender = gender;
	}

	public GregorianCalendar getBirthDate()
	{
		return mBirthDate;
	}
	/**
	 * Also recomputes mAge from the date through DateTools.getAge, so the two fields stay in step.
	 */
	public void setBirthDate(GregorianCalendar birthDate)
	{
		mBirthDate = birthDate;
		setAge(DateTools.getAge(mBirthDate));
	}

	/**
	 * Expects "yyyy-MM-dd", for example "1990-04-12". Unlike the calendar overload it leaves mAge
	 * unchanged, and on a parse failure the previous birth date is kept.
	 */
	protected void setBirthDate(String birthDateStr)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		GregorianCalendar birthDate = new GregorianCalendar();
		try
		{
			birthDate.setTime(df.parse(birthDateStr));
			mBirthDate = birthDate;
		}
		catch(ParseException e)
		{
			// ignore, we could not find birthdate...
		}
	}

	/**
	 * With neverNull true, a missing list is replaced by a stored empty one, so later adds to the
	 * returned list persist.
	 */
	public ArrayList<Criteria> getDescriptionCriterias(boolean neverNull)
	{
		if(neverNull && mDescriptionCriterias == null)
		{
			mDescriptionCriterias = new ArrayList<>();
		}
		return mDescriptionCriterias;
	}
	public void setDescriptionCriterias(ArrayList<Criteria> descriptionCriterias)
	{
		mDescriptionCriterias = descriptionCriterias;
	}

	/**
	 * Queries Jabber on every call and stores the answer in mIsOnlineFromJabber. This overwrites
	 * any value set by setOnlineStateFromJabber, and the web flag is used only when that answer is
	 * null.
	 */
	public boolean isOnline()
	{
		mIsOnlineFromJabber = isOnlineFromJabber();
		return (mIsOnlineFromJabber != null) ? mIsOnlineFromJabber : mIsOnlineFromWeb;
	}

	/**
	 * Maps CONNECTED to TRUE and NOT_CONNECTED to FALSE; any other status gives null, which means
	 * "ask the web flag".
	 */
	public Boolean isOnlineFromJabber()
	{
		Jabber.ConnectedStatus onlineStatus = getOnlineStateFromJabber();

		return (onlineStatus == Jabber.ConnectedStatus.CONNECTED) ? Boolean.TRUE : ((onlineStatus == Jabber.ConnectedStatus.NOT_CONNECTED) ? Boolean.FALSE : null);
	}

	public Jabber.ConnectedStatus getOnlineStateFromJabber()
	{
		Jabber jabber = Jabber.getInstance();
		return jabber.isConnected(userId);
	}

	/**
	 * Notifies UserManager only on the first Jabber value or when the value flips, so repeated
	 * presence events for the same state stay quiet.
	 */
	public void setOnlineStateFromJabber(boolean isOnline)
	{
		if(mIsOnlineFromJabber == null || mIsOnlineFromJabber != isOnline)
		{
			mIsOnlineFromJabber = isOnline;
			UserManager.getInstance().notifyOnlineStateChanged(this);
		}
	}

	/**
	 * Does nothing when the state is unchanged, so the expiry timer is not pushed back by repeated
	 * "online" reports. Listeners are told only when silent is false and Jabber has no opinion,
	 * since a Jabber value would hide the web flag anyway.
	 */
	public synchronized void setOnlineStateFromWeb(boolean isOnline, boolean silent)
	{
		if(isOnline != mIsOnlineFromWeb)
		{
			mIsOnlineFromWeb = isOnline;
			if(!silent && mIsOnlineFromJabber == null)
			{
				UserManager.getInstance().notifyOnlineStateChanged(this);
			}

			// Cancelling the old timer drops any pending expiry; a new Timer is needed because a
			// cancelled java.util.Timer cannot schedule again.
			mOnlineTimer.cancel(); // we got a new online status from web, we reset our timer
			mOnlineTimer = new Timer();
			final Timer timer = mOnlineTimer;

			// Going offline schedules nothing. Going online at time T clears the flag at T +
			// 300000 ms unless another web change arrives first.
			if(isOnline) // User is online, we create a new timer that will reset his state after timeout
			{
				mOnlineTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						boolean changed;
						synchronized(User.this)
						{
							// The identity check makes a task that was already running when a
							// newer status replaced mOnlineTimer leave the newer state alone.
							changed = mOnlineTimer == timer && mIsOnlineFromWeb;
							if(changed)
							{
								mIsOnlineFromWeb = false;
							}
						}

						// Notification happens outside the lock, and again only when Jabber has no
						// value.
						if(changed && mIsOnlineFromJabber == null)
						{
							UserManager.getInstance().notifyOnlineStateChanged(User.this);
						}
					}
				}, ONLINE_STATUS_TIMOUT);
			}
		}
	}

	@Nullable
	public Location getLocation()
	{
		return location;
	}

	/**
	 * With silent true no location-changed notification is sent; the list parser uses this, the
	 * user-route parser does not.
	 */
	public void setLocation(Location location, boolean silent) {
		this.location = location;
		if(!silent) {
			UserManager.getInstance().notifyLocationChanged(this);
		}
	}

	public boolean isKissed(){
		return isKissed;
	}
	public void setKissed(boolean isKissed){
		this.isKissed = isKissed;
	}

	@Nullable
	public String getLocationName()
	{
		return locationName;
	}

	public void setLocationName(@Nullable String locationName)
	{
		this.locationName = locationName;
	}

	@Nullable
	public Long getLocationId()
	{
		return locationId;
	}

	public void setLocationId(@Nullable Long locationId)
	{
		this.locationId = locationId;
	}

	@Nullable
	public Long getCountryId()
	{
		return countryId;
	}

	public void setCountryId(@Nullable Long countryId)
	{
		this.countryId = countryId;
	}

	@Nullable
	public String getCountryName()
	{
		return countryName;
	}

	public void setCountryName(@Nullable String countryName)
	{
		this.countryName = countryName;
	}

	@Nullable
	public UserSearch getBaseSearch()
	{
		return baseSearch;
	}

	public void setBaseSearch(@Nullable UserSearch baseSearch)
	{
		this.baseSearch = baseSearch;
	}

	@Nullable
	public String getDescription()
	{
		return description;
	}

	public void setDescription(@Nullable String description)
	{
		this.description = description;
	}

	@Nullable
	public ReviewStatus getDescriptionReviewStatus()
	{
		return descriptionReviewStatus;
	}

	public void setDescriptionReviewStatus(@Nullable ReviewStatus descriptionReviewStatus)
	{
		this.descriptionReviewStatus = descriptionReviewStatus;
	}

	/**
	 * Same lazy creation rule as getDescriptionCriterias: neverNull true stores and returns an
	 * empty list.
	 */
	public ArrayList<Photo> getPhotos(boolean neverNull)
	{
		if(photos == null && neverNull)
		{
			photos = new ArrayList<Photo>();
		}
		return photos;
	}

	/**
	 * Returns the first photo in list order that reports itself visible for this user, or null.
	 * That order is the Photo sort order as long as photos arrived through setPhotos or addPhoto.
	 */
	public Photo getFirstVisiblePhoto()
	{
		Photo newDefault = null;
		if(getPhotos(true).size() > 0)
		{
			for(Photo photo : getPhotos(true))
			{
				if(photo.isVisible(this))
				{
					newDefault = photo;
					break;
				}
			}
		}
		return newDefault;
	}

	/**
	 * Picks the first photo whose access is DEFAULT; with visibleOnly true, hidden DEFAULT photos
	 * are skipped and the search goes on.
	 */
	public Photo getDefaultPhoto(boolean visibleOnly)
	{
		Photo defaultPhoto = null;
		if(getPhotos(true).size() > 0)
		{
			for(Photo photo : getPhotos(true))
			{
				if(photo.getAccess() == Photo.PhotoAccess.DEFAULT && (!visibleOnly || photo.isVisible(this))) // The user's main picture
				{
					defaultPhoto = photo;
					break;
				}
			}
		}
		return defaultPhoto;
	}

	/**
	 * Collections.sort reorders the list passed in, since this.photos is that same list object.
	 */
	public void setPhotos(ArrayList<Photo> photos)
	{
		this.photos = photos;
		if(this.photos != null)
		{
			Collections.sort(this.photos);
		}
	}

	/**
	 * Sorts after every insertion, so a parse loop of n pictures sorts n times but the list is
	 * ordered after each step.
	 */
	public void addPhoto(Photo photo)
	{
		getPhotos(true).add(photo);
		Collections.sort(getPhotos(true));
	}

	/**
	 * Appends without sorting, so the order used by getDefaultPhoto and getFirstVisiblePhoto may
	 * differ from the Photo sort order afterwards.
	 */
	public void addPhotos(ArrayList<Photo> photos)
	{
		getPhotos(true).addAll(photos);
	}

	public void setNotificationPhotoRawUrl(@Nullable String notificationPhotoRawUrl)
	{
		this.notificationPhotoRawUrl = notificationPhotoRawUrl;
	}

	public void setNotificationPhotoSizeKey(@Nullable String notificationPhotoSizeKey)
	{
		this.notificationPhotoSizeKey = notificationPhotoSizeKey;
	}

	public boolean hasPictureAuthGranted()
	{
		return hasPictureAuthGranted;
	}

	public void setHasPictureAuthGranted(boolean hasPictureAuthGranted)
	{
		this.hasPictureAuthGranted = hasPictureAuthGranted;
	}

	public boolean hasPictureAuthGiven()
	{
		return hasPictureAuthGiven;
	}

	public void setHasPictureAuthGiven(boolean hasPictureAuthGiven)
	{
		this.hasPictureAuthGiven = hasPictureAuthGiven;
	}

	/**
	 * Never returns null; a missing list is created and stored, so callers may add to it directly.
	 */
	public ArrayList<PSC.Type> getPSCTypes()
	{
		if(mPSCTypes == null)
		{
			mPSCTypes = new ArrayList<>();
		}
		return mPSCTypes;
	}
	public void setPSCTypes(ArrayList<PSC.Type> PSCTypes)
	{
		mPSCTypes = PSCTypes;
	}
	/**
	 * Null types are dropped here, so lookups that fail to a null type add nothing.
	 */
	public void addPSCType(PSC.Type type)
	{
		if(type != null)
		{
			getPSCTypes().add(type);
		}
	}

	public boolean isBlocked()
	{
		return isBlocked;
	}
	public void setIsBlocked(boolean isBlocked)
	{
		this.isBlocked = isBlocked;
	}

	/**
	 * MALE and FEMALE get their own drawables; every other value, including a null gender, falls
	 * through to the couple placeholder.
	 */
	public int getPlaceHolderResourceId(boolean big)
	{
		int id;
		Gender gender = getGender();
		if(gender == Gender.MALE)
		{
			id = big ? R.drawable.default_man : R.drawable.default_man_small;
		}
		else
		{
			if(gender == Gender.FEMALE)
			{
				id = big ? R.drawable.default_woman : R.drawable.default_woman_small;
			}
			else
			{
				id = big ? R.drawable.default_couple : R.drawable.default_couple_small;
			}
		}
		return id;
	}


	/**
	 * Prefers the device's best location from UserLocation and falls back to the location stored
	 * on the connected user. Returns kilometres, for example 2500 m gives 2.5; null when either
	 * side has no location.
	 */
	public Float getDistanceFromConnectedUser(Context context)
	{
		Float result = null;
		Location myLoc = UserLocation.getBestLocation(context);
		if(myLoc == null)
		{
			myLoc = ConnectedUser.getInstance(context).getLocation();
		}

		if(myLoc != null && getLocation() != null)
		{
			float distance = myLoc.distanceTo(getLocation()); // distance in meters
			result = distance / 1000f; // km
		}

		return result;
	}

	/**
	 * Example: 2.5 km gives "3" because Math.round rounds half up, 0.4 km gives "<1", and no
	 * distance gives the distance_unknown string. With withUnit the unit string is appended after
	 * a space.
	 */
	public String getStringDistanceFromCurrentUser(Context activity, boolean withUnit)
	{
		String distance = "";
		Float distanceFloat = getDistanceFromConnectedUser(activity);

		if(distanceFloat != null)
		{
			distance += distanceFloat >= 1.f ? Math.round(distanceFloat) : "<1";
		}
		else
		{
			distance += activity.getString(R.string.distance_unknown);
		}
		if(withUnit)
		{
			distance += " " + activity.getString(R.string.distance_unit);
		}
		return distance;
	}

	/**
	 * photoId must be non-null because it is unboxed. Ids are compared by longValue rather than
	 * ==, since two Long objects with the same value need not be the same object.
	 */
	public Photo getPhotoById(Long photoId)
	{
		Photo result = null;
		for(Photo photo : getPhotos(true))
		{
			if(photo.getId().longValue() == photoId.longValue())
			{
				result = photo;
				break;
			}
		}
		return result;
	}

	//region Parsing
	public boolean parseFromUserListResult(Context context, JSONObject sourceJson)
	{
		boolean valid;
		if(sourceJson == null)
		{
			valid = isValid();
		}
		else
		{
			setOnlineStateFromWeb(EZJson.getBooleanValue(sourceJson, FIELD_IS_ONLINE, false), true);
			setKissed(EZJson.getBooleanValue(sourceJson, FIELD_IS_KISSED, false));

			JSONObject subSourceJson = EZJson.getJSONObject(sourceJson, GROUP_CHANNEL);
			setPseudo(EZJson.getString(subSourceJson, FIELD_PSEUDO));

			subSourceJson = EZJson.getJSONObject(sourceJson, GROUP_USER);
			if(subSourceJson != null)
			{
				setAge(EZJson.getIntValue(subSourceJson, FIELD_AGE, 18));
				// Overwrites the id with 0 if the id field is missing, which then makes isValid
				// fail.
				setUserId(EZJson.getLongValue(subSourceJson, "id", 0L));
				// A missing gender defaults to MALE's raw value; COUPLE is passed as the second
				// argument here, while the other parsers pass MALE.
				setGender(Gender.getGender(EZJson.getIntValue(subSourceJson, FIELD_GENDER, Gender.MALE.getValue()), Gender.COUPLE));
			}

			subSourceJson = EZJson.getJSONObject(sourceJson, GROUP_LOCATION);
			if(subSourceJson != null)
			{
				setLocationId(EZJson.getLong(subSourceJson, FIELD_LOCATION_ID));
				setLocationName(EZJson.getString(subSourceJson, FIELD_LOCATION_NAME));
			}

			subSourceJson = EZJson.getJSONObject(sourceJson, GROUP_LOCATION_EXTRA);
			if(subSourceJson != null)
			{
				Double latitude = EZJson.getDouble(subSourceJson, FIELD_LOCATION_LATITUDE);
				Double longitude = EZJson.getDouble(subSourceJson, FIELD_LOCATION_LONGITUDE);
				if(latitude != null && longitude != null)
				{
					// The Location provider name is just a label built from "User-" and the id;
					// the point only carries latitude and longitude.
					Location loc = new Location(TAG + "-" + getUserId());
					loc.setLatitude(latitude);
					loc.setLongitude(longitude);
					setLocation(loc, true);
				}
			}

			// Photos are replaced only when the pictures key holds an array. A response without it
			// keeps the cached photos, and an empty array clears them.
			if(sourceJson.has(GROUP_PICTURES))
			{
				JSONArray jsonSubArray = EZJson.getJSONArray(sourceJson, GROUP_PICTURES);
				if(jsonSubArray != null)
				{
					getPhotos(true).clear();
					for(int iPic = 0; iPic < jsonSubArray.length(); iPic++)
					{
						EZJson picture = EZJson.getEZJsonInArray(jsonSubArray, iPic);
						Photo newPhoto = new Photo(picture);
						addPhoto(newPhoto);
					}
				}
			}

			subSourceJson = EZJson.getJSONObject(sourceJson, GROUP_USER_DESCRIPTION);
			if(subSourceJson != null)
			{
				setDescription(EZJson.getString(subSourceJson, FIELD_DESCRIPTION));
				setDescriptionReviewStatus(ReviewStatus.getStatus(EZJson.getString(subSourceJson, FIELD_DESCRIPTION_STATUS), ReviewStatus.PENDING));
			}

			// Every parser resets the block flag, so any block state has to be applied again after
			// a refresh.
			setIsBlocked(false);

			valid = isValid();
		}
		return valid;
	}

	/**
	 * Reads the full profile from the models group and a few top-level fields (psc, kissed,
	 * pictureAuthorization). A missing models group changes nothing and only re-checks validity.
	 */
	public boolean parseFromUserResult(Context context, EZJson sourceJson)
	{
		boolean valid;
		EZJson subSourceJson;
		EZJson jsonModels = sourceJson.getEZJson(GROUP_MODELS);
		if(jsonModels == null)
		{
			valid = isValid();
		}
		else
		{
			//region Get base information
			subSourceJson = jsonModels.getEZJson(GROUP_USER);
			if(subSourceJson != null)
			{
				// The id field must be present: getLongOrNull's Long is unboxed into
				// setUserId(long).
				setUserId(subSourceJson.getLongOrNull("id"));
				setGender(Gender.getGender(subSourceJson.getIntOrNull(User.FIELD_GENDER), Gender.MALE));
				Integer age = subSourceJson.getIntOrNull(User.FIELD_AGE);
				if(age != null)
				{
					setAge(age);
				}
			}
			subSourceJson = jsonModels.getEZJson(GROUP_UHC);
			if(subSourceJson != null)
			{
				setPseudo(subSourceJson.getString(FIELD_PSEUDO));
			}
			subSourceJson = jsonModels.getEZJson(GROUP_LOCATION);
			if(subSourceJson != null)
			{
				setLocationId(subSourceJson.getLongOrNull(FIELD_LOCATION_ID));
				setLocationName(subSourceJson.getString(FIELD_LOCATION_NAME));
			}
			subSourceJson = jsonModels.getEZJson(GROUP_COUNTRY);
			if(subSourceJson != null)
			{
				setCountryId(subSourceJson.getLongOrNull(FIELD_COUNTRY_ID));
				setCountryName(subSourceJson.getString(FIELD_COUNTRY_NAME));
			}
			//endregion
			//region Get search information
			setBaseSearch(null);
			EZJson jsonSearch = jsonModels.getEZJson(GROUP_BASE_SEARCH);
			subSourceJson = (jsonSearch != null) ? jsonSearch.getEZJson(FIELD_BASE_SEARCH_GENDERS) : null;
			// The "from" object maps gender ids to flags. For example {"1":1,"2":0} adds only the
			// gender for id 1, and key "0" is skipped even when set. Non-numeric keys are logged
			// and ignored.
			if(subSourceJson != null)
			{
				baseSearch = new UserSearch();
				Iterator<String> keys = subSourceJson.keys();
				while(keys.hasNext())
				{
					String key = keys.next();
					Integer value = subSourceJson.getIntOrNull(key);
					if(value != null && value == 1)
					{
						try
						{
							int genderId = Integer.parseInt(key);
							if(genderId != 0)
							{
								baseSearch.addSearchGender(Gender.getGender(genderId, Gender.MALE));
							}
						}
						catch(NumberFormatException e)
						{
							// Could not parse an int genderId
							Log.e(TAG, "Search Gender parsing went wrong, genderId : " + subSourceJson);
						}
					}
				}
			}

			subSourceJson = (jsonSearch != null) ? jsonSearch.getEZJson(GROUP_BASE_SEARCH_DATA) : null;
			if(subSourceJson != null)
			{
				if(baseSearch == null)
				{
					baseSearch = new UserSearch();
				}
				// Missing ages default to 18 and 99; height and weight bounds stay null when
				// absent.
				baseSearch.setSearchMinAge(subSourceJson.getIntOrNull(FIELD_BASE_SEARCH_AGEMIN) == null
				                           ? 18
				                           : subSourceJson.getIntOrNull(FIELD_BASE_SEARCH_AGEMIN));
				baseSearch.setSearchMaxAge(subSourceJson.getIntOrNull(FIELD_BASE_SEARCH_AGEMAX) == null
				                           ? 99
				                           : subSourceJson.getIntOrNull(FIELD_BASE_SEARCH_AGEMAX));

				baseSearch.setSearchMinHeight(subSourceJson.getIntOrNull(FIELD_BASE_SEARCH_HEIGHTMIN));
				baseSearch.setSearchMaxHeight(subSourceJson.getIntOrNull(FIELD_BASE_SEARCH_HEIGHTMAX));
				baseSearch.setSearchMinWeight(subSourceJson.getIntOrNull(FIELD_BASE_SEARCH_WEIGHTMIN));
				baseSearch.setSearchMaxWeight(subSourceJson.getIntOrNull(FIELD_BASE_SEARCH_WEIGHTMAX));
			}

			JSONArray jsonLocationArray = jsonModels.getJSONArray(GROUP_BASE_SEARCH_LOCATION_SEARCH);
			// Only the first location search entry is read, and only its range.
			if(jsonLocationArray != null && jsonLocationArray.length() > 0)
			{
				if(baseSearch == null)
				{
					baseSearch = new UserSearch();
				}

				EZJson locationSearchJson = EZJson.getEZJsonInArray(jsonLocationArray, 0);
				if(locationSearchJson != null)
				{
					baseSearch.setRange(locationSearchJson.getIntOrNull(FIELD_BASE_SEARCH_LOCATION_RANGE));
				}
			}

			// Each later search group creates baseSearch if no earlier group did, so any one of
			// them is enough to produce a search object.
			EZJson subModelSourceJson = jsonModels.getEZJson(GROUP_BASE_SEARCH_LOCATION_MODEL);
			if(subModelSourceJson != null)
			{
				if(baseSearch == null)
				{
					baseSearch = new UserSearch();
				}
				baseSearch.setLocationSearchCityId(subModelSourceJson.getLongOrNull(FIELD_LOCATION_ID));
				baseSearch.setLocationSearchCityName(subModelSourceJson.getString(FIELD_LOCATION_NAME));
			}

			subModelSourceJson = jsonModels.getEZJson(GROUP_BASE_SEARCH_LOCATION_MODEL_COUNTRY);
			if(subModelSourceJson != null)
			{
				if(baseSearch == null)
				{
					baseSearch = new UserSearch();
				}
				baseSearch.setLocationSearchCountryId(subModelSourceJson.getLongOrNull(FIELD_COUNTRY_ID));
				baseSearch.setLocationSearchCountryName(subModelSourceJson.getString(FIELD_COUNTRY_NAME));
			}

			// Stores the locally built object again; the field was already assigned directly
			// above.
			setBaseSearch(baseSearch);
			//endregion
			//region Get Position
			subSourceJson = jsonModels.getEZJson(GROUP_LOCATION_EXTRA);
			if(subSourceJson != null)
			{
				Double latitude = subSourceJson.getDoubleOrNull(FIELD_LOCATION_LATITUDE);
				Double longitude = subSourceJson.getDoubleOrNull(FIELD_LOCATION_LONGITUDE);
				if(latitude != null && longitude != null)
				{
					Location loc = new Location(TAG + "-" + getUserId());
					loc.setLatitude(latitude);
					loc.setLongitude(longitude);
					// Unlike the list parser this one is not silent, so UserManager is told about
					// the new location.
					setLocation(loc, false);
				}
			}
			//endregion
			//region Get Pictures
			if(jsonModels.has(GROUP_PICTURES))
			{
				JSONArray jsonSubArray = jsonModels.getJSONArray(GROUP_PICTURES);
				if(jsonSubArray != null)
				{
					getPhotos(true).clear();
					for(int iPic = 0; iPic < jsonSubArray.length(); iPic++)
					{
						EZJson picture = EZJson.getEZJsonInArray(jsonSubArray, iPic);
						Photo newPhoto = new Photo(picture);
						addPhoto(newPhoto);
					}
				}
			}
			subSourceJson = jsonModels.getEZJson(GROUP_DESCRIPTION);
			if(subSourceJson != null)
			{
				setDescription(subSourceJson.getString(FIELD_DESCRIPTION));
				setDescriptionReviewStatus(ReviewStatus.getStatus(subSourceJson.getString(FIELD_DESCRIPTION_STATUS), ReviewStatus.PENDING));
			}

			//endregion
			//region Get Status
			subSourceJson = sourceJson.getEZJson(GROUP_PSC);
			if(subSourceJson != null)
			{
				mPSCTypes = null;
				Iterator<String> keys = subSourceJson.keys();
				while(keys.hasNext())
				{
					String key = keys.next();
					EZJson subsubJson = subSourceJson.getEZJson(key);
					if(subsubJson != null)
					{
						subsubJson = subsubJson.getEZJson(GROUP_PSC);
						if(subsubJson != null)
						{
							if(subsubJson.getBoolean(FIELD_PSC_SELECTED))
							{
								// Keys that PSC.Type.getType does not match are handled with
								// WOMAN_FAVORITES passed as the second argument.
								addPSCType(PSC.Type.getType(key, PSC.Type.WOMAN_FAVORITES));
							}
						}
					}
				}
			}
			//endregion
			setKissed(sourceJson.getBoolean(User.FIELD_IS_KISSED));

			//region Get Authorization
			subSourceJson = sourceJson.getEZJson(GROUP_PICTURE_AUTH);
			if(subSourceJson != null)
			{
				setHasPictureAuthGiven(subSourceJson.getBoolean(FIELD_PICTURE_AUTH_GIVEN));
				setHasPictureAuthGranted(subSourceJson.getBoolean(FIELD_PICTURE_AUTH_GRANTED));
			}
			//endregion

			setIsBlocked(false);

			valid = isValid();
		}
		return valid;
	}

	/**
	 * Speed-flirt payloads carry user, channel, location, description and pictures at the top
	 * level; online state, search and status are left as cached.
	 */
	public boolean parseFromSpeedFlirtResult(Context context, EZJson sourceJson)
	{
		EZJson temp = sourceJson.getEZJson(GROUP_USER);
		if(temp != null)
		{
			setUserId(temp.getLongOrNull("id"));
			setGender(Gender.getGender(temp.getIntOrNull(User.FIELD_GENDER), Gender.MALE));
			Integer age = temp.getIntOrNull(User.FIELD_AGE);
			if(age != null)
			{
				setAge(age);
			}
		}
		temp = sourceJson.getEZJson(GROUP_CHANNEL);
		if(temp != null)
		{
			setPseudo(EZJson.getString(temp, User.FIELD_PSEUDO));
		}
		temp = sourceJson.getEZJson(GROUP_LOCATION);
		if(temp != null)
		{
			setLocationId(EZJson.getLong(temp, FIELD_LOCATION_ID));
			setLocationName(EZJson.getString(temp, FIELD_LOCATION_NAME));
		}
		temp = sourceJson.getEZJson(GROUP_USER_DESCRIPTION);
		if(temp != null)
		{
			setDescription(temp.getString(FIELD_DESCRIPTION));
			setDescriptionReviewStatus(ReviewStatus.getStatus(temp.getString(FIELD_DESCRIPTION_STATUS), ReviewStatus.PENDING));
		}
		if(sourceJson.has(GROUP_PICTURES))
		{
			JSONArray jsonPhotos = sourceJson.getJSONArray(GROUP_PICTURES);
			if(jsonPhotos != null)
			{
				getPhotos(true).clear();
				for(int iPic = 0; iPic < jsonPhotos.length(); iPic++)
				{
					EZJson picture = EZJson.getEZJsonInArray(jsonPhotos, iPic);
					Photo newPhoto = new Photo(picture);
					addPhoto(newPhoto);
				}
			}
		}

		setIsBlocked(false);

		return isValid();
	}

	/**
	 * Alert payloads carry status flags directly as key-to-boolean pairs, plus the notification
	 * picture template used when no photo list is known.
	 */
	public boolean parseFromAlert(Context context, EZJson sourceJson)
	{
		EZJson temp = sourceJson.getEZJson(GROUP_USER);
		if(temp != null)
		{
			setUserId(temp.getLongOrNull("id"));
			setGender(Gender.getGender(temp.getIntOrNull(User.FIELD_GENDER), Gender.MALE));
			Integer age = temp.getIntOrNull(User.FIELD_AGE);
			if(age != null)
			{
				setAge(age);
			}
		}
		temp = sourceJson.getEZJson(GROUP_CHANNEL);
		if(temp != null)
		{
			setPseudo(EZJson.getString(temp, User.FIELD_PSEUDO));
		}
		temp = sourceJson.getEZJson(GROUP_LOCATION);
		if(temp != null)
		{
			setLocationId(EZJson.getLong(temp, FIELD_LOCATION_ID));
			setLocationName(EZJson.getString(temp, FIELD_LOCATION_NAME));
		}
		EZJson subSourceJson = sourceJson.getEZJson(GROUP_USER_STATUS);
		if(subSourceJson != null)
		{
			mPSCTypes = null;
			Iterator<String> keys = subSourceJson.keys();
			while(keys.hasNext())
			{
				String key = keys.next();
				boolean isOk = subSourceJson.getBoolean(key);
				if(isOk)
				{
					addPSCType(PSC.Type.getType(key, PSC.Type.WOMAN_FAVORITES));
				}
			}
		}
		// Both template parts are overwritten on every alert, even with whatever getString returns
		// for a missing key.
		setNotificationPhotoRawUrl(sourceJson.getString(User.FIELD_RAW_PICTURE_URL));
		setNotificationPhotoSizeKey(sourceJson.getString(User.FIELD_RAW_PICTURE_SIZE_KEY));

		setIsBlocked(false);

		return isValid();
	}

	/**
	 * The likes map has photo ids as keys, and those photos are looked up on the connected user,
	 * not on this user. Each array listed there replaces that photo's liker ids. The liked array
	 * lists this user's photo ids that the connected user has liked.
	 */
	public void parseLikesFromAllLikes(Context context, EZJson sourceJson)
	{
		EZJson likesJson = sourceJson.getEZJson(User.FIELD_LIKES);
		if(likesJson != null)
		{
			Iterator<String> itGroups = likesJson.keys();
			if(itGroups != null)
			{
				while(itGroups.hasNext())
				{
					String key = itGroups.next();
					// Keys must be numeric: Long.parseLong throws NumberFormatException on
					// anything else, and nothing here catches it.
					Long photoId = Long.parseLong(key);
					JSONArray likedByUserIds = EZJson.getJSONArray(likesJson, key);
					// An empty or missing liker array leaves that photo's existing liker list
					// untouched rather than clearing it.
					if(photoId != null && likedByUserIds != null && likedByUserIds.length() > 0)
					{
						Photo photo = ConnectedUser.getInstance(context).getPhotoById(photoId);
						if(photo != null)
						{
							photo.getLikedByUserIds(true).clear();
							for(int iUserIds = 0; iUserIds < likedByUserIds.length(); iUserIds++)
							{
								Long userId = EZJson.getLongInArrayOrNull(likedByUserIds, iUserIds);
								if(userId != null)
								{
									photo.addLikedByUserId(userId);
								}
							}
						}
					}
				}
			}
		}

		JSONArray likedPhotoIds = sourceJson.getJSONArray(User.FIELD_LIKED);
		if(likedPhotoIds != null)
		{
			for(int iLiked = 0; iLiked < likedPhotoIds.length(); iLiked++)
			{
				Long photoId = EZJson.getLongInArrayOrNull(likedPhotoIds, iLiked);
				if(photoId != null)
				{
					Photo photo = getPhotoById(photoId);
					if(photo != null)
					{
						photo.setLikedByConnectedUser(true);
					}
				}
			}
		}
	}

	/**
	 * Unreadable entries in the criterias array are added as null ids. The manager may return the
	 * groups right away; otherwise the GroupsListener applies them later. In both cases the
	 * description criterias are taken out of the groups and stored.
	 */
	private void parseCriteriasFromSearchRoute(Context context, JSONObject sourceJson, User.UserSearchParsingListener listener)
	{
		JSONArray jsonCriteriasId = EZJson.getJSONArray(sourceJson, User.FIELD_CRITERIAS);
		if(jsonCriteriasId != null)
		{
			ArrayList<Integer> criteriasId = new ArrayList<>();
			for(int iId = 0; iId < jsonCriteriasId.length(); iId++)
			{
				criteriasId.add(EZJson.getIntInArrayOrNull(jsonCriteriasId, iId));
			}
			ArrayList<CriteriaGroup> groups = CriteriaManager.getInstance().getCriteriaGroupsFromValueIds(context,
				getGender(),
				criteriasId,
				new CriteriaManager.GroupsListener()
				{
					@Override
					public void onGroupsLoaded(ArrayList<CriteriaGroup> result)
					{
						setDescriptionCriterias(CriteriaManager.findAndRemoveDescriptionCriterias(result));

						// The caller's listener is told only on this callback path, not when the
						// groups were returned directly below.
						if(listener != null)
						{
							listener.onUserLoaded(User.this);
						}
					}

					@Override
					public void onLoadFailed(@Nullable String errorMessage)
					{
						if(listener != null)
						{
							listener.onLoadFailed();
						}
					}
				});
			if(groups != null)
			{
				setDescriptionCriterias(CriteriaManager.findAndRemoveDescriptionCriterias(groups));
			}
		}
	}
	//endregion

	private boolean isValid()
	{
		return userId != 0 && pseudo != null && !pseudo.isEmpty();
	}

	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		if(o instanceof User)
		{
			User user = (User)o;
			if(user.userId == this.userId)
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Reports the outcome of the asynchronous criteria loading started by
	 * createUserFromSearchRoute.
	 */
	public interface UserSearchParsingListener
	{
		void onUserLoaded(User user);

		void onLoadFailed();
	}

	/**
	 * Starts from the shared "not filled" text. With withLink it appends, on a new line, a
	 * link-styled clickable message that opens a chat with user, pre-filled with the ask text.
	 * Both spans cover the whole appended string, including its leading newline.
	 */
	public static SpannableString getNoDescriptionSpan(final MainActivity activity, final User user, boolean withLink)
	{
		SpannableString result = Criteria.getNotFilledText(activity);
		if(withLink)
		{
			SpannableString clickableToAsk = new SpannableString("\n" + activity.getString(R.string.profile_description_not_filled_message));
			clickableToAsk.setSpan(new TextAppearanceSpan(activity, R.style.EzTextLink), 0, clickableToAsk.length(), 0);
			clickableToAsk.setSpan(new ClickableSpan()
			{
				@Override
				public void onClick(View widget)
				{
					String message = activity.getString(R.string.profile_description_not_filled_askmessage);
					activity.requestStartChatFragment(user, message);
				}
			}, 0, clickableToAsk.length(), 0);
			result = new SpannableString(TextUtils.concat(result, clickableToAsk));
		}
		return result;
	}
}
