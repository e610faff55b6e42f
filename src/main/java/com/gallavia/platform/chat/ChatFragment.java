/*
 * Runs a one-to-one chat screen. Over web services it loads the conversation with the current
 * remote user: pages of message history, chat events and the chat key. Over the Jabber connection
 * it exchanges live messages and chat states. retryLoadAll resets every load flag, starts the
 * three requests and makes sure Jabber is connected. Each response sets its flag and calls
 * checkActivateView, which shows the list and input bar only when the key exists, Jabber has
 * connected and all three loads have finished. Each callback compares its LastCallCheck object
 * with the one stored by the latest request, so replies meant for an earlier user are dropped.
 * With no user selected, the left drawer of conversations is locked open, and onClickOnUser from
 * the drawer calls setUser, which reloads everything.
 */
package com.gallavia.platform.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.Gender;
import com.gallavia.platform.Log;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.UserManager;
import com.gallavia.platform.counters.CountersManager;
import com.gallavia.platform.notifications.NotifManager;
import com.gallavia.platform.pay.PaidFeaturePopup;
import com.gallavia.platform.pay.PurchaseFragment;
import com.gallavia.platform.tools.EZTimer;
import com.gallavia.platform.tools.MenuHelper;
import com.gallavia.platform.ui.EZButton;
import com.gallavia.platform.ui.EZEditText;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;
import com.gallavia.webservices.alert.Alert;
import com.gallavia.webservices.alert.AlertDirection;
import com.gallavia.webservices.alert.AlertManager;
import com.gallavia.webservices.jabber.EzJsonExtension;
import com.gallavia.webservices.jabber.Jabber;
import com.newrelic.agent.android.tracing.Trace;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Besides being the screen, the fragment receives Jabber send results, drawer clicks on users,
 * UserManager changes (registered only between onAttach and onDetach) and read notifications from
 * the adapter.
 */
public class ChatFragment extends MainFragment implements Jabber.OnMessageListener,
        ChatMenuListView.ChatMenuListViewListener, UserManager.UserChangedListener,
        ChatEntryAdapter.ChatEntryAdapterListener {

    /**
     * Delay the composing timer is restarted with on each keystroke; when it expires, a paused
     * chat state is sent to the remote user.
     */
    private static final long COMPOSING_DURATION_MS = 7000l;
    private static final String TAG = "ChatFragment";

    private User mUser;
    private ChatEntryAdapter mAdapter;

    private Jabber mJabber;
    private Jabber.OnConnectionListener mConnectionListener;

    /**
     * Page of history last requested or last reported by the server. Page 0 is sent with no page
     * parameter. The scroll listener increments it before asking for more history, and a
     * successful response overwrites it with the server's page value.
     */
    private int mHistoryPage = 0;
    /**
     * -1 means no history request is in flight; otherwise it holds the page being fetched. The
     * scroll listener requests no further page while one is in flight.
     */
    private int mHistoryLoadingPage = -1;

    /**
     * These three flags are set when the matching response for the current load arrives, and
     * allInformationRetrieved needs all three. retryLoadAll resets them.
     */
    private boolean mHistoryRetrieved = false;
    private boolean mKeyRetrieved = false;
    private boolean mEventsRetrieved = false;
    /**
     * Set when jabberConnected runs. Only the retry button clears it, so later loads on a live
     * connection rely on jabberConnected running again in retryLoadAll.
     */
    private boolean mJabberConnectedOnce = false;

    /**
     * Key from the ChatKey route. It goes into every outgoing text message, and its isAuthorized
     * result chooses between sending and the paid-feature or subscription screens.
     */
    private ChatKey mUserKey;

    private View mView;

    /**
     * Holds a message given to setPrefilledMessage before the view existed (or while detached);
     * onViewCreated writes it into the input and then clears it.
     */
    private String mPrefilledMessage;

    /**
     * Empty marker type. Each request stores a fresh instance in its mLastCall field, and the
     * callback compares by identity, so only the newest request's response is used.
     */
    private class LastCallCheck extends CallerExtras {
    }

    /**
     * Identity of the latest request of each kind. retryLoadAll sets them to null before new
     * requests start, so any response still pending from an earlier load fails the identity check.
     */
    private LastCallCheck mLastCallMessages;
    private LastCallCheck mLastCallEvents;
    private LastCallCheck mLastCallKey;

    @Override
    @Trace
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept so that the other methods can look up child views through it; they
        // treat a null mView as "no view yet".
        mView = inflater.inflate(R.layout.chat_fragment, container, false);
        return mView;
    }

    @Override
    @Trace
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        UserManager um = UserManager.getInstance();
        // Pairing this with the unregister in onDetach limits UserManager callbacks such as
        // onOnlineStatusChanged to the time the fragment is attached.
        um.register(this);
    }

    @Override
    @Trace
    public void onDetach() {
        UserManager um = UserManager.getInstance();
        um.unregister(this);
        super.onDetach();
    }

    @Override
    @Trace
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final StickyListHeadersListView listView = (StickyListHeadersListView) mView
                .findViewById(R.id.listView);
        // The adapter starts empty; history pages and events are added as their responses arrive.
        ArrayList<ChatEntry> dataSet = new ArrayList<ChatEntry>();
        mAdapter = new ChatEntryAdapter(getActivity(), dataSet, this);
        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // More history is requested only when scrolling stops, the adapter's loader row is
                // at the first visible position and no request is in flight. Example: with page 0
                // loaded, the user scrolls to the top, mHistoryPage becomes 1 and page 1 is
                // requested. Further idles at the top do nothing until the response sets
                // mHistoryLoadingPage back to -1.
                if (scrollState == SCROLL_STATE_IDLE && mAdapter != null && mUser != null) {
                    int firstPosition = listView.getFirstVisiblePosition();
                    if (mAdapter.hasLoader(firstPosition)) {
                        int nextPage = mHistoryPage + 1;
                        if (mHistoryLoadingPage == -1) {
                            mHistoryPage = nextPage;
                            getMessageHistory(getActivity(), mUser.getUserId());
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });

        // The input is found by tag, not id; sendMessage, setPrefilledMessage, onMessageSent and
        // handleSendVsKissButtons look it up the same way.
        final EditText editTextView = (EditText) mView.findViewWithTag("editTextView");
        editTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            @Trace
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                // Only the keyboard's send action is consumed; returning false for other actions
                // leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage(editTextView);
                    ret = true;
                }
                return ret;
            }
        });

        // Set event listeners on the writing field.
        editTextView.addTextChangedListener(new TextWatcher() {
            @Override
            @Trace
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            @Trace
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            @Trace
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so clearing the field brings back the kiss button and
                // typing shows the send button.
                handleSendVsKissButtons();
            }
        });

        // This timer is used to know when to send the paused message
        final EZTimer timer = new EZTimer(new EZTimer.EZTimerListener() {
            @Override
            public void onTimerExpired() {
                sendMessagePaused();
            }
        });

        editTextView.addTextChangedListener(new TextWatcher() {
            @Override
            @Trace
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A composing state is sent only when the timer is not started. Each keystroke
                // then restarts the timer for COMPOSING_DURATION_MS, and its expiry sends paused,
                // so steady typing does not resend composing on every character.
                if (!timer.isStarted()) {
                    sendMessageComposing();
                }
                timer.start(COMPOSING_DURATION_MS);
            }

            @Override
            @Trace
            public void afterTextChanged(Editable s) {
            }
        });

        View sendButton = view.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(editTextView);
            }
        });

        View kissButton = view.findViewById(R.id.kissButton);
        kissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendKiss();
            }
        });
        // Sets the initial button colours and visibility before any text change has happened.
        handleSendVsKissButtons();

        ChatMenuListView menuListView = (ChatMenuListView) view.findViewById(R.id.left_drawer);
        menuListView.setListener(this);
        // The drawer loads its conversation list first and is then given the open user, which may
        // still be null here.
        menuListView.loadContent();

        menuListView.updateUser(mUser);

        // Applies a message stored before the view existed, then drops it so it is not applied
        // twice.
        if (mPrefilledMessage != null) {
            setPrefilledMessage(mPrefilledMessage);
            mPrefilledMessage = null;
        }

        // A user already known to be blocked is handled at once: onBlocked clears mUser and
        // reloads into the no-user state.
        if (super.isLoaded() && mUser != null && mUser.isBlocked()) {
            onBlocked(mUser);
        }

        // Starts every load for the current user, or none when there is no user, and the Jabber
        // connection.
        retryLoadAll();
    }

    /**
     * Returns 0 when no conversation is open.
     */
    public long getRemoteChatterId() {
        return mUser != null ? mUser.getUserId() : 0;
    }

    /**
     * Resets all per-conversation state before starting new requests. Clearing the mLastCall
     * fields first makes callbacks of requests started for a previous user fail their identity
     * check. checkActivateView runs right after the reset so that the list is hidden while
     * loading.
     */
    @Trace
    private void retryLoadAll() {

        mHistoryRetrieved = false;
        mKeyRetrieved = false;
        mEventsRetrieved = false;
        mHistoryPage = 0;
        mHistoryLoadingPage = -1;
        mLastCallMessages = null;
        mLastCallEvents = null;
        mLastCallKey = null;
        mUserKey = null;

        checkActivateView();

        if (mAdapter != null) {
            mAdapter.clearAllData();
        }

        // With a user, the three requests run in parallel and the drawer can be closed. Without
        // one, the drawer is locked open on the conversation list.
        if (mUser != null) {

            getMessageHistory(getActivity(), mUser.getUserId());
            getChatEvents(getActivity(), mUser.getUserId());
            retrieveUserKey(getActivity(), mUser.getUserId());

            DrawerLayout drawerLayout = (DrawerLayout) mView.findViewById(R.id.drawerLayout);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);

        } else {
            DrawerLayout drawerLayout = (DrawerLayout) mView.findViewById(R.id.drawerLayout);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN,
                    Gravity.LEFT);
        }

        // A listener left from an earlier call is removed before a new one is added, so
        // jabberConnected is not triggered twice. When already connected, jabberConnected runs at
        // once and the listener just added is removed again. Otherwise connect() starts and the
        // listener removes itself when it fires.
        mJabber = Jabber.getInstance();
        if (mConnectionListener != null) {
            mJabber.removeConnectionListener(mConnectionListener);
        }
        Jabber.OnConnectionListener listener = createConnectionListener();
        mConnectionListener = listener;
        mJabber.addConnectionListener(listener);
        if (mJabber.isConnected()) {
            jabberConnected();
            mJabber.removeConnectionListener(listener);
        } else {
            mJabber.connect();
        }
    }

    /**
     * One-shot listener: it unregisters itself on its first callback, then either finishes the
     * Jabber side of loading or shows the retry screen.
     */
    @Trace
    private Jabber.OnConnectionListener createConnectionListener() {
        Jabber.OnConnectionListener listener = new Jabber.OnConnectionListener() {
            @Override
            public void onConnection(boolean success) {
                mJabber.removeConnectionListener(this);
                if (success) {
                    jabberConnected();
                } else {
                    Log.i(TAG, "cannot create Chat because connection failed");
                    displayConnectionError();
                }
            }
        };
        return listener;
    }

    /**
     * Sends an active state with no body; the receiving side shows this as a join notice in
     * handleStartStopTyping. It then registers with AlertManager and for Jabber message callbacks,
     * and rechecks the view now that mJabberConnectedOnce is true.
     */
    @Trace
    private void jabberConnected() {
        mJabberConnectedOnce = true;
        sendMessageActive(null);
        AlertManager.getInstance((MainActivity) getActivity()).registerChat(this);
        mJabber.addOnMessageListener(this);
        checkActivateView();
    }

    @Override
    @Trace
    public void onResume() {
        // Registers with AlertManager again on every resume, but only when an activity is
        // attached; onDestroyView unregisters.
        super.onResume();
        if (getActivity() != null) {
            AlertManager.getInstance((MainActivity) getActivity()).registerChat(this);
        }
    }

    /**
     * The gone state is sent first, while mJabber and mUser are still set, so the remote side
     * shows that this user left. The connection listener is removed as well, in case the
     * connection never completed.
     */
    @Override
    @Trace
    public void onDestroyView() {
        sendMessageGone();
        if (mJabber != null) {
            mJabber.removeOnMessageListener(this);
            if (mConnectionListener != null) {
                mJabber.removeConnectionListener(mConnectionListener);
                mConnectionListener = null;
            }
        }
        AlertManager.getInstance((MainActivity) getActivity()).unRegisterChat();
        super.onDestroyView();
    }

    /**
     * With a view, the text goes into the input with the cursor at its end and focus requested. It
     * is also kept in mPrefilledMessage when no activity is attached, so onViewCreated applies it
     * again. Without a view it is only stored. A null message with a view changes nothing.
     */
    @Trace
    public void setPrefilledMessage(String message) {
        if (mView != null) {
            if (message != null) {
                EZEditText editTextView = (EZEditText) mView.findViewWithTag("editTextView");
                editTextView.setText(message);
                editTextView.setSelection(message.length());
                editTextView.requestFocus();
                if (getActivity() == null) {
                    mPrefilledMessage = message;
                }
            }
        } else {
            mPrefilledMessage = message;
        }
    }

    /**
     * Without a view, only mUser is stored and onViewCreated loads it later. With a view, all
     * loading restarts for the new user and the drawer is updated and unlocked. A non-null user is
     * also subscribed to presence, and the title is refreshed because getDisplayTitle depends on
     * mUser.
     */
    @Trace
    public void setUser(User user) {
        mUser = user;
        if (mView != null) {
            retryLoadAll();

            ChatMenuListView menuListView = (ChatMenuListView) mView.findViewById(R.id.left_drawer);
            menuListView.updateUser(user);

            DrawerLayout drawerLayout = (DrawerLayout) mView.findViewById(R.id.drawerLayout);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
        }

        if (user != null) {
            Jabber.getInstance().subscribeToPresenceIfNeeded(user.getUserId());

            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.requestRefreshActionBarTitle();
            }

        }
    }

    /**
     * Fills the chat_actionbar format with the user's pseudo when a conversation is open;
     * otherwise it returns the generic messages title.
     */
    @Override
    @Trace
    public String getDisplayTitle(Context context) {
        if (mUser != null) {
            String format = context.getString(R.string.chat_actionbar);
            return String.format(format, mUser.getPseudo());
        } else {
            return context.getString(R.string.messages_actionbar);
        }
    }

    @Override
    @Trace
    public boolean stackFragmentForBack() {
        return true;
    }

    @Override
    @Trace
    public boolean keepInMemory() {
        return false;
    }

    @Override
    @Trace
    public boolean isClosable() {
        return true;
    }

    /**
     * The drawer menu is offered only while a conversation is open; without one the drawer is
     * locked open instead.
     */
    @Override
    @Trace
    public boolean hasDrawerMenu() {
        return mUser != null;
    }

    @Override
    public String getShortCutName() {
        return "message";
    }

    @Override
    public boolean displayShortcuts() {
        return false;
    }

    /**
     * A key that is known but not authorized opens the paid-feature popup instead of sending.
     * Otherwise, non-empty text is sent only once Jabber and the key are ready. The input is not
     * cleared here but in onMessageSent, after a successful send. The list scrolls to the end in
     * every case except the popup.
     */
    @Trace
    private void sendMessage(EditText editTextView) {
        if (mUserKey != null && !mUserKey.isAuthorized()) {
            new PaidFeaturePopup(getMainActivity(),
                    PurchaseFragment.PurchaseReason.CHAT_MEMBER,
                    R.string.pay_popup_body_chat,
                    mUser);
        } else {
            String text = editTextView.getText().toString();
            if (!text.isEmpty() && mJabber != null && mUserKey != null) {
                if (mJabber.isConnected()) {
                    sendMessageActive(text);
                } else {
                    displayErrorToast();
                }
            }
            selectLastItem();
        }
    }

    /**
     * Does nothing without internet. An HTTP 402 from the Kiss route opens the paid-feature popup.
     * A successful, valid result marks the user as kissed and adds a local kiss entry, sent by the
     * connected user. No LastCallCheck is passed, so the result is not matched against the current
     * user.
     */
    private void sendKiss() {
        if (WebServices.isConnectedToInternet(getActivity())) {

            WebServices ws = WebServices.getInstance();
            EasyMap params = new EasyMap();
            params.put("userIdTo", mUser.getUserId());

            ws.callService(getActivity(), new Route(Route.RouteEnum.Kiss), params, null,
                    new WebServices.WebServicesCallbacks() {
                        @Override
                        @Trace
                        public void onWebResult(Context context, WebServices.ServiceResultCode resultCode,
                                                Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
                            if (resultCode.getHttpErrorCode() == 402) {
                                new PaidFeaturePopup(getMainActivity(),
                                        PurchaseFragment.PurchaseReason.KISS_MEMBER,
                                        R.string.pay_popup_body_kiss,
                                        mUser);
                            } else {
                                if (resultCode.isSuccess() && resultJSon.isValid()) {
                                    mUser.setKissed(true);
                                    ChatEntryKiss message =
                                            new ChatEntryKiss(ConnectedUser.getInstance(context),
                                                    AlertDirection.SEND);
                                    if (message.isValid()) {
                                        mAdapter.addMessage(message);
                                        selectLastItem();
                                    }

                                    Log.i(TAG, "Kissed " + mUser.getPseudo());
                                } else {
                                    Log.i(TAG, "Did not kiss " + mUser.getPseudo());
                                }
                            }

                        }
                    });
        }
    }

    /**
     * Selects the last row, count minus one. It is called after entries are added and when the
     * list first becomes visible.
     */
    private void selectLastItem() {
        StickyListHeadersListView listView =
                (StickyListHeadersListView) mView.findViewById(R.id.listView);
        int last = listView.getCount() - 1;
        listView.setSelection(last);
    }

    /**
     * Chat-state messages only change the typing status line; nothing is added to the list.
     */
    public void onChatStateReceived(@NonNull Message message) {
        handleStartStopTyping(message);
    }

    /**
     * Incoming text is attributed to mUser with RECEIVE direction, and is added only if the built
     * entry is valid.
     */
    public void onChatMessageReceived(@NonNull Message message, Alert alert) {
        ChatEntry newMessage = new ChatEntryMessage(message, mUser, AlertDirection.RECEIVE, alert);
        if (newMessage.isValid()) {
            mAdapter.addMessage(newMessage);
            selectLastItem();
        }
    }

    /**
     * createInstance can return null; both null and invalid entries are dropped.
     */
    public void onEventReceived(Message message, Alert alert) {
        ChatEntry newMessage =
                ChatEntryEvent.createInstance(message, mUser, AlertDirection.RECEIVE, alert);
        if (newMessage != null && newMessage.isValid()) {
            mAdapter.addMessage(newMessage);
            selectLastItem();
        }
    }

    @Override
    public void onMessageReceived(Stanza packet) {
        // Do nothing
    }

    /**
     * Failed sends of a Message show the network toast and keep the typed text. Each successful
     * Message, including state-only ones, is built as the connected user's entry and added only if
     * valid. The input is cleared only when an entry was actually added.
     */
    @Override
    public void onMessageSent(boolean success, Stanza packet) {
        if (packet instanceof Message) {
            Message message = (Message) packet;
            if (success) {
                User connectedUser = ConnectedUser.getInstance(getActivity());
                ChatEntry newMessage = new ChatEntryMessage(message, connectedUser,
                        AlertDirection.SEND, null);

                if (newMessage.isValid()) {
                    mAdapter.addMessage(newMessage);
                    selectLastItem();

                    // Clear edittext text after send
                    EditText editTextView = (EditText) mView.findViewWithTag("editTextView");
                    editTextView.setText("");
                }
            } else {
                displayErrorToast();
            }
        }
    }

    /**
     * History is added with the flag false, while getChatEvents passes true.
     */
    private void onMessageHistoryReceived(ArrayList<ChatEntry> messages) {
        if (mAdapter != null) {
            mAdapter.addMessages(messages, false);
            selectLastItem();
        }
    }

    /**
     * Fetches the user's chat events. The callback does nothing when the fragment is detached or a
     * newer request has replaced mLastCallEvents. Every current response, even a failure or a
     * missing array, marks events as retrieved so loading can finish.
     */
    @Trace
    private void getChatEvents(final Context context, long userId) {
        WebServices ws = WebServices.getInstance();
        EasyMap params = new EasyMap();
        params.put("userId", userId);
        mLastCallEvents = new LastCallCheck();
        ws.callService(context, Route.RouteEnum.ChatEvents, params, mLastCallEvents,
                new WebServices.WebServicesCallbacks() {
                    @Override
                    @Trace
                    public void onWebResult(Context context, WebServices.ServiceResultCode resultCode,
                                            Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
                        if (getActivity() != null) {
                            if (mLastCallEvents == callerExtras) {
                                if (route == Route.RouteEnum.ChatEvents) {
                                    if (resultCode.isSuccess() && resultJSon.isValid()) {
                                        // Each element becomes an event; non-object elements and
                                        // entries that createInstance rejects or finds invalid are
                                        // skipped.
                                        JSONArray array = EZJson.getJSONArray(resultJSon, "array");
                                        if (array != null) {
                                            ArrayList<ChatEntry> newEvents =
                                                    new ArrayList<ChatEntry>();
                                            for (int i = 0; i < array.length(); i++) {
                                                JSONObject jsonEvent = EZJson.getJSONObject(array,
                                                        i);
                                                if (jsonEvent != null) {
                                                    ChatEntry entry =
                                                            ChatEntryEvent.createInstance(context,
                                                                    mUser, jsonEvent);
                                                    if (entry != null && entry.isValid()) {
                                                        newEvents.add(entry);
                                                    }
                                                }
                                            }

                                            if (mAdapter != null && !newEvents.isEmpty()) {
                                                mAdapter.addMessages(newEvents, true);
                                                selectLastItem();
                                            }
                                        }
                                    }
                                    mEventsRetrieved = true;
                                    checkActivateView();
                                }
                            }
                        }

                    }
                });
    }

    /**
     * Page 0 is requested without a page parameter; later pages send it. mHistoryLoadingPage is
     * set before the call, which blocks further scroll requests until a response for this request
     * arrives.
     */
    @Trace
    private void getMessageHistory(final Context context, long userId) {
        WebServices ws = WebServices.getInstance();
        EasyMap params = new EasyMap();
        params.put("userId", userId);

        if (mHistoryPage > 0) {
            params.put("page", mHistoryPage);
        }

        mHistoryLoadingPage = mHistoryPage;

        mLastCallMessages = new LastCallCheck();
        ws.callService(context, Route.RouteEnum.ChatConversation, params, mLastCallMessages,
                new WebServices.WebServicesCallbacks() {
                    @Override
                    @Trace
                    public void onWebResult(Context context, WebServices.ServiceResultCode resultCode,
                                            Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
                        if (getActivity() != null) {
                            if (mLastCallMessages == callerExtras) {
                                if (route == Route.RouteEnum.ChatConversation) {
                                    // Cleared for any current response, success or not, so
                                    // scrolling can ask for a page again.
                                    mHistoryLoadingPage = -1;
                                    if (resultCode.isSuccess() && resultJSon.isValid()) {
                                        // Both values default to 0 when absent. Example: page 2 of
                                        // pageMax 3 keeps the loader; page 3 of 3 marks all
                                        // messages as loaded.
                                        int max = EZJson.getIntValue(resultJSon, "pageMax", 0);
                                        mHistoryPage = EZJson.getIntValue(resultJSon, "page", 0);
                                        JSONArray array = EZJson.getJSONArray(resultJSon, "items");
                                        if (array != null) {
                                            ArrayList<ChatEntry> entries =
                                                    new ArrayList<ChatEntry>();
                                            for (int i = 0; i < array.length(); i++) {
                                                JSONObject jsonMsg = EZJson.getJSONObject(array, i);
                                                if (jsonMsg != null) {
                                                    ChatEntryMessage entry =
                                                            new ChatEntryMessage(context, mUser,
                                                                    jsonMsg);
                                                    if (entry.isValid()) {
                                                        entries.add(entry);
                                                    }
                                                }
                                            }
                                            // The first real entry on screen is saved before the
                                            // new entries are added. onMessageHistoryReceived
                                            // scrolls to the last row, and the saved entry's new
                                            // position is then selected to restore the user's
                                            // place. Example: a saved entry that ends up at
                                            // position 23 after 20 rows are inserted is selected
                                            // at 23. A negative position, such as when nothing was
                                            // saved, leaves the list at the end.
                                            StickyListHeadersListView listView =
                                                    (StickyListHeadersListView) mView
                                                            .findViewById(R.id.listView);
                                            int firstViewVisiblePos =
                                                    listView.getFirstVisiblePosition();
                                            ChatEntry firstVisibleItem = mAdapter
                                                    .getFirstRealEntryAfterPosition(firstViewVisiblePos);
                                            onMessageHistoryReceived(entries);

                                            // mHistoryPage now holds the server's page number, so
                                            // this compares it with pageMax.
                                            boolean loadedAll = mHistoryPage >= max;
                                            mAdapter.setAllMessagesLoaded(loadedAll);

                                            int newSelection =
                                                    mAdapter.getPositionForItem(firstVisibleItem);
                                            if (newSelection >= 0) {
                                                listView.setSelection(newSelection);
                                            }
                                        }
                                    }
                                    // Set for any current response, so loading can complete even
                                    // when the history request failed.
                                    mHistoryRetrieved = true;
                                    checkActivateView();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Unlike the other two loads, a failure here shows the retry screen instead of marking the
     * step done, because sending and the view both need the key.
     */
    @Trace
    private void retrieveUserKey(final Context context, long userId) {
        WebServices ws = WebServices.getInstance();
        EasyMap params = new EasyMap();
        params.put("userId", userId);
        mLastCallKey = new LastCallCheck();
        ws.callService(context, Route.RouteEnum.ChatKey, params, mLastCallKey,
                new WebServices.WebServicesCallbacks() {
                    @Override
                    @Trace
                    public void onWebResult(Context context, WebServices.ServiceResultCode resultCode,
                                            Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
                        if (getActivity() != null) {
                            if (mLastCallKey == callerExtras) {
                                if (route == Route.RouteEnum.ChatKey) {
                                    if (resultCode.isSuccess() && resultJSon.isValid()) {
                                        // A failed response leaves mUserKey null, as retryLoadAll
                                        // cleared it, and the connection error is shown.
                                        mUserKey = new ChatKey(EZJson.get(resultJSon, "key"));
                                    }
                                    // The key counts as retrieved only when one was built, so
                                    // checkActivateView keeps the list hidden until a retry
                                    // succeeds.
                                    if (mUserKey == null) {
                                        displayConnectionError();
                                    } else {
                                        mKeyRetrieved = true;
                                        checkActivateView();
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Maps the remote chat state onto the status line under the list. Active with no body shows
     * the join text; composing shows the typing text; paused and inactive hide the line; gone
     * shows the left text. Inactive is passed as the fallback state. Returns false only for an
     * active message that carries a body.
     */
    @Trace
    private boolean handleStartStopTyping(Message incomingMessage) {
        boolean ret = false;

        ChatState state = Jabber.getChatStateFromExtension(incomingMessage, ChatState.inactive);

        TextView typingStatusView = (TextView) mView.findViewById(R.id.chatStateView);
        switch (state) {
            case active: {
                String displayText = incomingMessage.getBody();
                if (displayText == null || displayText.isEmpty()) {
                    displayText = getString(R.string.chat_join);
                    displayText = String.format(displayText, mUser.getPseudo());

                    typingStatusView.setText(displayText);
                    typingStatusView.setVisibility(View.VISIBLE);

                    ret = true;
                } else {
                    typingStatusView.setText("");
                    typingStatusView.setVisibility(View.GONE);
                }
                break;
            }
            case composing: {
                String composingText = getString(R.string.chat_composing);
                composingText = String.format(composingText, mUser.getPseudo());

                typingStatusView.setText(composingText);
                typingStatusView.setVisibility(View.VISIBLE);

                ret = true;
                break;
            }
            case paused:
            case inactive: {
                typingStatusView.setText("");
                typingStatusView.setVisibility(View.GONE);

                ret = true;
                break;
            }

            case gone: {
                String displayText = getString(R.string.chat_left);
                displayText = String.format(displayText, mUser.getPseudo());

                typingStatusView.setText(displayText);
                typingStatusView.setVisibility(View.VISIBLE);

                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Builds a chat message with the active state. With a body, it also carries the chat key as
     * JSON in an EzJsonExtension, which needs mUserKey to be non-null; sendMessage checks this. A
     * null body sends only the state. It is sent only when connected and a user is open; when not
     * connected, the network toast is shown.
     */
    private void sendMessageActive(String body) {
        Message outgoingMessage = new Message();
        outgoingMessage.setType(Message.Type.chat);

        if (body != null) {
            outgoingMessage.setBody(body);
            JSONObject json = new JSONObject();
            EZJson.put(json, "key", mUserKey.getKey());
            EzJsonExtension ezJsonExtension = new EzJsonExtension(json.toString());
            outgoingMessage.addExtension(ezJsonExtension);
        }

        ChatStateExtension extension = new ChatStateExtension(ChatState.active);
        outgoingMessage.addExtension(extension);

        if (mJabber != null && mJabber.isConnected()) {
            if (mUser != null) {
                mJabber.sendMessageTo(outgoingMessage, mUser);
            }
        } else {
            displayErrorToast();
        }
    }

    /**
     * State-only message. Unlike sendMessageActive it has no connection check or toast: it goes to
     * Jabber whenever Jabber and a user exist.
     */
    @Trace
    private void sendMessageComposing() {
        Message outgoingMessage = new Message();
        outgoingMessage.setType(Message.Type.chat);

        ChatStateExtension extension = new ChatStateExtension(ChatState.composing);
        outgoingMessage.addExtension(extension);
        if (mJabber != null && mUser != null) {
            mJabber.sendMessageTo(outgoingMessage, mUser);
        }
    }

    /**
     * Sent when the composing timer expires after typing stops.
     */
    @Trace
    private void sendMessagePaused() {
        Message outgoingMessage = new Message();
        outgoingMessage.setType(Message.Type.chat);

        ChatStateExtension extension = new ChatStateExtension(ChatState.paused);
        outgoingMessage.addExtension(extension);
        if (mJabber != null && mUser != null) {
            mJabber.sendMessageTo(outgoingMessage, mUser);
        }
    }

    /**
     * Sent from onDestroyView as the user leaves the chat.
     */
    @Trace
    private void sendMessageGone() {
        Message outgoingMessage = new Message();
        outgoingMessage.setType(Message.Type.chat);

        ChatStateExtension extension = new ChatStateExtension(ChatState.gone);
        outgoingMessage.addExtension(extension);
        if (mJabber != null && mUser != null) {
            mJabber.sendMessageTo(outgoingMessage, mUser);
        }
    }

    /**
     * Short toast centred vertically; skipped when no activity is attached.
     */
    @Trace
    private void displayErrorToast() {
        Context context = getActivity();
        if (context != null) {
            Toast toast = Toast.makeText(context, R.string.error_network_unknown, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    /**
     * Replaces the list and input with the message view and its retry button. Retry clears the key
     * and mJabberConnectedOnce, so the view stays hidden until jabberConnected runs in the new
     * load.
     */
    @Trace
    private void displayConnectionError() {
        if (mView != null) {
            mView.findViewById(R.id.loadingView).setVisibility(View.GONE);
            mView.findViewById(R.id.messageView).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.listView).setVisibility(View.GONE);
            mView.findViewById(R.id.bottomView).setVisibility(View.GONE);

            Button retryButton = (Button) mView.findViewById(R.id.retryButton);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Trace
                public void onClick(View v) {
                    mUserKey = null;
                    mJabberConnectedOnce = false;
                    retryLoadAll();
                }
            });
        }
    }

    /**
     * Shows the subscribe view in place of the list. The text depends on this conversation's
     * unread counter. With messages waiting, it uses the plural string with the count and pseudo,
     * followed by the receive hint; otherwise it uses the send prompt with the pseudo. Example: a
     * counter of 3 picks the plural form for 3 and fills in 3 and the pseudo.
     */
    @Trace
    private void displaySubscriptionError() {
        if (mView != null) {
            mView.findViewById(R.id.loadingView).setVisibility(View.GONE);
            mView.findViewById(R.id.subscribeView).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.listView).setVisibility(View.GONE);
            mView.findViewById(R.id.bottomView).setVisibility(View.GONE);

            final MainActivity activity = getMainActivity();
            if (activity != null && mUser != null) {
                CountersManager counterManages = activity.getCountersManager();
                if (counterManages != null) {
                    String key = CountersManager.getConversationPath(mUser.getUserId());
                    int nbMessages = counterManages.getCounterValue(key);

                    String text;
                    if (nbMessages > 0) {
                        text = getResources()
                                .getQuantityString(R.plurals.chat_purchase_sub_to_read_receive_count,
                                        nbMessages, nbMessages, mUser.getPseudo());
                        text += "\n\n";
                        text += getString(R.string.chat_purchase_sub_to_read_receive);
                    } else {
                        text = getString(R.string.chat_purchase_sub_to_read_send);
                        text = String.format(text, mUser.getPseudo());
                    }

                    TextView messageView = (TextView) mView.findViewById(R.id.subscribeMessage);
                    messageView.setText(text);
                }
            }

            // The button opens the purchase screen for the chat membership reason. It does nothing
            // if no activity was attached when the screen was built.
            Button subscribeButton = (Button) mView.findViewById(R.id.subscribeButton);
            subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Trace
                public void onClick(View v) {
                    if (activity != null) {
                        activity.startPurchaseFragment(PurchaseFragment.PurchaseReason.CHAT_MEMBER, mUser);
                    }
                }
            });

        }
    }

    /**
     * Called after every load step. The list and input appear only when the key, the Jabber
     * connection and all three responses are in; otherwise the loading view is shown. Each branch
     * acts only when the list's visibility must change, so repeated calls do not rescroll or reset
     * the views.
     */
    @Trace
    private void checkActivateView() {
        if (mView != null) {
            View listView = mView.findViewById(R.id.listView);
            // retryLoadAll clears mUserKey, so a key from an earlier user is never used here.
            if (mUserKey != null && mJabberConnectedOnce && allInformationRetrieved()) {
                if (listView.getVisibility() != View.VISIBLE) {
                    selectLastItem();
                    mView.findViewById(R.id.loadingView).setVisibility(View.GONE);
                    mView.findViewById(R.id.messageView).setVisibility(View.GONE);
                    mView.findViewById(R.id.bottomView).setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    mView.invalidate();
                }
            } else {
                if (listView.getVisibility() == View.VISIBLE) {
                    mView.findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.messageView).setVisibility(View.GONE);
                    mView.findViewById(R.id.bottomView).setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    mView.invalidate();
                }
            }

            // Independently of the branch above, an unauthorized key shows the subscribe view on
            // top; in every other case it is hidden.
            if (mKeyRetrieved && mUserKey != null && !mUserKey.isAuthorized()) {
                displaySubscriptionError();
            } else {
                mView.findViewById(R.id.subscribeView).setVisibility(View.GONE);
            }

        }
    }

    /**
     * True only when the history, key and events responses of the current load have all arrived.
     */
    @Trace
    private boolean allInformationRetrieved() {
        return mHistoryRetrieved && mKeyRetrieved && mEventsRetrieved;
    }

    /**
     * Opens the chosen conversation: setUser reloads and the drawer list is updated. The drawer
     * closes 500 ms later through a Handler on the calling thread, if the view still exists then.
     * The action bar is refreshed only when no user was open before, and this user's notifications
     * are removed.
     */
    @Override
    @Trace
    public void onClickOnUser(User user) {

        boolean hadUser = mUser != null;

        setUser(user);

        ChatMenuListView menuListView = (ChatMenuListView) mView.findViewById(R.id.left_drawer);
        menuListView.updateUser(user);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            @Trace
            public void run() {
                if (mView != null) {
                    DrawerLayout drawerLayout =
                            (DrawerLayout) mView.findViewById(R.id.drawerLayout);
                    if (drawerLayout != null) {
                        drawerLayout.closeDrawer(Gravity.LEFT);
                    }
                }
            }
        }, 500l);

        if (!hadUser) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.refreshActionBar();
            }
        }

        NotifManager notifManager = NotifManager.getInstance();
        notifManager.removeNotificationsByUserId(user.getUserId(), true);
    }

    @Override
    public void onLocationChanged(User user) {
        // Not implemented
    }

    /**
     * The drawer view is looked up now, and its update is posted to the UI thread with
     * runOnUiThread. Nothing happens without a view or an activity.
     */
    @Override
    @Trace
    public void onOnlineStatusChanged(final User user) {
        if (mView != null) {
            final ChatMenuListView menuListView =
                    (ChatMenuListView) mView.findViewById(R.id.left_drawer);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        menuListView.updateOnlineStatus(user);
                    }
                });
            }
        }
    }

    @Override
    @Trace
    public boolean hasMenu() {
        return mUser != null;
    }

    @Override
    @Trace
    public int getMenuResource() {
        return R.menu.chat_menu;
    }

    /**
     * Both photo items come from the menu resource, and one is removed. Hide remains when picture
     * access was given; show remains otherwise, including when no user is open.
     */
    @Override
    @Trace
    public void onMenuInflated(Menu menu) {
        if (mUser != null && mUser.hasPictureAuthGiven()) {
            menu.removeItem(R.id.chat_menu_showprivatephotos);
        } else {
            menu.removeItem(R.id.chat_menu_hideprivatephotos);
        }
    }

    /**
     * Returns true for each handled item. Blocking triggers onBlocked only when the helper reports
     * that the user was actually blocked.
     */
    @Override
    @Trace
    public boolean onMenuItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.chat_menu_showprofile:
                showUserProfile();
                ret = true;
                break;

            case R.id.chat_menu_showprivatephotos:
                MenuHelper.clickOnShowPrivatePhotos(getActivity(), mUser);
                ret = true;
                break;

            case R.id.chat_menu_hideprivatephotos:
                MenuHelper.clickOnHidePrivatePhotos(getActivity(), mUser);
                ret = true;
                break;

            case R.id.chat_menu_blockuser:
                MenuHelper.clickOnBlockUser(getActivity(), mUser, new MenuHelper.BlockUserListener() {
                    @Override
                    public void onUserBlocked(User user, boolean hasBeenBlocked) {
                        if (hasBeenBlocked) {
                            onBlocked(user);
                        }
                    }
                });
                ret = true;
                break;

            case R.id.chat_menu_abuse:
                MainActivity activity = (MainActivity) getActivity();
                activity.onProfileClickOnAbuse(mUser);
                ret = true;
                break;

            case R.id.chat_menu_deleteconversation:
                displayDeleteConversationPopup();
                ret = true;
                break;

        }
        return ret;
    }

    /**
     * Asks for confirmation; only the positive button deletes, while cancel or dismissing does
     * nothing.
     */
    @Trace
    private void displayDeleteConversationPopup() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.chat_popupdeleteconversation_body)
                .setCancelable(true)
                .setPositiveButton(R.string.common_delete_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                deleteConversation();
                            }
                        })
                .setNegativeButton(R.string.common_cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Do nothing
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Trace
    private void showUserProfile() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && mUser != null) {
            activity.requestDisplayUserProfile(mUser);
        }
    }

    /**
     * Sends the user's id in idsTo[] with list type messages. Without waiting for the result, it
     * removes the user from the drawer, clears mUser and reloads into the no-user state. The
     * callback only shows a success or error toast.
     */
    @Trace
    private void deleteConversation() {
        WebServices ws = WebServices.getInstance();
        EasyMap params = new EasyMap();
        params.put("idsTo[]", mUser.getUserId());
        params.put("listType", "messages");
        ws.callService(getActivity(), Route.RouteEnum.DeleteConversation, params, new WebServices.WebServicesCallbacks() {
            @Override
            @Trace
            public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
                if (resultCode.isSuccess() && resultJSon.serverSuccess()) {
                    toast(R.string.chat_deleteconversation_success);
                } else {
                    WebServices.toastError(getActivity(), resultJSon);
                }
            }
        });

        ChatMenuListView menuListView = (ChatMenuListView) mView.findViewById(R.id.left_drawer);
        menuListView.removeUser(mUser);

        mUser = null;
        retryLoadAll();
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.refreshActionBar();
        }

    }

    /**
     * Ignored when no user is open, because the drawer is locked open then.
     */
    @Override
    @Trace
    public void onClickOnDrawerMenu() {
        // toggle drawer menu
        if (mUser != null) {
            DrawerLayout drawerLayout = (DrawerLayout) mView.findViewById(R.id.drawerLayout);
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        }
    }

    /**
     * Colours both buttons by the connected user's gender: link-color for male, default-color for
     * female, small-color otherwise. Exactly one button is visible: kiss when the input is empty,
     * send when it has text. Does nothing before the view exists or without a connected user.
     */
    @Trace
    private void handleSendVsKissButtons() {
        ConnectedUser connectedUser = ConnectedUser.getInstance(getActivity());

        if (mView != null && connectedUser != null) {
            EZButton sendButton = (EZButton) mView.findViewById(R.id.sendButton);
            EZButton kissButton = (EZButton) mView.findViewById(R.id.kissButton);
            EditText editTextView = (EditText) mView.findViewWithTag("editTextView");
            Gender gender = connectedUser.getGender();
            String textColorName = "small-color";
            if (gender == Gender.MALE) {
                textColorName = "link-color";
            } else if (gender == Gender.FEMALE) {
                textColorName = "default-color";
            }
            sendButton.setTextColorName(textColorName);
            kissButton.setTextColorName(textColorName);
            boolean isEmpty = editTextView.getText().toString().isEmpty();
            if (isEmpty) {
                kissButton.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.GONE);
            } else {
                kissButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Acts only with an attached MainActivity. mUser is cleared first so that retryLoadAll reloads
     * into the no-user state. The adapter and the drawer drop the blocked user, and the action bar
     * is refreshed.
     */
    @Override
    @Trace
    public void onBlocked(User user) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            mUser = null;

            if (mAdapter != null) {
                mAdapter.onUserBlocked(user);
            }

            // tell left drawer
            if (mView != null) {
                ChatMenuListView menuListView =
                        (ChatMenuListView) mView.findViewById(R.id.left_drawer);
                menuListView.removeUser(user);
            }

            retryLoadAll();
            activity.refreshActionBar();
        }
    }

    @Override
    public boolean animateLayoutTransitions() {
        return false;
    }

    /**
     * The drawer is told of the read only for entries that must send a read mark; the counters
     * manager gets every read entry.
     */
    @Override
    @Trace
    public void onMessageRead(ChatEntry item) {
        Log.i(TAG, "onMessageRead " + item);

        if (item.mustSendIsRead()) {
            ChatMenuListView menuListView = (ChatMenuListView) mView.findViewById(R.id.left_drawer);
            menuListView.onMessageRead(mUser);
        }

        MainActivity activity = getMainActivity();
        if (activity != null) {
            CountersManager counterManager = activity.getCountersManager();
            counterManager.setItemRead(item);
        }
    }

    /**
     * Hands the drawer's conversation items to the counters manager, which updates its
     * conversation counters from them.
     */
    @Override
    @Trace
    public void onRequestSendCountersToManager(ArrayList<ChatMenuItemUser> items) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            CountersManager counterManager = activity.getCountersManager();
            counterManager.updateConversationCountersFromWebService(items);
        }
    }

    /**
     * Passes the manager on to the drawer so that its per-conversation counts refresh; skipped
     * before the view exists.
     */
    @Trace
    public void onCountersChanged(CountersManager manager) {
        Log.i(TAG, "receivedCountersFromManager");
        if (mView != null) {
            ChatMenuListView menuListView = (ChatMenuListView) mView.findViewById(R.id.left_drawer);
            if (menuListView != null) {
                menuListView.onCountersChanged(manager);
            }
        }
    }

    /**
     * The badge count is the messages counter; it is 0 when no activity is attached or no counters
     * manager exists.
     */
    @Override
    @Trace
    public int getDrawerCount() {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            CountersManager counterManager = activity.getCountersManager();
            if (counterManager != null) {
                String counterKey = "messages";
                int msgCount = counterManager.getCounterValue(counterKey);
                return msgCount;
            }
        }
        return 0;
    }

}
