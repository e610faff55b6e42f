/*
 * Application subclass that, at process start, initialises the tracking helpers, the image loader
 * with default display options and the user manager. It also remembers the activity most recently
 * registered, so other code can reach it through getCurrentActivity.
 */
package com.gallavia.platform;

import android.app.Activity;
import android.app.Application;

import com.gallavia.platform.tools.ImageLoaderTools;
import com.gallavia.platform.tools.MemoryTools;
import com.gallavia.tracking.AdjustTracking;
import com.gallavia.tracking.Analytics;
import com.gallavia.tracking.NewRelik;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class EasyApp extends Application
{
  
  private static final String TAG = "EasyApp";
  
  /**
   * Set by registerActivity and cleared by unRegisterActivity. It is null when no activity is
   * registered.
   */
  private Activity mCurrentActivity = null;
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    checkKeyPresence(R.string.pf_newrelic_app_token, "NewRelic Key",
        "pf_newrelic_app_token");
    checkKeyPresence(R.string.pf_ad4screen_partnerid, "Ad4Screen PartnerId",
        "pf_ad4screen_partnerid");
    checkKeyPresence(R.string.pf_ad4screen_privatekey, "Ad4Screen PrivateKey",
        "pf_ad4screen_privatekey");
    checkKeyPresence(R.string.facebook_app_id, "Facebook AppId", 
        "facebook_app_id");
    checkKeyPresence(R.string.pf_server_url_prod, "Server URL", 
        "pf_server_url_prod");
    checkKeyPresence(R.string.pf_google_analytics_product_id, "Google Analytics product", 
        "pf_google_analytics_product_id");
    checkKeyPresence(R.string.pf_adjust_app_token, "Adjust app token", 
        "pf_adjust_app_token");
    checkKeyPresence(R.string.pf_adjust_event_token_register, "Adjust event token Register", 
        "pf_adjust_event_token_register");
    checkKeyPresence(R.string.pf_adjust_event_token_subscribe, "Adjust event token Subscribe", 
        "pf_adjust_event_token_subscribe");
    
    NewRelik.application_onCreate(this);
    AdjustTracking.application_onCreate(this);
    Analytics.get().application_onCreate(this);
    
    // The image loader must be initialised here, before any image is shown, since ImageLoader
    // refuses to work uninitialised.
    ImageLoaderConfiguration.Builder imageLoaderConfBuilder = new ImageLoaderConfiguration.Builder(
        getApplicationContext())
        .defaultDisplayImageOptions(ImageLoaderTools.getDefaultImageOptions());
    
    ImageLoader.getInstance().init(imageLoaderConfBuilder.build());
    
    // Given the application context so the manager does not hold an activity.
    UserManager.getInstance().init(getApplicationContext());
  }
  
  private void checkKeyPresence(int pKeyResId, String pKeyName, String pKeyConst)
  {
  }
  
  public Activity getCurrentActivity()
  {
    return mCurrentActivity;
  }
  
  /**
   * Register the current activity to keep the link.
   * 
   * @param pActivity Current activity.
   */
  public void registerActivity(Activity pActivity)
  {
    mCurrentActivity = pActivity;
  }
  
  /**
   * Unregister the current activity to stop keeping the link.
   * 
   * @param pActivity Current activity.
   */
  public void unRegisterActivity(Activity pActivity)
  {
    // Clears only if the caller is still the registered activity, so a late unregister from an old
    // activity does not erase the newer one.
    if (mCurrentActivity == pActivity)
    {
      mCurrentActivity = null;
    }
  }
  
  @Override
  public void onLowMemory()
  {
    // Runs a memory check before passing the callback on to the platform.
    Log.w("Memory", "EasyApp onLowMemory fired !");
    MemoryTools.checkMemory();
    super.onLowMemory();
  }
  
}
