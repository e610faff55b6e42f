/*
 * Hosts the logged-in part of the app: one screen whose content area shows a stack of fragments,
 * framed by a shortcut tab bar, a notification holder and an action bar. Tab changes, menu tags,
 * notification taps, a pending push intent and public request methods called by fragments all lead
 * to private start methods. Each start method gets a fragment from getOrCreateFragment, configures
 * it and pushes it with an AnimType enter/exit pair; Back pops it with a matching reverse
 * animation and reselects the tab. Lifecycle methods wire shared services: counters feed the tab
 * bar, Jabber and AlertManager attach on resume and detach on pause, and ShopHelper receives the
 * create, resume, pause, result and destroy callbacks. Full-screen state lives in mIsInFullScreen,
 * written by updateUiVisibility, requestFullScreen and quitFullScreen.
 */
package com.gallavia.platform;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.gallavia.platform.account.AccountFragment;
import com.gallavia.platform.activity.MyActivityFragment;
import com.gallavia.platform.blacklist.BlacklistFragment;
import com.gallavia.platform.chat.ChatFragment;
import com.gallavia.platform.counters.CountersManager;
import com.gallavia.platform.criteria.CriteriaGroup;
import com.gallavia.platform.login.LoginActivity;
import com.gallavia.platform.menu.MenuFragment;
import com.gallavia.platform.notifications.NotifItem;
import com.gallavia.platform.notifications.NotifManager;
import com.gallavia.platform.pay.PurchaseFragment;
import com.gallavia.platform.pay.ShopHelper;
import com.gallavia.platform.profile.AbuseFragment;
import com.gallavia.platform.profile.ViewProfileFragment;
import com.gallavia.platform.profile.edit.EditCriteriaFragment;
import com.gallavia.platform.profile.edit.EditProfileBaseSearch;
import com.gallavia.platform.profile.edit.EditProfileDescriptionFragment;
import com.gallavia.platform.profile.edit.EditProfileInfos;
import com.gallavia.platform.profile.photolist.PhotoListFragment;
import com.gallavia.platform.push.GooglePlayServicesHelper;
import com.gallavia.platform.search.SearchFragment;
import com.gallavia.platform.search.SearchGeolocFragment;
import com.gallavia.platform.search.SearchOptions;
import com.gallavia.platform.search.SearchOptionsFragment;
import com.gallavia.platform.speedflirt.SpeedFlirtFragment;
import com.gallavia.platform.tools.EZTimer;
import com.gallavia.platform.ui.EZShortCutBar;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.platform.ui.ShortCutButton;
import com.gallavia.platform.userlist.FansFragment;
import com.gallavia.platform.userlist.FavoritesFragment;
import com.gallavia.platform.userlist.GayFansFragment;
import com.gallavia.platform.userlist.LesbianFansFragment;
import com.gallavia.platform.userlist.VisitorsFragment;
import com.gallavia.platform.userlist.WomanFavoritesFragment;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;
import com.gallavia.webservices.alert.AlertManager;
import com.gallavia.webservices.alert.AlertType;
import com.gallavia.webservices.jabber.Jabber;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.Random;

/**
 * This activity is the central activity.
 * It embeds all the fragments.
 */
public class MainActivity extends BaseActivity
		implements EZShortCutBar.EZShortCutBarListener,
		NotifItem.NotifItemListener,
		CountersManager.CountersListener {

	private static final String TAG = "MainActivity";
	private EZShortCutBar mShortCuts;
	/**
	 * Passed to checkPlayServices, so a Play Services recovery flow reports back to
	 * onActivityResult under this request code.
	 */
	private static final int RECOVER_GOOGLEPLAY_SERVICES_REQUEST_CODE = 9000;
	private CountersManager mCountersManager;
	/**
	 * Created along with the activity, so it is non-null from onCreate until onDestroy sets it to
	 * null; the null checks elsewhere cover callbacks that arrive after that.
	 */
	private ShopHelper mShopHelper = new ShopHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no logged-in user the activity finishes before any layout or manager exists;
		// onDestroy still runs, and its null checks on the counters manager and timers cover this
		// early exit.
		ConnectedUser user = ConnectedUser.getInstance(this);
		if (user == null) {
			// must have user being logged at this point
			finish();
			return;
		}

		// Must be created before addListeners, which hands this manager to the shortcut bar.
		mCountersManager = CountersManager.createManager(this);
		mCountersManager.registerListener(this);

		setContentView(R.layout.main_activity);

		addListeners();

		// NotifManager shows its notification items inside this holder view from the layout.
		ViewGroup notif_hodler = (ViewGroup) findViewById(R.id.notif_holder);
		NotifManager.getInstance().setView(notif_hodler);

		// Google Play Services integration:
            GooglePlayServicesHelper gcmHelper = GooglePlayServicesHelper.getInstance();
            // Registers for GCM only when the check passes; onResume repeats the check but never
            // registers.
            if (gcmHelper != null && gcmHelper.checkPlayServices(this, RECOVER_GOOGLEPLAY_SERVICES_REQUEST_CODE)) {
                gcmHelper.registerForGCM(this);
            }

        if (mShopHelper != null) {
			mShopHelper.onActivity_onCreate(this);
		}

        // Runs last, after the shop helper is initialised, because it asks that helper whether a
        // subscription is active.
        scheduleWelcomeMessages();
	}

	@Override
	protected void onDestroy() {
		// The shop helper is told before super.onDestroy and is nulled afterwards, so a later
		// onActivityResult, onPause or onResume skips it.
		mShopHelper.onActivity_onDestroy(this);
		super.onDestroy();

		mShopHelper = null;
		if (mCountersManager != null) {
			mCountersManager.unregisterListener(this);
			mCountersManager.deleteManager();
			mCountersManager = null;
		}

		// Stopping every timer keeps WelcomeMessage calls from firing with a destroyed activity as
		// their context.
		if (mWelcomeMessagesTimers != null) {
			for (EZTimer timer : mWelcomeMessagesTimers) {
				timer.stop();
			}

			mWelcomeMessagesTimers.clear();
			mWelcomeMessagesTimers = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (mShopHelper != null) {
			mShopHelper.onActivity_onActivityResult(requestCode, resultCode, data);
		}

		// The recovery result is only logged; no retry or registration happens here.
		if (requestCode == RECOVER_GOOGLEPLAY_SERVICES_REQUEST_CODE) {
			Log.i(TAG,"Back from Recovering Google Play Services Error, with result code "+resultCode);
		}
	}

	public ShopHelper getShopHelper() {
		return mShopHelper;
	}

	@Override
	public void onSaveInstanceState(Bundle inState, PersistableBundle persisString) {
		//need stubs here.
	}

	/**
	 * Target of a pending push intent. onStart sets it, and onShortCutChange consumes and resets
	 * it when the tab bar reports CREATION.
	 */
	private String mIntentFragmentName;
	private long mIntentUserId;

	@Override
	protected void onStart() {
		super.onStart();
		
		Intent intent = getIntent();
		ConnectedUser user = ConnectedUser.getInstance(this);
		// Both "fragment" and "fromUserId" are required; without them, any pending values from an
		// earlier start are left as they were.
		if (intent == null
			|| user == null
			|| !intent.hasExtra("fragment")
			|| !intent.hasExtra("fromUserId")) {
			return;
		}

		boolean addressedToMe = true;

		// Check that the push was addressed to me. Discard intent if not addressed to me.
		if (intent.hasExtra("toUserId")) {
			// A missing or zero toUserId counts as addressed to this user. For example, toUserId
			// 42 with a connected user id of 7 discards the intent, while toUserId 0 keeps it.
			long intentUserId = intent.getLongExtra("toUserId", 0);
			if (intentUserId != 0) {
				if (user.getUserId() != intentUserId) {
					addressedToMe = false;
				}
			}
		}

		if (addressedToMe) {
			mIntentFragmentName = intent.getStringExtra("fragment");
			// A missing fromUserId becomes 0, which onShortCutChange treats as "no target", so
			// nothing is opened.
			mIntentUserId = intent.getLongExtra("fromUserId", 0);
		} else {
			Log.i(TAG, "Notification was addressed to someone else");
		}
	}

	private Jabber mJabber;

	@Override
	protected void onPause() {
		// The alert listener is removed before Jabber pauses, the reverse of the order used in
		// onResume.
		mJabber = Jabber.getInstance();
		mJabber.removeOnMessageListener(AlertManager.getInstance(this));
		mJabber.onPause();

		if (mShopHelper != null) {
			mShopHelper.onActivity_onPause(this);
		}
		// The AlertManager instance is destroyed on every pause; onResume calls getInstance(this)
		// again before registering it as a listener.
		AlertManager.destroyInstance();

		// very important: empties the fragment stack.
		FragmentDirector.getInstance().clearAll();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resumes the connection first, then adds the alert listener, mirroring onPause.
		mJabber = Jabber.getInstance();
		mJabber.onResume(this);
		mJabber.addOnMessageListener(AlertManager.getInstance(this));

		if (mShopHelper != null) {
			mShopHelper.onActivity_onResume(this);
		}

		GooglePlayServicesHelper gcmHelper = GooglePlayServicesHelper.getInstance();
		if (gcmHelper != null) {
			gcmHelper.checkPlayServices(this, RECOVER_GOOGLEPLAY_SERVICES_REQUEST_CODE);
		}

		// Stale cached users are pruned on every resume.
		UserManager.getInstance().removeOldUsersFromCache(this);
	}

	@Override
	protected void onFacebookSessionStateChange(Session session, SessionState state, Exception exception) {
		//need stubs here.
	}

	@Override
	public void onBackPressed() {
		// prevent Back button if we are NOT at home...
		if (!popFragment()) {
			// Reached when popFragment returns false, either because the activity is inactive or
			// because nothing could be popped; the default Back behaviour then applies to the
			// activity itself.
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public CountersManager getCountersManager() {
		return mCountersManager;
	}

	/**
	 * Add Listeners
	 */
	private void addListeners() {
		mShortCuts = (EZShortCutBar) findViewById(R.id.tabBar);
		mShortCuts.setListener(this);
		mShortCuts.setCountersManager(mCountersManager);
	}

	/**
	 * pre-create the fragment and pushes it to the UI
	 * @param fragment
	 * @param animType
	 */
	private void pushFragment(MainFragment fragment, AnimType animType) {
        // While isActive is false the push is dropped, not queued.
        if (!isActive())
            return;

		hideKeyboard();
		pushFragment(fragment, animType.mEnterAnimResId, animType.mExitAnimResId);
	}

	/**
	 * Pops the current Fragment
	 * @return
	 */
	private boolean popFragment() {
		if (!isActive())
			return false;

		hideKeyboard();

		// determine the proper animation to perform depending on the current fragment:
        BaseFragment previousFragment = getCurrentFragment();
        // A closable fragment, such as the base-search editor opened with OPEN_MENU, slides down
        // with CLOSE_MENU. Any other fragment slides back with FROM_LEFT, which reverses
        // FROM_RIGHT.
        AnimType anim = AnimType.FROM_LEFT; // by default
        if (previousFragment != null && previousFragment.isClosable()) {
            anim = AnimType.CLOSE_MENU;
        }

		boolean success = popFragment(anim.mEnterAnimResId, anim.mExitAnimResId);

		if (success && mShortCuts != null) {
			// The cast requires the new top fragment to be a MainFragment. Its shortcut name
			// selects the matching tab, so the bar follows Back navigation.
			BaseFragment currentFragment = getCurrentFragment();
			if (currentFragment != null) {
				MainFragment mainFragment = (MainFragment) currentFragment;
				mShortCuts.selectTab(mainFragment.getShortCutName());
			}
		}

		return success;
	}

	@Override
	public void onShortCutChange(ShortCutButton tb, EZShortCutBar.ChangeType change) {
		// UPDATED only reports a refreshed button, so no navigation happens.
		if (change == EZShortCutBar.ChangeType.UPDATED) {
			return;
		}

		String tag = tb.getName();

		getCurrentFragment();

		if (mCountersManager != null) {
			String counterName = tb.getCounterName();
			mCountersManager.getCounterValue(counterName);
		}

		// Tags are matched in order; an unmatched tag starts no fragment, but the CREATION
		// handling below still runs.
		if ("menu".equals(tag)) {
			startShortCutFragment(MenuFragment.class, AnimType.NO_ANIM, null);

		} else if (EZShortCutBar.TAB_SPEEDFLIRT_MAN.equals(tag)) {
			startSpeedFlirtFragment(PSC.Type.SPEEDFLIRT_MAN);

		} else if (EZShortCutBar.TAB_SPEEDFLIRT_WOMAN.equals(tag)) {
			startSpeedFlirtFragment(PSC.Type.SPEEDFLIRT_WOMAN);

		} else if (EZShortCutBar.TAB_FANS.equals(tag)) {
			startShortCutFragment(FansFragment.class, AnimType.NO_ANIM, null);

		} else if (EZShortCutBar.TAB_GAY_FANS.equals(tag)) {
			startShortCutFragment(GayFansFragment.class, AnimType.NO_ANIM, null);

		} else if (EZShortCutBar.TAB_VISITORS.equals(tag)) {
			startShortCutFragment(VisitorsFragment.class, AnimType.NO_ANIM, null);

		} else if ("message".equals(tag)) {
			requestStartChatFragment(null, null);

		} else if (EZShortCutBar.TAB_WOMAN_FAVORITES.equals(tag)) {
			startShortCutFragment(WomanFavoritesFragment.class, AnimType.NO_ANIM, null);
		}

		// The pending push target opens after the tab's own fragment has been pushed, so it lands
		// on top of it. Both fields are cleared even when not used; for example, a fragment name
		// with a user id of 0 is dropped, so a push opens at most once.
		if (change == EZShortCutBar.ChangeType.CREATION) {
			if (mIntentFragmentName != null && mIntentUserId != 0){
				tryToStartFragmentFromIntent(mIntentFragmentName, mIntentUserId);
			}
			mIntentFragmentName = null;
			mIntentUserId = 0;
		}
	}

	private void tryToStartFragmentFromIntent(final String fragmentName, long userId) {
		// The loader stays up while the user is fetched and is dismissed in both the success and
		// failure callbacks.
		final LoadingDialog loader = new LoadingDialog(this);
		loader.show();

		UserManager.getInstance().getUser(this, userId, new UserManager.UserListener() {
			@Override
			public void onUserRetrieved(User user) {
				loader.dismiss();
				// Matched against fully qualified class names; any other name only dismisses the
				// loader.
				if (fragmentName.equals(ChatFragment.class.getName())) {
					startChatFragment(user, AnimType.OPEN_MENU, null);
				} else if (fragmentName.equals(ViewProfileFragment.class.getName())) {
					startViewProfileFragment(user);
				}
			}

			@Override
			public void onUserNotRetrieved(long userId, WebServices.ServiceResultCode errorCode, String errorMessage) {
				loader.dismiss();
			}
		});
	}

	public void onMenuItemClicked(String menuTag) {
		// Unknown tags fall through and do nothing.
		if (menuTag.equals("profile")) {
			onMenuClickOnProfile();

		} else if (menuTag.equals("membership")) {
			// The membership page opens with the SEE_PROFILE reason and no user.
			startPurchaseFragment(PurchaseFragment.PurchaseReason.SEE_PROFILE, null);

		} else if (menuTag.equals("search")) {
			onMenuClickOnSearch(getString(R.string.menu_search));

		} else if (menuTag.equals("search_geoloc")) {
			onMenuClickOnSearchGeoloc(getString(R.string.menu_search_geoloc));

		} else if (menuTag.equals("activity")) {
			onMenuClickOnActivity(getString(R.string.menu_activity));

		} else if (menuTag.equals("blacklist")) {
			onMenuClickOnBlacklist(getString(R.string.menu_blacklist));

		} else if (menuTag.equals("account")) {
			onMenuClickOnMyAccount(getString(R.string.menu_account));

		} else if (menuTag.equals("logout")) {
			onMenuClickOnDisconnect();

		} else if (menuTag.equals(MenuFragment.MENU_FAVORITES)) {
			startShortCutFragment(FavoritesFragment.class, AnimType.FROM_RIGHT, null);

		} else if (menuTag.equals(MenuFragment.MENU_LESBIAN_FANS)) {
			startShortCutFragment(LesbianFansFragment.class, AnimType.FROM_RIGHT, null);
		}
	}

	/**
	 * Returns the pushed fragment, or null when getOrCreateFragment supplies none, in which case
	 * nothing is pushed.
	 */
	private BaseFragment startShortCutFragment(Class<? extends MainFragment> shortCutFragmentClass, AnimType anim, String title) {
		MainFragment fragment = (MainFragment) getOrCreateFragment(shortCutFragmentClass, title);
		if (fragment != null) {
			pushFragment(fragment, anim);
		}
		return fragment;
	}


	private void startViewProfileFragment(User user) {
        if (user != null) {
            // The profile's fragment title is the user's pseudo.
            ViewProfileFragment fragment = (ViewProfileFragment) getOrCreateFragment(ViewProfileFragment.class, user.getPseudo());
            if (fragment != null) {
                fragment.setUser(user);
                pushFragment(fragment, AnimType.FROM_RIGHT);
            }
        }
	}

    private void startViewProfileFragment(User user, long pictureId) {
        if (user != null) {
            ViewProfileFragment fragment = (ViewProfileFragment) getOrCreateFragment(ViewProfileFragment.class, user.getPseudo());
            if (fragment != null) {
                fragment.setUser(user);
                // The photo request is set before the push, so it is in place before the fragment
                // is shown.
                fragment.requestShowPhoto(pictureId);
                pushFragment(fragment, AnimType.FROM_RIGHT);
            }
        }
    }

	private void startChatFragment(User user, AnimType anim, String preFilledMessage) {
		// When a ChatFragment is already stacked, fragments are popped until it is on top; in this
		// branch the user and anim arguments are not applied. The loop depends on each popFragment
		// call removing one fragment.
		if (isAlreadyStacked(ChatFragment.class)) {
			// just unstack until ChatFragment:
			BaseFragment currentFragment = getCurrentFragment();
			while (!(currentFragment instanceof ChatFragment)) {
				popFragment();
				currentFragment = getCurrentFragment();
			}

		} else {
			// create brand new ChatFragment:
			ChatFragment fragment = (ChatFragment) getOrCreateFragment(ChatFragment.class, null);
			if (fragment != null) {
				fragment.setUser(user);
				pushFragment(fragment, anim);
			}
		}

		// The prefilled message goes to whichever ChatFragment is on top after either branch, and
		// is skipped when the top fragment is not a chat, for example when the push was dropped.
		if (preFilledMessage != null) {
			BaseFragment chatFragment = getCurrentFragment();
			if (chatFragment instanceof ChatFragment) {
				((ChatFragment) chatFragment).setPrefilledMessage(preFilledMessage);
			}
		}
	}

	private void startPhotoListFragment(User user) {
		PhotoListFragment fragment = (PhotoListFragment) getOrCreateFragment(PhotoListFragment.class, null);
		if (fragment != null) {
			fragment.setUser(user);
			pushFragment(fragment, AnimType.FROM_RIGHT);
		}
	}

	private void startPhotoListFragment(User user, long pictureId) {
		PhotoListFragment fragment = (PhotoListFragment) getOrCreateFragment(PhotoListFragment.class, null);
		if (fragment != null) {
			fragment.setUser(user);
			fragment.setRequestedPhotoId(pictureId);
			pushFragment(fragment, AnimType.FROM_RIGHT);
		}
	}

	private void startProfileEditCriteriaFragment(ArrayList<CriteriaGroup> criteriaGroups, boolean isSearch) {
		EditCriteriaFragment fragment = (EditCriteriaFragment) getOrCreateFragment(EditCriteriaFragment.class, null);
		if (fragment != null) {
			fragment.setCriteriaGroups(criteriaGroups);
			fragment.setIsSearch(isSearch);
			pushFragment(fragment, AnimType.FROM_RIGHT);
		}
	}

	private void startEditProfileDescriptionFragment(User user) {
		EditProfileDescriptionFragment fragment = (EditProfileDescriptionFragment) getOrCreateFragment(EditProfileDescriptionFragment.class, null);
		if (fragment != null) {
			fragment.setUser(user);
			pushFragment(fragment, AnimType.FROM_RIGHT);
		}
	}

	private void startProfileEditInfosFragment(ArrayList<CriteriaGroup> criteriaGroups) {
		EditProfileInfos fragment = (EditProfileInfos) getOrCreateFragment(EditProfileInfos.class, null);
		if (fragment != null) {
			fragment.setCriteriaGroups(criteriaGroups);
			pushFragment(fragment, AnimType.FROM_RIGHT);
		}
	}

	private void startEditBaseSearchFragment(AnimType anim) {
		EditProfileBaseSearch fragment = (EditProfileBaseSearch) getOrCreateFragment(EditProfileBaseSearch.class, null);
		if (fragment != null) {
			// Opened as a menu, the editor is closable, so Back closes it with CLOSE_MENU; opened
			// from the profile with FROM_RIGHT, it slides back with FROM_LEFT.
			fragment.setIsClosable(anim == AnimType.OPEN_MENU);
			pushFragment(fragment, anim);
		}
	}

	private void startAbuseFragment(User user) {
		AbuseFragment fragment = (AbuseFragment) getOrCreateFragment(AbuseFragment.class, null);
		if (fragment != null) {
			fragment.setUser(user);
			pushFragment(fragment, AnimType.OPEN_MENU);
		}
	}

	private void startSearchOptionsFragment(SearchOptions searchOptions) {
		SearchOptionsFragment fragment = (SearchOptionsFragment) getOrCreateFragment(SearchOptionsFragment.class, null);
		if (fragment != null) {
			fragment.setSearchOptions(searchOptions);
			pushFragment(fragment, AnimType.OPEN_MENU);
		}
	}

	private void startSpeedFlirtFragment(PSC.Type type) {
		// The concrete class comes from SpeedFlirtFragment.getSupportedClass rather than being
		// named here.
		SpeedFlirtFragment fragment = (SpeedFlirtFragment) getOrCreateFragment(SpeedFlirtFragment.getSupportedClass(), null);
		if (fragment != null) {
			fragment.setType(type);
			pushFragment(fragment, AnimType.NO_ANIM);
		}
	}

	/**
     * Callback triggered when the user clicks on the "Disconnect" menu item
     */
    public void onMenuClickOnDisconnect() {
    	// Only the positive button logs out; cancelling or dismissing the dialog leaves the
    	// session untouched.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.disconnect_popup_message)
       	   .setTitle(R.string.disconnect_popup_title)
    	   .setCancelable(true)
    	   .setPositiveButton(R.string.disconnect_popup_ok, new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int id) {
    		    	// Stored user data is wiped first; the login activity is then started, and
    		    	// that call also finishes this activity.
    		    	disconnectUser();
    		    	startLoginActivity();
    		    }
    	   })
    	   .setNegativeButton(R.string.common_cancel_button, new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int id) {
    		    	// do nothing
    		    }
    	   });
    	AlertDialog dialog = builder.create();
    	dialog.show();
    }

	/**
	 * Disconnect the user from the client
	 */
	public void disconnectUser() {
		// Logging out here consists only of deleting the stored ConnectedUser data.
		ConnectedUser.deleteAllUserInformation(this);
	}

    /**
     * Stays null unless scheduleWelcomeMessages created timers; onDestroy stops and clears it.
     */
    private ArrayList<EZTimer> mWelcomeMessagesTimers;

	/**
	 * schedule a few welcome messages
	 */
	private void scheduleWelcomeMessages() {
		ConnectedUser user = ConnectedUser.getInstance(this);
		// Timers are scheduled only for male users without an active subscription; the shop helper
		// is still set when this runs from onCreate.
		if (user.getGender() == Gender.MALE) {
			ShopHelper shopHelper = getShopHelper();
			if (shopHelper == null || !shopHelper.isSubscriptionActive(this)) {
				mWelcomeMessagesTimers = new ArrayList<EZTimer>();

				// The first message fires after 60000 ms, one minute.
				long delay = 60000; // ..some delay

				// Four timers are created, each with its own listener.
				for (int i=1; i<=4; i++) {
					EZTimer timer = new EZTimer(new EZTimer.EZTimerListener() {
						@Override
						public void onTimerExpired() {
							Log.i(TAG,"Msg presentation asked !");
							// Each firing calls the WelcomeMessage route with no parameters and no
							// listener, using this activity as context.
							WebServices.getInstance().callService(MainActivity.this, Route.RouteEnum.WelcomeMessage, null, null);
						}
					});
					mWelcomeMessagesTimers.add(timer);
					timer.start(delay);

					// schedule the next one 2 or 4 minutes later
					delay += (new Random().nextInt(2)+1)*2*60000L;
					Log.i(TAG, "Msg presentation posted in : "+delay/60000+"min");
				}
			}
		}
	}

	/**
     * Starts the login activity
     */
    public void startLoginActivity() {
        Intent myIntent = new Intent(getApplicationContext(), LoginActivity.class);
        // CLEAR_TOP clears the activities above an existing LoginActivity, and finish closes this
        // activity as well.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(myIntent);
        finish();
    }

    /**
     * Callback triggered when the user clicks on the "Search" menu item
     */
    public void onMenuClickOnSearch(String title) {
    	startShortCutFragment(SearchFragment.class, AnimType.FROM_RIGHT, title);
    }

    /**
     * Callback triggered when the user clicks on the "Search Geoloc" menu item
     */
    public void onMenuClickOnSearchGeoloc(String title) {
    	startShortCutFragment(SearchGeolocFragment.class, AnimType.FROM_RIGHT, title);
    }

    /**
     * Callback triggered when the user clicks on the "My Account" menu item
     */
    public void onMenuClickOnMyAccount(String title) {
    	startShortCutFragment(AccountFragment.class, AnimType.FROM_RIGHT, title);
    }

    /**
     * Callback triggered when the user clicks on the "Blacklist" menu item
     */
    public void onMenuClickOnBlacklist(String title) {
    	startShortCutFragment(BlacklistFragment.class, AnimType.FROM_RIGHT, title);
    }

    /**
     * Callback triggered when the user clicks on the "My Activity" menu item
     */
    public void onMenuClickOnActivity(String title) {
    	startShortCutFragment(MyActivityFragment.class, AnimType.FROM_RIGHT, title);
    }

    private enum AnimType {
    	/**
    	 * Zero for both ids is passed to the base push and pop as "no animation resource".
    	 */
    	NO_ANIM(0, 0),

    	FROM_RIGHT(R.anim.enter_from_right, R.anim.exit_to_left),

    	FROM_LEFT(R.anim.enter_from_left, R.anim.exit_to_right),

    	OPEN_MENU(R.anim.enter_from_bottom, R.anim.exit_to_top),

    	/**
    	 * Reverses OPEN_MENU: the fragment being revealed uses the nop animation while the closing
    	 * one exits to the bottom.
    	 */
    	CLOSE_MENU(R.anim.nop, R.anim.exit_to_bottom);

        /**
         * Read directly by pushFragment and popFragment to pass the resource pair to the base
         * class.
         */
        int mEnterAnimResId;
        int mExitAnimResId;

        private AnimType(int enterAnim, int exitAnim) {
            mEnterAnimResId = enterAnim;
            mExitAnimResId = exitAnim;
        }
    }

	/**
	 * requests a fragment of "User Profile" to be instantiated
	 */
	public void requestDisplayUserProfile(User user) {
		startViewProfileFragment(user);
	}

	/**
	 * requests a fragment to communicate with a user to be created
	 */
	public void requestStartChatFragment(User user, String preFilledMessage) {
		startChatFragment(user, AnimType.OPEN_MENU, preFilledMessage);
	}

	public void requestDisplayUserPicture(User user, long pictureId) {
		startViewProfileFragment(user, pictureId);
	}

    public void onClickOnPhoto(User user) {
        startPhotoListFragment(user);
    }

    public void onClickOnPhoto(User user, long pictureId) {
        startPhotoListFragment(user, pictureId);
    }

	/**
     * Callback triggered when the user clicks on the "Profile" menu item
     */
    public void onMenuClickOnProfile() {
    	ConnectedUser user = ConnectedUser.getInstance(this);
    	startViewProfileFragment(user);
    }

    /**
     * Callback triggered when the membership page must be displayed
     */
    public void startPurchaseFragment(PurchaseFragment.PurchaseReason reason, User u) {
    	PurchaseFragment fragment = (PurchaseFragment) getOrCreateFragment(PurchaseFragment.class, null);
		if (fragment != null) {
            fragment.setUser(u);
			fragment.setPurchaseReason(reason);
			fragment.setShopHelper(this, mShopHelper);
			pushFragment(fragment, AnimType.OPEN_MENU);
		}
    }

    public void onProfileClickOnCriteriaEdit(ArrayList<CriteriaGroup> criteriaGroups, boolean isSearch) {
    	 startProfileEditCriteriaFragment(criteriaGroups, isSearch);
     }

	public void onProfileClickOnDescriptionEdit(User user) {
		startEditProfileDescriptionFragment(user);
	}

	public void onProfileClickOnInfosEdit(ArrayList<CriteriaGroup> criteriaGroups) {
		startProfileEditInfosFragment(criteriaGroups);
	}

	public void onProfileClickOnBaseSearchEdit() {
		startEditBaseSearchFragment(AnimType.FROM_RIGHT);
	}

	public void onSpeedFlirtClickOnBaseSearchEdit() {
		startEditBaseSearchFragment(AnimType.OPEN_MENU);
	}

	public void onProfileClickOnAbuse(User user) {
		startAbuseFragment(user);
	}

	public void onSearchClickOnOptions(SearchOptions searchOptions) {
		startSearchOptionsFragment(searchOptions);
	}

	/**
	 * Public entry point for fragments; it always slides in from the right.
	 */
	public void requestPushFragment(MainFragment fragment) {
		pushFragment(fragment, AnimType.FROM_RIGHT);
	}

	public void hideKeyboard() {
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
		    inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		// Also sets the window's soft input mode to hidden, so the keyboard does not reappear when
		// the window next gains focus.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	private void activateLayoutTransition(boolean activate) {
		// LayoutTransition exists only from API 11, so older devices switch bars without
		// animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
			LinearLayout mainHolder = (LinearLayout) findViewById(R.id.mainHolder);
    		if (activate) {
				// add layout transitions at last moment, to activate animations:
    			if (mainLayout.getLayoutTransition() == null) {
    				// Installed only when absent, so repeated calls keep the existing transition
    				// objects.
    				mainLayout.setLayoutTransition(new LayoutTransition());
    			}
				if (mainHolder.getLayoutTransition() == null) {
					mainHolder.setLayoutTransition(new LayoutTransition());
				}
    		} else {
				// remove layout transitions to deactivate animations
    			if (mainLayout.getLayoutTransition() != null) {
    				mainLayout.setLayoutTransition(null);
    			}
				if (mainHolder.getLayoutTransition() != null) {
					mainHolder.setLayoutTransition(null);
				}
    		}
    	}
	}

	@Override
	protected void updateUiVisibility(final BaseFragment fragment, final boolean animate) {
    	// Posted with a 10 ms delay on a Handler bound to the calling thread's looper, so the bar
    	// changes run after the current work; when several calls arrive, the runnable posted last
    	// applies last.
    	new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
		       	// animate decides whether adding or removing the bars below is animated.
		       	activateLayoutTransition(animate);
				boolean showShortcuts = false;
				boolean showActionBar = false;

				if (fragment != null) {
					showShortcuts = fragment.displayShortcuts();
					if (showShortcuts) {
		    			showShortCuts();
		    		} else {
		    			hideShortCuts();
		    		}
		    		showActionBar = fragment.displayActionBar();
		    		if (showActionBar) {
		    			showActionBar();
		    		} else {
		    			hideActionBar();
		    		}
				}
				// Hiding either the shortcuts or the action bar counts as full screen, as does a
				// null fragment. Showing both bars clears the flag.
				mIsInFullScreen = !showShortcuts || !showActionBar;
			}
    	}, 10);
	}

	private void showShortCuts() {
		// The parent is used as the presence test, because adding a view that already has a parent
		// throws IllegalStateException. When re-added, the bar goes to the end of mainHolder.
		if (mShortCuts != null && mShortCuts.getParent() == null) {
			ViewGroup mainHolder = (ViewGroup) findViewById(R.id.mainHolder);
			mainHolder.addView(mShortCuts);
		}
	}

	private void hideShortCuts() {
		if (mShortCuts != null && mShortCuts.getParent() != null) {
			ViewGroup mainHolder = (ViewGroup) findViewById(R.id.mainHolder);
			mainHolder.removeView(mShortCuts);
		}
	}

	public void requestFullScreen(boolean animate) {
		// The flag makes repeated calls no-ops until quitFullScreen clears it.
		if (!mIsInFullScreen) {
	       	activateLayoutTransition(animate);
			// Calls the base implementation directly to hide the action bar.
			super.hideActionBar();
			hideShortCuts();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                View decorView = getWindow().getDecorView();
                // Dim the system bars:
                decorView.setSystemUiVisibility(MainActivity.FULLSCREEN_SYSTEM_UI_FLAG);
            }
			mIsInFullScreen = true;
		}
	}

	public void quitFullScreen(boolean animate) {
		if (mIsInFullScreen) {
	       	activateLayoutTransition(animate);

			super.showActionBar();
	    	showShortCuts();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                View decorView = getWindow().getDecorView();
                // System UI is restored only when its visibility equals exactly the low-profile
                // flag, so any other flag combination set elsewhere is left alone.
                if (decorView.getSystemUiVisibility() == MainActivity.FULLSCREEN_SYSTEM_UI_FLAG) {
                    // Restore the system bars:
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
			mIsInFullScreen = false;
		}
	}

	/**
	 * Low profile dims the system bars rather than hiding them.
	 */
	public static final int FULLSCREEN_SYSTEM_UI_FLAG = View.SYSTEM_UI_FLAG_LOW_PROFILE;
	/**
	 * Public and also written by updateUiVisibility, so any caller can read or change the
	 * full-screen state.
	 */
	public boolean mIsInFullScreen;

	public boolean isInFullScreen() {
		return mIsInFullScreen;
	}

	public void requestRefreshActionBarTitle() {
		BaseFragment f = getCurrentFragment();
		if (f != null) {
			// The title comes from the current fragment; with no fragment the action bar title is
			// left unchanged.
			String title = f.getDisplayTitle(MainActivity.this);
			setActionBarTitle(title);
		}
	}

	@Override
	public void onNotifItemClicked(NotifItem notifItem) {
		User user = notifItem.getUser();
		if (user != null) {
			AlertType type = notifItem.getType();

			// Counter-update alerts are marked read even when the activity is inactive; navigation
			// happens only while it is active.
			if (type.isCounterUpdate()) {
				// this type of alert only means that a counter is modified:
				if (mCountersManager != null) {
					mCountersManager.setItemRead(notifItem);
				}
			}

            if (isActive()) {
                // Alert actions other than CHAT_WITH and VIEW_PROFILE open nothing.
                switch (type.getAlertAction()) {
                    case CHAT_WITH:
                        startChatFragment(user, AnimType.OPEN_MENU, null);
                        break;
                    case VIEW_PROFILE:
                        startViewProfileFragment(user);
                        break;
                    default:
                        break;
                }
            }
		}
	}

	@Override
	public void onCountersChanged(final CountersManager mgr) {
		// May be called off the UI thread; runOnUiThread keeps the view updates on the UI thread
		// and runs them at once when already there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mShortCuts != null) {
					mShortCuts.onCountersChanged(mgr);
				}
				BaseFragment f = getCurrentFragment();
				if (f != null) {
					// Only a ChatFragment on top receives the counters and triggers an action bar
					// refresh.
					if (f instanceof ChatFragment) {
						((ChatFragment) f).onCountersChanged(mCountersManager);
						refreshActionBar();
					}
				}
			}
		});
	}
}
