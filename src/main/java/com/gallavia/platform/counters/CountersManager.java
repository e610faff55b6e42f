package com.gallavia.platform.counters;

import android.content.Context;
import android.support.annotation.Nullable;

import com.gallavia.platform.Log;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.User;
import com.gallavia.platform.chat.ChatEntry;
import com.gallavia.platform.chat.ChatEntryEvent;
import com.gallavia.platform.chat.ChatEntryMessage;
import com.gallavia.platform.chat.ChatMenuItemUser;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;
import com.gallavia.webservices.alert.Alert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the badge counters of the main screen (shortcut bar, menu, chat drawer, account screens).
 * <p/>
 * Counters are stored by path. A path is a name ("visit", "conquest", "messages", ...) or names joined
 * with '/': the value read for a path is its own value plus the values of every path below it. So
 * "messages" is the sum of the conversations "messages/&lt;userId&gt;", and "menu" (the menu tab) is the sum
 * of what the menu shows with a badge: the account row ("menu/account"), itself the sum of the
 * invalid e-mail counter ("menu/account/invalidEmail").
 * <p/>
 * Initial values come from the Counters route, where nested objects give nested paths, e.g.
 * {"visit":2,"conquest":1,"messages":{"1234":3},"menu":{"account":{"invalidEmail":1}}}.
 * Each Jabber alert adds 1 (incrementCounterFromJabber); reading an item tells the server and
 * removes 1 (setItemRead). Listeners are told of every change, on the calling thread.
 */
public class CountersManager
{
    private static final String TAG = "CountersManager";

    private static final String PATH_SEPARATOR = "/";
    private static final String PATH_MENU = "menu";
    private static final String PATH_MY_ACCOUNT = PATH_MENU + PATH_SEPARATOR + "account";
    private static final String PATH_INVALID_EMAIL = PATH_MY_ACCOUNT + PATH_SEPARATOR + "invalidEmail";
    private static final String PATH_MESSAGES = "messages";

    // SetViewed params
    private static final String PARAM_LIST_TYPE = "listType";
    private static final String PARAM_USER_ID = "userId";
    // SetMessageRead params
    private static final String PARAM_MESSAGE_ID = "messageId";
    private static final String PARAM_JABBER_MESSAGE_ID = "jabberMessageId";
    // SetEventRead params (added to ChatEntryEvent.createReadParams)
    private static final String PARAM_EVENT_ID = "eventId";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_DIRECTION = "direction";
    private static final String DIRECTION_TO = "to";

    /**
     * Listener of the counter changes
     */
    public interface CountersListener
    {
        /**
         * Called after any counter change, on the thread which made the change.
         *
         * @param manager the manager holding the new values
         */
        void onCountersChanged(CountersManager manager);
    }

    /**
     * Kind of readable item, telling which route is used to tell the server it has been read.
     */
    public enum ReadableType
    {
        LIST_ITEM,
        CHAT_MESSAGE
    }

    /**
     * Item which can be marked as read with setItemRead.
     */
    public interface ReadableItem
    {
        ReadableType getReadableType();

        /**
         * @return true if the server must be told that this item has been read
         */
        boolean mustSendIsRead();
    }

    /**
     * Item of a list (visitors, fans, notifications, ...): its counter is the list name.
     */
    public interface ReadableListItem extends ReadableItem
    {
        String getListName();

        long getUserId();
    }

    /**
     * Entry of a conversation: its counter is the conversation path of the user in chat with.
     */
    public interface ReadableChatItem extends ReadableItem
    {
        @Nullable
        Alert getAlert();
    }

    /**
     * Own value of each path (the values of the paths below it are not included).
     */
    private final HashMap<String, Integer> mCounters = new HashMap<>();

    private final ArrayList<CountersListener> mListeners = new ArrayList<>();

    private MainActivity mActivity;

    private CountersManager(MainActivity activity)
    {
        mActivity = activity;
    }

    /**
     * Create a manager and load the counters from the server.
     *
     * @param activity main activity, used as context for the web services
     * @return the new manager
     */
    public static CountersManager createManager(MainActivity activity)
    {
        CountersManager manager = new CountersManager(activity);
        manager.loadCountersFromWebService();
        return manager;
    }

    /**
     * Release the manager: listeners and values are dropped and pending answers are ignored.
     */
    public void deleteManager()
    {
        synchronized (mListeners)
        {
            mListeners.clear();
        }
        synchronized (mCounters)
        {
            mCounters.clear();
        }
        mActivity = null;
    }

    /*
     * Paths
     */

    /**
     * @return path of the account counter shown on the menu's account row
     */
    public static String getMyAccountPath()
    {
        return PATH_MY_ACCOUNT;
    }

    /**
     * @return path of the invalid e-mail counter (0 when the e-mail is validated, 1 otherwise)
     */
    public static String getInvalidEmailPath()
    {
        return PATH_INVALID_EMAIL;
    }

    /**
     * @param userId id of the user in chat with
     * @return path of the unread counter of the conversation with this user
     */
    public static String getConversationPath(long userId)
    {
        return PATH_MESSAGES + PATH_SEPARATOR + userId;
    }

    /*
     * Listeners
     */

    public void registerListener(CountersListener listener)
    {
        synchronized (mListeners)
        {
            if (listener != null && !mListeners.contains(listener))
            {
                mListeners.add(listener);
            }
        }
    }

    public void unregisterListener(CountersListener listener)
    {
        synchronized (mListeners)
        {
            mListeners.remove(listener);
        }
    }

    private void notifyListeners()
    {
        ArrayList<CountersListener> listeners;
        synchronized (mListeners)
        {
            listeners = new ArrayList<>(mListeners);
        }
        for (CountersListener listener : listeners)
        {
            listener.onCountersChanged(this);
        }
    }

    /*
     * Values
     */

    /**
     * @param path counter path
     * @return the value of the path plus the values of the paths below it, 0 when unknown
     */
    public int getCounterValue(String path)
    {
        int value = 0;
        if (path != null)
        {
            String childPrefix = path + PATH_SEPARATOR;
            synchronized (mCounters)
            {
                for (Map.Entry<String, Integer> entry : mCounters.entrySet())
                {
                    String key = entry.getKey();
                    if (key.equals(path) || key.startsWith(childPrefix))
                    {
                        value += entry.getValue();
                    }
                }
            }
        }
        return value;
    }

    /**
     * Set the own value of a path (negative values are stored as 0) and notify the listeners.
     */
    public void setCounterValue(String path, int value)
    {
        if (path != null)
        {
            putValue(path, value);
            notifyListeners();
        }
    }

    /**
     * Add 1 to a path because of an alert received from Jabber, and notify the listeners.
     *
     * @param path alert type key or conversation path
     */
    public void incrementCounterFromJabber(String path)
    {
        if (path != null)
        {
            synchronized (mCounters)
            {
                putValue(path, getOwnValue(path) + 1);
            }
            notifyListeners();
        }
    }

    /**
     * Set the conversation counters from the unread counts of the message list.
     *
     * @param items conversations loaded from the message list route
     */
    public void updateConversationCountersFromWebService(ArrayList<ChatMenuItemUser> items)
    {
        if (items != null && !items.isEmpty())
        {
            for (ChatMenuItemUser item : items)
            {
                User user = item.getUser();
                long userId = (user != null) ? user.getUserId() : item.getId();
                if (userId > 0)
                {
                    putValue(getConversationPath(userId), (int) item.getCountUnread());
                }
            }
            notifyListeners();
        }
    }

    private int getOwnValue(String path)
    {
        synchronized (mCounters)
        {
            Integer value = mCounters.get(path);
            return (value != null) ? value : 0;
        }
    }

    private void putValue(String path, int value)
    {
        synchronized (mCounters)
        {
            mCounters.put(path, Math.max(0, value));
        }
    }

    /**
     * Remove 1 from the own value of a path, never below 0.
     */
    private void decrementCounter(String path)
    {
        synchronized (mCounters)
        {
            putValue(path, getOwnValue(path) - 1);
        }
    }

    /*
     * Read items
     */

    /**
     * Mark an item as read: the server is told when item.mustSendIsRead() (SetViewed for list items,
     * SetMessageRead for chat messages, SetEventRead for chat events), then its counter loses 1 and the
     * listeners are notified.
     *
     * @param item a list item (ReadableListItem) or a conversation entry (ReadableChatItem)
     */
    public void setItemRead(ReadableItem item)
    {
        if (item != null)
        {
            boolean changed = false;
            if (item.getReadableType() == ReadableType.LIST_ITEM && item instanceof ReadableListItem)
            {
                changed = setListItemRead((ReadableListItem) item);
            }
            else if (item.getReadableType() == ReadableType.CHAT_MESSAGE && item instanceof ReadableChatItem)
            {
                changed = setChatItemRead((ReadableChatItem) item);
            }
            else
            {
                Log.w(TAG, "Unknown readable item : " + item);
            }

            if (changed)
            {
                notifyListeners();
            }
        }
    }

    /**
     * @return true if a counter has changed
     */
    private boolean setListItemRead(ReadableListItem item)
    {
        String listName = item.getListName();

        if (item.mustSendIsRead() && listName != null)
        {
            EasyMap params = new EasyMap();
            params.put(PARAM_LIST_TYPE, listName);
            params.put(PARAM_USER_ID, item.getUserId());
            sendIsRead(Route.RouteEnum.SetViewed, params);
        }

        if (listName != null)
        {
            decrementCounter(listName);
            return true;
        }
        return false;
    }

    /**
     * @return true if a counter has changed
     */
    private boolean setChatItemRead(ReadableChatItem item)
    {
        if (!(item instanceof ChatEntry))
        {
            Log.w(TAG, "Unknown chat item : " + item);
            return false;
        }

        ChatEntry entry = (ChatEntry) item;
        long userId = entry.getUserInChatWithId();

        if (item.mustSendIsRead())
        {
            if (entry instanceof ChatEntryMessage)
            {
                ChatEntryMessage message = (ChatEntryMessage) entry;
                EasyMap params = new EasyMap();
                params.put(PARAM_MESSAGE_ID, message.getId());
                params.put(PARAM_JABBER_MESSAGE_ID, message.getJabberMessageId());
                params.put(PARAM_USER_ID, userId);
                sendIsRead(Route.RouteEnum.SetMessageRead, params);
            }
            else if (entry instanceof ChatEntryEvent)
            {
                sendIsRead(Route.RouteEnum.SetEventRead, createEventReadParams((ChatEntryEvent) entry));
            }
        }

        // Messages mark themselves read when their view is filled (with the unread style first);
        // events do not, so they are marked here to be reported only once.
        if (entry instanceof ChatEntryEvent)
        {
            entry.notifyRead();
        }

        // Only received entries are counted in the conversation counters
        if (entry.isReceiveDirection() && userId > 0)
        {
            decrementCounter(getConversationPath(userId));
            return true;
        }
        return false;
    }

    /**
     * Params of SetEventRead: those of ChatEntryEvent.createReadParams, plus the alert id when the
     * event came from an alert.
     */
    private EasyMap createEventReadParams(ChatEntryEvent event)
    {
        EasyMap params = new EasyMap();
        Alert alert = event.getAlert();

        if (event.getEventType() != null)
        {
            event.createReadParams(params);
        }
        else if (alert != null && alert.getType() != null)
        {
            // Events built from an alert may have no event type of their own (PSC events):
            // the alert type is the same key.
            params.put(PARAM_TYPE, alert.getType().getKey());
            params.put(PARAM_USER_ID, "" + event.getUserInChatWithId());
            params.put(PARAM_DIRECTION, DIRECTION_TO);
        }

        if (alert != null && alert.getId() != null)
        {
            params.put(PARAM_EVENT_ID, alert.getId());
        }
        return params;
    }

    private void sendIsRead(final Route.RouteEnum route, EasyMap params)
    {
        Log.d(TAG, "Sending is read : " + route + " " + params);
        WebServices.getInstance().callService(mActivity, route, params, new WebServices.WebServicesCallbacks()
        {
            @Override
            public void onWebResult(Context context, WebServices.ServiceResultCode result, Route.RouteEnum routeId, CallerExtras extras, EZJson resultJSon)
            {
                if (!result.isSuccess() || !resultJSon.serverSuccess())
                {
                    Log.w(TAG, "Is read not accepted by the server : " + route + " " + resultJSon);
                }
            }
        });
    }

    /*
     * Counters route
     */

    private void loadCountersFromWebService()
    {
        WebServices.getInstance().callService(mActivity, Route.RouteEnum.Counters, null, new WebServices.WebServicesCallbacks()
        {
            @Override
            public void onWebResult(Context context, WebServices.ServiceResultCode result, Route.RouteEnum routeId, CallerExtras extras, EZJson resultJSon)
            {
                // Answers arriving after deleteManager are ignored
                if (mActivity == null)
                {
                    return;
                }

                if (result.isSuccess() && resultJSon.isValid())
                {
                    synchronized (mCounters)
                    {
                        readCounters(resultJSon, null);
                    }
                    notifyListeners();
                }
                else
                {
                    Log.w(TAG, "Counters not loaded : " + resultJSon);
                }
            }
        });
    }

    /**
     * Store every number of the JSON object under its path; nested objects give nested paths.
     * Other values (booleans, strings, arrays) are ignored.
     */
    private void readCounters(JSONObject json, @Nullable String parentPath)
    {
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            String path = (parentPath != null) ? parentPath + PATH_SEPARATOR + key : key;
            Object value = EZJson.get(json, key);
            if (value instanceof JSONObject)
            {
                readCounters((JSONObject) value, path);
            }
            else if (value instanceof Number)
            {
                putValue(path, ((Number) value).intValue());
            }
        }
    }
}
