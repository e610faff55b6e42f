package com.gallavia.webservices;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.gallavia.platform.Log;
import com.gallavia.webservices.encryption.Encrypt;

import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * This class generates the PAI header.
 */
public class PAIHeader {
	
	/**
	 * The header lives 300000 ms (5 min). The cached copy is renewed 30000 ms (30 s) early, so a
	 * reused header always has at least 30 s left.
	 */
	private static final long EXPIRE_DURATION_MS = 300000;
	private static final long HYSTERESIS_MS = 30000;
	
	private static PAIHeader sInstance = new PAIHeader();
	
	private String mEncryptedPAI = null;
	private long mExpireDate;
	
	/**
	 * return pai header string if it has already been calculated or redo the header
	 */
	public static String getPAIHeader(Context context) {
		return sInstance.getOrCalclHeader(context);
	}
	
	
	/**
	 * The next getPAIHeader call rebuilds the header, even if the cached one has not expired.
	 */
	public static void forgetEncryptedPAI() {
		sInstance.mEncryptedPAI = null;
	}
	
	
	/**
	 * Example: at now = 1,000,000 ms the header's "expire" is 1,300 s, and the cache stays valid
	 * until 1,270,000 ms.
	 */
	private String getOrCalclHeader(Context context) {
		long now = new GregorianCalendar().getTimeInMillis();
		
		if (mEncryptedPAI == null || now >= mExpireDate) {
			// We have to recalculate the PAI.
			
			long expireDateInPaiMs = now + EXPIRE_DURATION_MS;
			long expireDateInPaiSec = expireDateInPaiMs / 1000;
			mExpireDate = expireDateInPaiMs - HYSTERESIS_MS;
			
			// Authorized keys must contains : appId (android package), v (app version), expire Time (in seconds).
			String appId = getAppPackage(context);
			String version = getAppVersion(context);
			
			EasyMap headerParams = new EasyMap();
			headerParams.put("appId", appId);
			headerParams.put("v", version);
			headerParams.put("expire", expireDateInPaiSec);

			JSONObject json = headerParams.toJSONObject();
			String rawStr = json.toString();
			
			String encryptedPAI = Encrypt.encryptJNCryptor_Base64(rawStr);
			Log.i(PAIHeader.class.getName(), "Encrypted new PAI: " + rawStr);
			Log.i(PAIHeader.class.getName(), "Encrypted new PAI");
			
			mEncryptedPAI = encryptedPAI;
		}
		
		return mEncryptedPAI;
	}
	
	/**
	 * Returns the application package name.
	 */
	private static String getAppPackage(Context context) {
		return context.getPackageName();
	}
	
	/**
	 * Return the real application version name.
	 */
	private static String getAppVersion(Context context) {
		String version;
		try {
			PackageInfo pck = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pck.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If package info is missing, "1" is sent as the version.
			version = "1";
		}
		
        return version;
	}
	
}
