/*
 * Fragment that inflates whatever layout resource id it was given through setLayoutId. It stores
 * that id in its saved instance state, so a recreated instance that never had setLayoutId called
 * can read it back in onCreateView before inflating.
 */
package com.gallavia.platform.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavia.platform.MainFragment;

/**
 * Simple fragment which has a different layout
 */
public class SimpleLayoutFragment extends MainFragment {

    @Override
    public boolean stackFragmentForBack() {
        return true;
    }

    @Override
    public boolean keepInMemory() {
        return false;
    }

    @Override
    public String getShortCutName() {
        return null;
    }

    /**
     * layout resource id
     */
    private int mResId;


    /**
     * Set the layout resource id
     */
    public void setLayoutId(int resId){
        this.mResId = resId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the id lets a recreated fragment, built without setLayoutId, still find its
        // layout.
        outState.putInt("layoutResId", mResId);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The saved id is only read while mResId is still zero, so an id set through setLayoutId
        // before the view is created wins over the saved one.
        if (mResId == 0 && savedInstanceState != null) {
            mResId = savedInstanceState.getInt("layoutResId");
        }

        // Either setLayoutId or a saved state must have supplied a real layout id by this point.
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        View view = inflater.inflate(mResId, container, false);

        // inflate and return the layout
        return view;
    }


}
