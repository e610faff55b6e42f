/*
 * Models one in-app notification, built from an alert and the user it concerns, and exposes it to
 * CountersManager as a readable list item. The static factory always yields the photo subclass,
 * which supplies the view through inflate. The base class maps the alert type to a preference key,
 * a list name and a message format. Equality is by concrete class and user only, which
 * NotifManager uses to skip duplicates already queued.
 */
package com.gallavia.platform.notifications;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.gallavia.platform.PSC;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.counters.CountersManager;
import com.gallavia.webservices.alert.Alert;
import com.gallavia.webservices.alert.AlertType;

public abstract class NotifItem implements CountersManager.ReadableListItem {
    /**
     * The argument order differs from the constructor: alert before user here, user before alert
     * there.
     */
    public static NotifItem createNotifItem(Alert alert, User user, @Nullable NotifItemListener listener) {
        return new NotifItemPhoto(alert, user, listener);
    }

    public interface NotifItemListener {
        void onNotifItemClicked(NotifItem notifItem);
    }

    private Alert mAlert;

    private User mUser;

    @Nullable
    private NotifItemListener mListener;

    public NotifItem(User user, Alert alert, @Nullable NotifItemListener listener) {
        mUser = user;
        mListener = listener;
        mAlert = alert;
    }

    @Nullable
    public NotifItemListener getListener() {
        return mListener;
    }

    public User getUser() {
        return mUser;
    }

    @Override
    public boolean equals(Object other) {
        boolean equals;

        // The alert is not compared, so two items of the same subclass for the same user are
        // equal, for example a visitor alert and a chat alert from one user.
        if (!other.getClass().equals(this.getClass())) {
            equals = false;
        } else {
            NotifItem otherItem = (NotifItem) other;
            equals = otherItem.mUser.equals(mUser);
        }

        return equals;
    }

    public String getPrefName() {
        // All chat message types share the single CHAT_MESSAGE preference key, while every other
        // type uses its own key.
        return mAlert.getType().isChatMessage() ? AlertType.NormalAlertType.CHAT_MESSAGE.getKey() : mAlert.getType().getKey();
    }

    public AlertType getType() {
        return mAlert.getType();
    }

    public Alert getAlert() {
        return mAlert;
    }

    /**
     * Get the message for this category of alert
     * This message will be formatted with java.lang.String.format method
     * The user name will be the first '%s' of the string.
     * @param context
     * @return the message
     */
    public String getMessage(Context context) {
        String format;
        if (getType().isChatMessage()) {
            format = context.getString(R.string.notif_someone_sent_message);
        } else {
            // Get the type
            AlertType alertType = getType();

            if (alertType == AlertType.NormalAlertType.CONNECTION) {
                format = context.getString(R.string.notif_someone_is_online);
            } else if (alertType == AlertType.NormalAlertType.VISITOR) {
                format = context.getString(R.string.notif_someone_visited_your_profile);
            } else if (alertType == AlertType.NormalAlertType.MESSAGE_READ) {
                format = context.getString(R.string.notif_message_read);
            } else if (alertType == PSC.Type.SPEEDFLIRT_WOMAN) {
                format = context.getString(R.string.notif_speedflirt_woman);
            } else if (alertType == PSC.Type.GAY_FANS) {
                format = context.getString(R.string.notif_gay_fans);
            } else {
                // Types not handled
                format = "%s WARNING, UNKNOWN TYPE : " + alertType.getKey();
            }
        }

        // Each format takes the user's pseudo as its only argument. The fallback format also
        // starts with %s, so the pseudo comes first, followed by the type key.
        String message = String.format(format, getUser().getPseudo());

        return message;
    }

    @Override
    public boolean mustSendIsRead() {
        // True only for alert types flagged as counter updates.
        return mAlert.getType().isCounterUpdate();
    }

    @Override
    public long getUserId() {
        return mUser.getUserId();
    }

    @Override
    public CountersManager.ReadableType getReadableType() {
        return CountersManager.ReadableType.LIST_ITEM;
    }

    @Override
    public String getListName() {
        // Unlike getPrefName, chat types are not merged here, so each type's own key is the list
        // name.
        return mAlert.getType().getKey();
    }

    public abstract View inflate(Context context, ViewGroup parent);
}
