/*
 * Decides which PSC entry types a user may see, as shortcuts or as menu items, from the user's own
 * gender and the genders in their base search. Type lists every entry with its server key, string
 * and attribute resource ids, two placement flags and its alert behaviour. getShortCuts and
 * getMenus ask getPossibleTypesForUser for candidates and keep those whose flag matches. When the
 * user record lacks gender or search data, the record is fetched again through UserManager and the
 * result reaches the listener later, while the direct return value is null.
 */
package com.gallavia.platform;

import android.content.Context;

import com.gallavia.webservices.WebServices;
import com.gallavia.webservices.alert.AlertType;

import java.util.ArrayList;
import java.util.HashSet;

public class PSC {
	private static String TAG = PSC.class.getSimpleName();
	
	public interface PSCListener {
		void onTypesLoaded(ArrayList<Type> types);
		
		void onLoadFailed(String errorMessage);
	}
	
	/**
	 * Constructor arguments in order: server key, display name string, state attribute, icon name
	 * string, background color name string, shortcut flag, menu flag. Each constant here sets
	 * exactly one of the two flags.
	 */
	public enum Type implements AlertType {
		SPEEDFLIRT_MAN("speedflirt", R.string.shortcut_speedflirt_man, R.attr.speedflirt_man_state, R.string.icon_flash, 
				R.string.color_item_home_background, true, false),
		SPEEDFLIRT_WOMAN("pretender", R.string.shortcut_speedflirt_woman, R.attr.speedflirt_woman_state, R.string.icon_users, 
				R.string.color_item_fanlist_background, true, false),
		WOMAN_FAVORITES("selection", R.string.shortcut_woman_favorites, R.attr.woman_favorites_state, R.string.icon_cart, 
				R.string.color_item_fanbox_background, true, false),
		LESBIAN_FANS("selection-to", R.string.shortcut_lesbian_fans, R.attr.lesbian_fans_state, R.string.icon_cart, 
				R.string.color_item_fanbox_background, false, true), 
		FANS("conquest", R.string.shortcut_fans, R.attr.fans_state, R.string.icon_users,
				R.string.color_item_fanlist_background, true, false), 
		FAVORITES("bookmark", R.string.menu_favorites, R.attr.favorites_state, R.string.icon_cart, 
				R.string.color_item_fanbox_background, false, true), 
		GAY_FANS("bookmark-to", R.string.shortcut_gay_fans, R.attr.gay_fans_state, R.string.icon_cart, 
				R.string.color_item_fanbox_background, true, false);

		private String mValue;
		private int mDisplayName;
		private int mStateId;
		private int mIconNameResId;
		private int mBackgroundColorNameResId;
		private boolean mIsShortCut;
		private boolean mIsMenu;

		private Type(String value, int displayName, int stateId, int iconNameResid, int backgroundColorNameResid, boolean isShortCut, boolean isMenu) {
			mDisplayName = displayName;
			mStateId = stateId;
			mValue = value;
			mIconNameResId = iconNameResid;
			mBackgroundColorNameResId = backgroundColorNameResid;
			mIsShortCut = isShortCut;
			mIsMenu = isMenu;
		}

		public String getCounterName() {
			return mValue;
		}

		/**
		 * Matches the server key case-insensitively, so "Bookmark" gives FAVORITES; a null or
		 * unknown key gives null.
		 */
		public static Type getType(String value) {
			for (Type p : values()) {
				if (p.mValue.equalsIgnoreCase(value)) {
					return p;
				}
			}
			return null;
		}

		public static Type getType(String value, Type defaultValue) {
			Type p = getType(value);
			return p != null ? p : defaultValue;
		}

		/**
		 * Unlike the string lookups, an unmatched state attribute throws an Error instead of
		 * returning null.
		 */
		public static Type getType(int stateId) {
			for (Type p : values()) {
				if (p.mStateId == stateId) { return p; }
			}
			throw new Error("Unknown PSC Type state attr : " + stateId); //$NON-NLS-1$
		}

		/**
		 * Walks stateSet in order and returns the type for the first entry that is a PSC state
		 * attribute, or null if none is.
		 */
		public static Type hasPSCState(int[] stateSet) {
			for (int i = 0; i < stateSet.length; i++) {
				for (Type p : values()) {
					if (p.mStateId == stateSet[i]) { return p; }
				}
			}
			return null;
		}

		public String getValue() {
			return mValue;
		}

		public String getDisplayName(Context context) {
			return context.getString(mDisplayName);
		}
		
		public String getIconName(Context context) {
			return context.getString(mIconNameResId);
		}
		
		public String getBackgroundColorName(Context context) {
			return context.getString(mBackgroundColorNameResId);
		}

		public int getStateId() {
			return mStateId;
		}

		public boolean isShortCut() {
			return mIsShortCut;
		}

		public boolean isMenu() {
			return mIsMenu;
		}
		
		@Override
		public String getKey() {
			return mValue;
		}

		/**
		 * LESBIAN_FANS, FANS, GAY_FANS and SPEEDFLIRT_WOMAN raise both notifications and counter
		 * updates; the other three types raise neither.
		 */
		@Override
		public boolean isNotification() {
			switch (this) {
			case LESBIAN_FANS:
			case FANS:
			case GAY_FANS:
			case SPEEDFLIRT_WOMAN:
				return true;
			default:
				return false;
			}
		}

		@Override
		public boolean isCounterUpdate() {
			switch (this) {
			case LESBIAN_FANS:
			case FANS:
			case GAY_FANS:
			case SPEEDFLIRT_WOMAN:
				return true;
			default:
				return false;
			}
		}

		/**
		 * Only LESBIAN_FANS and FANS count as chat messages, so only they appear in chat and open
		 * a chat from getAlertAction; every other type opens the profile.
		 */
		@Override
		public boolean isChatMessage() {
			switch (this) {
			case LESBIAN_FANS:
			case FANS:
				return true;
			default:
				return false;
			}
		}

		@Override
		public boolean appearInChat() {
			return isChatMessage();
		}

		@Override
		public AlertAction getAlertAction() {
			return isChatMessage() ? AlertType.AlertAction.CHAT_WITH : AlertType.AlertAction.VIEW_PROFILE;
		}
	}
	
	/**
	 * Returns the types at once when the user record is complete. Otherwise it returns null and,
	 * if a listener is given, reloads the user by id and reports either the types or a failure; a
	 * reloaded user still lacking data fails with a null message.
	 */
	public static ArrayList<Type> getPossibleTypesForUser(Context context, final User user, final PSCListener listener) {
		ArrayList<Type> possibleTypes = null;
		
		if (isUserPSCValid(user)) {
			possibleTypes = getPossibleTypesForValidUser(user);
		} else  if (listener != null) {
			UserManager.getInstance().asyncGetUser(context, user.getUserId(), new UserManager.UserListener() {
				@Override
				public void onUserRetrieved(User user) {
					if (isUserPSCValid(user)) {
						listener.onTypesLoaded(getPossibleTypesForValidUser(user));
					} else {
						listener.onLoadFailed(null);
					}
				}
				
				@Override
				public void onUserNotRetrieved(long userId, WebServices.ServiceResultCode resultCode, String errorMessage) {
					listener.onLoadFailed(errorMessage);
				}
			});
		}
		
		return possibleTypes;
	}
	
	/**
	 * Keeps, in the given order, only the types this user may see; when the user's data is
	 * incomplete nothing can be checked and a copy of the whole list is returned.
	 */
	public static ArrayList<Type> filterTypesForUser(User user, ArrayList<Type> types) {
		ArrayList<Type> possibleTypes;
		
		if (isUserPSCValid(user)) {
			ArrayList<Type> allPossibleTypes = getPossibleTypesForValidUser(user);
			possibleTypes = new ArrayList<Type>();
			for (Type type : types) {
				if (allPossibleTypes.contains(type)) {
					possibleTypes.add(type);
				}
			}
		} else {
			possibleTypes = new ArrayList<Type>(types);
		}
		
		return possibleTypes;
	}

	private static boolean isUserPSCValid(User user) {
		// getPossibleTypesForValidUser reads the gender and the search genders without further
		// checks, so both must be present.
		return user != null && user.getGender() != null && user.getBaseSearch() != null && user.getBaseSearch().getSearchGenders() != null;
	}
	
	private static ArrayList<Type> getPossibleTypesForValidUser(User user) {
		final HashSet<Type> availableTypes = new HashSet<PSC.Type>();
		final Gender gender = user.getGender();
		final ArrayList<Gender> searches = user.getBaseSearch().getSearchGenders();

		// Male and couple users get SPEEDFLIRT_MAN, FAVORITES and FANS. Everyone else gets
		// SPEEDFLIRT_WOMAN and WOMAN_FAVORITES, plus LESBIAN_FANS when FEMALE is among the
		// searched genders; the set absorbs repeats, so searching [FEMALE, FEMALE] adds it once.
		// The returned list follows HashSet iteration order, not enum order.
		if (gender == Gender.MALE || gender == Gender.COUPLE) {
			availableTypes.add(Type.SPEEDFLIRT_MAN);
			availableTypes.add(Type.FAVORITES);
			availableTypes.add(Type.FANS);
		} else {
			availableTypes.add(Type.SPEEDFLIRT_WOMAN);
			availableTypes.add(Type.WOMAN_FAVORITES);

			for (Gender search : searches) {
				if (search == Gender.FEMALE) {
					availableTypes.add(Type.LESBIAN_FANS);
				}
			}
		}

		Log.d(TAG, "For gender " + gender + ", baseSearch " + searches + " available : " + availableTypes.toString());
		return  new ArrayList<PSC.Type>(availableTypes);
	}
	
	/**
	 * Filters twice: once on the immediate result, and again inside the wrapper listener for any
	 * result that arrives later. A woman searching FEMALE gets SPEEDFLIRT_WOMAN and
	 * WOMAN_FAVORITES here, while LESBIAN_FANS shows only in getMenus.
	 */
	public static ArrayList<Type> getShortCuts(Context context, User user, final PSCListener listener) {
		return filter(getPossibleTypesForUser(context, user, new PSCListener() {
			@Override
			public void onTypesLoaded(ArrayList<Type> types) {
				listener.onTypesLoaded(filter(types, true, false));
			}

			@Override
			public void onLoadFailed(String errorMessage) {
				listener.onLoadFailed(errorMessage);
			}
		}), true, false);
	}

	/**
	 * Same as getShortCuts but keeps menu types; for a male user only FAVORITES survives out of
	 * his three candidates.
	 */
	public static ArrayList<Type> getMenus(Context context, User user, final PSCListener listener) {
		return filter(getPossibleTypesForUser(context, user, new PSCListener() {
			@Override
			public void onTypesLoaded(ArrayList<Type> types) {
				listener.onTypesLoaded(filter(types, false, true));
			}

			@Override
			public void onLoadFailed(String errorMessage) {
				listener.onLoadFailed(errorMessage);
			}
		}), false, true);
	}

	/**
	 * Removes from a copy while looping over the original, so the loop never sees its own
	 * removals. A type stays if it matches any requested placement. Null or empty input gives
	 * null, not an empty list.
	 */
	private static ArrayList<Type> filter(ArrayList<Type> psc, boolean shortcuts, boolean menus) {
		ArrayList<Type> filtered = null;
		if (psc != null && psc.size() > 0) {
			filtered = new ArrayList<PSC.Type>(psc);
			for (Type p : psc) {
				boolean keep = false;
				keep = keep || (menus && p.isMenu());
				keep = keep || (shortcuts && p.isShortCut());
				if (!keep) {
					filtered.remove(p);
				}
			}
		}
		return filtered;
	}
}
