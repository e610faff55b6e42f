/*
 * Chat list entry for a PSC event, whose PSC type comes from the JSON "type" field or from the
 * Jabber alert's type. The type drives the event type, the display text and the icon. Both
 * constructors mark entries of type FAVORITES invalid. The JSON constructor also marks an entry
 * invalid when "type" is missing.
 */
package com.gallavia.platform.chat;

import android.content.Context;
import android.support.annotation.NonNull;

import com.gallavia.platform.PSC;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.alert.Alert;
import com.gallavia.webservices.alert.AlertDirection;
import com.gallavia.webservices.alert.AlertType;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

/**
 * Entry in Chat list for a PSC event (write to fans, write to favorites)
 */
public class ChatEntryPSC extends ChatEntryEventSimpleText
{
    /**
     * Null when the Jabber alert's type is not a PSC.Type; getText and getIcon then return an
     * empty string.
     */
    private PSC.Type     mPSCType;

    private ChatEntryPSC()
    {
        super();
    }

    public ChatEntryPSC(Context context, User userInChatWith, JSONObject json)
    {
        super(context, userInChatWith, json);

        String type = EZJson.getString(json, "type");

        if (type != null)
        {
            // FANS is passed to getType as the fallback for the type string read from JSON.
            setPSCType(PSC.Type.getType(type, PSC.Type.FANS));

            if (getPSCType() == PSC.Type.FAVORITES)
            {
                setIsValid(false);
            }
        }
        else
        {
            setIsValid(false);
        }
    }

    public ChatEntryPSC(Message jabberMessage,
                        User userInChatWith,
                        AlertDirection direction,
                        Alert alert)
    {
        super(jabberMessage, userInChatWith, direction, alert);

        // The PSC type is taken from the alert type.
        if (alert.getType() instanceof PSC.Type)
        {
            setPSCType((PSC.Type) alert.getType());
        }

        // Applies the same FAVORITES rule as the JSON constructor, this time comparing the alert
        // type directly.
        if (alert.getType() == PSC.Type.FAVORITES)
        {
            setIsValid(false);
        }
    }

	public PSC.Type getPSCType()
	{
		return mPSCType;
	}

	public void setPSCType(PSC.Type PSCType)
	{
		mPSCType = PSCType;
	}

    @Override
    public AlertType getEventType()
    {
        // Null when no PSC type was set.
        return mPSCType;
    }

    @Override
	@NonNull
    public String getText(Context context)
    {
        // Only received FANS and LESBIAN_FANS entries with a known user produce text, formatted
        // with that user's pseudo; sent entries break out of the switch and, like every other
        // case, get an empty string.
        if (mPSCType != null
                && getUserInChatWith() != null)
        {
            switch (mPSCType)
            {
                case FANS:
                {
                    if (getDirection() == AlertDirection.RECEIVE)
                    {
                        return String.format(context.getString(R.string.chat_fans_receive),
                                getUserInChatWith().getPseudo());
                    }

                    break;
                }
                case LESBIAN_FANS:
                {
                    if (getDirection() == AlertDirection.RECEIVE)
                    {
                        return String.format(context.getString(R.string.chat_lesbian_fans_receive),
                                getUserInChatWith().getPseudo());
                    }

                	break;
                }
                default:
                	return "";
            }
		}

		return "";
    }

	@Override
	@NonNull
	public String getIcon(Context context)
	{
        // FANS and LESBIAN_FANS share the users icon, and FAVORITES gets the bookmark icon,
        // although both constructors mark FAVORITES entries invalid.
        if (mPSCType != null)
        {
            switch (mPSCType)
            {
                case FANS:
                    return context.getString(R.string.icon_users);

                case LESBIAN_FANS:
                    return context.getString(R.string.icon_users);

                case FAVORITES:
                    return context.getString(R.string.icon_bookmark);

                default:
                    break;
            }
        }

        return "";
	}
}
