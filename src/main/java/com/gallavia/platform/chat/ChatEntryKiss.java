/*
 * Kiss event entry that uses the action bubble layouts with view types 0 and 1. It fills nothing
 * beyond the base colouring.
 */
package com.gallavia.platform.chat;

import android.content.Context;
import android.support.annotation.Nullable;

import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.webservices.alert.Alert;
import com.gallavia.webservices.alert.AlertDirection;
import com.gallavia.webservices.alert.AlertType;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

public class ChatEntryKiss extends ChatEntryEvent {

    private ChatEntryKiss() {
        super();
    }

    public ChatEntryKiss(Context context, User user, JSONObject json) {
        super(context, user, json);
    }

    /**
     * An entry built from a live message counts as read and valid at once and takes the sender's
     * gender, so senderUser must not be null.
     */
    protected ChatEntryKiss(@Nullable Message message, User senderUser, AlertDirection direction, Alert alert) {
        super(message, senderUser, direction, alert);
        setSenderGender(senderUser.getGender());
        setRead(true);
        setIsValid(true);
    }

    /**
     * Builds an entry without a message or alert from a direction alone; it is marked valid, but
     * this constructor does not call setRead.
     */
    protected ChatEntryKiss(User senderUser, AlertDirection direction) {
        super();
        setDirection(direction);
        setSenderGender(senderUser.getGender());
        setIsValid(true);
    }

    @Override
    public AlertType getEventType() {
        return AlertType.NormalAlertType.KISS;
    }

    @Override
    public int getLayout() {
        return getDirection() == AlertDirection.SEND ? R.layout.chat_action_sent : R.layout.chat_action_received;
    }

    @Override
    public int getLayoutType() {
        return getDirection() == AlertDirection.SEND ? 0 : 1;
    }
}
