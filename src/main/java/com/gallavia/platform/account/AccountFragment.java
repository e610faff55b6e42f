/*
 * Shows the account menu: a list of text rows that each push a settings screen onto the main
 * activity's stack, titled with the tapped row's own text. After the view is created it attaches
 * one shared click listener to all nine rows. When the invalid-email counter from the activity's
 * CountersManager is positive, it also shows that counter as a badge.
 */
package com.gallavia.platform.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.counters.CountersManager;
import com.gallavia.platform.login.CGUFragment;
import com.gallavia.platform.ui.EZTextView;
import com.gallavia.platform.ui.SimpleLayoutFragment;

public class AccountFragment extends MainFragment
{
	private View mView;
	
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.account_layout, container, false);
		return mView;
	}
    
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
    	super.onViewCreated(view, savedInstanceState);
    	addListeners(view);
    	
    	// The badge starts hidden and stays hidden when there is no main activity, no counters
    	// manager, or a counter of zero or less. For example, a value of 2 shows the text "2".
    	EZTextView counterView = (EZTextView) view.findViewById(R.id.counterView);
    	counterView.setVisibility(View.GONE);
    	
    	MainActivity mainActivity = getMainActivity();
		if (mainActivity != null)
		{
			CountersManager manager = mainActivity.getCountersManager();
			if (manager != null)
			{
				String path = CountersManager.getInvalidEmailPath();
				int counterValue = manager.getCounterValue(path);
				if (counterValue > 0)
				{
					counterView.setText("" + counterValue);
					counterView.setVisibility(View.VISIBLE);
				}
			}
		}
    }
    
	
    /**
     * One listener serves every row: the switch maps the clicked view id to a new fragment
     * instance. An id that is not listed leaves the fragment null, so nothing is pushed.
     */
    private OnClickListener mOnClickListener = new OnClickListener()
    {
		public void onClick(View button)
		{
			int buttonId = button.getId();
			MainActivity activity = (MainActivity)getActivity();
			MainFragment fragment = null;
			switch (buttonId)
			{
			case R.id.emailView:
				fragment = new EMailFragment();
				break;
			case R.id.passwordView:
				fragment = new PasswordFragment();
				break;
			case R.id.identityView:
				fragment = new IdentityFragment();
				break;
			case R.id.notificationsView:
				fragment = new NotificationsFragment();
				break;
			case R.id.advancedView:
				fragment = new AdvancedFragment();
				break;
			case R.id.subscriptionView:
				fragment = new SubscribeFragment();
				break;
			case R.id.cguView:
				fragment = new CGUFragment();
				break;
			// The legal row has no class of its own; a generic fragment is given the legal layout
			// to display.
			case R.id.legalView:
				SimpleLayoutFragment simpleFragment = new SimpleLayoutFragment();
				simpleFragment.setLayoutId(R.layout.account_legal);
				fragment = simpleFragment;
				break;
			case R.id.aboutView:
				fragment = new AboutFragment();
				break;
			default:
				break;
			}
			
			if (fragment != null)
			{
				// The cast assumes each row handled above is a TextView, since its label becomes
				// the pushed screen's title.
				TextView textView =  (TextView)button;
				String title = textView.getText().toString();
				fragment.setDisplayTitle(title);
				activity.requestPushFragment(fragment);
			}
		}
    };
    
    /**
     * Each id registered here needs a matching case in the listener's switch, otherwise taps on it
     * do nothing.
     */
    private void addListeners(View view)
    {
    	view.findViewById(R.id.emailView).setOnClickListener(mOnClickListener);
    	view.findViewById(R.id.passwordView).setOnClickListener(mOnClickListener);
    	view.findViewById(R.id.identityView).setOnClickListener(mOnClickListener);
    	view.findViewById(R.id.notificationsView).setOnClickListener(mOnClickListener);
    	view.findViewById(R.id.advancedView).setOnClickListener(mOnClickListener);
    	view.findViewById(R.id.subscriptionView).setOnClickListener(mOnClickListener);
    	view.findViewById(R.id.cguView).setOnClickListener(mOnClickListener);
    	view.findViewById(R.id.legalView).setOnClickListener(mOnClickListener);
    	view.findViewById(R.id.aboutView).setOnClickListener(mOnClickListener);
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
}
