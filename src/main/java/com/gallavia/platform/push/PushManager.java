/*
 * Turns an incoming alert about a user into a system notification, subject to the user's
 * notification preferences. sendPushFromAlert builds a NotifItem and fetches the preferences
 * asynchronously. Only if that item's preference is active on mobile does it build a notification
 * that opens SplashActivity, with extras naming the chat or profile screen and the sender's user
 * id. Photo items first fetch a large icon through getNotificationBitmap, which falls back to the
 * user's placeholder image on failure, cancellation or a missing URL. Other items are posted
 * directly by sendPushInternal. The optional callback gets onPushSent after posting, or
 * onPushFailed when the preferences skip the item.
 */
package com.gallavia.platform.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.SplashActivity;
import com.gallavia.platform.User;
import com.gallavia.platform.account.NotificationPrefs;
import com.gallavia.platform.chat.ChatFragment;
import com.gallavia.platform.notifications.NotifItem;
import com.gallavia.platform.notifications.NotifItemPhoto;
import com.gallavia.platform.profile.ViewProfileFragment;
import com.gallavia.webservices.alert.Alert;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.net.URL;
import java.util.ArrayList;

public class PushManager
{
    //==============================================================================================
    // FIELDS
    //==============================================================================================

    private static final String TAG = PushManager.class.getName();

    /**
     * Keys of the extras placed on the intent that the notification launches.
     */
    public static final String PUSH_INTENT_EXTRA_FRAGMENT_KEY = "fragment";
    public static final String PUSH_INTENT_EXTRA_FROM_USER_ID_KEY = "fromUserId";
    public static final String PUSH_INTENT_EXTRA_TO_USER_ID_KEY = "toUserId";

    /**
     * Created lazily by getInstance with double-checked locking; PushManager keeps no instance
     * state.
     */
    private static PushManager sInstance;

    //==============================================================================================
    // INIT
    //==============================================================================================

    public static PushManager getInstance()
    {
        if (sInstance == null)
        {
            synchronized (PushManager.class)
            {
                if (sInstance == null)
                {
                    sInstance = new PushManager();
                }
            }
        }
        return sInstance;
    }

    //==============================================================================================
    // PUBLIC METHODS
    //==============================================================================================

    public void sendPushFromAlert(final Context context, final int notificationId, final Alert alert, final User user, @Nullable final PushHandledCallback callback)
    {
        final NotifItem notifItem = NotifItem.createNotifItem(alert, user, null);

        NotificationPrefs.getInstance().getPrefs(context, new NotificationPrefs.NotifPrefListener()
        {
            @Override
            public void onPrefsRetrieved(ArrayList<NotificationPrefs.NotifPref> notifPrefs)
            {
                // A null preference list counts as disabled, so the push is skipped and reported
                // as failed.
                if (notifPrefs != null && NotificationPrefs.isPrefActiveOnMobile(notifPrefs, notifItem.getPrefName(), true))
                {
                    Log.i(TAG, "Notif " + notifItem.getPrefName() + " set in Prefs -> Display");

                    Intent newIntent = new Intent(context, SplashActivity.class);
                    // Chat messages target ChatFragment and every other alert type targets
                    // ViewProfileFragment, passed as a class name string.
                    newIntent.putExtra(PUSH_INTENT_EXTRA_FRAGMENT_KEY, alert.getType().isChatMessage() ? ChatFragment.class.getName() : ViewProfileFragment.class.getName());
                    newIntent.putExtra(PUSH_INTENT_EXTRA_FROM_USER_ID_KEY, user.getUserId());
                    // The recipient id is always sent as 0.
                    newIntent.putExtra(PUSH_INTENT_EXTRA_TO_USER_ID_KEY, 0L);
                    // NEW_TASK is required to start an activity from a non-activity context, and
                    // CLEAR_TOP removes activities above an existing SplashActivity in that task.
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // notificationId doubles as the request code, so each id gets its own
                    // PendingIntent, and FLAG_CANCEL_CURRENT replaces an earlier one with the same
                    // id so the new extras take effect.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, newIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    // The same message is used as title and text, and auto-cancel removes the
                    // notification once it is tapped.
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(notifItem.getMessage(context))
                    .setContentText(notifItem.getMessage(context))
                    .setSmallIcon(R.drawable.light_icon)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);

                    if (notifItem instanceof NotifItemPhoto)
                    {
                        getNotificationBitmap(context, (NotifItemPhoto) notifItem, user, new PushIconDownloadCallback()
                        {
                            @Override
                            public void onIconDownloaded(Bitmap bitmap)
                            {
                                // Posting waits for the icon, which becomes the notification's
                                // large icon.
                                if (bitmap != null)
                                {
                                    builder.setLargeIcon(bitmap);
                                    sendPushInternal(context, notificationId, builder, callback);
                                }
                            }
                        });
                    }
                    else
                    {
                        sendPushInternal(context, notificationId, builder, callback);
                    }
                }
                else
                {
                    if (callback != null)
                    {
                        callback.onPushFailed();
                    }
                    Log.i(TAG, "Notif " + notifItem.getPrefName() + " not set in Prefs -> Skip");
                }
            }
        });
    }

    //==============================================================================================
    // INTERNAL METHODS
    //==============================================================================================

    private void sendPushInternal(@NonNull Context context, int notificationId, @NonNull NotificationCompat.Builder builder, @Nullable PushHandledCallback callback)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Calling notify with an id that is already shown replaces that notification.
        notificationManager.notify(notificationId, builder.build());

        if (callback != null)
        {
            callback.onPushSent();
        }
    }

    private void getNotificationBitmap(@NonNull final Context context, @NonNull final NotifItemPhoto notifItem, @NonNull final User user, @NonNull final PushIconDownloadCallback callback)
    {
        // The requested size is the notification large icon height, in pixels, from resources.
        URL notifPhotoUrl = user.getNotificationPhotoUrl(context.getResources().getDimensionPixelSize(R.dimen.notification_large_icon_height));

        if (notifPhotoUrl != null)
        {
            ImageLoader.getInstance().loadImage(notifPhotoUrl.toString(), new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    // A failed load falls back to the user's placeholder drawable, decoded into a
                    // bitmap, so the notification still gets an icon.
                    callback.onIconDownloaded(BitmapFactoryInstrumentation.decodeResource(context.getResources(), user.getPlaceHolderResourceId(false)));
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    callback.onIconDownloaded(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {
                    // A cancelled load uses the same placeholder fallback as a failed one.
                    callback.onIconDownloaded(BitmapFactoryInstrumentation.decodeResource(context.getResources(), user.getPlaceHolderResourceId(false)));
                }
            });
        }
        else
        {
            // Without a photo URL the placeholder is used, as for a failed load.
            callback.onIconDownloaded(BitmapFactoryInstrumentation.decodeResource(context.getResources(), user.getPlaceHolderResourceId(false)));
        }
    }

    /**
     * onPushSent follows posting, and onPushFailed is called when the preferences disable the
     * notification.
     */
    public interface PushHandledCallback
    {
        public void onPushFailed();

        public void onPushSent();
    }

    /**
     * Receives the large icon, either from the image loader's listener or synchronously when there
     * is no photo URL.
     */
    public interface PushIconDownloadCallback
    {
        public void onIconDownloaded(Bitmap bitmap);
    }
}
