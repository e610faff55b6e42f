/*
 * Base for chat rows that stand for alerts rather than typed messages. Two static factories choose
 * a concrete subclass from the alert type and build it by reflection: one from a web-service JSON
 * record, the other from an XMPP Message with its parsed Alert. Each subclass therefore needs a
 * constructor with the matching parameter list. Instances build the parameters of a read report
 * through createReadParams. They paint their bubble from the group type the adapter sets and from
 * their direction.
 */
package com.gallavia.platform.chat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.gallavia.platform.Log;
import com.gallavia.platform.PSC;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.ui.EZLinearLayout;
import com.gallavia.platform.ui.EZTextView;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.alert.Alert;
import com.gallavia.webservices.alert.AlertDirection;
import com.gallavia.webservices.alert.AlertManager;
import com.gallavia.webservices.alert.AlertType;

import java.lang.reflect.Constructor;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

public abstract class ChatEntryEvent extends ChatEntry {

    private static final String TAG = ChatEntryEvent.class.getName();

    @NonNull
    private static Class<? extends ChatEntry> getClassForAlert(@NonNull final AlertType type) {
        if (type instanceof AlertType.NormalAlertType) {
            switch ((AlertType.NormalAlertType) type) {
                case KISS:
                    return ChatEntryKiss.class;
                case PICTURE_LIKE:
                    return ChatEntryLikePhoto.class;
                case PICTURE_AUTH:
                    return ChatEntryPictureAuth.class;

            }
        } else if (type instanceof PSC.Type) {
            return ChatEntryPSC.class;
        }
        return null;
    }

    public static ChatEntry createInstance(final Context context, final User user, JSONObject json) {
        // "type" holds the alert key. A missing key, or one AlertManager does not map to a type,
        // falls through to the warning below and yields null.
        String varchar = EZJson.getString(json, "type");
        if (varchar != null) {
            AlertType alertType = AlertManager.getAlertTypeByKey(varchar);
            if (alertType != null) {
                try {
                    Class<?> c = getClassForAlert(alertType);
                    // The subclass must declare a (Context, User, JSONObject) constructor, and
                    // getDeclaredConstructor finds non-public ones too. Any failure in lookup or
                    // construction is logged and yields null.
                    Constructor<?> ctor = c.getDeclaredConstructor(Context.class, User.class, JSONObject.class);
                    return (ChatEntry) ctor.newInstance(new Object[]{context, user, json});
                } catch (final Exception e) {
                    Log.w(TAG, "Chat message type unknown from webservice : " + alertType + " key : " + alertType.getKey());
                    e.printStackTrace();
                    return null;
                }
            }
        }
        Log.w(TAG, "Chat message type unknown from webservice : " + varchar);
        return null;
    }

    /**
     * Same reflective build for live messages, needing a (Message, User, AlertDirection, Alert)
     * constructor. A failure only prints the stack trace and returns null, so callers must check
     * the result.
     */
    public static ChatEntry createInstance(final Message message, final User senderUser, final AlertDirection direction, final Alert alert) {
        ChatEntry entry = null;
        try {
            Class<?> c = getClassForAlert(alert.getType());
            Constructor<?> ctor = c.getDeclaredConstructor(Message.class, User.class, AlertDirection.class, Alert.class);
            entry = (ChatEntry) ctor.newInstance(message, senderUser, direction, alert);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entry;
    }

    protected ChatEntryEvent() {
        super();
    }

    protected ChatEntryEvent(Context context, User user, JSONObject json) {
        super(context, user, json);

        // Entries loaded from history take their read state from "viewed" and count as unread when
        // it is absent.
        setRead(EZJson.getBooleanValue(json, "viewed", false));
    }

    protected ChatEntryEvent(Message message, User senderUser, AlertDirection direction, Alert alert) {
        super(message, senderUser, direction, alert);
    }

    public abstract AlertType getEventType();

    public EasyMap createReadParams(EasyMap params) {
        // Writes into the given map and returns it, so subclasses can call this first and then add
        // their own keys; "direction" is always "to".
        params.put("type", getEventType().getKey());
        params.put("userId", "" + getUserInChatWithId());
        params.put("direction", "to");
        return params;
    }

    @Override
    public int getBackgroundResource() {
        boolean receiveDirection = getDirection() == AlertDirection.RECEIVE;
        int resource;
        // RECEIVE uses the receive drawables and any other direction uses the send ones; an
        // unexpected group type falls back to the bottom shape.
        switch (getGroupType()) {
            case GROUP_TOP:
                resource = receiveDirection ? R.drawable.chat_action_receive_top : R.drawable.chat_action_send_top;
                break;
            case GROUP_MIDDLE:
                resource = receiveDirection ? R.drawable.chat_action_receive_middle : R.drawable.chat_action_send_middle;
                break;
            case GROUP_BOTTOM:
            default:
                resource = receiveDirection ? R.drawable.chat_action_receive_bottom : R.drawable.chat_action_send_bottom;
                break;
        }
        return resource;
    }

    @Override
    public String getColorTextName(Context context) {
        // Text and icon take the same colour name as the background.
        return getColorBackgroundName(context);
    }

    @Override
    public boolean mustSendIsRead() {
        // Events ask for a read report unless a subclass overrides this.
        return true;
    }

    @Override
    public void fillView(View view) {
        // The layout must contain backgroundView and messageView; iconView may be missing, since
        // setEventViewColors checks it for null.
        EZLinearLayout backgroundView = (EZLinearLayout) view.findViewById(R.id.backgroundView);
        EZTextView tvMessage = (EZTextView) view.findViewById(R.id.messageView);
        EZTextView tvIcon = (EZTextView) view.findViewById(R.id.iconView);
        setEventViewColors(backgroundView, tvMessage, tvIcon);
    }

    protected void setEventViewColors(EZLinearLayout backgroundView, EZTextView tvMessage, @Nullable EZTextView tvIcon) {
        backgroundView.setBackgroundResource(getBackgroundResource());
        backgroundView.setDrawableColorName(getColorBackgroundName(backgroundView.getContext()));
        tvMessage.setTextColorName(getColorTextName(tvMessage.getContext()));
        if (tvIcon != null)
            tvIcon.setTextColorName(getColorTextName(tvIcon.getContext()));
    }

}
