/*
 * Gives app code one entry point for web-service calls and defines the callback, result-type and
 * result-code types that HttpClient fills in. The callService overloads fill in null extras or
 * progress listener, turn a RouteEnum into a Route, drop the call when the context is null,
 * resolve the route's server URL and hand off to HttpClient.callService. Helper methods check
 * connectivity, show an error toast and clear the PAI header, encryption keys and HTTP client when
 * user data must be forgotten.
 */
package com.gallavia.webservices;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.gallavia.webservices.Route.RouteEnum;
import com.gallavia.webservices.encryption.Encrypt;

/**
 * Singleton for making easy to use webservice calls from the GallaVia app.
 *
 */
public class WebServices {
	
	/**
	 * Receives the outcome of a request; HttpClient skips it when it shows the app-update popup or
	 * when the route has no known HTTP verb.
	 */
	public interface WebServicesCallbacks {
		void onWebResult(Context context, ServiceResultCode result, RouteEnum routeId, CallerExtras extras, EZJson resultJSon);
	}
	
	/**
	 * Fed from the response handler's progress events, with the byte counts passed on unchanged.
	 */
	public interface WebServicesProgressCallbacks {
		void onProgress(Context context, RouteEnum routeId, CallerExtras extras, long bytesWritten, long totalSize);
	}
	
	public enum ServiceResultType {
		SUCCESS,
		TIMEOUT,
		ERROR,
		JSONERROR,
		CRYPTERROR,
		PAYMENT_REQUIRED
	}

	
	
	private static WebServices sInstance = null;

	
	/**
	 * Lazily creates the single facade object; it holds no state of its own.
	 */
	public static WebServices getInstance() {
		// lazy instanciation
		if (sInstance == null) {
			synchronized(WebServices.class) {		// http://en.wikipedia.org/wiki/Double-checked_locking
				if (sInstance == null) {			// Without the if, in case of concurrent call, sInstance might 
					sInstance = new WebServices();	// be initialize more than once.
				}
			}
		}
		return sInstance;
	}
	

	public void callService(Context context, RouteEnum routeId, EasyMap optionalParams, WebServicesCallbacks listener) {
		callService(context, routeId, optionalParams, null, listener);
	}
	
	/**
	 * A null context makes this and the other overloads that check it return without calling the
	 * listener.
	 */
	public void callService(Context context, RouteEnum routeId, EasyMap optionalParams, WebServicesCallbacks listener, WebServicesProgressCallbacks progressListener) {
		if(context != null) {
			Route route = new Route(routeId);
			callService(context, route, optionalParams, null, listener, progressListener);
		}
	}
	
	public void callService(Context context, RouteEnum routeId, EasyMap optionalParams, CallerExtras extras, WebServicesCallbacks listener) {
		if(context != null) {
			Route route = new Route(routeId);
			callService(context, route, optionalParams, extras, listener, null);
		}
	}
	
	public void callService(Context context, Route route, EasyMap optionalParams, WebServicesCallbacks listener) {
		callService(context, route, optionalParams, null, listener, null);
	}

	public void callService(Context context, Route route, EasyMap optionalParams, CallerExtras extras, WebServicesCallbacks listener) {
		callService(context, route, optionalParams, extras, listener, null);
	}

	
	/**
	 *   THE MAIN FUNCTION TO BE CALLED FOR A WEBSERVICE CALL.
	 * @param listener	contains the callback that is called after the webservice was completed
	 * @param progressListener	callback for the download/upload progress
	 */
	public void callService(Context context, Route route, EasyMap optionalParams, CallerExtras extras,
		WebServicesCallbacks listener, @Nullable WebServicesProgressCallbacks progressListener) {
		if ( context != null ) {
			
			// The server URL depends on the route and the context, so each route can target its
			// own host.
			String serverUrl = route.getServerUrl(context);
			
			HttpClient.callService(context, serverUrl, route, optionalParams, extras, listener, progressListener);
		}
	}
	
	
	/**
	 * Checks whether application can access internet.
	 */
	public static boolean isConnectedToInternet(Context context) {
		// Returns false when the connectivity service is unavailable, when there is no active
		// network, or when the active one is not connected.
		ConnectivityManager conn =
		(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		if ( conn != null ) {
			networkInfo = conn.getActiveNetworkInfo();
		}
		return networkInfo != null && networkInfo.isConnected();
	}
	
	
	/**
	 * Call this function in your webservice callback if there was an error
	 */
	public static void toastError(final Context context, final EZJson resultJSon) {
		// The message comes from the result JSON; nothing is shown when the context or result is
		// null.
		if (context != null && resultJSon != null) {
			String message = resultJSon.getMessage(context, true);
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Pairs a result type with the HTTP status; the code is 0 when no response status applies,
	 * such as no network or HTML results.
	 */
	public static class ServiceResultCode {
		public static final int HTTP_ERRORCODE_PAYMENT_REQUIRED = 402;
		private ServiceResultType mResultType;
		private int mHttpErrorCode;
		
		/**
		 * Constructors are package-private, so only this package creates result codes.
		 */
		ServiceResultCode(ServiceResultType resultType) {
			this(resultType, 0);
		}
		
		ServiceResultCode(ServiceResultType resultType, int httpErrorCode) {
			mResultType = resultType;
			mHttpErrorCode = httpErrorCode;
		}
		
		public boolean isSuccess() {
			return mResultType == ServiceResultType.SUCCESS;
		}
		
		public boolean isPaymentRequired() {
			return mResultType == ServiceResultType.PAYMENT_REQUIRED;
		}
		
		public int getHttpErrorCode() {
			return mHttpErrorCode;
		}
	}


	/**
	 * After this call, the next request rebuilds the PAI header and the HTTP client with empty
	 * cookies.
	 */
	public static void forgetAllUserData() {
		PAIHeader.forgetEncryptedPAI();
		Encrypt.forgetEncryptionKeys();
		HttpClient.removeInstance();
	}
	
}
