package com.gallavia.platform.account;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;

public class AboutFragment extends MainFragment
{
	private View mView;
	
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    mView = inflater.inflate(R.layout.account_about, container, false);
	    displayVersionNumber();
	    return mView;
	}
	
	
	private void displayVersionNumber()
	{
		try
		{
			TextView versionView = (TextView) mView.findViewById(R.id.appVersionView);
			Context context = getActivity();
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = pInfo.versionName;
			String messageFormat = context.getString(R.string.acc_about_version);
			// The versionName is the only argument, so acc_about_version must hold exactly one
			// format specifier.
			String message = String.format(messageFormat, version);
			versionView.setText(message);
			
			String appName = context.getString(R.string.app_name);
			
			TextView copyrightView = (TextView) mView.findViewById(R.id.copyrightView);
			messageFormat = context.getString(R.string.acc_about_copyright);
			message = String.format(messageFormat, appName);
			copyrightView.setText(message);
			
			View linkView = mView.findViewById(R.id.linkView);
			linkView.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					String url = getString(R.string.pf_website_url);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://" + url));
					startActivity(i);
				}
			});
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}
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
