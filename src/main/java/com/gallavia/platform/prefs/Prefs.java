/*
 * Keeps the platform's cached app and user state in one private SharedPreferences file, under
 * fixed "ezpf_" keys. Most values are JSON objects: they are stored as strings through
 * JSONObjectInstrumentation.toString and parsed back with EZJson.createFromString. Setters write
 * with commit, which writes synchronously before it returns. Getters return null or -1 when
 * nothing is stored, except the subscription and pole-position getters, which build a default and
 * persist it. deleteAllUserParams clears the per-user keys.
 */
package com.gallavia.platform.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallavia.webservices.EZJson;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.GregorianCalendar;
import java.util.Iterator;

import org.json.JSONObject;

public class Prefs
{
	private static final String PREFS_NAME = "ezPlatformPrefs";
	private static final String PREF_CONNECTED_USER = "ezpf_connected_user";
	private static final String PREF_WSRESULT_COLORS = "ezpf_route_result_colors";
	private static final String PREF_PLAYSERVICES_REG_ID = "ezpf_gplayservices_regid";
	private static final String PREF_PLAYSERVICES_REG_ID_VERSION = "ezpf_gplayservices_regid_version";
	private static final String PREF_JABBER_CONFIG = "ezpf_jabber_config";
	private static final String PREF_CRITERIAS = "ezpf_criterias";
	private static final String PREF_NOTIFICATION_PREFS = "ezpf_notif_prefs";
	private static final String PREF_SUBSCRIPTION_CACHE = "ezpf_subscription";
	private static final String PREF_POLEPOSITION_CACHE = "ezpf_poleposition";
	private static final String PREF_SKU_DETAILS_ = "ezpf_skudetails_";
	private static final String PREF_SEARCH_GENDER_CHANGED = "ezpf_searchgender_changed";
	
	/**
	 * Every accessor goes through this one file name, so all keys below share one store.
	 */
	private static SharedPreferences getSharedPreferences(Context ctx)
	{
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns the cached colors string exactly as it was stored, or null if none has been set.
	 */
	public static final String getRouteResultColors(Context ctx)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		String result = sharedPreferences.getString(PREF_WSRESULT_COLORS, null);
		
		return result;
	}
	
	public static final void setRouteResultColors(Context ctx, String routeResultColors)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREF_WSRESULT_COLORS, routeResultColors);
		editor.commit();
	}
	
	/**
	 * Only the listed keys are removed: the criteria, the registration-id version and every
	 * "ezpf_skudetails_" entry are left in place.
	 */
	public static void deleteAllUserParams(Context ctx)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(PREF_CONNECTED_USER);
		editor.remove(PREF_WSRESULT_COLORS);
		editor.remove(PREF_PLAYSERVICES_REG_ID);
		editor.remove(PREF_JABBER_CONFIG);
		editor.remove(PREF_NOTIFICATION_PREFS);
		editor.remove(PREF_SUBSCRIPTION_CACHE);
		editor.remove(PREF_POLEPOSITION_CACHE);
		editor.remove(PREF_SEARCH_GENDER_CHANGED);
		editor.commit();
	}
	
	/**
	 * The id and the app version are put in the same editor and committed together, so the stored
	 * version always matches the stored id.
	 */
	public static void setGooglePlayServicesRegId(Context ctx, String value, int appVersion)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREF_PLAYSERVICES_REG_ID, value);
		editor.putInt(PREF_PLAYSERVICES_REG_ID_VERSION, appVersion);
		editor.commit();
	}
	
	public static String getGooglePlayServicesRegId(Context ctx)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		String result = sharedPreferences.getString(PREF_PLAYSERVICES_REG_ID, null);
		
		return result;
	}
	
	/**
	 * Returns -1 when no version has ever been stored.
	 */
	public static int getGooglePlayServicesRegId_Version(Context ctx)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		int result = sharedPreferences.getInt(PREF_PLAYSERVICES_REG_ID_VERSION, -1);
		
		return result;
	}
	
	public static String readEmbeddedColors(Context ctx)
	{
		return EmbeddedTools.readEmbeddedResource(ctx, EmbeddedTools.EmbeddedResource.COLORS);
	}
	
	/**
	 * The user is kept as a raw JSON string, and getConnectedUser returns it unparsed.
	 */
	public static void setConnectedUser(Context ctx, JSONObject jsonUser)
	{
		String strValue = (jsonUser instanceof JSONObject) ? 
				JSONObjectInstrumentation.toString(jsonUser) : jsonUser.toString();
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREF_CONNECTED_USER, strValue);
		editor.commit();
	}
	
	public static String getConnectedUser(Context ctx)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		String result = sharedPreferences.getString(PREF_CONNECTED_USER, null);
		
		return result;
	}
	
	public static void setCriterias(Context ctx, JSONObject jsonUser)
	{
		String strValue = (jsonUser instanceof JSONObject) ? 
				JSONObjectInstrumentation.toString(jsonUser) : jsonUser.toString();
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREF_CRITERIAS, strValue);
		editor.commit();
	}
	
	/**
	 * Returns null when no criteria have been stored; otherwise the stored string is parsed back
	 * into a JSONObject.
	 */
	public static JSONObject getCriterias(Context ctx)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		String strValue = sharedPreferences.getString(PREF_CRITERIAS, null);
		JSONObject result = null;
		if (strValue != null)
		{
			result = EZJson.createFromString(strValue);
		}
		
		return result;
	}
	
	public static void setJabberConfig(Context ctx, JSONObject jsonUser)
	{
		String strValue = (jsonUser instanceof JSONObject) ? 
				JSONObjectInstrumentation.toString(jsonUser) : jsonUser.toString();
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREF_JABBER_CONFIG, strValue);
		editor.commit();
	}
	
	public static JSONObject getJabberConfig(Context ctx)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		String strValue = sharedPreferences.getString(PREF_JABBER_CONFIG, null);
		JSONObject result = null;
		if (strValue != null)
		{
			result = EZJson.createFromString(strValue);
		}
		
		return result;
	}
	
	public static JSONObject getNotificationPrefs(Context ctx)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		String strValue = sharedPreferences.getString(PREF_NOTIFICATION_PREFS, null);
		JSONObject result  = null;
		if (strValue != null)
		{
			result = EZJson.createFromString(strValue);
		}
		
		return result;
	}
	
	public static void setNotificationPrefs(Context ctx, JSONObject notifPrefsJson)
	{
		String strValue = (notifPrefsJson instanceof JSONObject) ? 
				JSONObjectInstrumentation.toString(notifPrefsJson) : notifPrefsJson.toString();
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREF_NOTIFICATION_PREFS, strValue);
		editor.commit();
	}
	
	/**
	 * Replaces the cache with {"date": now in epoch milliseconds, "subscribed": flag}; any earlier
	 * entry is overwritten, not merged.
	 */
	public static void updateSubscription(Context ctx, boolean subscribed)
	{
		JSONObject jsonSubscription = new JSONObject();
		
		EZJson.put(jsonSubscription, "date", new GregorianCalendar().getTimeInMillis());
		EZJson.put(jsonSubscription, "subscribed", subscribed);
		
		String strValue = (jsonSubscription instanceof JSONObject) ? 
				JSONObjectInstrumentation.toString(jsonSubscription) : jsonSubscription.toString();
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREF_SUBSCRIPTION_CACHE, strValue);
		editor.commit();
	}
	
	public static JSONObject getSubscription(Context ctx)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		String strValue = sharedPreferences.getString(PREF_SUBSCRIPTION_CACHE, null);
		JSONObject result = null;
		// With nothing cached, a default unsubscribed object is returned and also written through
		// updateSubscription. The two take separate timestamps, so the stored date can differ from
		// the returned one by a few milliseconds.
		if (strValue == null)
		{
			result = new JSONObject();
			EZJson.put(result, "date", new GregorianCalendar().getTimeInMillis());
			EZJson.put(result, "subscribed", false);
			updateSubscription(ctx, false);
		}
		else
		{
			result = EZJson.createFromString(strValue);
		}
		
		return result;
	}
	
	/**
	 * Writes {"date", "subscribed", "rank"} to the pole-position cache unless a recent subscribed
	 * ranking should be kept. A forced update with a nonzero rank always writes. Otherwise the
	 * write is skipped when the cached entry is subscribed, has a rank above 0 and was stored less
	 * than two minutes away from now.
	 */
	public static void updatePolePosition(Context ctx, boolean subscribed, int rank, boolean forceUpdate)
	{
		boolean doUpdate = true;
		// A forced call with rank 0 still goes through the freshness check, so it cannot overwrite
		// a fresh subscribed ranking.
		if (!forceUpdate || rank == 0)
		{
			SharedPreferences sharedPreferences = getSharedPreferences(ctx);
			String strValue = sharedPreferences.getString(PREF_POLEPOSITION_CACHE, null);
			JSONObject currentPolePosition = null;
			if (strValue != null)
			{
				currentPolePosition = EZJson.createFromString(strValue);
				if (currentPolePosition != null)
				{
					boolean currentSubscribed = EZJson.getBooleanValue(currentPolePosition, "subscribed", false);
					int currentRank = EZJson.getIntValue(currentPolePosition, "rank", 0);
					// Only a subscribed entry with a positive rank is protected; an unsubscribed
					// entry or one with rank 0 is always overwritten.
					if (currentSubscribed && (currentRank > 0))
					{
						long currentDate = EZJson.getLongValue(currentPolePosition, "date", 0);
						long nowDate = new GregorianCalendar().getTimeInMillis();
						final long TWO_MINUTES = 2 * 60 * 1000;
						// TWO_MINUTES is 120000 ms. Example: an entry stored 60000 ms ago gives
						// |diff| = 60000 < 120000, so the update is skipped, while one stored
						// 150000 ms ago is replaced. Math.abs also treats a stored date in the
						// future as recent.
						if (Math.abs(currentDate - nowDate) < TWO_MINUTES)
						{
							// A recently stored subscribed rank is kept
							doUpdate = false;
						}
					}
				}
			}
		}
		
		if (doUpdate)
		{
			JSONObject jsonSubscription = new JSONObject();
	
			EZJson.put(jsonSubscription, "date", new GregorianCalendar().getTimeInMillis());
			EZJson.put(jsonSubscription, "subscribed", subscribed);
			EZJson.put(jsonSubscription, "rank", rank);
			
			String strValue = (jsonSubscription instanceof JSONObject) ? 
					JSONObjectInstrumentation.toString(jsonSubscription) : jsonSubscription.toString();
			SharedPreferences sharedPreferences = getSharedPreferences(ctx);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(PREF_POLEPOSITION_CACHE, strValue);
			editor.commit();
		}
	}
	
	public static JSONObject getPolePosition(Context ctx)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		String strValue = sharedPreferences.getString(PREF_POLEPOSITION_CACHE, null);
		JSONObject result = null;
		// With nothing cached, an unsubscribed rank-0 default is returned and persisted. The
		// forced call with rank 0 finds no cached string, so it writes.
		if (strValue == null)
		{
			result = new JSONObject();
			EZJson.put(result, "date", new GregorianCalendar().getTimeInMillis());
			EZJson.put(result, "subscribed", false);
			EZJson.put(result, "rank", 0);
			updatePolePosition(ctx, false, 0, true);
		}
		else
		{
			result = EZJson.createFromString(strValue);
		}
		
		return result;
	}
	
	public static JSONObject getSkuDetails(Context ctx, String sku)
	{
		// Each SKU has its own key, made by appending the sku to the prefix: sku "gold" gives
		// "ezpf_skudetails_gold".
		String prefKey = PREF_SKU_DETAILS_ + sku;
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		String strValue = sharedPreferences.getString(prefKey, null);
		JSONObject result = null;
		if (strValue != null)
		{
			result = EZJson.createFromString(strValue);
		}
		
		return result;
	}
	
	/**
	 * Stores the first details for a SKU as given. Later calls merge into the stored object: keys
	 * in the new object overwrite, and keys only in the stored one remain.
	 */
	public static void updateSkuDetails(Context ctx, String sku, JSONObject skuDetails)
	{
		String prefKey = PREF_SKU_DETAILS_ + sku;
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		JSONObject previousDetails = getSkuDetails(ctx, sku);
		if (previousDetails == null)
		{
			String strValue = (skuDetails instanceof JSONObject) ? 
					JSONObjectInstrumentation.toString(skuDetails) : skuDetails.toString();
			editor.putString(prefKey, strValue);
			editor.commit();
		}
		else
		{
			// Despite its name, this iterator walks the keys of the new skuDetails. Example:
			// stored {price:1,title:"A"} merged with {price:2} becomes {price:2,title:"A"}.
			Iterator<String> previousDetailsIterator = skuDetails.keys();
			while (previousDetailsIterator.hasNext())
			{
				String key = previousDetailsIterator.next();
				Object oneValue = EZJson.get(skuDetails, key);
				EZJson.put(previousDetails, key, oneValue);
			}
			String strValue = (previousDetails instanceof JSONObject) ? 
					JSONObjectInstrumentation.toString(previousDetails) : previousDetails.toString();
			editor.putString(prefKey, strValue);
			editor.commit();
		}
		
		
	}
	
	/**
	 * Returns false until the flag has been set.
	 */
	public static boolean isSearchGenderChanged(Context ctx)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		boolean result = sharedPreferences.getBoolean(PREF_SEARCH_GENDER_CHANGED, false);
		
		return result;
	}
	
	public static void setSearchGenderChanged(Context ctx, boolean isGenderChanged)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(PREF_SEARCH_GENDER_CHANGED, isGenderChanged);
		editor.commit();
	}
}
