/*
 * Routes incoming XMPP stanzas and push payloads to the app's counters, notifications and open
 * chat screen. getAlertTypeByStanza first classifies a stanza into an AlertType; for headlines it
 * uses getAlertTypeFromJson and getAlertTypeByKey. The type's flags then decide which of the
 * counter, notification and chat paths run. The single shared instance holds the MainActivity it
 * was first created with and the chat fragment set by registerChat, and the visibility checks read
 * both. registerChat and unRegisterChat also switch notification blocking on and off, so blocking
 * stays on until unRegisterChat runs.
 */
package com.gallavia.webservices.alert;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.Log;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.PSC;
import com.gallavia.platform.User;
import com.gallavia.platform.UserManager;
import com.gallavia.platform.chat.ChatFragment;
import com.gallavia.platform.counters.CountersManager;
import com.gallavia.platform.notifications.NotifManager;
import com.gallavia.platform.push.PushManager;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;
import com.gallavia.webservices.jabber.Jabber;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONObject;

public class AlertManager implements Jabber.OnMessageListener
{
    private static final String TAG = AlertManager.class.getName();
    /**
     * Source of the counters manager and the current fragment; set at creation and cleared by
     * destroyInstance.
     */
    private MainActivity mMainActivity;
    /**
     * Chat screen set by registerChat, null when none; stanzas reach it only while it is the
     * activity's current fragment.
     */
    private ChatFragment mChatFragment;
    private static AlertManager sInstance;

    private AlertManager(MainActivity mainActivity)
    {
        mMainActivity = mainActivity;
    }

    /**
     * Creates the instance on the first call using double-checked locking; later calls return that
     * instance and ignore their argument.
     */
    public static AlertManager getInstance(MainActivity mainActivity)
    {
        if (sInstance == null)
        {
            synchronized (AlertManager.class)
            {
                if (sInstance == null)
                    sInstance = new AlertManager(mainActivity);
            }
        }
        return sInstance;
    }

    /**
     * Requires an existing instance; clears it so the next getInstance call builds a new one
     * around the activity it is given.
     */
    public static void destroyInstance()
    {
        sInstance.mMainActivity = null;
        sInstance = null;
    }

    @Override
    public void onMessageReceived(Stanza packet)
    {
        // The type is null for an unrecognised stanza, and then none of the paths below run.
        Alert alert = new Alert(packet, getAlertTypeByStanza(packet));
        if (alert.getType() != null)
        {
            // The four checks are independent, so one stanza can take several paths: a KISS alert
            // bumps the conversation counter, raises a notification and goes to the chat, while a
            // VISITOR alert only bumps its counter and notifies.
            if (alert.getType().isCounterUpdate())
            {
                Log.d(TAG, "Updating counters for event : " + alert.getType() + " key : " + alert.getType().getKey());
                updateCounter(alert.getType());
            }
            if (alert.getType().isChatMessage())
            {
                // Only chat types that also appear in the chat bump the per-conversation counter,
                // so CHAT_MESSAGE, whose appearInChat flag is false, only produces a notification.
                if (alert.getType().appearInChat())
                {
                    Log.d(TAG, "Updating message counter for event : " + alert.getType() + " key : " + alert.getType().getKey());
                    updateMessageCounters(packet);
                }
            }
            if (alert.getType().isNotification())
            {
                Log.d(TAG, "Sending notification for event : " + alert.getType() + " key : " + alert.getType().getKey());
                sendNotificationFromStanza(packet, alert);
            }
            if (alert.getType().appearInChat())
            {
                Log.d(TAG, "Sending stanza to chat : " + alert.getType() + " key : " + alert.getType().getKey());
                sendStanzaToChat(packet, alert);
            }
        }
    }

    /**
     * Push path that does not use the instance: it resolves the type from the payload and the
     * sender from its "item" object, then passes both and the callback to PushManager.
     */
    public static void onPushReceived(@NonNull Context context, int pushId, @NonNull EZJson json, @Nullable PushManager.PushHandledCallback callback)
    {
        // Set when the type is unknown, "item" is missing or no user can be built from it; the
        // callback then gets onPushFailed once.
        boolean errorTriggered = false;
        Alert alert = new Alert(pushId, getAlertTypeFromJson(json));
        if (alert.getType() != null)
        {
            Log.d(TAG, "Sending push notification for event : " + alert.getType() + " key : " + alert.getType().getKey());
            EZJson item = json.getEZJson("item");
            if (item != null)
            {
                User user = User.createUserFromAlert(context, item);
                if (user != null)
                    PushManager.getInstance().sendPushFromAlert(context, pushId, alert, user, callback);
                else
                    errorTriggered = true;
            }
            else
                errorTriggered = true;
        }
        else
            errorTriggered = true;

        if (errorTriggered && callback != null)
            callback.onPushFailed();
    }

    @Override
    public void onMessageSent(boolean success, Stanza packet)
    {
    }

    private void updateMessageCounters(Stanza packet)
    {
        // Counts the message against its conversation, keyed by the sender's id; a missing or zero
        // sender id is skipped.
        Long userId = Jabber.getFromUserId(packet);
        if (mMainActivity != null && mMainActivity.getCountersManager() != null && userId != null && userId != 0)
        {
            String counterType = CountersManager.getConversationPath(userId);
            mMainActivity.getCountersManager().incrementCounterFromJabber(counterType);
        }
    }

    private void updateCounter(AlertType alertType)
    {
        // The alert type's key doubles as the counter name, for example "visit" for VISITOR.
        if (mMainActivity != null && mMainActivity.getCountersManager() != null)
            mMainActivity.getCountersManager().incrementCounterFromJabber(alertType.getKey());
    }

    public void sendNotificationFromStanza(Stanza packet, final Alert alert)
    {
        // Notifications are built only while a user with a non-zero id is connected.
        if (ConnectedUser.getInstance(mMainActivity) != null && ConnectedUser.getInstance(mMainActivity).getUserId() != 0)
        {
            Long userId = Jabber.getFromUserId(packet);
            if (userId == null)
            {
                Log.w(TAG, "No from userId in stanza : " + packet);
                return;
            }
            User user = UserManager.getInstance().getCachedUser(userId);

            // Prefer the user data embedded in the stanza extension over the cached user
            JSONObject extensionJson = Jabber.getJsonFromExtension(packet);
            if (extensionJson != null)
            {
                EZJson json = EZJson.createFromString(extensionJson instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject) extensionJson) : extensionJson.toString());
                if (json != null)
                {
                    EZJson item = json.getEZJson("item");
                    // If this yields null, the cached user is discarded as well, which sends the
                    // flow to the UserMini request below.
                    if (item != null)
                        user = User.createUserFromAlert(mMainActivity, item);
                }
            }
            if (user != null)
                NotifManager.getInstance().addNotification(mMainActivity, alert, user, mMainActivity);
            else
            {
                // No user is known, so a minimal profile is fetched by id and the notification is
                // raised asynchronously on success; a failed call produces no notification and no
                // log.
                EasyMap params = new EasyMap();
                params.put("id", userId);
                WebServices.getInstance().callService(mMainActivity, Route.RouteEnum.UserMini, params,
                        new WebServices.WebServicesCallbacks()
                        {
                            @Override
                            public void onWebResult(Context context, WebServices.ServiceResultCode result, Route.RouteEnum route, CallerExtras extras, EZJson resultJSon)
                            {
                                if (result.isSuccess() && resultJSon.isValid())
                                {
                                    User user = User.createUserFromAlert(mMainActivity, resultJSon);
                                    NotifManager.getInstance().addNotification(mMainActivity, alert, user, mMainActivity);
                                }
                            }
                        });
            }
        }
        else
            Log.d(TAG, "Skipping notification, no user connected : " + packet);
    }

    private void sendStanzaToChat(Stanza stanza, Alert alert)
    {
        // The stanza is delivered only when the chat screen is on top and talking to the sender;
        // otherwise it is just logged.
        if (isChatVisible())
        {
            Long userId = Jabber.getFromUserId(stanza);
            if (userId == null)
            {
                Log.w(TAG, "No from userId in stanza : " + stanza);
                return;
            }
            if (isInChatWith(userId))
            {
                // The casts assume every chat-bound stanza is a Message. Text messages and chat
                // states have their own handlers, and every other chat-visible type, such as KISS,
                // goes to onEventReceived.
                if (alert.getType() == AlertType.NormalAlertType.TEXT_CHAT_MESSAGE)
                    mChatFragment.onChatMessageReceived((Message) stanza, alert);
                else if (alert.getType() == AlertType.NormalAlertType.CHAT_STATE)
                    mChatFragment.onChatStateReceived((Message) stanza);
                else
                    mChatFragment.onEventReceived((Message) stanza, alert);
            }
            else
                Log.d(TAG, "Skipping stanza sending to chat, not in chat with user, userId : " + userId);
        }
        else
            Log.d(TAG, "Skipping stanza sending to chat, chat not visible for message : " + stanza);
    }

    /**
     * Notification blocking is switched on here and only switched off again by unRegisterChat.
     */
    public void registerChat(ChatFragment chatFragment)
    {
        mChatFragment = chatFragment;
        NotifManager.getInstance().blockNotifications(true);
    }

    public void unRegisterChat()
    {
        mChatFragment = null;
        NotifManager.getInstance().blockNotifications(false);
    }

    private boolean isChatVisible()
    {
        return mMainActivity != null && mChatFragment != null && mMainActivity.getCurrentFragment() == mChatFragment;
    }

    /**
     * Repeats the visibility test, so the result holds even when it is called without
     * isChatVisible.
     */
    private boolean isInChatWith(long userId)
    {
        return mMainActivity != null && mChatFragment != null && mMainActivity.getCurrentFragment() == mChatFragment && mChatFragment.getRemoteChatterId() == userId;
    }

    /**
     * Checks headline, then chat state, then chat message, so the first match decides. It yields
     * null for anything else, for a headline without extension JSON, and for a chat message whose
     * key differs from the current chat key.
     */
    static AlertType getAlertTypeByStanza(Stanza packet)
    {
        if (Jabber.isHeadline(packet))
        {
            JSONObject json = Jabber.getJsonFromExtension(packet);
            if (json != null)
            {
                return getAlertTypeFromJson(json);
            }
        }
        else if (Jabber.isChatState(packet))
        {
            return AlertType.NormalAlertType.CHAT_STATE;
        }
        else if (Jabber.isChatMessage(packet))
        {
            JSONObject json = Jabber.getJsonFromExtension(packet);
            String chatKey = null;
            if (json != null)
            {
                chatKey = EZJson.getString(json, "key");
                // A chat message is accepted only when its "key" equals the session chat key held
                // by Jabber; a missing key also fails and is logged below.
                if (chatKey != null && chatKey.equals(Jabber.getInstance().getChatKey()))
                    return AlertType.NormalAlertType.TEXT_CHAT_MESSAGE;
            }
            Log.w(TAG, "Wrong chatkey : " + chatKey + " for stanza : " + packet);
        }

        return null;
    }

    /**
     * Only a "new" event addressed "to" this user yields a type; "remove" events give null. A
     * missing or unknown direction defaults to SEND and is rejected too. For example, eventType
     * "new", direction "to", type "kiss" gives KISS, while direction "from" gives null without a
     * log.
     */
    public static AlertType getAlertTypeFromJson(JSONObject json)
    {
        if (json != null)
        {
            String eventType = EZJson.getString(json, "eventType");
            AlertEventType event = AlertEventType.getType(eventType);
            String direction = EZJson.getString(json, "direction");
            AlertDirection directionType = AlertDirection.getDirection(direction, AlertDirection.SEND);
            if (event != null)
            {
                if (directionType == AlertDirection.RECEIVE)
                {
                    if (event == AlertEventType.NEW)
                    {
                        String type = EZJson.getString(json, "type");
                        AlertType alert = getAlertTypeByKey(type);
                        if (alert != null)
                            return alert;
                        else
                            Log.w(TAG, "Unknown type : " + type + " for json : " + json);
                    }
                }
            }
            else
                Log.w(TAG, "Unknown eventType : " + eventType + " for json : " + json);
        }
        return null;
    }

    /**
     * Built-in types are tried first, then PSC types, so a key known to both resolves to the
     * NormalAlertType; the result is null if neither knows it.
     */
    public static AlertType getAlertTypeByKey(String key)
    {
        AlertType alert = AlertType.NormalAlertType.getType(key);
        if (alert == null)
        {
            PSC.Type psc = PSC.Type.getType(key);
            if (psc != null)
                alert = psc;
        }
        return alert;
    }

    public interface AlertHandledCallback
    {
        void onAlertHandled(boolean success);
    }
}
