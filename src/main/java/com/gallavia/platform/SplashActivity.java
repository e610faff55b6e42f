/*
 * Launch screen that restores a saved session and then opens either the main screen or the login
 * screen. With no saved user it waits one second and opens login. A Facebook user first needs an
 * open Facebook session, driven through UiLifecycleHelper and mFacebookCallbacks, before authUser
 * runs; any other user is signed in with the stored login and password. A successful sign-in
 * recreates ConnectedUser, tryToCacheUser loads the full profile and startMainActivity forwards
 * notification extras, while failures show an error and go to login.
 */
package com.gallavia.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.gallavia.platform.login.LoginActivity;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

public class SplashActivity extends ReferencedActivity {
	private final static String TAG = SplashActivity.class.getSimpleName();

	/**
	 * Created only for Facebook users, so every lifecycle forward below is skipped for other
	 * users.
	 */
	private UiLifecycleHelper mFacebookHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash_activity);

		ConnectedUser user = ConnectedUser.getInstance(this);

		if (user == null) {
			// Show the splash screen for a moment before going to login
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startLoginActivity();
				}
			}, 1000);
		} else if (user.isConnectedWithFacebook()) {
			// Try to authenticate to Facebook
			mFacebookHelper = new UiLifecycleHelper(this, mFacebookCallbacks);
			mFacebookHelper.onCreate(savedInstanceState);
			Session activeSession = Session.getActiveSession();
			// If the session is already open, the stored token is refreshed and sign-in starts at
			// once; otherwise nothing more happens until the callback reports OPENED.
			if (activeSession != null && activeSession.isOpened()) {
				String token = activeSession.getAccessToken();
				Log.i(TAG, "Facebook session already opened");
				user.updateToken(this, token);
				authUser(user);
			}
		} else {
			// Try to authenticate to gallavia
			authUser(user);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mFacebookHelper != null) {
			mFacebookHelper.onResume();
		}
	}

	@Override
	protected void onPause() {
		if (mFacebookHelper != null) {
			mFacebookHelper.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mFacebookHelper != null) {
			mFacebookHelper.onDestroy();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mFacebookHelper != null) {
			mFacebookHelper.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mFacebookHelper != null) {
			mFacebookHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * CLEAR_TOP together with finish keeps the splash screen out of the back stack.
	 */
	private void startLoginActivity() {
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		this.finish();
	}

	/**
	 * Both branches handle the reply the same way: a user object and a token from the server
	 * create a fresh ConnectedUser and continue to tryToCacheUser. A transport failure, invalid
	 * JSON, or a reply without user or token shows an error and goes to login. An explicit server
	 * refusal also deletes the stored user information before doing the same.
	 */
	private void authUser(final ConnectedUser connectedUser) {
		WebServices ws = WebServices.getInstance();
		String email = connectedUser.getDisplayName();
		final String password = connectedUser.getPassword();
		String token = connectedUser.getToken();

		if (connectedUser.isConnectedWithFacebook()) {
			EasyMap params = new EasyMap();
			params.put("FBAuth[accessToken]", token);
			ws.callService(
				this,
				new Route(Route.RouteEnum.FacebookConnect),
				params,
				new WebServices.WebServicesCallbacks() {
					@Override
					public void onWebResult(Context caller, WebServices.ServiceResultCode eResultCode, Route.RouteEnum eWebServicesCode, CallerExtras extras,
							EZJson jSonResult) {
						if (eResultCode.isSuccess() && jSonResult.isValid()) {
							if (jSonResult.serverSuccess()) {
								EZJson jSonUser = jSonResult.getEZJson("user");
								// This server token, not the Facebook access token, is the one the
								// new ConnectedUser keeps.
								String token = jSonResult.getString("token");

								if (jSonUser != null && token != null) {
									ConnectedUser user = ConnectedUser.createInstance(SplashActivity.this,
										ConnectedUser.ConnectionType.FACEBOOK_CONNECTION, jSonUser, "", token);
									tryToCacheUser(user);
									return;
								}
							} else {
								deleteAllUserInformation();
							}
						}

						WebServices.toastError(SplashActivity.this, jSonResult);
						startLoginActivity();
					}
				});
		} else {
			EasyMap params = new EasyMap();
			params.put("login", email);
			params.put("password", password);
			ws.callService(
				this,
				new Route(Route.RouteEnum.SignIn),
				params,
				new WebServices.WebServicesCallbacks() {
					@Override
					public void onWebResult(Context caller, WebServices.ServiceResultCode eResultCode, Route.RouteEnum eWebServicesCode, CallerExtras extras,
							EZJson jSonResult) {
						if (eResultCode.isSuccess() && jSonResult.isValid()) {
							if (jSonResult.serverSuccess()) {
								EZJson jSonUser = jSonResult.getEZJson("user");
								String token = jSonResult.getString("token");

								if (jSonUser != null && token != null) {
									ConnectedUser user = ConnectedUser.createInstance(SplashActivity.this,
										ConnectedUser.ConnectionType.USER_CONNECTION, jSonUser, password, token);
									tryToCacheUser(user);
									return;
								}
							} else {
								deleteAllUserInformation();
							}
						}

						WebServices.toastError(SplashActivity.this, jSonResult);
						startLoginActivity();
					}
				});
		}
	}

	/**
	 * Set by a field initializer, so it already exists when onCreate passes it to
	 * UiLifecycleHelper.
	 */
	private Session.StatusCallback mFacebookCallbacks = new Session.StatusCallback() {
		@Override
		@SuppressWarnings("incomplete-switch")
		public void call(Session session, SessionState state, Exception exception) {
			Log.i(TAG, "Facebook state = " + state.name());
			switch (state) {
				case CLOSED:
				case OPENING: {
					// wait for the OPENED state
					break;
				}

				case OPENED: {
					String token = session.getAccessToken();
					// The user is read again because the stored information may have been deleted
					// since onCreate; without a user there is nothing to sign in.
					ConnectedUser connectedUser = ConnectedUser.getInstance(SplashActivity.this);
					if (connectedUser == null) {
						startLoginActivity();
					} else {
						connectedUser.updateToken(SplashActivity.this, token);
						authUser(connectedUser);
					}
					break;
				}

				// Any other state counts as a failure and leads to login; when offline, the
				// Facebook token is left in place instead of being cleared.
				default: {
					Log.w(TAG, exception);

					// Clear the session only when connected to the internet
					if (WebServices.isConnectedToInternet(SplashActivity.this)) {
						session.closeAndClearTokenInformation();
					}

					startLoginActivity();
				}
			}
		}
	};

	/**
	 * Sign-in has already succeeded at this point, so a failed profile fetch still goes on to the
	 * main screen, just without caching the user or updating preferences.
	 */
	private void tryToCacheUser(final ConnectedUser connectedUser) {
		long userId = connectedUser.getUserId();
		UserManager userManager = UserManager.getInstance();

		userManager.asyncGetUser(this, userId, new UserManager.UserListener() {
			@Override
			public void onUserRetrieved(User user) {
				UserManager userManager = UserManager.getInstance();
				userManager.cacheUser(user);
				connectedUser.updateUserPrefs(SplashActivity.this, user);
				startMainActivity();
			}

			@Override
			public void onUserNotRetrieved(long userId, WebServices.ServiceResultCode resultCode, String errorMessage) {
				startMainActivity();
			}
		});
	}

	private void startMainActivity() {
		Intent intentToDispatch = getIntent();
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);

		// Extras are forwarded only when both fragment and fromUserId are present; toUserId is
		// copied as 0 when it is absent.
		if (intentToDispatch != null && intentToDispatch.hasExtra("fragment") && intentToDispatch.hasExtra("fromUserId")) {
			intent.putExtra("fragment", intentToDispatch.getStringExtra("fragment"));
			intent.putExtra("fromUserId", intentToDispatch.getLongExtra("fromUserId", 0));
			intent.putExtra("toUserId", intentToDispatch.getLongExtra("toUserId", 0));
		}

		// setFlags replaces any existing flags instead of adding to them, so all three must be
		// listed here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		SplashActivity.this.startActivity(intent);
		SplashActivity.this.finish();
	}

	private void deleteAllUserInformation() {
		ConnectedUser.deleteAllUserInformation(this);
	}
}
