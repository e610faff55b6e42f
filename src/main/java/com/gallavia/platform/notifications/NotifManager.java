package com.gallavia.platform.notifications;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.account.NotificationPrefs;
import com.gallavia.webservices.alert.Alert;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A singleton to handle a queue of notifications and their display
 */
public class NotifManager {
    /**
     * How long one notification stays on screen before the next one or the close, in milliseconds.
     */
    private static final long NOTIFICATION_DURATION = 3500L;

    public static NotifManager getInstance() {
        return sNotifManager;
    }

    private static final String TAG = "NotifManager";

    private static NotifManager sNotifManager = new NotifManager();

    /**
     * Held weakly so the singleton does not keep a destroyed screen's view alive. Until setView is
     * called, get() returns null.
     */
    private WeakReference<ViewGroup> mViewParent = new WeakReference<ViewGroup>(null);

    private NotifState mState = NotifState.CLOSED;

    private ArrayList<NotifItem> mItems = new ArrayList<NotifItem>();

    private boolean mNotificationsBlocked = false;

    private Runnable mCloseRunnable;

    /**
     * Clears any notification left in the new container. The state and queue are not reset.
     */
    public void setView(ViewGroup parent) {
        mViewParent = new WeakReference<ViewGroup>(parent);

        // Remove all views
        parent.removeAllViews();
    }

    public void blockNotifications(boolean blocked) {
        if (blocked == mNotificationsBlocked) {
            // does nothing
        }
        else {
            mNotificationsBlocked = blocked;
            // Unblocking resumes the queue with its oldest item.
            if (!blocked && mState == NotifState.CLOSED && mItems.size() > 0) {
                // Open a new notification
                NotifItem item = mItems.get(0);
                mItems.remove(0);
                openAnimation(item);
            }
        }
    }

    public void addNotification(Context context, Alert alert, User user, NotifItem.NotifItemListener listener) {
        // Create item
        final NotifItem item = NotifItem.createNotifItem(alert, user, listener);

        // Prevent duplicates
        for (NotifItem other: mItems) {
            // Duplicates are checked only against queued items; the one on screen is no longer in
            // mItems.
            if (other.equals(item)) {
                // Skip alert
                return;
            }
        }

        // Prefs are retrieved to know if the notification must be displayed
        ViewGroup parent = mViewParent.get();
        // With no container, the alert is dropped rather than queued.
        if (parent != null) {
            NotificationPrefs.getInstance().getPrefs(context, new NotificationPrefs.NotifPrefListener() {
                @Override
                public void onPrefsRetrieved(ArrayList<NotificationPrefs.NotifPref> notifPrefs) {
                    // Check if this type of notification must be displayed on this modality
                    if (NotificationPrefs.isPrefActiveOnMobile(notifPrefs, item.getPrefName(), true)) {
                        Log.i(TAG, "Notif " + item.getPrefName() + " set in Prefs -> Display");
                        // Only items allowed by the mobile preference for their key reach the
                        // queue.
                        internalAddNotification(item);
                    }
                    else {
                        Log.i(TAG, "Notif " + item.getPrefName() + " not set in Prefs -> Skip");
                    }
                }
            });
        }
    }

    /**
     * Remove a pending notification by its alertId
     * @param alertId
     */
    public void removeNotificationByAlertId(String alertId) {
        Iterator<NotifItem> it = mItems.iterator();
        while (it.hasNext()) {
            NotifItem item = it.next();
            // Items whose alert has a null id never match.
            if (item.getAlert().getId() != null && item.getAlert().getId().equals(alertId)) it.remove();
        }
    }

    /**
     * Remove pending notifications by their user id
     * @param userId
     * @param messageOnly whether it should remove only 'isChatMessage' notifications (true), or all notifications (false)
     */
    public void removeNotificationsByUserId(long userId, boolean messageOnly) {
        Iterator<NotifItem> it = mItems.iterator();
        while (it.hasNext()) {
            NotifItem item = it.next();
            // With messageOnly set, only chat message items from that user are removed.
            if (item.getUserId() == userId && (!messageOnly || item.getType().isChatMessage())) it.remove();
        }
    }

    private void internalAddNotification(NotifItem item) {
        // Open it directly only if no other open notification and
        // not blocked
        if (mState == NotifState.CLOSED && !mNotificationsBlocked) {
            openAnimation(item);
        }
        else {
            mItems.add(item);
        }
    }

    private void openAnimation(final NotifItem item) {
        // Get the viewParent
        ViewGroup parent = mViewParent.get();
        if (parent != null) {
            // Get the context
            final Context context = parent.getContext();

            // Change state
            mState = NotifState.OPENED;

            // Set the visibility
            parent.setVisibility(View.VISIBLE);

            // Remove all views
            parent.removeAllViews();

            // Inflate view
            View inflatedNotif = item.inflate(context, parent);

            // Add notification view to parent
            parent.addView(inflatedNotif);
            parent.invalidate();

            // Launch animation
            final Animation openAnimation = AnimationUtils.loadAnimation(context, R.anim.notif_open);
            parent.startAnimation(openAnimation);

            // Set listener in order to remove the notification on click
            parent.setClickable(true);
            // The tap hides the notification only when the item has a listener. Without one, taps
            // are ignored.
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Listen for item click
                    NotifItem.NotifItemListener listener = item.getListener();
                    if (listener != null) {
                        listener.onNotifItemClicked(item);
                        openAnimation.cancel();
                        hideView();
                    }
                }
            });

            // Set close button listener
            View closeView = parent.findViewById(R.id.buttonView);
            closeView.setClickable(true);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remove all items
                    mItems.clear();

                    // Stop animation
                    openAnimation.cancel();

                    // Remove notification item
                    hideView();
                }
            });

            // Plan to remove view
            parent.removeCallbacks(mCloseRunnable);
            mCloseRunnable = new Runnable() {
                @Override
                public void run() {
                    // Close animation if no item is present or
                    // notifications are blocked
                    if (mItems.size() == 0 || mNotificationsBlocked) {
                        // The state check makes the callback do nothing once the notification has
                        // been closed or hidden.
                        if (mState == NotifState.OPENED) {
                            closeAnimation();
                        }
                    }
                    else {
                        if (mState == NotifState.OPENED) {
                            // Open next notification
                            NotifItem item = mItems.get(0);
                            mItems.remove(0);
                            openAnimation(item);
                        }
                    }
                }
            };
            parent.postDelayed(mCloseRunnable, NOTIFICATION_DURATION);
        }
    }

    private void closeAnimation() {
        // Get the viewParent
        ViewGroup parent = mViewParent.get();
        if (parent != null) {
            View closeView = parent.findViewById(R.id.buttonView);
            // Without a close button there is nothing animated to close, so the state resets at
            // once.
            if (closeView == null) {
                // Close the view directly
                mState = NotifState.CLOSED;

                // Open next item if needed
                if (mItems.size() > 0 && !mNotificationsBlocked) {
                    // Take the next item from the queue
                    NotifItem item = mItems.get(0);
                    mItems.remove(0);
                    openAnimation(item);
                }
            }
            else {
                // Remove listeners before closing
                parent.setOnClickListener(null);
                parent.setClickable(false);
                closeView.setOnClickListener(null);
                closeView.setClickable(false);

                // Launch closing animation
                Animation closeAnimation = AnimationUtils.loadAnimation(parent.getContext(), R.anim.notif_close);
                closeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Change state
                        mState = NotifState.CLOSED;

                        // Open next item if needed
                        if (mItems.size() > 0 && !mNotificationsBlocked) {
                            // Take the next item from the queue
                            NotifItem item = mItems.get(0);
                            mItems.remove(0);
                            openAnimation(item);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                parent.startAnimation(closeAnimation);
            }
        }
    }

    private void hideView() {
        // Get the viewParent
        ViewGroup parent = mViewParent.get();
        if (parent != null) {
            // Drop the pending close of the notification being hidden
            parent.removeCallbacks(mCloseRunnable);
            View closeView = parent.findViewById(R.id.buttonView);
            if (closeView == null) {
                // Close the view directly
                mState = NotifState.CLOSED;

                // Open next item if needed
                if (mItems.size() > 0 && !mNotificationsBlocked) {
                    // Take the next item from the queue
                    NotifItem item = mItems.get(0);
                    mItems.remove(0);
                    openAnimation(item);
                }
            }
            else {
                // Remove listeners before hiding
                parent.setOnClickListener(null);
                parent.setClickable(false);
                closeView.setOnClickListener(null);
                closeView.setClickable(false);

                // Get context
                Context context = parent.getContext();

                // Change state
                mState = NotifState.OPENED;

                // Launch hiding animation
                Animation hideAnimation = AnimationUtils.loadAnimation(context, R.anim.notif_hide);
                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Change state
                        mState = NotifState.CLOSED;

                        // Open next item if needed
                        if (mItems.size() > 0 && !mNotificationsBlocked) {
                            // Take the next item from the queue
                            NotifItem item = mItems.get(0);
                            mItems.remove(0);
                            openAnimation(item);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                parent.startAnimation(hideAnimation);
            }
        }
    }

    /**
     * OPENED covers showing and hiding. CLOSED means nothing is on screen.
     */
    private enum NotifState {
        OPENED, CLOSED
    }
}
