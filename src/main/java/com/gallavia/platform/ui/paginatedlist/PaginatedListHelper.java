package com.gallavia.platform.ui.paginatedlist;

import android.content.Context;
import android.support.annotation.NonNull;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Helper to use a paginated list made for a recyclerview
 */
public class PaginatedListHelper implements WebServices.WebServicesCallbacks{

    private static final String TAG = "PaginatedList";
    private static final String FIELD_ITEMS = "items";
    private static final String FIELD_PAGES_CURRENT = "currentPage";
    private static final String FIELD_PAGE_MAX = "pages";
    private static final String FIELD_EMPTY_MESSAGE = "emptyMessage";
    private State mState = State.Idle;
    /**
     * List of data
     */
    ArrayList<PaginatedListItem> mItems;
    /**
     * current page
     */
    private int mPageCurrent = 0;
    /**
     * maximum page
     */
    private int mPageMax = 1;
    Context mContext;
    PaginatedListHelperListener mListener;
    PaginatedListItemLoading mLoadingItem;
    PaginatedListItemError mErrorItem;

    String mMessage = null;

    public State getState(){
        return mState;
    }
    @NonNull
    public PaginatedListItemLoading getLoadingItem() {
        // One shared instance, so contains and remove on mItems find the same item that was added.
        if(mLoadingItem==null){
            mLoadingItem = new PaginatedListItemLoading();
        }
        return mLoadingItem;
    }

    public PaginatedListItemError getErrorItem(){
        // Shared like the loading item; its message is updated in place on each failure.
        if(mErrorItem==null){
            mErrorItem = new PaginatedListItemError();
        }
        return mErrorItem;
    }

    /**
     * Replaced on every request; only a result carrying this exact instance is handled.
     */
    PaginatedHelperCallerExtras mLastCallerExtra;

    /**
     * Paginated list status
     */
    private enum State {
        /**
         * Reloading list from page 1
         */
        Reloading,
        /**
         * Loading a next result page
         */
        Loading,
        /**
         * Idle
         */
        Idle,
        /**
         * Error loading or relaoding
         */
        Error,

        /**
         * No data found
         */
        NoResult
    }


    /**
     * Change the paginated list status
     *
     * @param newState new state in which list will become
     */
    private void changeState(State newState) {
        // Structural changes are recorded in these flags and notified to the listener after the
        // switch.
        boolean added = false;
        boolean removed = false;
        int removedPosition = mItems.indexOf(getLoadingItem());

        switch (newState) {
            case Idle:
                // Drop loading footer
                removed = mItems.remove(getLoadingItem());
                mListener.hideReload();
                mListener.hideNoResult();
                if (mState == State.Error) {
                    mListener.hideError();
                    removedPosition = mItems.indexOf(getErrorItem());
                    removed = mItems.remove(getErrorItem());
                }
                mState = newState;
                Log.d(TAG, "Changed state to " + newState);
                break;
            // Accepted only from Idle with pages left; the contains check keeps a single loading
            // item at the end.
            case Loading:
                // We should load only if we are idle and next page is smaller than max page
                if (mState == State.Idle && mPageCurrent < mPageMax) {
                    // Display footer as loading
                    if(!mItems.contains(getLoadingItem())) {
                        added = mItems.add(getLoadingItem());
                    }
                    mState = newState;
                    loadNextPage();
                    Log.d(TAG, "Changed state to " + newState);
                }
                break;
            case Reloading:
                removed = mItems.remove(getLoadingItem());
                mListener.hideNoResult();
                mListener.showReload();
                if (mState == State.Error) {
                    mListener.hideError();
                    // Remove error from list
                    if(mItems.remove(getErrorItem())){
                        mListener.onItemsRemoved(mItems.size(), 1);
                    }
                }
                // 0 normally, so the first request is page 1 with no param; Search starts at -1,
                // so its first request sends page=0.
                mPageCurrent = getStartPage();
                mState = newState;
                loadNextPage();
                Log.d(TAG, "Changed state to " + newState);
                break;
            case Error:
                removed = mItems.remove(getLoadingItem());
                mListener.hideNoResult();
                mListener.hideReload();

                // A failed next page keeps the items and appends the error item; any other failure
                // empties the list and shows the full error.
                if(mState == State.Loading){
                    // Add error item to list
                    added = mItems.add(getErrorItem());
                    mListener.hideError();
                }
                // Handle state error
                else{
                    int itemsCount = mItems.size();
                    mItems.clear();
                    mListener.onItemsRemoved(0, itemsCount);
                    mListener.showError(mMessage);
                }

                mState = newState;
                Log.d(TAG, "Changed state to " + newState);
                break;
            case NoResult:
                removed = mItems.remove(getLoadingItem());
                mListener.hideReload();
                mListener.hideError();
                mListener.showNoResult(mMessage);
                mState = newState;
                Log.d(TAG, "Changed state to " + newState);
                break;
        }
        // In the Error case both flags can be set: the loading item removed, then the error item
        // appended.
        if(removed){
            // Position the loading or error item had before it was removed
            int position = removedPosition;
            mListener.onItemsRemoved(position, 1);
        }
        if(added){
            int position = mItems.size()-1;
            // Always notify position, size 1 because it's a loading or error ...
            mListener.onItemsInserted(position, 1);
        }
    }


    /**
     * Constructor
     *
     * @param context cannot be null
     * @param items   cannot be null
     * @param listener
     */
    public PaginatedListHelper(Context context, ArrayList<PaginatedListItem> items, PaginatedListHelperListener listener) {
        // The list is shared, not copied: the helper edits the caller's list, which the adapter
        // must display.
        mContext = context;
        mItems = items;
        mListener = listener;
    }


    @Override
    public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
        // Results for any earlier request, including one superseded by a reload, are only logged.
        if (mLastCallerExtra == callerExtras) {
            // Success
            if (resultCode.isSuccess() && resultJSon.serverSuccess()) {

                // If reloading, empty the list
                if (mState == State.Reloading) {
                    // Old items stay until the reload answer arrives, then are removed in one
                    // notification.
                    int itemsCountBefore = mItems.size();
                    mItems.clear();
                    mListener.onItemsRemoved(0, itemsCountBefore);
                }

                // Parse json result and add the parsed user to the list
                JSONArray resultsJsonArray = EZJson.getJSONArray(resultJSon, FIELD_ITEMS);
                // A missing or empty items array means no result; the server's emptyMessage is
                // shown, or common_no_result if absent.
                if(resultsJsonArray!=null && resultsJsonArray.length() > 0) {
                    int itemsCountBefore = mItems.size();
                    // parsePage must append to this same list; the inserted range is measured by
                    // its size change.
                    mListener.parsePage(context, resultsJsonArray);
                    // All items added
                    int newItemCount = mItems.size() - itemsCountBefore;
                    mListener.onItemsInserted(itemsCountBefore, newItemCount);
                    // Change state to idle to notify loading is finished
                    changeState(State.Idle);
                }
                else{
                    mMessage = resultJSon.getString(FIELD_EMPTY_MESSAGE);
                    if(mMessage ==null) {
                        mMessage = mContext.getString(R.string.common_no_result);
                    }
                    changeState(State.NoResult);
                }
                // Read after the state change; the server's values replace the local page counter.
                Integer pageMax = resultJSon.getIntOrNull(FIELD_PAGE_MAX);
                Integer pageCurrent = resultJSon.getIntOrNull(FIELD_PAGES_CURRENT);
                if(pageMax != null) mPageMax = pageMax;
                if(pageCurrent != null) mPageCurrent = pageCurrent;
            } else {

                // Kept for the error item and for restore().
                mMessage =  resultJSon.getMessage(context, true);
                getErrorItem().setMessage(mMessage);
                changeState(State.Error);
            }
        }
        else{
            Log.d(TAG, "Ignored request for Route "+route+" because caller extra does not match last called");
        }
    }

    /**
     * Load next page if available
     */
    private void loadNextPage() {
        if (mPageCurrent < mPageMax) {
            mPageCurrent++;
            EasyMap params = new EasyMap();

            mListener.addAdditionalParams(params);

            // Search sends the page on every request, even page 0; other routes omit it for page
            // 1.
            if(mListener.getRoute().getRouteEnum() == Route.RouteEnum.Search){
                params.put("page", mPageCurrent);
            }
            // Don't add any param to first page
            else if(mPageCurrent > 1)
                params.put("page", mPageCurrent);

            mLastCallerExtra = new PaginatedHelperCallerExtras();
            WebServices ws = WebServices.getInstance();
            Log.d(TAG, "Loading page " + mPageCurrent);
            ws.callService(mContext, mListener.getRoute(), params, mLastCallerExtra, this);
        }
    }

    public void reload() {
        changeState(State.Reloading);
    }

    public void requestNextPage(){
        changeState(State.Loading);
    }

    public void init(){
        reload();
    }

    /**
     * Re-shows overlays after the listener's views are recreated; Idle and Loading need nothing
     * since their items live in the list.
     */
    public void restore(){
        Log.d(TAG, "Restoring state "+mState);
        if(mState == State.Reloading){
            mListener.showReload();
        }
        else if(mState == State.Error){
            mListener.showError(mMessage);
        }
        else if(mState == State.NoResult){
            mListener.showNoResult(mMessage);
        }
    }

    private int getStartPage(){
        int res = 0;
        // Without a listener the start page is 0.
        if(mListener!=null){
            switch (mListener.getRoute().getRouteEnum()){
                case Search:
                    res = -1;
                    break;
            }
        }
        return res;
    }

    private class PaginatedHelperCallerExtras extends CallerExtras {

    }

    public interface PaginatedListHelperListener{

        /**
         * @return route called by this pagionated list
         */
        Route getRoute();

        /**
         * Hide reload loader or swipero refresh layout
         */
        void hideReload();
        void hideError();
        void hideNoResult();
        void showReload();
        void showError(String message);
        void showNoResult(String message);

        void onItemsInserted(int position, int count);
        void onItemsRemoved(int position, int count);
        void onDataSetChanged();
        /**
         * called before each page request to add additional params
         */
        EasyMap addAdditionalParams(EasyMap params);

        /**
         * Called when load new page. we shoud extract json flter items, extract items and build the correct subclass of paginated list item supported
         * @param items
         */
        void parsePage(Context activity, JSONArray items);


    }



}
