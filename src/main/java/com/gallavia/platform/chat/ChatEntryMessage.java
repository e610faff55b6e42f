/*
 * Represents a plain text chat message and renders it into an EZTextView bubble. It is built
 * either from a server JSON record or from a live Jabber stanza. Both constructors set the text
 * and the read state; the JSON path also keeps the numeric id, and the Jabber path keeps the
 * stanza id instead. Direction picks the layout, the layout type and the bubble drawable, group
 * position picks the top, middle or bottom drawable, and the sender's gender picks the text color
 * name. fillView trims the text before display and, for an unread entry, switches to the regular
 * font and calls notifyRead.
 */
package com.gallavia.platform.chat;

import android.content.Context;
import android.view.View;

import com.gallavia.platform.Gender;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.tools.BitmapTools;
import com.gallavia.platform.ui.EZTextView;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.alert.Alert;
import com.gallavia.webservices.alert.AlertDirection;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

public class ChatEntryMessage extends ChatEntry
{
    private              Long   mMessageId;
    private              String mText;
    /**
     * Stanza id, set only by the Jabber constructor, so it stays null for entries loaded from
     * JSON.
     */
    private              String mJabberMessageId;

    private ChatEntryMessage()
    {
        super();
    }

    public ChatEntryMessage(Context context, User userInChatWith, JSONObject json)
    {
        super(context, userInChatWith, json);

        mText = EZJson.getString(json, "content");
        mMessageId = EZJson.getLong(json, "id");

		// Flag as read if openedAt exists
		boolean isRead  = EZJson.getLong(json, "openedAt") != null;
        setRead(isRead);
    }

    public ChatEntryMessage(Message jabberMessage,
                            User userInChatWith,
                            AlertDirection direction,
                            Alert alert)
    {
        super(jabberMessage, userInChatWith, direction, alert);

        mText = jabberMessage.getBody();
        mJabberMessageId = jabberMessage.getStanzaId();

        // Any direction other than SEND, including null, leaves the entry unread, so its first
        // fillView uses the regular font and calls notifyRead.
        if (direction == AlertDirection.SEND)
        {
            setRead(true); // Sent message are considered read
        }
        else
        {
            setRead(false); // Received messages should be read later
        }
    }

    @Override
    public boolean isValid()
    {
        // Adds the non-empty text rule to the base checks; fillView calls length() on the text
        // with no null check of its own.
        return super.isValid() && mText != null && !mText.isEmpty();
    }

    /**
     * Message id
     * <p/>
     * Null for chat entries created from a Jabber message
     */
    public Long getId()
    {
        return mMessageId;
    }

    /**
     * Stanza id of the Jabber message
     */
    public String getJabberMessageId()
    {
        return mJabberMessageId;
    }

    @Override
    public int getLayout()
    {
        return getDirection() == AlertDirection.SEND
                ? R.layout.chat_message_sent
                : R.layout.chat_message_received;
    }

    @Override
    public int getLayoutType()
    {
        // Sent entries report view type 4 and every other direction 5, which keeps sent and
        // received bubbles in separate recycling pools.
        return getDirection() == AlertDirection.SEND
                ? 4
                : 5;
    }

    public String getText()
    {
        return mText;
    }

    @Override
    public int getBackgroundResource()
    {
        int ret;

        // Only RECEIVE picks the receive drawables here; every other direction value gets the send
        // ones.
        final boolean isReceived = getDirection() == AlertDirection.RECEIVE;

        switch (getGroupType())
        {
            case GROUP_TOP:
                ret = isReceived ? R.drawable.chat_msg_receive_top : R.drawable.chat_msg_send_top;
                break;

            case GROUP_MIDDLE:
                ret = isReceived ? R.drawable.chat_msg_receive_middle : R.drawable.chat_msg_send_middle;
                break;

            // Any group type other than TOP or MIDDLE, including the bottom case, uses the bottom
            // drawable.
            default:
                ret = isReceived ? R.drawable.chat_msg_receive_bottom : R.drawable.chat_msg_send_bottom;
                break;
        }

        return ret;
    }

    @Override
    public String getColorTextName(Context context)
    {
        // MALE and FEMALE senders each get their own color string; any other gender, null
        // included, falls back to the tag color.
        if (getSenderGender() == Gender.MALE)
        {
            return context.getString(R.string.color_info_box_tips);
        }
        else if (getSenderGender() == Gender.FEMALE)
        {
            return context.getString(R.string.color_default_box_match);
        }
        else
        {
            return context.getString(R.string.color_default_box_tag);
        }
    }

    @Override
    public boolean mustSendIsRead()
    {
        // Message entries always ask for a read receipt to be sent.
        return true;
    }

    @Override
    public String toString()
    {
        return "Id:" + mMessageId + ", read:" + isRead() + " txt:" + mText;
    }

    /**
     * @param view the EZTextView
     */
    @Override
    public void fillView(View view)
    {
        EZTextView textView = (EZTextView)view.findViewById(R.id.messageView);

        // To display long text, we do 2 things to avoid OutOfMemory errors because EZTextView
        // will try to resize text to fit to the maximum width (and probably to full screen)
        // - Keep at most 1000 chars and only 10 line breaks
        // - Set an height limit of the max bitmap size

		String strText = getText();

        // For example, a 1500-character message is cut to its first 1000 characters before the
        // line-break pass runs.
        if (strText.length() > 1000)
        {
            strText = strText.substring(0, 1000);
        }

        int    lineBreaksCount = 0;
        String newString;

        // Counts newlines, and on the 11th one that newline and every later one become spaces, so
        // at most 10 line breaks remain; text with 15 newlines keeps the first 10 and has the last
        // 5 replaced.
        for (int i = 0; i < strText.length(); i++)
        {
            if (strText.charAt(i) == '\n')
            {
                lineBreaksCount++;

                if (lineBreaksCount > 10)
                {
                    newString = strText.substring(i);
                    strText = strText.substring(0, i) + newString.replaceAll("\n", " ");
                    break;
                }
            }
        }

        int maxHeight = BitmapTools.getMaxBitmapSize();

        // A non-positive size from BitmapTools leaves the view's current max height untouched.
        if (maxHeight > 0)
        {
            textView.setMaxHeight(maxHeight);
        }

        textView.setText(strText);

        textView.setBackgroundResource(getBackgroundResource());
        textView.setDrawableColorName(getColorBackgroundName(textView.getContext()));
        textView.setTextColorName(getColorTextName(textView.getContext()));

        // Read entries get the light font; an unread entry gets the regular font and calls
        // notifyRead during this bind.
        if (isRead())
        {
            textView.setFontName(textView.getContext().getString(R.string.font_light));
        }
        else
        {
            textView.setFontName(textView.getContext().getString(R.string.font_regular));
            notifyRead();
        }
    }
}
