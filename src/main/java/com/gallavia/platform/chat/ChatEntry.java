package com.gallavia.platform.chat;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.Gender;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.counters.CountersManager;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.alert.Alert;
import com.gallavia.webservices.alert.AlertDirection;

import java.util.GregorianCalendar;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

/**
 * Base of every chat row. It holds direction, sender gender, timestamp in milliseconds, read
 * state, group position and the other chat user.
 */
public abstract class ChatEntry implements CountersManager.ReadableChatItem
{
    /**
     * These values are used as layout indexes below NUM_LAYOUTS. A new type takes the next value,
     * 9, and NUM_LAYOUTS must grow with it.
     */
    protected static final int LAYOUT_TYPE_KISS_SEND           = 0;
    protected static final int LAYOUT_TYPE_KISS_RECEIVE        = 1;
    protected static final int LAYOUT_TYPE_LIKEPHOTO_SEND      = 2;
    protected static final int LAYOUT_TYPE_LIKEPHOTO_RECEIVE   = 3;
    protected static final int LAYOUT_TYPE_MESSAGE_SEND        = 4;
    protected static final int LAYOUT_TYPE_MESSAGE_RECEIVE     = 5;
    protected static final int LAYOUT_TYPE_LOADER              = 6;
    protected static final int LAYOUT_TYPE_EVENT_SIMPLETEXT_SEND = 7;
    protected static final int LAYOUT_TYPE_EVENT_SIMPLETEXT_RECEIVE = 8;
    /** Number of layout types. */
    public static final int NUM_LAYOUTS                        = 9;

    // Message sender gender - impact some display elements
    private Gender          mSenderGender = Gender.MALE;
    // Message timestamps
    private long mTimeStamp = (new GregorianCalendar()).getTimeInMillis();
    // Message direction (receive or not)
    private AlertDirection mDirection;

    protected boolean mIsValid;
    private boolean mRead;
    protected @Nullable Alert mAlert;

    public enum GroupType
    {
        GROUP_TOP,
        GROUP_MIDDLE,
        GROUP_BOTTOM,
    }

    // Group type
    private GroupType mGroupType;
    private User mUserInChatWith;


    /** Constructor. */
    protected ChatEntry()
    {
        super();
        // Every entry starts valid. Subclasses can mark it invalid afterwards.
        setIsValid(true);
    }

    /** Constructor from a JSON entry. */
    protected ChatEntry(Context context, User user, JSONObject jso)
    {
        this();
        // createdAt is in seconds: 1500 becomes 1500000 ms. A missing or zero value falls back to
        // the time the entry is built.
        long createdAt = EZJson.getLongValue(jso, "createdAt", 0L);
        if (createdAt != 0L)
        {
            mTimeStamp = createdAt * 1000L;
        }
        else
        {
            mTimeStamp = (new GregorianCalendar()).getTimeInMillis();
        }
        String direction = EZJson.getString(jso, "direction");
        // Defaults to SEND when the direction is missing or unknown
        setDirection(AlertDirection.getDirection(direction, AlertDirection.SEND));

        // Sent entries take the connected user's gender and count as read. Received entries stay
        // unread until notifyRead().
        if (mDirection == AlertDirection.SEND)
        {
            ConnectedUser connectedUser = ConnectedUser.getInstance(context);
            setSenderGender(connectedUser.getGender());
            mRead = true;
        }
        else
        {
            // Received entries need a non-null user, since the gender is read from it.
            setSenderGender(user.getGender());
        }

        setUserInChatWith(user);
        setIsValid(true);
    }

    /** Constructor when created from receiving a message. */
    protected ChatEntry(Message message, User senderUser, AlertDirection direction, Alert alert)
    {
        // Entries built this way always start unread, whatever the direction. senderUser must not
        // be null.
        this();

        mAlert = alert;
        setDirection(direction);
        setSenderGender(senderUser.getGender());
        setUserInChatWith(senderUser);
    }

    public void setGroupType(GroupType type)
    {
        mGroupType = type;
    }

    public GroupType getGroupType()
    {
        return mGroupType;
    }

    protected void setDirection(AlertDirection direction)
    {
        mDirection = direction;
    }

    public AlertDirection getDirection()
    {
        return mDirection;
    }

    public boolean isReceiveDirection()
    {
        return (mDirection == AlertDirection.RECEIVE);
    }

    public Gender getSenderGender()
    {
        return this.mSenderGender;
    }

    public void setSenderGender(Gender gender)
    {
        mSenderGender = gender;
    }

    public boolean isValid()
    {
        return mIsValid;
    }

    public void setIsValid(boolean isValid)
    {
        mIsValid = isValid;
    }

    public void setTimeStamp(long timeStamp)
    {
        mTimeStamp = timeStamp;
    }

    public long getTimeStamp()
    {
        return mTimeStamp;
    }

    public long getUserInChatWithId()
    {
        // Returns 0 when no chat user is set.
        return mUserInChatWith != null ? mUserInChatWith.getUserId() : 0L;
    }

    public @Nullable User getUserInChatWith()
    {
        return mUserInChatWith;
    }

    public void setUserInChatWith(User userInChatWith)
    {
        mUserInChatWith = userInChatWith;
    }

    public boolean isRead()
    {
        return mRead;
    }

    protected void setRead(boolean read)
    {
        mRead = read;
    }

    public void notifyRead()
    {
        setRead(true);
    }

    public abstract int getBackgroundResource();

    /**
     * Background color name depending on sender gender.
     *
     * @param context Context in order to get string from their ID.
     * @return the color name
     */
    public String getColorBackgroundName(Context context)
    {
        // MALE maps to the tips color and FEMALE to the match color. Any other gender falls
        // through to the tag color. Entries whose gender is never set stay MALE.
        return getSenderGender() == Gender.MALE ? context.getString(R.string.color_info_box_tips_background) :
                getSenderGender() == Gender.FEMALE ? context.getString(R.string.color_default_box_match_background) :
                        context.getString(R.string.color_default_box_tag_background);
    }

    /**
     * Method used to know what layout to draw.
     * When adding a new type of layout, change this method with relevant properties (and the static values inside this class)
     *
     * @return layout type. Must return a value comprise from 0 to NUM_LAYOUTS - 1.
     */
    public abstract int getLayoutType();

    /**
     * Method used to know what layout to draw.
     *
     * @return the layout resource id to inflate
     */
    public abstract int getLayout();

    public abstract void fillView(View layout);

    public abstract String getColorTextName(Context context);

    @Override
    public CountersManager.ReadableType getReadableType()
    {
        // Every chat entry counts as a chat message for the read counters, whatever its layout
        // type.
        return CountersManager.ReadableType.CHAT_MESSAGE;
    }

    @Override
    public @Nullable Alert getAlert()
    {
        return mAlert;
    }
}
