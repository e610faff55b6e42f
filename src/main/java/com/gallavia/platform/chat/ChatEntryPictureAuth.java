/*
 * Chat entry for a picture authorization event, with a fixed event type and a picture icon. Both
 * constructors only hand their arguments to the base class. The text depends on direction: a sent
 * entry names the other user's pseudo, and a received one uses a fixed string.
 */
package com.gallavia.platform.chat;

import android.content.Context;
import android.support.annotation.NonNull;

import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.webservices.alert.Alert;
import com.gallavia.webservices.alert.AlertDirection;
import com.gallavia.webservices.alert.AlertType;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

public class ChatEntryPictureAuth extends ChatEntryEventSimpleText
{
    private ChatEntryPictureAuth()
    {
        super();
    }

    public ChatEntryPictureAuth(Context context, User userInChatWith, JSONObject json)
    {
        super(context, userInChatWith, json);
    }

    public ChatEntryPictureAuth(Message jabberMessage,
                                User userInChatWith,
                                AlertDirection direction,
                                Alert alert)
    {
        super(jabberMessage, userInChatWith, direction, alert);
    }

    @Override
    public AlertType getEventType()
    {
        return AlertType.NormalAlertType.PICTURE_AUTH;
    }

    @Override
	@NonNull
    public String getText(Context context)
    {
        // With no user in chat, or a direction that is neither SEND nor RECEIVE, the text is
        // empty; the received string takes no pseudo argument.
        if (getUserInChatWith() != null)
        {
            if (getDirection() == AlertDirection.SEND)
            {
                return String.format(context.getString(R.string.chat_picture_auth_sent),
                        getUserInChatWith().getPseudo());
            }
            else if (getDirection() == AlertDirection.RECEIVE)
            {
                return context.getString(R.string.chat_picture_auth_received);
            }
        }

        return "";
    }

	@Override
	@NonNull
	public String getIcon(Context context)
	{
		return context.getString(R.string.icon_picture);
	}
}
