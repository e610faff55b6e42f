package com.gallavia.platform;

import android.support.v4.app.FragmentActivity;

/**
 * Activity that keeps the application's link to the activity in the foreground, so that popups
 * raised outside of any screen (such as the app update dialog) can be shown over it.
 */
public abstract class ReferencedActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ((EasyApp) getApplication()).registerActivity(this);
    }

    @Override
    protected void onPause() {
        ((EasyApp) getApplication()).unRegisterActivity(this);
        super.onPause();
    }
}
