package com.gallavia.platform.ui.paginatedlist;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.gallavia.platform.Log;
import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.ui.Colors;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Base fragment for a list loaded page by page from a web service route. The list view must sit
 * inside a SwipeRefreshLayout whose parent ViewGroup holds paginatedlist_error_container;
 * otherwise view creation throws Error.
 */
public abstract class PaginatedListFragment extends MainFragment implements WebServices.WebServicesCallbacks,
                                                                            AbsListView.OnScrollListener,
                                                                            SwipeRefreshLayout.OnRefreshListener{

    /**
     * Created once, on the first load, and reused when the view is recreated.
     */
    Context mContextPageRequests;
    private static final String TAG = "PaginatedList";
    private static final String FIELD_ITEMS = "items";
    private static final String FIELD_PAGES_CURRENT = "currentPage";
    private static final String FIELD_PAGE_MAX = "pages";
    private State mState = State.Idle;
    /**
     * current page
     */
    private int mPageCurrent = 0;
    /**
     * maximum page
     */
    private int mPageMax = 1;


    /**
     * List view, any subclass of AbsListView
     */
    private AbsListView mListView;

    public AbsListView getListView(){
        return mListView;
    }

    /**
     * swipe refresh layout
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * current loading footer view
     */
    private View mFooterView;
    /**
     * error layout container
     */
    private ViewGroup mErrorViewContainer;
    /**
     * current loaded error layout
     */
    private ViewGroup mErrorViewCurrent;
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentScrollState;
    private int currentTotalItemCount;
    /**
     * Set by each new PaginatedListCallerExtras; only a result carrying this exact instance is
     * accepted.
     */
    private PaginatedListCallerExtras mLastCallerExtras;

    public int getCurrentFirstVisibleItem(){
        return currentFirstVisibleItem;
    }

    public int getCurrentVisibleItemCount(){
        return currentVisibleItemCount;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Only before the first load; a recreated view keeps the same context and resumes the
        // current state below.
        if(!super.isLoaded()){
            mContextPageRequests = new ContextWrapper(getActivity());
        }

        // Load footer (used to display loading progress)
        mFooterView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.userlist_footer, mListView, false);

        mListView = (AbsListView) view.findViewById(getListResourceId());

        mListView.setOnScrollListener(this);

        // Verify Parent wrapper
        try {
            // By default the list view is wrapped into a swipe refresh layout
            mSwipeRefreshLayout = (SwipeRefreshLayout) mListView.getParent();
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }
        catch(ClassCastException ex){
            throw new Error("ListView must have an android.support.v4.widget.SwipeRefreshLayout as parent view.");
        }

        try{
            // By default the list view is wrapped into a swipe refresh layout and the swipe refresh layout is wrapped into a view group (rel layout or linear)
            // This layout component displays the error message and the reload button
            ViewGroup parent = (ViewGroup) mSwipeRefreshLayout.getParent();
            // Load error container
            mErrorViewContainer = (ViewGroup) parent.findViewById(R.id.paginatedlist_error_container);
            if(mErrorViewContainer == null){
                throw new Error("SwipeRefreshLayout's parent must include a view group with the id paginatedlist_error_container to display error and reload button");
            }
        }
        catch(ClassCastException ex){
            throw new Error("SwipeRefreshLayout must have a ViewGroup as parent and this wrapper must include a view group with the id paginatedlist_error_container to display error and reload button");
        }

        // The footer is attached before the adapter is set, then dropped again unless a page load
        // is in progress.
        addFooterView(mFooterView);

        mListView.setAdapter(getAdapter());
        // Drop footer visibility if paginated list isn't loading
        if (mState != State.Loading) {
            removeFooterView(mFooterView);
        }

        // Add listener on color and afterwards called colors update method
        Integer color = Colors.getColor(getActivity(), new Colors.ColorsListener(){
            @Override
            public void onColorsLoaded() {
                // Set swipe to refresh colors
                PaginatedListFragment.this.setSwipeRefreshColors(getActivity());
            }

        }, getResources().getString(R.string.color_default));

        // A color already available is applied now; otherwise the listener applies it once colors
        // are loaded.
        if (color != null) {
            // Set swipe to refresh colors
            setSwipeRefreshColors(getActivity());
        }

        // The first load starts from page 1; a recreated view only re-shows the spinner or footer
        // of a request still running.
        if(!super.isLoaded()) {
            changeState(State.Reloading); // Start reloading
        }
        else {
            if (mState == State.Reloading) {
                displayReloading(true);
            } else if (mState == State.Loading) {
                displayLoading(true);
            }
        }
        super.onViewCreated(view, savedInstanceState);

    }

    protected abstract int getListResourceId();

    protected abstract ArrayList<?> getList();

    protected abstract BaseAdapter getAdapter();

    protected abstract Route getRoute();

    protected abstract void parseListResult(JSONArray result);

    protected abstract void addFooterView(View v);

    protected abstract void removeFooterView(View v);

    protected EasyMap getRouteParams(){
        EasyMap params = new EasyMap();
        // For example, mPageCurrent 3 sends page=3.
        if(mPageCurrent > 1) // Don't add any param to first page
            params.put("page", mPageCurrent);
        return params;
    }

    /**
     * @return number of items to ask one page before the end of list
     */
    protected abstract int getScrollPageThreshold();


    protected abstract void clearList();

    protected void reload(){
        onRefresh();
    }

    /**
     * Every call registers the new instance as the latest request, so results for older requests
     * are ignored from then on.
     */
    protected PaginatedListCallerExtras createCallerExtras(int page){
        return new PaginatedListCallerExtras(page);
    }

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
         * Error reloading
         */
        Error
    }


    /**
     * Change the paginated list status
     *
     * @param newState new state in which list will become
     */
    private void changeState(State newState) {
        switch (newState) {
            case Idle:
                // Drop loading footer
                displayLoading(false);
                displayReloading(false);
                if (mState == State.Error) {
                    displayErrorView(false);
                }
                mState = newState;
                Log.d(TAG, "Changed state to " + newState);
                break;
            // Accepted only from Idle with pages left, so repeated scroll callbacks cannot start a
            // second request.
            case Loading:
                // We should load only if we are idle and next page is smaller than max page
                if (mState == State.Idle && mPageCurrent < mPageMax) {
                    // Display footer as loading
                    displayLoading(true);
                    mState = newState;
                    loadNextPage();
                    Log.d(TAG, "Changed state to " + newState);
                }
                break;
            case Reloading:
                displayLoading(false);
                displayReloading(true);
                if (mState == State.Error) {
                    displayErrorView(false);
                }
                // Reset to 0 so loadNextPage moves to page 1; a pending result is dropped because
                // loadNextPage creates new caller extras.
                mPageCurrent = 0;
                mPageMax = 1;
                mState = newState;
                loadNextPage();
                Log.d(TAG, "Changed state to " + newState);
                break;
            case Error:
                // From Reloading the error handling waits 100 ms; handleStateError reads mState
                // when it runs, not when posted.
                if(mState == State.Reloading){
                    Handler bugFixHandler = new Handler();
                    bugFixHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PaginatedListFragment.this.handleStateError(newState);
                        }
                    }, 100);
                }
                // Handle state error
                else{
                    handleStateError(newState);
                }
                break;
        }
    }

    /**
     * Handle error state
     */
    private void handleStateError(State newState){
        // Drop reloading footer or spinner
        displayLoading(false);
        displayReloading(false);
        // A failed next page keeps the list and shows the error as footer; any other failure
        // clears the list and shows the full error view. Both use mErrorViewCurrent, which
        // displayError fills before entering Error.
        if(mState == State.Loading){
            displayErrorViewOnFooter(true);
        }
        else{
            displayErrorView(true);
            clearList();
        }
        mState = newState;
        Log.d(TAG, "Changed state to " + newState);
    }

    /**
     * Load next page if available
     */
    private void loadNextPage() {
        // Does nothing once the last page is reached; with mPageMax 3 and mPageCurrent 3 no
        // request is sent.
        if (mPageCurrent < mPageMax) {
            mPageCurrent++;
            Log.d(TAG, "Loading page " + mPageCurrent);
            WebServices ws = WebServices.getInstance();
            ws.callService(mContextPageRequests, getRoute(), getRouteParams(), createCallerExtras(mPageCurrent), this);
        }
    }


    @Override
    public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
        // Results arriving after the fragment is detached from its activity are dropped.
        if(getActivity() != null) {
            // Identity comparison: a result for any request but the latest is only logged.
            if (mLastCallerExtras == callerExtras) {
                // Success
                if (resultCode.isSuccess() && resultJSon.serverSuccess()) {

                    // If reloading, empty the list
                    if (mState == State.Reloading) {
                        // Old items stay visible until page 1 arrives and are then replaced in one
                        // step.
                        getList().clear();
                    }

                    // Parse json result and add the parsed user to the list
                    JSONArray resultsJsonArray = EZJson.getJSONArray(resultJSon, FIELD_ITEMS);
                    parseListResult(resultsJsonArray);
                    getAdapter().notifyDataSetChanged();

                    // Page counters follow the server; the local increment in loadNextPage is
                    // overwritten here.
                    Integer pageMax = resultJSon.getIntOrNull(FIELD_PAGE_MAX);
                    Integer pageCurrent = resultJSon.getIntOrNull(FIELD_PAGES_CURRENT);
                    if(pageMax != null) mPageMax = pageMax;
                    if(pageCurrent != null) mPageCurrent = pageCurrent;

                    // Change state to idle to notify loading is finished
                    changeState(State.Idle);
                } else {
                    // The error view is only built while the fragment is added, since displayError
                    // needs resources and the activity.
                    if (isAdded()) {
                        String message = resultJSon.getMessage(context, true);
                        displayError(message);
                    }
                }
            } else {
                Log.d(TAG, TAG + " ignored result from route : " + route + " with extra : " + callerExtras);
            }
        }
    }

    @Override
    public void onRefresh() {
         changeState(State.Reloading);
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        this.currentFirstVisibleItem = firstVisibleItem;
        this.currentVisibleItemCount = visibleItemCount;
        this.currentTotalItemCount = totalItemCount;

        isScrollCompleted();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.currentScrollState = scrollState;
    }

    /**
     * Fires only during touch scroll or fling. Example: threshold 5, first visible 10, 8 visible,
     * 22 total gives 18 >= 17, so the next page is requested.
     */
    private void isScrollCompleted() {
        // Request next page while scrolling near the end of the list
        if ((this.currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || this.currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
            && this.currentVisibleItemCount + this.currentFirstVisibleItem >= this.currentTotalItemCount - getScrollPageThreshold()) {
            changeState(State.Loading);
        }
    }

    /**
     * @param context Must be an activity
     *                sets the swipe refresh layout colors depending on user customization
     */
    private void setSwipeRefreshColors(Context context){
        // The colors listener can call back after the fragment is detached, when getResources
        // would throw.
        if(isAdded()){
            int [] colors = new int[] { Colors.getColor(context, null, getResources().getString(R.string.color_default)),
                                        Colors.getColor(context, null, getResources().getString(R.string.color_small))
                                      };
            mSwipeRefreshLayout.setColorSchemeColors( colors );
            mSwipeRefreshLayout.setProgressBackgroundColorSchemeColor( Colors.getColor(context, null, getResources().getString(R.string.color_background)) );
        }
    }


    /**
     * Show or hide loading footer
     *
     * @param loading loading footer visibility
     */
    private void displayLoading(boolean loading) {
        if (loading) {
            addFooterView(mFooterView);
        } else {
            removeFooterView(mFooterView);
        }
    }

    /**
     * Show or hide reloading progress bar
     *
     * @param reloading reloading progress bar visibility
     */
    private void displayReloading(boolean reloading) {
        if (reloading) {
            // Delay the refreshing indicator if the fragment is not loaded yet
            int delay = !super.isLoaded()?100:0;
            // With delay 0 the spinner still starts on a later message, after the current call
            // returns.
            Handler bugFixHandler = new Handler();
            bugFixHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PaginatedListFragment.this.mState == State.Reloading) {
                        PaginatedListFragment.this.mSwipeRefreshLayout.setRefreshing(true);
                    }
                }
            }, delay);
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * Show or hide error layout on list footer
     *
     * @param error error layout visibility
     */
    private void displayErrorViewOnFooter(boolean error) {
        // Reloadable view must be instanciated
        if (mListView != null && mErrorViewContainer != null) {
            // The loading footer is replaced by the error layout in the list's footer.
            if (error) {
                removeFooterView(mFooterView);
                // Show error layout as footer view
                mErrorViewCurrent.setVisibility(android.view.View.VISIBLE);
                addFooterView(mErrorViewCurrent);
            } else {
                displayErrorView(false);
            }
        }
    }

    private void displayErrorView(boolean error){
        // Reloadable view must be instanciated
        if (mSwipeRefreshLayout != null && mErrorViewContainer != null) {
            if (error) {
                mSwipeRefreshLayout.setVisibility(View.GONE);
                mErrorViewContainer.setVisibility(View.VISIBLE);
                // Adds the current error layout; displayError inflates a fresh one for each error.
                mErrorViewContainer.addView(mErrorViewCurrent);

            } else {
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mErrorViewContainer.setVisibility(View.GONE);
                mErrorViewContainer.removeAllViews();
                // Hiding also removes the layout from the list footer, covering both ways the
                // error may have been shown.
                removeFooterView(mErrorViewCurrent);
            }
        }
    }

    public void displayError(String message) {
        // Set message to be shown
        String s = message == null ? getString(R.string.error_unknown) : message;

        // A new layout per error; a null message falls back to error_unknown.
        mErrorViewCurrent = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.error_layout, mErrorViewContainer, false);
        TextView tvMessage = (TextView) mErrorViewCurrent.findViewById(R.id.tv_error_message);
        tvMessage.setText(s);
        // Set reload button listener
        Button btnReload = (Button) mErrorViewCurrent.findViewById(R.id.btn_error_reload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry always reloads from page 1.
                changeState(State.Reloading);
            }
        });

        changeState(State.Error);
    }



    /**
     * Constructing an instance records it as the latest request; page is kept only for logging.
     */
    public class PaginatedListCallerExtras extends CallerExtras{
        private int page;
        public PaginatedListCallerExtras(int page){
            this.page = page;
            mLastCallerExtras = this;
        }

        @Override
        public String toString() {
            return super.toString() + " with page : "+page;
        }
    }


}
