/*
 * Lets the user view and change notification settings. On view creation it fetches the
 * Notifications route behind a cancellable loading dialog. It then either swaps in the settings
 * layout, reads the "parameters" array into AdvancedItem objects and builds checkboxes for them,
 * or shows an error view whose retry runs the fetch again. Checkbox listeners write straight into
 * the items, which are the shared state the send button later turns into SaveNotifications
 * parameters. An unsubscribe link pushes a separate screen.
 */
package com.gallavia.platform.account;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.ui.EZCheckBox;
import com.gallavia.platform.ui.EZCheckBox.EZCheckBoxListener;
import com.gallavia.platform.ui.ErrorDialog;
import com.gallavia.platform.ui.ErrorView;
import com.gallavia.platform.ui.ErrorView.ErrorViewListener;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route.RouteEnum;
import com.gallavia.webservices.WebServices;
import com.gallavia.webservices.WebServices.ServiceResultCode;
import com.gallavia.webservices.WebServices.WebServicesCallbacks;

import java.util.ArrayList;

import org.json.JSONArray;

public class AdvancedFragment extends MainFragment
{
	private View mView;
	private ArrayList<AdvancedItem> mItems;
	
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.fragment_holder, container, false);
		return mView;
	}
    
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
    	super.onViewCreated(view, savedInstanceState);
    	restart();
    }
    
	
    /**
     * Used for the first load and for every retry. Cancelling the dialog pops this screen instead
     * of leaving it empty.
     */
    private void restart()
    {
		final LoadingDialog dialog = new LoadingDialog(getActivity());
		dialog.setCancellable(true, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialogInterface)
			{
				back();
			}
		});
		dialog.show();
		
		WebServices ws = WebServices.getInstance();
    	ws.callService(getActivity(), RouteEnum.Notifications, null, new WebServicesCallbacks(){public void onWebResult(Context context, ServiceResultCode resultCode, RouteEnum route, CallerExtras callerExtras, EZJson resultJSon)
		{
			// A callback that arrives after the fragment is detached, or one for another route,
			// returns here without touching the views or the dialog.
			if (AdvancedFragment.this.getActivity() == null) return;
			if (route != RouteEnum.Notifications) return;
			
			dialog.dismiss();
			if (resultCode.isSuccess() && resultJSon.isValid())
			{
				// Order matters: the settings layout must be inflated before addContent looks up
				// its container, publicView and buttons. readJson must also fill mItems first,
				// because addContent iterates over it.
				inflateAdvancedView();
				readJson(resultJSon);
				addContent();
			}
			else
			{
				String message = resultJSon.getMessage(getActivity(), true);
				inflateErrorView(message);
			}
		}});
    }
    
	
    private void inflateAdvancedView()
    {
    	LayoutInflater inflater = LayoutInflater.from(getActivity());
    	ViewGroup viewHolder = (ViewGroup) mView.findViewById(R.id.viewHolder);
    	// Clearing the holder first keeps a retry from stacking a second settings or error layout
    	// under the first.
    	viewHolder.removeAllViews();
    	View view = inflater.inflate(R.layout.account_advanced, viewHolder, false);
    	viewHolder.addView(view);
    }
    
    private void inflateErrorView(String message)
    {
    	ViewGroup viewHolder = (ViewGroup) mView.findViewById(R.id.viewHolder);
    	viewHolder.removeAllViews();
    	new ErrorView(getActivity(), viewHolder, message, new ErrorViewListener(){public void onRetryPressed(ViewGroup parent, View errorView)
		{
    		restart();
		}});
    }
    
	
	/**
	 * Rebuilds mItems from scratch on each call. A missing or empty "parameters" array leaves it
	 * empty, so no checkboxes appear and a save sends no keys.
	 */
	private void readJson(EZJson json)
	{
		mItems = new ArrayList<AdvancedItem>();
		JSONArray paramsJson = EZJson.getJSONArray(json, "parameters");
		if (paramsJson != null && paramsJson.length() > 0)
		{
			for (int iParam = 0; iParam < paramsJson.length(); iParam++)
			{
				EZJson paramJson = EZJson.getEZJsonInArray(paramsJson, iParam);
				if (paramJson == null) continue;
				
				String key = EZJson.getString(paramJson, "type");
				String label = EZJson.getString(paramJson, "label");
				boolean active = EZJson.getBooleanValue(paramJson, "value", false);
				
				// Entries lacking either a type or a label are skipped, while a missing "value"
				// defaults to inactive.
				if (key == null || label == null) continue;
				
				// The "public" parameter has its own checkbox outside the list
				boolean displayInBloc = !key.equals("public");
				
				AdvancedItem item = new AdvancedItem(key, label, active, displayInBloc);
				mItems.add(item);
			}
		}
	}
	
    
    /**
     * Each item goes either into the vertical list as a new checkbox or, for the "public" type,
     * onto the fixed publicView. In both cases the listener updates the item, so createSaveParams
     * sees the latest choices.
     */
    private void addContent()
    {
    	LinearLayout containerView = (LinearLayout) mView.findViewById(R.id.containerView);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
    	
		for (final AdvancedItem item : mItems)
    	{
    		if (item.isDisplayInBlock())
    		{
    			View view = inflater.inflate(R.layout.form_checkbox, containerView, false);
    			EZCheckBox checkBoxView = (EZCheckBox) view.findViewById(R.id.checkBoxView);
        		checkBoxView.setText(item.getLabel());
        		checkBoxView.setChecked(item.isActive());
        		containerView.addView(view);
        		checkBoxView.setListener(new EZCheckBoxListener(){public void onCheckChanged(boolean isChecked)
    			{
        			item.setActive(isChecked);
    			}});
    		}
    		else
    		{
    			EZCheckBox publicView = (EZCheckBox) mView.findViewById(R.id.publicView);
        		publicView.setChecked(item.isActive());
        		publicView.setListener(new EZCheckBoxListener(){public void onCheckChanged(boolean isChecked)
    			{
        			item.setActive(isChecked);
    			}});
    		}
		}
		
		Button sendButton = (Button) mView.findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new OnClickListener(){public void onClick(View view)
		{
			final LoadingDialog dialog = new LoadingDialog(getActivity());
			dialog.setCancellable(true, new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialogInterface)
				{
					back();
				}
			});
			dialog.show();
			
			WebServices ws = WebServices.getInstance();
			EasyMap params = createSaveParams();
			// Parameters are built when Send is tapped, so they reflect every checkbox change made
			// up to then.
			ws.callService(getActivity(), RouteEnum.SaveNotifications, params, new WebServicesCallbacks(){public void onWebResult(final Context context, ServiceResultCode resultCode, RouteEnum route, CallerExtras callerExtras, EZJson resultJSon)
			{
				if (AdvancedFragment.this.getActivity() == null) return;
				if (route != RouteEnum.SaveNotifications) return;
				
				dialog.dismiss();
				if (resultCode.isSuccess() && resultJSon.isValid())
				{
					// A successful call still needs "result" to be true in the body. Otherwise the
					// server message is shown, falling back to a generic failure text when there
					// is none.
					boolean result = EZJson.getBooleanValue(resultJSon, "result", false);
					if (result)
					{
						toast(R.string.acc_notif_success);
						back();
					}
					else
					{
						String message = resultJSon.getMessage(getActivity(), false);
						if (message == null) message = getString(R.string.acc_notif_fail);
						new ErrorDialog(context, message, null);
					}
				}
				else
				{
					String message = resultJSon.getMessage(getActivity(), true);
					new ErrorDialog(context, message, null);
				}
			}});
		}});
		
		TextView unsuscribeButton = (TextView) mView.findViewById(R.id.unsuscribeButton);
		unsuscribeButton.setOnClickListener(new OnClickListener(){public void onClick(View view)
		{
			// The unsubscribe screen takes its title from resources rather than from the tapped
			// view's text.
			MainActivity activity = (MainActivity)getActivity();
	    	UnsubscribeFragment fragment = new UnsubscribeFragment();
	    	fragment.setDisplayTitle(activity.getString(R.string.acc_unsubscribe_title));
			activity.requestPushFragment(fragment);
		}});
    }
    
    /**
     * Every item, including "public", becomes one form field. For example, an active item of type
     * "email" yields notification[email] = 1, and an inactive one yields 0.
     */
    private EasyMap createSaveParams()
    {
    	EasyMap params = new EasyMap();
    	for (AdvancedItem item : mItems)
    	{
    		if (item.getKey() != null)
    		{
    			String key = "notification[" + item.getKey() + "]";
    			params.put(key, item.isActive() ? 1 : 0);
    		}
    	}
    	return params;
    }
    
	
	public String getShortCutName()
	{
		return null;
	}
	
	public boolean stackFragmentForBack()
	{
		return true;
	}
	
	public boolean keepInMemory()
	{
		return false;
	}
	
	
    /**
     * Holds one setting: its server type as the key, the label shown, the current on/off state
     * changed by checkbox listeners, and whether it belongs in the checkbox list.
     */
    private class AdvancedItem
	{
		private String mKey;
		private String mLabel;
		private Boolean mActive;
		private boolean mDisplayInBlock;
		
		public AdvancedItem(String key, String label, boolean active, boolean displayInBlock)
		{
			mKey = key;
			mLabel = label;
			mActive = active;
			mDisplayInBlock = displayInBlock;
		}
		
	    public String getKey()
		{
			return mKey;
		}
	    
		public void setKey(String key)
		{
			mKey = key;
		}
		
		public String getLabel()
		{
			return mLabel;
		}
		
		public void setLabel(String label)
		{
			mLabel = label;
		}
		
		public Boolean isActive()
		{
			return mActive;
		}
		
		public void setActive(Boolean active)
		{
			mActive = active;
		}
		
		public boolean isDisplayInBlock()
		{
			return mDisplayInBlock;
		}
		
		public void setDisplayInBlock(boolean displayInBlock)
		{
			mDisplayInBlock = displayInBlock;
		}
	}
}
