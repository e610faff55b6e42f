package com.gallavia.platform;

import android.content.Context;

import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;
import com.gallavia.webservices.jabber.Jabber;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * Singleton that saves users in memory and does some onlineManagement too. To be used when a user is displayed,
 * so that instances are preserved between pages
 *
 */
public class UserManager {

	private final static String TAG = UserManager.class.getName();

	private static UserManager sInstance;
	private final static String PARAM_ONLINE_LIST = "list";

	private ConcurrentHashMap<Long, User> mCachedUsers = new ConcurrentHashMap<Long, User>();
	private ArrayList<UserChangedListener> mListeners = new ArrayList<UserChangedListener>();
	private Timer mTimerRefreshOnline;

	Context mContext;

	/**
	 * Interface to be implemented to receive user modification notifications
	 */
	public interface UserChangedListener {
		/**
		 * Called when a user's location has changed
		 * @param user
		 * 		User whose location has changed
		 */
		public void onLocationChanged(User user);
		public void onOnlineStatusChanged(User user);
		public void onBlocked(User user);
	}

	public interface UserListener {
		/**
		 * Called when the user instance is ready to be used
		 * @param user
		 * 		User gotten
		 */
		public void onUserRetrieved(User user);

		/**
		 * Called when problem is found
		 * @param userId
		 * 		Id of the requested user
		 * @param resultCode
		 * 		The ResultCode returned
		 * @param error
		 * 		The error message if any
		 */
		public void onUserNotRetrieved(long userId, WebServices.ServiceResultCode resultCode, String error);
	}

	/**
	 * Constructor
	 */
	private UserManager() {

	}

	public void init(Context context) {
		mContext = context;

		// Periodically refresh the online state of cached users
		TimerTask reloadTask = new TimerTask() {
			@Override
			public void run() {
				refreshOnlineFromWeb();
			}
		};

		mTimerRefreshOnline = new Timer();
		// 300000 ms is five minutes: the first refresh comes five minutes after init, then one
		// every five minutes.
		long delayMnSec = 300000L;
		long periodMnSec = 300000L;
		mTimerRefreshOnline.schedule(reloadTask, delayMnSec, periodMnSec);
	}

	/**
	 * Returns the UserManager instance
	 * @return
	 * 		 the UserManager instance
	 */
	public static UserManager getInstance() {
		// The instance is made lazily; the lock is only taken while it is still null.
		if (sInstance == null) {
			synchronized (UserManager.class) {
				if(sInstance ==null)
				{
					sInstance = new UserManager();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Register to user manager to receive user modification notifications
	 * @param listener
	 * 		 instance to notify
	 */
	public void register(UserChangedListener listener) {
		mListeners.add(listener);
	}

	/**
	 * Unregister to user manager to receive user modification notifications
	 * @param listener
	 *          instance to unregister
	 */
	public void unregister(UserChangedListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Fired to notify all listeners that location has changed
	 * @param user
	 * 		User which location has changed
	 */
	public void notifyLocationChanged(User user) {
		for (UserChangedListener listener : mListeners) {
			listener.onLocationChanged(user);
		}
	}

	/**
	 * Fired to notify all listeners that user's online status has changed
	 * @param user
	 * 		User whose online status has changed
	 */
	public void notifyOnlineStateChanged(User user) {
		for (UserChangedListener listener : mListeners) {
			listener.onOnlineStatusChanged(user);
		}
	}

	/**
	 * Fired to notify all listeners that a user was blocked
	 *
	 * @param user
	 * 		   User who was blocked
	 */
	public void notifyBlocked(User user) {
		for (UserChangedListener listener : mListeners) {
			listener.onBlocked(user);
		}
	}

	/**
	 * Return a cachedUser
	 * @param userId
	 * 			User id to get
	 * @return
	 * 			The User corresponding to userId cached or null
	 */
	public User getCachedUser(long userId) {
		User user = null;
		user = mCachedUsers.get(userId);
		return user;
	}

	/**
	 * Adds a user to the cache
	 *
	 * @param user
	 *          The User to add
	 */
	public void cacheUser(User user) {
		mCachedUsers.put(user.getUserId(), user);
	}

	/**
	 * Asynchronously returns a user by his id
	 *
	 * @param context
	 *          Caller context
	 * @param userId
	 *          Id of the user to get
	 * @param listener
	 *          Listener to be fired when the user will be returned
	 */
	public void getUser(Context context, long userId, UserListener listener) {
		// A non-positive id is reported as not retrieved, with a null result code and message,
		// only when a listener is given.
		if (userId <= 0 && listener != null) {
			listener.onUserNotRetrieved(userId, null, null);
		} else {
			User user = null;
			user = mCachedUsers.get(userId);

			// A cached user is handed to the listener at once on the caller's thread; otherwise
			// the listener fires later from the web callback.
			if (user != null) {
				/* Cached user */
				if (listener != null) {
					listener.onUserRetrieved(user);
				}
			} else {
				asyncGetUser(context, userId, listener);
			}
		}
	}

	/**
	 * Get a user data from the server
	 * @param context
	 * 			Caller context
	 * @param userId
	 * 			Id of the user to get
	 * @param listener
	 * 			Listener fired when the user is returned
	 */
	public void asyncGetUser(Context context, final long userId, final UserListener listener) {
		WebServices webServices = WebServices.getInstance();

		EasyMap args = new EasyMap();
		args.put("id", userId);
		webServices.callService(context, Route.RouteEnum.User, args, null, new WebServices.WebServicesCallbacks() {

			@Override
			public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
	            if (route == Route.RouteEnum.User) {
		            if (resultCode.isSuccess() && resultJSon.isValid()) {
			            User userCreated = User.createUserFromUserRoute(context, resultJSon);
			            if (userCreated != null) {
				            // The result is cached under the requested id and replaces any entry
				            // already there.
				            mCachedUsers.put(userId, userCreated);
				            if (listener != null) {
					            listener.onUserRetrieved(userCreated);
					            // Returning here keeps the failure callback below from also
					            // firing.
					            return;
				            }
			            }
		            }

		            // Reached on a failed call, an invalid answer, or a user that could not be
		            // built from the answer.
		            if (listener != null) {
			            String error = resultJSon.getMessage(context, true);
			            listener.onUserNotRetrieved(userId, resultCode, error);
		            }
	            }
			}
		});
	}

	/**
	 * Remove cached users that should be removed from the cache
	 */
	public void removeOldUsersFromCache(Context context) {
		Set<Long> ids = mCachedUsers.keySet();

		// Matches are collected first and removed in a second pass.
		ArrayList<User> usersToRemove = new ArrayList<User>();

		for (Long id : ids) {
			User cachedUser = mCachedUsers.get(id);
			// The entry may have been removed since its key was read, so get can return null here.
			if (cachedUser != null && cachedUser.shouldRemoveFromCache()) {
				usersToRemove.add(cachedUser);
			}
		}

		for (User userToRemove : usersToRemove) {
			removeUserFromCache(userToRemove, context);
		}
	}

	public void removeUserFromCache(User user, Context context) {
		// A null user is ignored.
		if (user != null) {
			mCachedUsers.remove(user.getUserId());
		}
	}

	/**
	 * Runs on the Timer thread, not the main thread. Only users whose Jabber state is DONT_KNOW
	 * are asked about; the others already have a state from Jabber.
	 */
	private void refreshOnlineFromWeb() {
		// Does nothing until init has set a context and a connected user exists.
		if (mContext != null && ConnectedUser.getInstance(mContext) != null) {

			if (mCachedUsers != null && mCachedUsers.size() > 0) {
				ArrayList<User> usersToRefesh = new ArrayList<User>();
				for (User u : mCachedUsers.values()) {
					if (u.getOnlineStateFromJabber() == Jabber.ConnectedStatus.DONT_KNOW) {
						usersToRefesh.add(u);
					}
				}

				if (usersToRefesh.size() > 0) {

					String strUsers = "";
					for (int i = 0; i < usersToRefesh.size(); i++) {
						// Ids are joined with commas and no trailing comma, e.g. users 12, 34 and
						// 56 give "12,34,56".
						strUsers += usersToRefesh.get(i).getUserId();
						if (i != usersToRefesh.size() - 1) {
							strUsers += ",";
						}
					}

					EasyMap params = new EasyMap();
					params.put(PARAM_ONLINE_LIST, strUsers);
					WebServices.getInstance().callService(mContext, Route.RouteEnum.IsOnline, params, new WebServices.WebServicesCallbacks() {
						@Override
						public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
							// Only ids listed in the answer are marked online; cached users
							// missing from it are left as they are. Entries read as null and ids
							// not in the cache are skipped.
							if (resultCode.isSuccess() && resultJSon.isValid()) {
								JSONArray userIdsOnline = EZJson.getJSONArray(resultJSon, "array");
								if (userIdsOnline != null && userIdsOnline.length() > 0) {
									for (int i = 0; i < userIdsOnline.length(); i++) {
										Integer userId = EZJson.getIntInArrayOrNull(userIdsOnline, i);
										if (userId != null) {
											User userOnline = getCachedUser(userId.intValue());
											if (userOnline != null) {
												userOnline.setOnlineStateFromWeb(true, false);
											}
										}
									}
								}
							}

						}
					});

				}
			}
		}
	}
}
