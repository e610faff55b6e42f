/*
 * Base for events shown as an icon plus one line of text. Subclasses supply both strings through
 * getIcon and getText. This class picks the send or receive layout and fills the two views after
 * the base colouring.
 */
package com.gallavia.platform.chat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.ui.EZTextView;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.alert.Alert;
import com.gallavia.webservices.alert.AlertDirection;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

public abstract class ChatEntryEventSimpleText extends ChatEntryEvent {

    protected ChatEntryEventSimpleText() {
        super();
    }

    public ChatEntryEventSimpleText(Context context, User user, JSONObject json) {
        super(context, user, json);
    }

    public ChatEntryEventSimpleText(Message message, User senderUser, AlertDirection direction, Alert alert) {
        super(message, senderUser, direction, alert);
    }

    @Override
    public int getLayout() {
        return getDirection() == AlertDirection.SEND ? R.layout.chat_event_simpletext_send : R.layout.chat_event_simpletext_receive;
    }

    @Override
    public int getLayoutType() {
        // View types 7 and 8 must stay apart from the other entry types and below the adapter's
        // count of 9.
        return getDirection() == AlertDirection.SEND ? 7 : 8;
    }

    @Override
    public void fillView(View view) {
        // The base applies the colours first, then the text is set. Unlike the base, this layout
        // must contain iconView, because it is used here without a null check.
        super.fillView(view);

        EZTextView tvMessage = (EZTextView) view.findViewById(R.id.messageView);
        EZTextView tvIcon = (EZTextView) view.findViewById(R.id.iconView);
        tvMessage.setText(getText(tvMessage.getContext()));
        tvIcon.setText(getIcon(tvMessage.getContext()));
    }

    @NonNull
    public abstract String getIcon(Context context);

    @NonNull
    public abstract String getText(Context context);

    @Override
    public EasyMap createReadParams(EasyMap params) {
        // Adds nothing to the base parameters.
        return super.createReadParams(params);
    }

}
