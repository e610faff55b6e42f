package com.gallavia.platform;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

/**
 * Base fragment that represents a usual fragment behind the magic menu.
 */

public abstract class MainFragment extends BaseFragment
{
  private boolean mIsLoaded;
  
  public boolean isLoaded()
  {
    return mIsLoaded;
  }
  
  public void setLoaded(boolean pIsLoaded)
  {
    mIsLoaded = pIsLoaded;
  }
  
  @Override
  public void onViewCreated(View pView, Bundle pSavedInstanceState)
  {
    if (pSavedInstanceState == null && !isLoaded())
    {
      setLoaded(true);
    }
    super.onViewCreated(pView, pSavedInstanceState);
  }

  protected void back()
  {
    Activity activity = getActivity();
    if (activity != null)
    {
      activity.onBackPressed();
    }
  }
  
  protected void toast(int pResId)
  {
    if (getActivity() != null)
    {
      Toast.makeText(getActivity(), pResId, Toast.LENGTH_LONG).show();
    }
  }
  
  protected void toast(String pResId)
  {
    if (getActivity() != null)
    {
      Toast.makeText(getActivity(), pResId, Toast.LENGTH_LONG).show();
    }
  }
  
  public abstract String getShortCutName();
  
  /**
   * Gets the main activity if the main activity is active.
   * @return the main activity if active, null if not.
   * @see MainActivity#isActive()
   */
  protected MainActivity getMainActivity() {
  	
  	Activity activity = getActivity();
  	if (	activity!= null && 
  	    	activity instanceof MainActivity)
  	{
  		MainActivity mainAct = (MainActivity)activity;
  		if (mainAct.isActive())
  		{
  			return mainAct;
  		}
  	}
  	return null;
  }
}
