package com.gallavia.platform;

import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.gallavia.platform.tools.MemoryTools;

import java.util.ArrayList;

/**
 * Class managing the queue of fragment transactions and their animations.
 */
public class FragmentDirector implements BaseFragment.FragmentAnimationListener
{
  private static final String TAG = "FragmentDirector";
  
  private static FragmentDirector sInstance = new FragmentDirector();
  
  private ArrayList<Transaction> mTransactions = new ArrayList<Transaction>();
  private Transaction mTransationInProgress;
  
  private class Transaction
  {
    FragmentActivity mActivity;
    BaseFragment mFragment;
    int mEnterAnim;
    int mExitAnim;
    
    Transaction(FragmentActivity pActivity, BaseFragment pFragment, int pEnterAnim, int pExitAnim)
    {
      mActivity = pActivity;
      mFragment = pFragment;
      mEnterAnim = pEnterAnim;
      mExitAnim = pExitAnim;
    }
    
    boolean hasAnimations()
    {
      return mEnterAnim != 0 && mExitAnim != 0;
    }
    
    void removeAnimation()
    {
      mEnterAnim = 0;
      mExitAnim = 0;
    }
  }
  
  /**
   * Get the instance of the Fragment Director.
   * 
   * @return A valid instance.
   */
  public static FragmentDirector getInstance()
  {
    return sInstance;
  }
  
  /**
   * Asked a fragment replacement with, or without, animation.
   * 
   * @param pActivity Activity using the fragments.
   * @param pFragment Fragment to be instancied as the current fragment.
   * @param pEnterAnim Resource ID of the enter animation.
   * @param pExitAnim Resource ID of the exit animation.
   */
  public void changeFragment(FragmentActivity pActivity, BaseFragment pFragment, int pEnterAnim, int pExitAnim)
  {
    Log.i(TAG, "changeFragment asked " + pFragment + " anim = " + pEnterAnim);
    Transaction transaction = new Transaction(pActivity, pFragment, pEnterAnim, pExitAnim);
    mTransactions.add(transaction);
    
    if (pEnterAnim != 0 && pExitAnim != 0)
    {
      if (mTransactions.size() >= 2)
      {
        // If two transactions with anims are in the queue some of them
        // without anims, then just remove the anims !
        removeAllAnimations();
      }
    }
    else
    {
      // If the current transaction does NOT require an animation then
      // remove ALL of the animations in the queue transactions !
      removeAllAnimations();
    }
    
    if (mTransationInProgress == null)
    {
      playNextTransaction();
    }
    
    MemoryTools.checkMemory();
  }
  
  public void clearAll()
  {
    mTransationInProgress = null;
    mTransactions.clear();
  }
  
  public boolean isTransactionInProgress()
  {
    return mTransationInProgress != null;
  }
  
  private void playNextTransaction()
  {
    if (!mTransactions.isEmpty())
    {
      mTransationInProgress = mTransactions.get(0);
      mTransactions.remove(0);
      
      FragmentTransaction fragmentTransaction = createFragmentTransaction(mTransationInProgress);
      
      if (mTransationInProgress.hasAnimations())
      {
        // register the director on the listener of the instanciated
        // fragment.
        mTransationInProgress.mFragment.setAnimationListener(this);
      }
      
      // run transaction.
      Log.i(TAG, "commit transaction for " + mTransationInProgress.mFragment);
      
      fragmentTransaction.commit();
      
      if (!mTransationInProgress.hasAnimations())
      {
        // if no animations, call onAnimationEnded manually to pass to the
        // next one ;)
        onAnimationEnded(mTransationInProgress.mFragment);
      }
    }
    else
    {
      Log.i(TAG, "all transactions done");
    }
  }
  
  @Override
  public void onAnimationEnded(BaseFragment pFragment)
  {
    Log.i(TAG, "animation Ended for " + pFragment);
    
    Handler handler = new Handler();
    handler.postDelayed(new Runnable()
    {
      
      public void run()
      {
        if (mTransationInProgress != null)
        {
          FragmentActivity activity = mTransationInProgress.mActivity;
          if (activity != null
              && !activity.isFinishing()
              // isDestroyed() is only available from API 17
              && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()))
          {
            mTransationInProgress = null;
            // do it in another message to avoid the ends of the onAnimationEnded of
            // the fragment calling the fragment life cycle.
            playNextTransaction();
          }
        }
      }
    }, 1);
  }
  
  private FragmentTransaction createFragmentTransaction(Transaction pTransaction)
  {
    FragmentManager fragManager = pTransaction.mActivity.getSupportFragmentManager();
    FragmentTransaction mainTransaction = fragManager.beginTransaction();
    
    if (pTransaction.hasAnimations())
    {
      mainTransaction.setCustomAnimations(pTransaction.mEnterAnim, pTransaction.mExitAnim);
    }
    
    mainTransaction.replace(R.id.fragmentHolder, pTransaction.mFragment);
    return mainTransaction;
  }
  
  private void removeAllAnimations()
  {
    for (Transaction transaction : mTransactions)
    {
      transaction.removeAnimation();
    }
    
  }
}
