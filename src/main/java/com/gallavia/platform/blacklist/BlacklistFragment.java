/*
 * Shows the users the connected user has blocked, as a paginated list built on UserListFragment.
 * It supplies the layout, the ListBlacklist route, a vertical linear layout manager and a
 * BlackListAdapter, and turns each page of JSON results into BlackListItem entries. Tapping a row
 * opens a confirmation dialog. Confirming calls the Whitelist route with that user's id; on
 * success the item is removed from the inherited mItems, the adapter is notified, and the list is
 * refreshed once it is empty. The position getters read mLayoutManager, so createLayoutManager
 * must run before they are called.
 */
package com.gallavia.platform.blacklist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.platform.ui.paginatedlist.PaginatedListItem;
import com.gallavia.platform.userlist.UserListFragment;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlacklistFragment extends UserListFragment implements BlackListAdapter.OnListItemClickListener
{
    private static final String TAG = BlacklistFragment.class.getName();
    /**
     * Only assigned in createLayoutManager; until then it is null, and the visible-position
     * getters would throw.
     */
    LinearLayoutManager mLayoutManager;

    public BlacklistFragment()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.blacklist_layout, container, false);

        return view;
    }
    
    @Override
    public boolean stackFragmentForBack()
    {
        return true;
    }

    @Override
    public boolean keepInMemory()
    {
        return false;
    }

    @Override
    public String getShortCutName()
    {
        // parseUserPage passes this null value to every item as its listName.
        return null;
    }

    @Override
    protected int getNextPageThreshold()
    {
        return 1;
    }

    @Override
    public Route getRoute()
    {
        return new Route(Route.RouteEnum.ListBlacklist);
    }

    @Override
    protected String getIconName(Context context)
    {
        return context.getString(R.string.icon_ban);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager()
    {
        // A vertical, non-reversed list; the manager is stored so the visible-position overrides
        // below can query it.
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        return mLayoutManager;
    }

    @Override
    protected int getFirstVisibleItemPosition()
    {
        return mLayoutManager.findFirstVisibleItemPosition();
    }

    @Override
    protected int getLastVisibleItemPosition()
    {
        return mLayoutManager.findLastVisibleItemPosition();
    }

    @Override
    protected int getLastCompletelyVisibleItemPosition()
    {
        return mLayoutManager.findLastCompletelyVisibleItemPosition();
    }

    @Override
    protected RecyclerView.Adapter getAdapter(ArrayList<PaginatedListItem> items)
    {
        // This fragment is passed as the click listener, so row taps arrive at onItemClicked.
        return new BlackListAdapter(getActivity(), items, this);
    }

    @Override
    protected ArrayList<PaginatedListItem> parseUserPage(Context context, JSONArray pageResults)
    {
        // A null context produces an empty page rather than items built without a context.
        ArrayList<PaginatedListItem> items = new ArrayList<>();
        if (context != null)
        {
            for (int i = 0; i < pageResults.length(); i++)
            {
                // Entries that are not JSON objects, or that User cannot parse, are skipped, so a
                // page can hold fewer items than pageResults: 20 entries with 2 unusable ones give
                // 18 items.
                JSONObject userJson = EZJson.getJSONObject(pageResults, i);
                if (userJson != null)
                {
                    User user = User.createUserFromUserListRoute(context, userJson);
                    if (user != null)
                    {
                        String listName = getShortCutName();
                        items.add(new BlackListItem(user, userJson, listName));
                    }
                }
            }
        }
        return items;
    }

    @Override
    public void onItemClicked(final BlackListItem item)
    {
        final User user = item.getUser();
        final Context context = getActivity();
        // The dialog is built only while the fragment is attached and the tapped item carries a
        // user.
        if (isAdded() && context != null && user != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The confirmation text is the whitelist message with the user's pseudo filled in.
            builder.setMessage(String.format(context.getString(R.string.blacklist_whitelist_message), user.getPseudo()))
                   .setCancelable(true)
                   .setPositiveButton(R.string.blacklist_whitelist_button,
                                      new DialogInterface.OnClickListener()
                                      {
                                          @Override
                                          public void onClick(DialogInterface dialog, int id)
                                          {
                                              // The loading dialog stays up for the whole call and
                                              // is dismissed in the callback on both the success
                                              // and the failure path.
                                              final LoadingDialog loadingDialog = new LoadingDialog(context);
                                              loadingDialog.show();
                                              WebServices ws = WebServices.getInstance();
                                              EasyMap params = new EasyMap();
                                              // The only request parameter is the id of the user
                                              // being removed from the blacklist.
                                              params.put("userIdTo", user.getUserId());
                                              ws.callService(context, Route.RouteEnum.Whitelist, params, null, new WebServices.WebServicesCallbacks()
                                              {

                                                  @Override
                                                  public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon)
                                                  {
                                                      // Success needs all three conditions: a success
                                                      // code, valid JSON, and a "result" flag that is
                                                      // true; a missing flag counts as false.
                                                      if (resultCode.isSuccess() && resultJSon.isValid() && EZJson.getBooleanValue(resultJSon, "result", false))
                                                      {
                                                          // Local state changes only after the server has
                                                          // confirmed the request.
                                                          user.setIsBlocked(false);
                                                          // The item is removed from the list even when the
                                                          // adapter is null; the adapter is only told
                                                          // afterwards.
                                                          mItems.remove(item);
                                                          if (mUserListAdapter != null)
                                                          {
                                                              mUserListAdapter.notifyDataSetChanged();
                                                              // When this removal empties the list, onRefresh
                                                              // reloads it, so the screen is not left empty.
                                                              if (mItems.size() == 0)
                                                              {
                                                                  onRefresh();
                                                              }
                                                          }
                                                      }
                                                      else if (isAdded() && context != null)
                                                      {
                                                          // The failure message comes from the response JSON
                                                          // and is shown only while the fragment is still
                                                          // attached.
                                                          toast(resultJSon.getMessage(context, true));
                                                      }
                                                      // This runs after either branch, so the loading
                                                      // dialog never stays open once a response arrives.
                                                      if (loadingDialog != null)
                                                      {
                                                          loadingDialog.dismiss();
                                                      }
                                                  }
                                              });
                                          }
                                      })
                   .setNegativeButton(R.string.common_cancel_button, null);
            // The cancel button has a null listener, so it only closes the dialog;
            // setCancelable(true) also lets the user dismiss it with back.
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
