/*
 * Keeps one process-wide, authenticated XMPP connection through Smack while the app is in the
 * foreground. The account comes from cached prefs or the Config web service, and the blocking
 * connect and login run on a BgTask. Every incoming stanza passes through onMessageReceived, which
 * tracks each contact's online devices from presence and posts the remaining stanzas to registered
 * listeners on each listener's own Handler; outgoing stanzas are reported through onMessageSent.
 * onResume must come before connect, because connect does nothing without a context, and onPause
 * clears the keep flag before disconnecting so the close callbacks do not reconnect.
 */
package com.gallavia.webservices.jabber;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.gallavia.platform.BgTask;
import com.gallavia.platform.Log;
import com.gallavia.platform.User;
import com.gallavia.platform.UserManager;
import com.gallavia.platform.prefs.Prefs;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.json.JSONObject;

/**
 * Jabber connection wrapper
 *
 */
public class Jabber implements ConnectionListener {
    private static final String TAG = "Jabber";
    /**
     * Combined with the current time in milliseconds in connect, so each connection attempt logs
     * in under a fresh resource.
     */
    private static final String JID_RESSOURCE_PREFIX = "android-";

    /**
     * Created eagerly; every caller shares this single instance through getInstance.
     */
    private static Jabber sInstance = new Jabber();
    /**
     * Replaced by a new object on every connect attempt; null until the first attempt.
     */
    private EZXMPPConnection mConnection;
    /**
     * True from onResume or connect until onPause; it decides whether closed connections, restored
     * connectivity and late async results lead to a reconnect.
     */
    private boolean mKeepConnection = false;
    /**
     * Allows only one config fetch and login at a time; every path that finishes an attempt resets
     * it to false.
     */
    private boolean mConnecting;
    /**
     * Set by onResume and cleared by onPause; connect and continueConnectWithConfig do nothing
     * while it is null.
     */
    private Context mContext;
    private String mJabberId;
    /**
     * Format string applied with String.format to a long user id to build that user's JID.
     */
    private String mUserIdToJidPattern;
    private String mChatKey;
    private ArrayList<OnConnectionListener> mOnConnectionListeners = new ArrayList<>();
    private List<MessageListener> mMessageListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the user part of a JID (text before '@'), holding the full JIDs of each device seen
     * as available. It is written from Smack's listener thread and read by isConnected(long), so
     * every access synchronizes on the map itself.
     */
    private HashMap<String /* user */, ArrayList<String> /* all JIDs */> mOnlineUsers = new HashMap<>();

    public interface OnConnectionListener {
        void onConnection(boolean success);
    }

    public interface OnMessageListener {
        void onMessageReceived(final Stanza packet);
        void onMessageSent(final boolean success, final Stanza packet);
    }

    public static Jabber getInstance() {
        return sInstance;
    }

    /**
     * The context must be stored before connect, which returns at once while mContext is null.
     */
    public void onResume(Context context) {
        mContext = context;
        mKeepConnection = true;
        connect();
    }

    public void onPause() {
        // Cleared before disconnecting so connectionClosed, fired by this disconnect, does not
        // start a new connection.
        mKeepConnection = false;
        if (mConnection != null) {
            if (mConnection.isConnected()) {
                mConnection.disconnect();
            }
        }
        mContext = null;
    }

    public enum ConnectedStatus {
        CONNECTED,
        NOT_CONNECTED,
        DONT_KNOW,
    }

    /**
     * @return true if this instance is connected to Jabber, false otherwise
     */
    public boolean isConnected() {
        // A socket that is open but not yet logged in counts as not connected.
        return mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated();
    }

    /**
     * See if a given userId is currently connected, based on the presence packets received so far.
     *
     * @param userId
     * @return one of the ConnectedStatus enum values:
     *    CONNECTED    (the user is connected)
     *    NOT_CONNECTED (the user is not connected)
     *    DONT_KNOW (impossible to know with the current credentials at the moment,
     *               try again later)
     */
    public ConnectedStatus isConnected(long userId) {
        // DONT_KNOW is kept when there is no connection, no JID pattern yet, or no presence
        // subscription to that user.
        ConnectedStatus result = ConnectedStatus.DONT_KNOW;
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mUserIdToJidPattern != null) {
            if (presenceCanBeReceivedFromUser(userId)) {
                // If the pattern were "u_%d@host" and userId 42, this gives "u_42@host", whose
                // user part "u_42" matches the keys stored from presence stanzas.
                String jid = String.format(mUserIdToJidPattern, userId);
                String user = getUser(jid);
                synchronized (mOnlineUsers) {
                    ArrayList<String> devices = mOnlineUsers.get(user);
                    if (devices != null && !devices.isEmpty()) {
                        result = ConnectedStatus.CONNECTED;
                    } else {
                        result = ConnectedStatus.NOT_CONNECTED;
                    }
                }
            }
        }
        return result;
    }

    /**
     *
     * @return null if not connected, Jabber Id of this instance otherwise
     */
    public String getJabberId() {
        return mJabberId;
    }

    /**
     * Start listening to Jabber messages
     * @param listener
     */
    public void addOnMessageListener(OnMessageListener listener) {
        if (listener != null) {
            // Removing first keeps at most one wrapper per listener, so a listener added twice is
            // called once per stanza.
            removeOnMessageListener(listener); // remove the listener, if it already exists
            // The wrapper's Handler is bound to the calling thread's Looper, so this must be
            // called from a Looper thread; callbacks are later posted there.
            MessageListener messageListener = new MessageListener(listener);
            mMessageListeners.add(messageListener);
        }
    }

    /**
     * Stop listening to Jabber messages
     * @param listener
     */
    public void removeOnMessageListener(OnMessageListener listener) {
        // Matches by identity and stops at the first hit, which is enough because add never leaves
        // duplicates.
        for (int i = 0; i < mMessageListeners.size(); i++) {
            MessageListener messageListener = mMessageListeners.get(i);
            if (messageListener.getListener() == listener) {
                mMessageListeners.remove(i);
                break;
            }
        }
    }

    /**
     * Should be called to notify that the connectivity is back
     * @param context
     */
    public void onConnectivityIsBack(Context context) {
        // The context argument is not used; a reconnect happens only while the connection is meant
        // to be kept.
        if (mKeepConnection) {
            connect();
        }
    }

    public void addConnectionListener(OnConnectionListener listener) {
        // Duplicates are detected with equals, so a listener is notified at most once per result.
        if (!mOnConnectionListeners.contains(listener)) {
            mOnConnectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(OnConnectionListener listener) {
        mOnConnectionListeners.remove(listener);
    }

    private void notifyConnectionListeners(boolean success) {
        // Iterates over a copy so listeners can add or remove themselves during the callback.
        ArrayList<OnConnectionListener> copyOfListeners = new ArrayList<>(mOnConnectionListeners);
        for (OnConnectionListener listener : copyOfListeners) {
            listener.onConnection(success);
        }
    }

    /**
     * Start a connection to Jabber.  The connection will automatically restart on
     * connectivity problems.  You can listen to result with OnConnectionListener
     * @see Jabber.addConnectionListener
     */
    public void connect() {
        // Without a context this returns silently and no listener is told anything.
        if (mContext != null) {
            mKeepConnection = true;
            if (isConnected()) {
                // Already connected: listeners get true at once and no new connection is opened.
                notifyConnectionListeners(true);
            } else if (!mConnecting) {
                mConnecting = true;
                // Cached config is used first; the Config route is called only when none is
                // stored, and a valid result is stored in continueConnectWithConfig, so later
                // connects skip the web call.
                JSONObject prefsConfig = Prefs.getJabberConfig(mContext);
                if (prefsConfig != null) {
                    continueConnectWithConfig(prefsConfig);
                } else {
                    WebServices ws = WebServices.getInstance();
                    ws.callService(mContext, Route.RouteEnum.Config, null, new WebServices.WebServicesCallbacks() {
                        @Override
                        public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
                            // A result arriving after onPause is dropped, so a paused app is not
                            // connected.
                            if (mKeepConnection) {
                                if (resultCode.isSuccess() && resultJSon.isValid()) {
                                    continueConnectWithConfig(resultJSon);
                                } else {
                                    mConnecting = false;
                                    notifyConnectionListeners(false);
                                }
                            } else {
                                // Left while the account was asked for: the next connect() asks again.
                                mConnecting = false;
                            }
                        }
                    });
                }
            }
        }
    }

	/**
	 * Expects {"jabber": {"hostname", "userIdToJidPattern", "chatKey", "account": {"jid",
	 * "password"}}}. hostname, jid and password are required, while the pattern and chat key may
	 * be null. Any missing required part ends the attempt with a false notification.
	 */
	private void continueConnectWithConfig(final JSONObject resultJSon) {
		if (mContext != null) {
			JSONObject jabber = EZJson.getJSONObject(resultJSon, "jabber");
			if (jabber != null) {
				final String hostName = EZJson.getString(jabber, "hostname");
                final String userIdToJidPattern = EZJson.getString(jabber, "userIdToJidPattern");
                final String chatKey = EZJson.getString(jabber, "chatKey");

				JSONObject account = EZJson
						.getJSONObject(jabber, "account");
				if (account != null) {
					final String jabberId = EZJson.getString(account, "jid");
					final String password = EZJson.getString(account, "password");
					if (hostName != null && jabberId != null && password != null) {
						// Stored before logging in, so a failed login still reuses this config on
						// the next connect instead of calling the web service again.
						Prefs.setJabberConfig(mContext, resultJSon);
						BgTask bgTask = new BgTask() {
							private Exception mException;

							@Override
							protected void doInBackground() {
								// The blocking network connect and login run here, off the
								// caller's thread; the exception is kept for onPostExecute.
								mException = connect(hostName, jabberId, password, userIdToJidPattern, chatKey);
							}

							@Override
							protected void onPostExecute() {
								// Reset before notifying so a listener that calls connect again
								// can start a new attempt.
								mConnecting = false;
								if (mKeepConnection) {
									if (mException == null && isConnected()) {
										notifyConnectionListeners(true);
									} else {
										notifyConnectionListeners(false);
									}
								} else if (mConnection != null && mConnection.isConnected()) {
									mConnection.disconnect();
								}
							}
						};
						bgTask.execute();
						return;
					}
				}
			}
			// Reached when the jabber or account object, hostname, jid or password is missing.
			mConnecting = false;
			notifyConnectionListeners(false);
		}
	}

    /**
     * @param hostName
     * @param jabberId
     * @param password
     * @return null if success or passed, Exception otherwise
     */
    private Exception connect(final String hostName, final String jabberId, final String password, final String userIdToJidPattern, final String chatKey) {
        // Returns the exception instead of throwing it; continueConnectWithConfig turns a non-null
        // result into a false notification.
        Exception result = null;
        Log.i(TAG, "Jabber, try to connect user " + jabberId);
        // The identity fields are set before the attempt and keep their values if it fails.
        mJabberId = jabberId;
        // For "a@b" the login user is "a" and the service name is "b".
        String user = getUser(jabberId);
        String domain = getDomain(jabberId);
        String resource = JID_RESSOURCE_PREFIX + new Date().getTime();
        mUserIdToJidPattern = userIdToJidPattern;
        mChatKey = chatKey;

        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        builder.setUsernameAndPassword(user, password);
        builder.setHost(hostName);
        builder.setServiceName(domain);
        builder.setResource(resource);
        // TLS is mandatory, so the connection fails when the server cannot negotiate it.
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        XMPPTCPConnectionConfiguration conf = builder.build();
        mConnection = new EZXMPPConnection(conf);
        // Registered before connect so the open and close callbacks of this connection reach this
        // instance.
        mConnection.addConnectionListener(this);

        try {
            mConnection.connect();
            mConnection.login();
            Log.i(TAG, user + " connected to Jabber");
            // A null filter means every incoming stanza, including presence and roster packets,
            // goes to onMessageReceived on Smack's listener thread.
            mConnection.addAsyncStanzaListener(new PacketListener() {
                @Override
                public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                    onMessageReceived(packet);
                }
            }, null);
            // Initial available presence is sent after the incoming listener is in place, so
            // contacts' presence replies are tracked in mOnlineUsers.
            sendPresenceMessage();
            // Added after the initial presence, so only later outgoing stanzas are reported to
            // listeners as successfully sent.
            mConnection.addPacketSendingListener(new PacketListener() {
                @Override
                public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                    onMessageSent(true, packet);
                }
            }, null);
        } catch (SmackException|IOException|XMPPException e) {
            result = e;
            // Closes a socket that connected but failed to log in, so isConnected stays false.
            if (mConnection.isConnected()) {
                mConnection.disconnect();
            }
            Log.w(TAG, "Failed to login with " + user + " : " + e.getMessage());
        }
        return result;
    }

    /**
     * A failure is only logged; presence is not retried until the next connect.
     */
    private void sendPresenceMessage() {
        Presence presence = new Presence(Presence.Type.available);
        try {
            mConnection.sendStanza(presence);
            Log.i(TAG, "Presence sent");
        } catch (SmackException.NotConnectedException e) {
            Log.i(TAG, "Presence not sent :/");
            e.printStackTrace();
        }
    }

    private String getUser(String jid) {
        String result = jid;
        int stop = result.indexOf('@');
        if (stop > 0) {
            result = result.substring(0, stop);
        } else {
            stop = result.indexOf('/');
            if (stop > 0) {
                result = result.substring(0, stop);
            }
        }
        return result;
    }

    /**
     * Parses the digits after the first '_' in the user part. "u_42@host" gives 42, while "u_",
     * "u_abc" and "a_b_3" give null because the parse fails or there is nothing after '_'.
     */
    public static Long getUserIdFromJid(String jid) {
        Long result = null;
        Jabber jabber = Jabber.getInstance();
        String user = jabber.getUser(jid);
        int start = user.indexOf('_');
        if (start != -1 && start < user.length() - 1) {
            String userId = user.substring(start + 1);
            if (userId != null) {
                try {
                    result = Long.parseLong(userId);
                } catch (NumberFormatException e) {
                }
            }
        }
        return result;
    }

    @Nullable
    public String getJidFromUserId(Long userId) {
        String result = null;
        if (mUserIdToJidPattern != null && userId != null) {
            result = String.format(mUserIdToJidPattern, userId);
        }
        return result;
    }

    /**
     * Returns the text between '@' and '/', or to the end when there is no '/'. "a@b/c" and "a@b"
     * give "b"; no '@', or a '/' before '@' as in "a/x@b", gives null.
     */
    private String getDomain(String jid) {
        String result = null;
        int start = jid.indexOf('@');
        if (start >= 0) {
            int end = jid.indexOf('/');
            if (end < 0) {
                result = jid.substring(start + 1);
            } else if (end > start) {
                result = jid.substring(start + 1, end);
            }
        }
        return result;
    }

    private String getResource(String jid) {
        String result = null;
        // Only a '/' past index 0 counts, so "/x" gives null.
        int start = jid.indexOf('/');
        if (start > 0) {
            result = jid.substring(start + 1);
        }
        return result;
    }


    public String getChatKey() {
        // Null until a connect attempt has read the config.
        return mChatKey;
    }

    /**
     * Send a message to a user, the From to will be automatically added.
     *
     * @param message
     * @return true the message has been sent to the server, false otherwise
     */
    public boolean sendMessageTo(Message message, User user) {
        // Modifies the passed message, setting to, from and an id taken from the current time.
        // Returns true once Smack accepts the stanza, and the sending listener also reports it as
        // sent. Missing preconditions return false without telling listeners.
        boolean result = false;
        if (message != null && user != null && mJabberId != null && mConnection != null) {
            String userJid = getJidFromUserId(user.getUserId());
            if (userJid != null) {
                message.setTo(userJid);
                message.setFrom(mJabberId);
                message.setStanzaId("" + new GregorianCalendar().getTimeInMillis());
                try {
                    // Set on the whole connection before each send, so it affects every later
                    // stanza as well.
                    mConnection.setFromMode(XMPPConnection.FromMode.USER);
                    mConnection.sendStanza(message);
                    Log.i(TAG, "Message sent: " + message);
                    result = true;
                } catch (SmackException.NotConnectedException e) {
                    Log.i(TAG, "Message failed: " + message + ": " + e.getMessage());
                    // Listeners hear about the failure through the same path as successful sends,
                    // with success false.
                    onMessageSent(false, message);
                }
            }
        }
        return result;
    }

    /**
     * Pairs a listener with a Handler created on the thread that registered it, so callbacks run
     * on that thread rather than Smack's.
     */
    private class MessageListener {
        private OnMessageListener mListener;
        private Handler mHandler = new Handler();

        private MessageListener() {
        }

        public MessageListener(OnMessageListener listener) {
            this();
            mListener = listener;
        }

        public OnMessageListener getListener() {
            return mListener;
        }

        public Handler getHandler() {
            return mHandler;
        }
    }

    /**
     * Called from Smack's sending listener or from the sendMessageTo failure branch; the
     * CopyOnWriteArrayList iteration works on a snapshot, so concurrent add or remove is
     * tolerated.
     */
    private void onMessageSent(final boolean success, final Stanza packet) {
        Log.i(TAG, "onMessageSent " + packet);
        for (final MessageListener messageListener : mMessageListeners) {
            final OnMessageListener listener = messageListener.getListener();
            Handler handler = messageListener.getHandler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMessageSent(success, packet);
                }
            });
        }
    }

    private void onMessageReceived(final Stanza packet) {
        Log.i(TAG, "onMessageReceived " + packet);
        // Roster packets are never forwarded to listeners.
        if (!(packet instanceof RosterPacket)) {
            boolean notifyListeners = true;
            // Presence is forwarded only when it changes a user's online state. With devices A and
            // B of one user, the sequence available A (notify), available B (silent), unavailable
            // A (silent), unavailable B (notify) yields two callbacks.
            if (isPresence(packet)) {
                String fromJid = packet.getFrom();
                Presence presence = (Presence)packet;
                Presence.Type type = presence.getType();
                boolean updateOnlineStatus = false;
                String fromUser;
                synchronized (mOnlineUsers) {
                    if (type == Presence.Type.available) {
                        fromUser = getUser(fromJid);
                        ArrayList<String> users = mOnlineUsers.get(fromUser);
                        if (users == null) {
                            // notify only for the first connected device of the user
                            updateOnlineStatus = true;
                            users = new ArrayList<String>();
                            users.add(fromJid);
                            mOnlineUsers.put(fromUser, users);
                            Log.i(TAG, fromJid + " connected (send message)");
                        } else if (!users.contains(fromJid)) {
                            users.add(fromJid);
                        }
                        Log.i(TAG, "user " + fromUser + ": " + users.size() + " devices");
                    } else if (type == Presence.Type.unavailable) {
                        fromUser = getUser(fromJid);
                        ArrayList<String> users = mOnlineUsers.get(fromUser);
                        // An unavailable presence from a user not in the map changes nothing and
                        // is not forwarded.
                        if (users != null) {
                            users.remove(fromJid);
                            if (users.size() == 0) {
                                // consider mOnlineUsers as the source of truth.
                                // only notify the last device disconnection
                                mOnlineUsers.remove(fromUser);
                                updateOnlineStatus = true;
                                Log.i(TAG, fromJid + " last remove, send message");
                            }
                            Log.i(TAG, "user " + fromUser + ": " + users.size() + " devices");
                        }
                    }
                }
                // Runs after the lock is released so the User update does not hold mOnlineUsers.
                if (updateOnlineStatus) {
                    updateUserOnlineStatus(fromJid, type);
                }
                // Other presence types, such as subscription requests, are neither tracked nor
                // forwarded.
                notifyListeners = updateOnlineStatus;
            }

            if (notifyListeners) {
                for (final MessageListener messageListener : mMessageListeners) {
                    final OnMessageListener listener = messageListener.getListener();
                    Handler handler = messageListener.getHandler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMessageReceived(packet);
                        }
                    });
                }
            }
        }
    }

    private void updateUserOnlineStatus(String jid, Presence.Type type) {
        String user = getUser(jid);
        // Only users already in the cache are updated; users not in the cache are left alone.
        Long userId = getUserIdFromJid(user);
        if (userId != null) {
            User u = UserManager.getInstance().getCachedUser(userId);
            if (u != null) {
                u.setOnlineStateFromJabber(type == Presence.Type.available);
            }
        }
    }

    @Override
    public void connected(XMPPConnection connection) {
        Log.i(TAG, "Jabber connected");
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        Log.i(TAG, "Jabber authenticated");
    }

    @Override
    public void connectionClosed() {
        // Presence knowledge is stale once the stream ends, so every online device is forgotten.
        synchronized (mOnlineUsers) {
            mOnlineUsers.clear();
        }
        if (mKeepConnection) {
            Log.i(TAG, "Jabber connectionClosed, try to reconnect");
            // connect itself does nothing if onPause has already cleared the context.
            connect();
        }
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        // Handled like a normal close: forget presence, then reconnect only while the connection
        // is meant to be kept.
        synchronized (mOnlineUsers) {
            mOnlineUsers.clear();
        }
        if (mKeepConnection) {
            Log.i(TAG, "Jabber connectionClosedOnError, try to reconnect");
            connect();
        }
    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionSuccessful() {
        Log.i(TAG, "Jabber reconnectionSuccessful");
    }

    @Override
    public void reconnectionFailed(Exception e) {
    }

    public void subscribeToPresenceIfNeeded(long userId) {
        if (isConnected()) {
            String userJid = getJidFromUserId(userId);
            if (userJid != null) {
                RosterEntry entry = Roster.getInstanceFor(mConnection).getEntry(userJid);
                // Subscribes only when there is no roster entry or the entry does not already
                // deliver that user's presence (type to or both).
                if (entry == null || (entry.getType() != RosterPacket.ItemType.both && entry.getType() != RosterPacket.ItemType.to)) {
                    mConnection.subscribeToPresence(userJid);
                }
            }
        }
    }

    /**
     * @param userId
     * @return true if the client can receive presence packet of the passed userId
     */
    public boolean presenceCanBeReceivedFromUser(long userId) {
        String userJid = getJidFromUserId(userId);
        if (userJid != null) {
            // Only to and both subscriptions deliver the contact's presence to this client.
            RosterEntry entry = Roster.getInstanceFor(mConnection).getEntry(userJid);
            if (entry != null && (entry.getType() == RosterPacket.ItemType.both || entry.getType() == RosterPacket.ItemType.to)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the JSON of the first EzJsonExtension, or null when the stanza has none.
     */
    public static JSONObject getJsonFromExtension(Stanza packet) {
        JSONObject result = null;
        List<ExtensionElement> extensionList = packet.getExtensions();
        for (ExtensionElement e : extensionList) {
            if (e instanceof EzJsonExtension) {
                EzJsonExtension ezJsonExtension = (EzJsonExtension)e;
                result = ezJsonExtension.getJsonObject();
                break;
            }
        }
        return result;
    }

    public static ChatState getChatStateFromExtension(Stanza packet, ChatState defaultValue) {
        // The first chat-state extension wins; without one, the caller's default is returned.
        ChatState result = defaultValue;
        List<ExtensionElement> extensionList = packet.getExtensions();
        for (ExtensionElement e : extensionList) {
            if (e instanceof ChatStateExtension) {
                ChatStateExtension chatStateExtension = (ChatStateExtension)e;
                result = chatStateExtension.getChatState();
                break;
            }
        }
        return result;
    }

    public static boolean isPresence(Stanza stanza) {
        return (stanza instanceof Presence);
    }

    public static boolean isChatMessage(Stanza stanza) {
        boolean result = false;
        if (stanza instanceof Message) {
            Message message = (Message) stanza;
            if (message.getType() == Message.Type.chat) {
                // A chat message without a body, such as a bare typing notice, does not count.
                result = (message.getBody() != null);
            }
        }
        return result;
    }

    public static boolean isHeadline(Stanza stanza) {
        boolean result = false;
        if (stanza instanceof Message) {
            Message message = (Message) stanza;
            if (message.getType() == Message.Type.headline) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True for non-error messages that carry a chat-state extension but are not chat messages with
     * a body, so a chat message with text and a typing state counts as chat only.
     */
    public static boolean isChatState(Stanza stanza) {
        boolean result = false;
        if (stanza instanceof Message) {
            Message message = (Message) stanza;
            if (message.getType() != Message.Type.error) {
                List<ExtensionElement> extensionList = stanza.getExtensions();
                for (ExtensionElement e : extensionList) {
                    if (e instanceof ChatStateExtension) {
                        result = !isChatMessage(stanza);
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Nullable
    public static Long getFromUserId(Stanza stanza) {
        JSONObject json = getJsonFromExtension(stanza);
        if (json != null) {
            JSONObject userId = EZJson.getJSONObject(json, "userId");
            if (userId != null) {
                Long from = EZJson.getLong(userId, "from");
                if (from != null) {
                    return from;
                }
            }
            JSONObject item = EZJson.getJSONObject(json, "item");
            if (item != null) {
                JSONObject user = EZJson.getJSONObject(item, "user");
                if (user != null) {
                    Long id = EZJson.getLong(user, "id");
                    if (id != null) {
                        return id;
                    }
                }
            }
        }
        return Jabber.getUserIdFromJid(stanza.getFrom());
    }
}
