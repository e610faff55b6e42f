/*
 * Sends web-service requests through one shared asynchronous HTTP client and turns each response
 * into a result code plus an EZJson that goes to the caller's listener. callService first checks
 * connectivity. It then either builds the default headers directly or runs asyncEncrypt on a
 * background task to add the PAI header and encrypt the body. Both paths end in
 * callServiceInternal, which picks the HTTP verb from the route. An anonymous response handler may
 * show the app-update popup, decrypt the body, or map failures to ERROR or PAYMENT_REQUIRED. The
 * lazily built instance holds a persistent cookie store that removeInstance clears.
 */
package com.gallavia.webservices;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.ui.AppUpdateDialog;
import com.gallavia.webservices.WebServices.ServiceResultCode;
import com.gallavia.webservices.WebServices.ServiceResultType;
import com.gallavia.webservices.WebServices.WebServicesCallbacks;
import com.gallavia.webservices.WebServices.WebServicesProgressCallbacks;
import com.gallavia.webservices.encryption.Encrypt;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Extends the library client so that put can be overridden; instances come only from getInstance,
 * since the constructor is private.
 */
public class HttpClient extends AsyncHttpClient
{
	
	private final static String TAG = "HttpClient";
	/**
	 * Null until the first getInstance call, and null again after removeInstance, so the next
	 * request builds a fresh client.
	 */
	private static HttpClient sInstance = null;
	private PersistentCookieStore mCookieStore = null;
	
	private HttpClient(Context context) 
	{
		this.mCookieStore = new PersistentCookieStore(context);
		
		try {
			// Builds a user agent such as "MyApp/1.4.0 (Android API 28)"; if the package lookup
			// fails, the library's default user agent stays in place.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String userAgent = context.getString(R.string.app_name)+"/"+
				pInfo.versionName+" (Android API "+ Build.VERSION.SDK_INT+")";
			this.setUserAgent(userAgent);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
	
	private static HttpClient getInstance(Context context) {
		if ( sInstance == null ) {
			sInstance = new HttpClient(context);
			// Response timeout is 20000 ms, that is 20 seconds.
			sInstance.setResponseTimeout(20000);
			try {
				// If building the socket factory throws, the exception is printed, the proxy lines
				// below are skipped and the client keeps its default socket factory.
				sInstance.setSSLSocketFactory(EZSSLSocketFactory.getFixedSocketFactory());
				
				// Use the system proxy if one is configured
				String proxyHost = System.getProperty("http.proxyHost");
				String proxyPortString = System.getProperty("http.proxyPort");
				// A proxy is applied only when the host is non-empty and a port property exists.
				if(proxyHost != null && !proxyHost.isEmpty() && proxyPortString != null) {
					sInstance.setProxy(proxyHost, Integer.parseInt(proxyPortString));
				}
				
			} catch (KeyStoreException | UnrecoverableKeyException | KeyManagementException
					| CertificateException | NoSuchAlgorithmException | IOException e) {
				e.printStackTrace();
			}
		}
		return sInstance;
	}
	
    /**
     * Clears the stored cookies before dropping the instance, so a later getInstance starts with
     * an empty store.
     */
    public static void removeInstance(){
        if (sInstance!=null){
        	if (sInstance.mCookieStore != null) 
        		sInstance.mCookieStore.clear();
            sInstance = null;
        }
    }

	
	/**
	 * The contentType argument is ignored: the params are turned into an entity and always sent as
	 * form-urlencoded.
	 */
	public void put(Context context, String url, Header[] headers, RequestParams params,
					String contentType, AsyncHttpResponseHandler responseHandler) {
		put(context, url, headers, paramsToEntity(params, responseHandler),
				"application/x-www-form-urlencoded", responseHandler);
	}


	
	/**
	 * Performs an asynchronous http call. 
	 * This method will asynch call encrypt method if required.
	 * 
	 * @param context      : usually your activity.
	 * @param serverUrl    : which server to use, can be given by route.getServerUrl(context)
	 * @param route        : contains all informations about the wanted route
	 * @param optionalParams : params to add to the request
	 * @param callerExtras  : object that you want to receive here in #listener
	 * @param listener     : a callback listener
	 */
	public static void callService(final Context context, 
			final String serverUrl,
			final Route route, 
			final EasyMap optionalParams,
			final CallerExtras callerExtras,
			final WebServicesCallbacks listener,
			@Nullable final WebServicesProgressCallbacks progressListener
	) {
		// With no network the listener still gets a result, with type ERROR and HTTP code 0, and
		// no request is made.
		if (!WebServices.isConnectedToInternet(context)) {
			// Cannot reach the network.
			ServiceResultCode resultCode = new ServiceResultCode(ServiceResultType.ERROR);
			String message = context.getString(R.string.error_nointernet);
			EZJson resultJSon = new EZJson();
			resultJSon.setFail(message);
			Log.i(TAG, "callService error: " + message);
			
			if (listener != null)
				listener.onWebResult(context, resultCode, route.getRouteEnum(), callerExtras, resultJSon);
			
			
		} else {
			
			// Encrypting params needs both a non-null map and a route that asks for it, while the
			// PAI header depends only on the route.
			final boolean encryptedParams = optionalParams != null && route.isEncryptedParams();
			final boolean encryptedPAI = route.needsPAIHeader();
			
			// On this path the request goes out only after the background task ends, from
			// onEncryptionFinished.
			if (encryptedParams || encryptedPAI) {
				// Asynch encrypt parameters before calling the service
				asyncEncrypt(context, route, optionalParams, new asyncEncryptListener() {
					@Override
					public void onEncryptionFinished( ArrayList<Header> headers, RequestParams params) {
						callServiceInternal(context, serverUrl, route, headers, params, callerExtras, listener, progressListener);
					}
				});
			} else {
				
				// No background work is needed here, so the headers are built on the calling
				// thread and the plain params are passed on as RequestParams.
				ArrayList<Header> headers = getDefaultHeaders(context, route);
				
				callServiceInternal(context, serverUrl, route, headers,
						optionalParams, callerExtras, listener, progressListener);
			}
		}
	}

	
	/**
	 * Convert passed headers & params object to Apache's HttpAPI 
	 * then calls the service (get, post, ...)
	 * @param headersArray : headers to add to the request
	 * @param params : params to add to the request
	 */
	private static void callServiceInternal(final Context context, 
			final String serverUrl,
			final Route route, 
			final ArrayList<Header> headersArray,
			final RequestParams params,
			final CallerExtras callerExtras,
			final WebServicesCallbacks listener,
			@Nullable final WebServicesProgressCallbacks progressListener
	) {
		
		// The two parts are joined with no separator, so the route's path must start where the
		// server URL ends.
		String url = serverUrl + route.getServicePath();
		
		Header[] headers = new Header[headersArray.size()];
		for (int i=0; i < headersArray.size(); i++)
			headers[i] = headersArray.get(i);

		AsyncHttpResponseHandler callback = new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(final int statusCode, final Header[] headers, final byte[] response) {

				// When the server flags the app as outdated, the update popup is shown and the
				// listener is not called for this request.
				if (isAppOutdatedHeader(context, headers)) {
					AppUpdateDialog.getInstance().showPopupIfNeeded(context);
				} else {

					// Uses the platform default charset for decoding, which is UTF-8 on Android;
					// an empty body arrives as null and leads to an ERROR result.
					final String result = response != null ? new String(response) : null;
					
					// Only the presence of the X-EZEncrypted header matters; the body is decrypted
					// off the handler's callback and the result is delivered from onDecrypted.
					if (result != null && isHeaderEncrypted(headers)) {
						Encrypt.asyncDecrypt(result, new Encrypt.DecryptionListener() {
							@Override
							public void onDecrypted(String decrypted) {
								onSuccessInternal(context, route, statusCode, headers, decrypted, callerExtras, listener);
							}
						});
					} else {
						onSuccessInternal(context, route, statusCode, headers, result, callerExtras, listener);
					}
				}
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final byte[] errorResponse, final Throwable exception) {
				// A failed certificate check is also answered with the update popup and no
				// listener call.
				if (context != null && exception != null && exception instanceof SSLPeerUnverifiedException) {
					AppUpdateDialog.getInstance().showPopupIfNeeded(context);
				} else if (isAppOutdatedHeader(context, headers)) {
					AppUpdateDialog.getInstance().showPopupIfNeeded(context);
				} else {
					// Only an HttpResponseException sets a message; for any other exception the
					// fail message stays null.
					String errorMessage = null;
					if (exception != null && context != null) {
						if (exception instanceof HttpResponseException) {
							HttpResponseException exp = (HttpResponseException)exception;
							errorMessage = context.getString(R.string.error_network_unknown);
						}
					}
					
					ServiceResultCode resultCode;
					// A 402 status gives PAYMENT_REQUIRED, and every other failure status gives
					// ERROR while keeping the code, for example 500.
					if (statusCode == ServiceResultCode.HTTP_ERRORCODE_PAYMENT_REQUIRED) {
						resultCode = new ServiceResultCode(ServiceResultType.PAYMENT_REQUIRED, statusCode);
					} else {
						resultCode = new ServiceResultCode(ServiceResultType.ERROR, statusCode);
					}
					EZJson resultJSon = new EZJson();
					resultJSon.setFail(errorMessage);
	
					if (listener != null)
						listener.onWebResult(context, resultCode, route.getRouteEnum(), callerExtras, resultJSon);
				}
			}
			
			@Override
			public void onProgress(final long bytesWritten, final long totalSize) {
				// Progress is forwarded only when a progress listener was supplied.
				if (progressListener != null) {
					progressListener.onProgress(context, route.getRouteEnum(), callerExtras, bytesWritten, totalSize);
				}
			}
		};

		
		HttpClient httpClient = HttpClient.getInstance(context);
		
		// The verb is chosen in the order GET, PUT, DELETE, POST; a route that matches none of
		// them only logs a warning, and its listener is never called.
		if (route.isHttpGet()){
			httpClient.get(context, url, headers, params, callback);
			
		} else if (route.isHttpPut()) {
			httpClient.put(context, url, headers, params, null, callback);
			
		} else if (route.isHttpDelete()) {
			httpClient.delete(context, url, headers, params, callback);
			
		} else if (route.isHttpPost()) {
			// For uploads the multipart content type is forced on the params before posting.
			if (route.isFileUpload()) {
				params.setForceMultipartEntityContentType(true);
			}
			httpClient.post(context, url, headers, params, null, callback);
		} else {
			Log.w(TAG, "Unknown http type");
		}
	}

	
	private static void onSuccessInternal(final Context context, final Route route,
			final int statusCode, final Header[] headers, final String result,
			final CallerExtras callerExtras, final WebServicesCallbacks listener
	) {

		// Converts the decoded body into a result based on the route's content kind.
		EZJson resultJSon = new EZJson();
		
		ServiceResultCode resultCode;
		if ( result != null ) {
			
			if  (route.isHtml()) {// If this is not json, we add a standard segment to store the data.
				EZJson.put(resultJSon, "html", result);
				
				// This branch does not pass statusCode, so getHttpErrorCode returns 0 for HTML
				// results.
				resultCode = new ServiceResultCode(ServiceResultType.SUCCESS);
				
			} else if (route.isText()) {
				EZJson.put(resultJSon, "text", result);
				
				resultCode = new ServiceResultCode(ServiceResultType.SUCCESS, statusCode);
				
			} else {
				// A body that does not parse as valid JSON still reaches the listener, but typed
				// JSONERROR with the HTTP status kept.
				resultJSon = EZJson.createFromString(result);
				
				ServiceResultType type = resultJSon.isValid() ?
						ServiceResultType.SUCCESS :
							ServiceResultType.JSONERROR;
						
						resultCode = new ServiceResultCode(type, statusCode);
			}
			
		} else {
			resultJSon.setFail(context.getString(R.string.error_network_unknown));
			
			resultCode = new ServiceResultCode(ServiceResultType.ERROR, statusCode);
		}
		
		if (listener != null)
			listener.onWebResult(context, resultCode, route.getRouteEnum(), callerExtras, resultJSon);

	}
	
	
	/**
	 * Matches the name exactly, with case, and ignores the header value.
	 */
	private static final boolean isHeaderEncrypted(final Header[] headers) {
		if (headers != null && headers.length > 0){
			for (final Header header : headers) {
				if (header != null && header.getName() != null && header.getName().equals("X-EZEncrypted")){
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * This returns true only when the header value parses to exactly 1. Any other number returns
	 * false at that first matching header. A value that won't parse moves the search on to the
	 * next header. Header names are case-insensitive in HTTP: some servers send it as
	 * X-outdated-app-version.
	 */
	private static final boolean isAppOutdatedHeader(Context context, final Header[] headers) {
		if (headers != null && headers.length > 0) {
			for (final Header header : headers) {
				if (header != null && 
						header.getName() != null && 
						header.getName().equalsIgnoreCase("X-Outdated-App-Version")) {
					
					try {
						// Example: "1" returns true and "0" returns false, while " 1" with a space
						// fails to parse and the search moves to the next header.
						int headerVersionCode = Integer.parseInt(header.getValue());
						
						if (headerVersionCode == 1) {
							return true;
						} else {
							return false;
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}


	/**
	 * Callback used by asyncEncrypt to hand the finished headers and params back for sending.
	 */
	interface asyncEncryptListener {
		void onEncryptionFinished( ArrayList<Header> headers, RequestParams params);
	}

	/**
	 * Encrypts route parameters and adds specific headers.
	 * @param route : give it a route and it adds require headers at it.
	 * @param optionalParams : Usually request parameters, not mandatory (may be null)
	 */
	private static void asyncEncrypt(final Context context, final Route route,
									 final EasyMap optionalParams,
									 final asyncEncryptListener listener
			) {
				
		// Header building and encryption run in doInBackground, and onPostExecute hands the result
		// back on the main thread.
		new AsyncTask<Void, Void, Void>() {
			private ArrayList<Header> headers;
			private RequestParams requestParams;
			
			@Override
			protected Void doInBackground(Void... params) {
				headers = getDefaultHeaders(context, route);
				// EasyMap is assignable to RequestParams, so if nothing is encrypted the caller's
				// params are sent unchanged.
				requestParams = optionalParams;
				
				if (route.needsPAIHeader()) {

					String PAI = PAIHeader.getPAIHeader(context);
					headers.add(new BasicHeader("PAI", PAI));
				}
				
				if (optionalParams != null && route.isEncryptedParams()) {
					String rawJson = optionalParams.toJSONObject().toString();
					try {
						// The encrypted body replaces all fields with a single "data" field
						// holding the Base64 ciphertext of the params' JSON; if encryption throws,
						// the plain params go out without the X-EZEncrypted-Body header.
						requestParams = new RequestParams("data", Encrypt.encryptJNCryptor_Base64(rawJson));
						headers.add(new BasicHeader("X-EZEncrypted-Body", "true"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				return null;
			}            
			
			@Override
			protected void onPostExecute(Void param) {
				listener.onEncryptionFinished(headers, requestParams);
			}
			
		}.execute();
	}
	
	/**
	 * Used on both send paths; on the encrypted path it runs on the background thread.
	 */
	static ArrayList<Header> getDefaultHeaders(Context context, Route route) {
		
		ArrayList<Header> headersArray = new ArrayList<>();
		headersArray.add(new BasicHeader("Accept", "application/json"));
		
		// Sends only the language code, for example "fr" for a French locale, and omits the header
		// when the code is empty.
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		if (lang != null && !lang.isEmpty()) {
			headersArray.add(new BasicHeader("Accept-Language", lang));
		}

		// Private routes carry the user's token in X-Token; with no connected user the header is
		// left out and the request is still sent.
		if (route.isPrivate()) {
			ConnectedUser user = ConnectedUser.getInstance(context);
			if (user != null) {
				headersArray.add(new BasicHeader("X-Token", user.getToken()));
			} else {
				// Getting here means the WebServices is called while the user is NOT logged !
				// this shouldn't be possible (if it's the case, a bug must be fixed somewhere)
				Log.w_alwaysLogWithStackTrace(TAG, "Failed to get connected user for a private route : " + route.getRouteEnum() + " context : "	+ context.getClass().getCanonicalName() + " : "+ context);
			}
		}

		return headersArray;
	}

	/**
	 * Returns null when params is null; an IOException is reported to the handler as a failure
	 * with status 0 and a null entity is returned.
	 */
	private static HttpEntity paramsToEntity(RequestParams params,ResponseHandlerInterface responseHandler) {
		HttpEntity entity = null;
		try {
			if(params != null) {
				entity = params.getEntity(responseHandler);
			}
		} catch(IOException e) {
			if(responseHandler != null) {
				responseHandler.sendFailureMessage(0, null, null, e);
			} else {
				e.printStackTrace();
			}
		}
		return entity;
	}
	
	/**
	 * Requests are grouped by the Context passed to get, put, post and delete, so only those
	 * started with this context are cancelled; if no client exists yet, one is built first.
	 */
	public static void cancelRequestsFromContext(Context context, boolean mayInterruptIfRunning) {
		HttpClient httpClient = HttpClient.getInstance(context);
		httpClient.cancelRequests(context, mayInterruptIfRunning);
	}

}
