/*
 * Keeps the signed-in user as one process-wide instance and persists its connection type, server
 * user JSON, token and password to Prefs as a single JSON string. The public createInstance builds
 * and saves the instance. getInstance lazily rebuilds it from Prefs after a restart or forget().
 * Both then start an asynchronous profile reload; a successful reply is parsed, cached, written
 * back to Prefs and announced to the change listeners. Getters prefer values held by the User
 * superclass and fall back to the stored server JSON while the profile is not yet loaded.
 */
package com.gallavia.platform;

import android.content.Context;
import android.text.TextUtils;

import com.gallavia.platform.login.LoginActivity;
import com.gallavia.platform.poleposition.PoleView;
import com.gallavia.platform.prefs.Prefs;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;
import com.facebook.Session;

import java.util.ArrayList;

import org.json.JSONObject;

public class ConnectedUser extends User
{
  /**
   * The single shared instance. Each createInstance replaces it, and forget or
   * deleteAllUserInformation sets it to null.
   */
  private static ConnectedUser sInstance = null;
  
  private static final String TAG = "ConnectedUser";
  
  /**
   * Keys of the wrapper JSON saved to Prefs by saveInstance and read back by the private
   * createInstance.
   */
  private static final String FIELD_PASSWORD = "password";
  private static final String FIELD_TOKEN = "token";
  private static final String FIELD_SERVERUSER = "serverUser";
  private static final String FIELD_CONNECTIONTYPE = "connectionType";
  /**
   * Unlike the keys above, this one is stored inside mServerUser, not in the wrapper, so it
   * survives as part of the serialized server user.
   */
  private static final String ADDITIONAL_CACHE_SEARCH_GENDERS = "searchGenders";
  
  /**
   * Keys read from the server user JSON to answer getters before the full profile is parsed.
   */
  private static final String J_GENDER_ID = "gender_id";
  private static final String J_BORN_DATE = "born_date";
  private static final String J_ID = "id";
  private static final String J_DISPLAY_NAME = "display_name";
  private static final String J_PICTURES = "pictures";
  
  public enum ConnectionType
  {
    USER_CONNECTION,
    FACEBOOK_CONNECTION;
    
    /**
     * Matches by enum name, and any unrecognised name yields USER_CONNECTION. A null argument
     * throws NullPointerException because equals is called on it.
     */
    public static ConnectionType getType(String pConnectionType)
    {
      ConnectionType result = USER_CONNECTION;
      ConnectionType[] types = ConnectionType.values();
      for (ConnectionType type : types)
      {
        if (pConnectionType.equals(type.name()))
        {
          result = type;
          break;
        }
      }
      return result;
    }
  }
  
  private ConnectionType mConnectionType = ConnectionType.USER_CONNECTION;
  /**
   * Server JSON of the user. It is the fallback source for the getters and is also modified by
   * updateUserPrefs before being saved.
   */
  private JSONObject mServerUser;
  private String mToken;
  private String mPassword;
  
  /**
   * Set while a profile request is pending so loadProfileInformations does not start a second one.
   * It is reset in the callback.
   */
  private boolean mLoading;
  
  public interface ConnectedUserChangedListener
  {
    public void onConnectedUserChanged(ConnectedUser pUser);
  }
  
  /**
   * Listeners are kept without duplicates and are notified in the order they were added.
   */
  private ArrayList<ConnectedUserChangedListener> mChangeListeners = new ArrayList<ConnectedUserChangedListener>();
  
  private ConnectedUser()
  {
  }
  
  /**
   * Saves before loading the profile, so the login survives even if the request fails. pServerUser
   * must not be null, because saveInstance calls toString on it.
   */
  public static ConnectedUser createInstance(Context pContext, ConnectionType pConnectionType, JSONObject pServerUser, String pPassword, String pToken)
  {
    sInstance = new ConnectedUser();
    
    sInstance.mConnectionType = pConnectionType;
    sInstance.mServerUser = pServerUser;
    sInstance.mPassword = pPassword;
    sInstance.mToken = pToken;
    
    String born_date = EZJson.getString(pServerUser, J_BORN_DATE);
    sInstance.setBirthDate(born_date);
    
    saveInstance(pContext);
    
    sInstance.loadProfileInformations(pContext);
    
    return sInstance;
  }
  
  /**
   * Persists at once so a restored instance gets the new token.
   */
  public void updateToken(Context pContext, String pToken)
  {
    mToken = pToken;
    
    saveInstance(pContext);    
  }
  
  /**
   * Restores the instance from the Prefs string. The server user was saved as a string inside the
   * wrapper, so it is parsed a second time here. Returns null, and clears sInstance, when the
   * wrapper cannot be parsed. Unlike the public overload, it does not save again.
   */
  private static ConnectedUser createInstance(String pJsonUser, Context pContext)
  {
    JSONObject json = EZJson.createFromString(pJsonUser);
    if (json != null)
    {
      String connectionType = EZJson.getString(json, FIELD_CONNECTIONTYPE);
      String jsonUserString = EZJson.getString(json, FIELD_SERVERUSER);
      
      sInstance = new ConnectedUser();
      sInstance.mConnectionType = ConnectionType.getType(connectionType);
      sInstance.mServerUser = EZJson.createFromString(jsonUserString);
      sInstance.mPassword = EZJson.getString(json, FIELD_PASSWORD);
      sInstance.mToken = EZJson.getString(json, FIELD_TOKEN);
      
      String born_date = EZJson.getString(sInstance.mServerUser, J_BORN_DATE);
      sInstance.setBirthDate(born_date);
      if (sInstance.mServerUser != null)
      {
        String additionalCache = EZJson.getString(sInstance.mServerUser, ADDITIONAL_CACHE_SEARCH_GENDERS);
        if (additionalCache != null)
        {
          // The value is a comma-separated list of gender ids. For example, "1,3" gives FEMALE
          // then COUPLE, and an id matching no gender becomes MALE.
          String[] searchGendersString = TextUtils.split(additionalCache, ","); 
          UserSearch baseSearch = new UserSearch();
          for (String  gender : searchGendersString)
          {
            // A non-numeric entry makes Integer.parseInt throw NumberFormatException.
            int gendeId = Integer.parseInt(gender);
            Gender tmp = Gender.getGender(gendeId, Gender.MALE);
            baseSearch.addSearchGender(tmp);
          }
          sInstance.setBaseSearch(baseSearch);
        }
      }
      
      sInstance.loadProfileInformations(pContext);
    }
    else
    {
      sInstance = null;
    }
    return sInstance;
  }
  
  /**
   * Returns null when Prefs hold no user or the stored string cannot be parsed.
   */
  public static ConnectedUser getInstance(Context pContext)
  {
    if (sInstance == null)
    {
      String jsonUser = Prefs.getConnectedUser(pContext);
      if (jsonUser != null)
      {
        sInstance = createInstance(jsonUser, pContext);
      }
      else
      {
        // Some contexts are known to work even when awaiting the request of a user to be
        // null.
        if (pContext.getClass() != LoginActivity.class
            && pContext.getClass() != SplashActivity.class)
        {
          // Well, that's just an error, the context did not expect to get
          // null ConnectedUser instance.
          Log.w_alwaysLogWithStackTrace(TAG, "Unable to getInstance of " + TAG
              + ", context : " + pContext);
        }
      }
    }
    return sInstance;
  }
  
  /**
   * Only drops the in-memory instance; Prefs are untouched, so the next getInstance rebuilds it
   * from them.
   */
  public static void forget()
  {
    sInstance = null;
  }
  
  /**
   * Always serializes sInstance, not the receiver, so instance methods that call it save whatever
   * sInstance currently holds.
   */
  private static void saveInstance(Context pContext)
  {
    JSONObject json = new JSONObject();
    EZJson.put(json, FIELD_CONNECTIONTYPE, sInstance.mConnectionType.name());
    EZJson.put(json, FIELD_SERVERUSER, sInstance.mServerUser.toString());
    EZJson.put(json, FIELD_TOKEN, sInstance.mToken);
    EZJson.put(json, FIELD_PASSWORD, sInstance.mPassword);
    
    Prefs.setConnectedUser(pContext, json);
  }
  
  public String getPassword()
  {
    return mPassword;
  }
  
  public void setPassword(Context pContext, String pPassword)
  {
    mPassword = pPassword;
    
    saveInstance(pContext);
  }
  
  public String getToken()
  {
    return mToken;
  }
  
  @Override
  public long getUserId()
  {
    // A superclass id of 0 means the profile is not parsed yet, so the id comes from the server
    // JSON.
    return super.getUserId() == 0 ? EZJson.getLong(mServerUser, J_ID) : super.getUserId();
  }
  
  public boolean isFemale()
  {
    return getGender().isFemale();
  }
  
  public boolean isMale()
  {
    return getGender().isMale();
  }
  
  public boolean hasPhotos()
  {
    return getNbPhotos() > 0;
  }
  
  public int getNbPhotos()
  {
    ArrayList<Photo> photos = super.getPhotos(false);
    // A null photo list means the photos are not loaded, so the server's picture count is used,
    // defaulting to 0.
    int result = photos == null ? EZJson.getIntValue(mServerUser, J_PICTURES, 0) : photos.size();
    return result;
  }
  
  @Override
  public Gender getGender()
  {
    Gender genderObject = super.getGender();
    if (genderObject == null)
    {
      // A missing gender_id gives -1, which matches no Gender, so the result falls back to MALE.
      int gender = EZJson.getIntValue(mServerUser, J_GENDER_ID, -1);
      genderObject = Gender.getGender(gender, Gender.MALE);
    }
    return genderObject;
  }
  
  public String getDisplayName()
  {
    // An empty or null pseudo falls back to display_name and then to "", so the result is never
    // null.
    String displayName = super.getPseudo();
    if (displayName == null || displayName.isEmpty())
    {
      displayName = EZJson.getString(mServerUser, J_DISPLAY_NAME);
      if (displayName == null)
      {
        displayName = "";
      }
    }
    return displayName;
  }
  
  public boolean isConnectedWithFacebook()
  {
    return mConnectionType == ConnectionType.FACEBOOK_CONNECTION;
  }
  
  public void addChangeListener(ConnectedUserChangedListener pChangeListener)
  {
    if (!mChangeListeners.contains(pChangeListener))
    {
      mChangeListeners.add(pChangeListener);
    }
  }
  
  public void removeChangeListener(ConnectedUserChangedListener pChangeListener)
  {
    mChangeListeners.remove(pChangeListener);
  }
  
  /**
   * Iterates the live list. A listener must not add or remove listeners from inside its callback,
   * or the ArrayList iterator throws ConcurrentModificationException.
   */
  private void notifyConnectedUserUpdated()
  {
    for (ConnectedUserChangedListener listener : mChangeListeners)
    {
      listener.onConnectedUserChanged(this);
    }
  }
  
  /**
   * Load (from the WS) last information from the profile.
   * 
   * @param pContext Context used.
   */
  private void loadProfileInformations(final Context pContext)
  {
    // Skipped while a request is already pending; that call does not queue a second request.
    if (!mLoading)
    {
      WebServices ws = WebServices.getInstance();
      EasyMap params = new EasyMap();
      params.put("id", getUserId());
      mLoading = true;
      ws.callService(pContext, Route.RouteEnum.User,
          params, null, new WebServices.WebServicesCallbacks()
          {
            
            @Override
            public void onWebResult(Context pContext, WebServices.ServiceResultCode pResultCode, Route.RouteEnum pRoute,
                CallerExtras pCallerExtras, EZJson pResultJSon)
            {
              // Replies arriving after forget or deleteAllUserInformation are ignored.
              if (sInstance != null)
              {
                // Only a successful, valid reply for the User route updates the profile. mLoading
                // is cleared in either case.
                if (pResultCode.isSuccess()
                    && pResultJSon.isValid()
                    && pRoute == Route.RouteEnum.User)
                {
                  parseFromUserResult(pContext, pResultJSon);
                  // The user is cached and its Prefs rewritten before listeners run, so they see
                  // persisted data.
                  UserManager.getInstance().cacheUser(ConnectedUser.this);
                  // Renew cache
                  updateUserPrefs(pContext, ConnectedUser.this);
                  notifyConnectedUserUpdated();
                }
                mLoading = false;
              }
            }
          });
    }
  }
  
  /**
   * Copies gender, search genders and pseudo of an edited user into mServerUser and saves,
   * mirroring the fields the private createInstance reads back. Does nothing except log when the
   * ids differ.
   */
  public void updateUserPrefs(Context pContext, User pUserModified)
  {
    if (pUserModified.getUserId() == getUserId())
    {
      Gender gender = pUserModified.getGender();
      int genderId = gender.getValue();
      EZJson.put(mServerUser, J_GENDER_ID, genderId);
      UserSearch baseSearch = pUserModified.getBaseSearch();
      String baseSearchString = null;
      if (baseSearch != null)
      {
        baseSearchString = baseSearch.getSearchGendersString();
      }
      // A null base search stores null, so on restore no base search is set.
      EZJson.put(mServerUser, ADDITIONAL_CACHE_SEARCH_GENDERS, baseSearchString);
      EZJson.put(mServerUser, J_DISPLAY_NAME, pUserModified.getPseudo());
      
      saveInstance(pContext);
    }
    else
    {
      Log.w(TAG, "Try to update the wrong guy");
    }
  }
  
  /**
   * getInstance may first restore the user from Prefs so its cache entry and Facebook session can
   * be cleared. Prefs are deleted before forget, so nothing can be restored afterwards.
   */
  public static void deleteAllUserInformation(Context pContext)
  {
    ConnectedUser connectedUsr = getInstance(pContext);
    if (connectedUsr != null)
    {
      UserManager.getInstance().removeUserFromCache(connectedUsr, pContext);
      
      if (connectedUsr.isConnectedWithFacebook())
      {
        Session session = Session.getActiveSession();
        if (session.isOpened())
        {
          session.closeAndClearTokenInformation();
        }
      }
    }
    Prefs.deleteAllUserParams(pContext);
    
    forget();
    
    WebServices.forgetAllUserData();
    PoleView.clearResults();
  }
}
