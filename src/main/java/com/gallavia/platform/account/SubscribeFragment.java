/*
 * Shows the static account_subscription layout with no logic of its own; it goes on the back stack
 * and is not kept in memory.
 */
package com.gallavia.platform.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;

public class SubscribeFragment extends MainFragment {
	private View mView;

	//////////////////////////////
	//        Life cycle        //
	//////////////////////////////

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.account_subscription, container, false);
		return mView;
	}

	@Override
	public boolean stackFragmentForBack() {
		return true;
	}

	@Override
	public String getShortCutName() {
		return null;
	}

	@Override
	public boolean keepInMemory() {
		return false;
	}
}
