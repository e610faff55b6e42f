package com.gallavia.platform.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.counters.CountersManager;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The conversation list shown in the chat screen's left drawer.
 * <p>
 * Rows (see ChatMenuAdapter): the filter tabs first, then one row per conversation, then a loader
 * row while more pages remain, or a message row when the list is empty or a page failed. The
 * filters depend on the connected user's gender, and each one has its own route and parameters
 * (ChatMenuItemFilters.FilterType). Pages follow the usual list answer: "items", "pages" and
 * "currentPage"; page 1 is requested without a page parameter.
 */
public class ChatMenuListView extends ListView implements ChatMenuAdapter.OnListItemClickListener,
        AbsListView.OnScrollListener {

    private static final String TAG = "ChatMenuListView";
    private static final String FIELD_ITEMS = "items";
    private static final String FIELD_PAGES_CURRENT = "currentPage";
    private static final String FIELD_PAGE_MAX = "pages";
    private static final String FIELD_EMPTY_MESSAGE = "emptyMessage";

    /**
     * Rows shown by the adapter; the adapter reads this same list.
     */
    private ArrayList<ChatMenuItem> mItems = new ArrayList<>();
    private ChatMenuAdapter mAdapter;
    private ChatMenuItemFilters.FilterType mFilter;

    /**
     * One instance each, so remove and contains always find the row that was added.
     */
    private ChatMenuItemFilters mFiltersItem = new ChatMenuItemFilters();
    private ChatMenuItem mLoaderItem = new ChatMenuItem(ChatMenuItem.ItemType.LOADER);
    private ChatMenuItemMessage mMessageItem;

    /**
     * Last page received (0 before the first answer) and last page the server announced.
     */
    private int mPageCurrent = 0;
    private int mPageMax = 1;

    /**
     * Conversation open in the chat screen; null when none is selected.
     */
    private User mCurrentUser;

    private ChatMenuListViewListener mListener;

    /**
     * Identity token of the request in flight, null when none is. A reload replaces it, so the
     * answer of a superseded request is dropped.
     */
    private LastCallCheck mLastCall;

    private class LastCallCheck extends CallerExtras {
    }

    public ChatMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setListener(ChatMenuListViewListener listener) {
        mListener = listener;
    }

    /**
     * Builds the filters for the connected user's gender (women: W_OTHER, W_FAVORITES; men and
     * couples: M_FANS, M_FAVORITES, M_ALL) and loads the first page of the first filter, which is
     * the one the adapter selects first.
     */
    public void loadContent() {
        ArrayList<ChatMenuItemFilters.FilterType> filters = new ArrayList<>();
        ConnectedUser connectedUser = ConnectedUser.getInstance(getContext());
        if (connectedUser != null && connectedUser.isFemale()) {
            filters.add(ChatMenuItemFilters.FilterType.W_OTHER);
            filters.add(ChatMenuItemFilters.FilterType.W_FAVORITES);
        } else {
            filters.add(ChatMenuItemFilters.FilterType.M_FANS);
            filters.add(ChatMenuItemFilters.FilterType.M_FAVORITES);
            filters.add(ChatMenuItemFilters.FilterType.M_ALL);
        }
        mFilter = filters.get(0);

        mAdapter = new ChatMenuAdapter(getContext(), mItems, filters, this);
        mAdapter.updateCurrentUser(mCurrentUser);
        setAdapter(mAdapter);

        reload();
    }

    /**
     * Marks the open conversation. A user not in the list yet gets a row at the top, so a new
     * conversation shows in the drawer too.
     *
     * @param user the user of the open conversation, or null when none is open
     */
    public void updateUser(User user) {
        mCurrentUser = user;
        if (mAdapter != null) {
            mAdapter.updateCurrentUser(user);
            addCurrentUserIfMissing();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws the row of this user, whose online dot may have changed.
     */
    public void updateOnlineStatus(User user) {
        if (user != null && findUserItem(user.getUserId()) != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the conversation with this user (deleted conversation or blocked user).
     */
    public void removeUser(User user) {
        if (user != null) {
            // The chat screen closes a removed conversation, so it must not come back as the open
            // one when the next page arrives.
            if (mCurrentUser != null && mCurrentUser.getUserId() == user.getUserId()) {
                mCurrentUser = null;
                if (mAdapter != null) {
                    mAdapter.updateCurrentUser(null);
                }
            }
            ChatMenuItemUser item = findUserItem(user.getUserId());
            if (item != null) {
                mItems.remove(item);
                // The list may now hold no conversation at all.
                if (countUserItems() == 0 && !mItems.contains(mLoaderItem)) {
                    showMessage(getContext().getString(R.string.common_no_result));
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * One message of this user's conversation has been read: its unread counter drops by one.
     */
    public void onMessageRead(User user) {
        if (user != null) {
            ChatMenuItemUser item = findUserItem(user.getUserId());
            if (item != null) {
                item.decreaseUnreadCounter();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Takes the unread counters back from the counters manager, which keeps them once the list has
     * handed them over (see ChatMenuListViewListener.onRequestSendCountersToManager).
     */
    public void onCountersChanged(CountersManager manager) {
        if (manager != null && mAdapter != null) {
            for (ChatMenuItem item : mItems) {
                if (item instanceof ChatMenuItemUser) {
                    ChatMenuItemUser userItem = (ChatMenuItemUser) item;
                    String path = CountersManager.getConversationPath(userItem.getId());
                    userItem.setCountUnread(manager.getCounterValue(path));
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClickOnFilter(ChatMenuItemFilters.FilterType filterType) {
        // A tap on the selected tab reloads it as well.
        mFilter = filterType;
        reload();
    }

    /**
     * The message row shows an error or an empty list: a tap retries the page that failed, or
     * reloads the list.
     */
    @Override
    public void onClickOnMessage(ChatMenuItemMessage chatMenuItem) {
        if (mLastCall == null) {
            if (mPageCurrent > 0 && mPageCurrent < mPageMax) {
                mItems.remove(mMessageItem);
                mItems.add(mLoaderItem);
                mAdapter.notifyDataSetChanged();
                loadPage(mPageCurrent + 1);
            } else {
                reload();
            }
        }
    }

    @Override
    public void onClickOnUser(User user) {
        if (mListener != null) {
            mListener.onClickOnUser(user);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * The next page is asked for when the loader row at the end comes into view.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean loaderVisible = visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
        if (loaderVisible && mLastCall == null && mPageCurrent > 0 && mPageCurrent < mPageMax
                && mItems.contains(mLoaderItem)) {
            loadPage(mPageCurrent + 1);
        }
    }

    /**
     * Empties the list (filter tabs and loader stay) and asks for page 1 of the selected filter.
     */
    private void reload() {
        mPageCurrent = 0;
        mPageMax = 1;
        mItems.clear();
        mItems.add(mFiltersItem);
        mItems.add(mLoaderItem);
        mAdapter.notifyDataSetChanged();
        loadPage(1);
    }

    private void loadPage(int page) {
        EasyMap params = new EasyMap();
        mFilter.addWebServiceParams(params);
        // Page 1 is asked for without the parameter.
        if (page > 1) {
            params.put("page", page);
        }

        Log.d(TAG, "Loading page " + page + " of " + mFilter);
        mLastCall = new LastCallCheck();
        WebServices ws = WebServices.getInstance();
        ws.callService(getContext(), mFilter.getRoute(), params, mLastCall,
                new WebServices.WebServicesCallbacks() {
                    @Override
                    public void onWebResult(Context context, WebServices.ServiceResultCode resultCode,
                                            Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
                        if (callerExtras == mLastCall) {
                            mLastCall = null;
                            onPageReceived(context, resultCode, resultJSon);
                        } else {
                            Log.d(TAG, "Ignored result of " + route + ", a newer request was made");
                        }
                    }
                });
    }

    private void onPageReceived(Context context, WebServices.ServiceResultCode resultCode, EZJson resultJSon) {
        mItems.remove(mLoaderItem);
        mItems.remove(mMessageItem);

        if (resultCode.isSuccess() && resultJSon.serverSuccess()) {
            ArrayList<ChatMenuItemUser> newItems = new ArrayList<>();
            JSONArray array = resultJSon.getJSONArray(FIELD_ITEMS);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    EZJson json = EZJson.getEZJsonInArray(array, i);
                    if (json != null) {
                        ChatMenuItemUser item = new ChatMenuItemUser(context, json);
                        if (item.isValid()) {
                            newItems.add(item);
                            addOrReplaceUserItem(item);
                        }
                    }
                }
            }

            // Without paging fields the page counts as the last one.
            Integer current = resultJSon.getIntOrNull(FIELD_PAGES_CURRENT);
            Integer max = resultJSon.getIntOrNull(FIELD_PAGE_MAX);
            mPageCurrent = current != null ? current : mPageCurrent + 1;
            mPageMax = max != null ? max : mPageCurrent;

            addCurrentUserIfMissing();

            if (countUserItems() == 0) {
                String message = resultJSon.getString(FIELD_EMPTY_MESSAGE);
                if (message == null) {
                    message = context.getString(R.string.common_no_result);
                }
                showMessage(message);
            } else if (mPageCurrent < mPageMax) {
                mItems.add(mLoaderItem);
            }
            mAdapter.notifyDataSetChanged();

            // The unread counters of these conversations are kept by the counters manager.
            if (mListener != null && !newItems.isEmpty()) {
                mListener.onRequestSendCountersToManager(newItems);
            }
        } else {
            // Rows already loaded stay; the message row offers a retry.
            showMessage(resultJSon.getMessage(context, true));
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A row already listed for the same conversation (e.g. the one added for the open conversation)
     * is replaced in place by the server's row.
     */
    private void addOrReplaceUserItem(ChatMenuItemUser item) {
        ChatMenuItemUser existing = findUserItem(item.getId());
        if (existing != null) {
            mItems.set(mItems.indexOf(existing), item);
        } else {
            mItems.add(item);
        }
    }

    /**
     * The open conversation gets a row right under the filter tabs when it is not listed.
     */
    private void addCurrentUserIfMissing() {
        if (mCurrentUser != null && findUserItem(mCurrentUser.getUserId()) == null) {
            mItems.remove(mMessageItem);
            int position = mItems.indexOf(mFiltersItem) + 1;
            mItems.add(position, new ChatMenuItemUser(mCurrentUser));
        }
    }

    private void showMessage(String message) {
        mItems.remove(mMessageItem);
        mMessageItem = new ChatMenuItemMessage(message);
        mItems.add(mMessageItem);
    }

    private ChatMenuItemUser findUserItem(long userId) {
        for (ChatMenuItem item : mItems) {
            if (item instanceof ChatMenuItemUser && ((ChatMenuItemUser) item).getId() == userId) {
                return (ChatMenuItemUser) item;
            }
        }
        return null;
    }

    private int countUserItems() {
        int count = 0;
        for (ChatMenuItem item : mItems) {
            if (item instanceof ChatMenuItemUser) {
                count++;
            }
        }
        return count;
    }

    /**
     * Events of the conversation list for the chat screen.
     */
    public interface ChatMenuListViewListener {
        /**
         * A conversation was chosen in the list.
         */
        void onClickOnUser(User user);

        /**
         * A page of conversations arrived; their unread counters are for the counters manager.
         */
        void onRequestSendCountersToManager(ArrayList<ChatMenuItemUser> items);
    }
}
