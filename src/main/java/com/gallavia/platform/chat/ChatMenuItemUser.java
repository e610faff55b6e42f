package com.gallavia.platform.chat;

import android.content.Context;

import com.gallavia.platform.User;
import com.gallavia.webservices.EZJson;

import java.util.GregorianCalendar;

public class ChatMenuItemUser extends ChatMenuItem
{
    private final static String TAG              = "MessageListItem";
    private static final String FIELD_ID         = "item_id";
    private static final String FIELD_DATE       = "item_date";
    private static final String FIELD_OPEN_DATE  = "item_open_date";
    private static final String FIELD_COUNT_UNREAD = "item_count_unread";
    private              long   mId;
    private              GregorianCalendar mDate;
    private              GregorianCalendar mOpenDate;
    private              long   mCountUnread;

    private User mUser;

    /**
     * Both dates start at the current time, the id comes from the user and the unread count starts
     * at 0.
     */
    public ChatMenuItemUser(User user)
    {
        super(ItemType.ITEM );
        mUser = user;
        mDate = new GregorianCalendar();
        mOpenDate = new GregorianCalendar();
        mId = user.getUserId();
    }

    public ChatMenuItemUser(Context context, EZJson resultJson)
    {
        super(ItemType.ITEM );
        parseFromMessageListResult(context, resultJson);
    }

    @Override
    public boolean isValid()
    {
        // Valid only with a positive id and a user.
        return super.isValid() && mId>0 && mUser != null;
    }

    public long getId()
    {
        return mId;
    }

    public void setId(long id)
    {
        this.mId = id;
    }

    public void setDate(GregorianCalendar date)
    {
        this.mDate = date;
    }

    public boolean isCurrentUser(Long currentUserId)
    {
        // The Long is unboxed, so ids are compared by value rather than by reference.
        return currentUserId != null && currentUserId == mId;
    }

    /**
     * Last chat interaction date
     *
     * @return Last chat date interaction
     */
    public GregorianCalendar getLastInteractionDate()
    {
        // Returns the earlier of the two dates, or whichever is set; null when neither is set.
        // Example: date 10:00 and open date 09:00 give 09:00.
        return mDate != null
                ? (mOpenDate != null
                ? (mDate.before(mOpenDate) ? mDate : mOpenDate)
                : mDate)
                : mOpenDate;
    }

    public void setOpenDate(GregorianCalendar openDate)
    {
        this.mOpenDate = openDate;
    }

    public long getCountUnread()
    {
        return mCountUnread;
    }

    public void decreaseUnreadCounter()
    {
        // The counter never goes below 0.
        if (mCountUnread > 0)
        {
            mCountUnread--;
        }
    }

    public void setCountUnread(long countUnread)
    {
        this.mCountUnread = countUnread;
    }

    public boolean hasUnread()
    {
        return getCountUnread() > 0;
    }

    public User getUser()
    {
        return mUser;
    }

    public void setUser(User user)
    {
        this.mUser = user;
    }

    private void parseFromMessageListResult(Context context, EZJson resultJson)
    {
        setId(resultJson.getLongOrNull(FIELD_ID));
        GregorianCalendar date = new GregorianCalendar();
        Long dateLong = resultJson.getLongOrNull( FIELD_DATE);
        // Server timestamps are in seconds: 1,500,000,000 becomes 1,500,000,000,000 ms. A missing
        // or non-positive value leaves the date unset.
        if (dateLong != null && dateLong > 0)
        {
            date.setTimeInMillis(dateLong * 1000);
            setDate(date);
        }

        GregorianCalendar openDate = new GregorianCalendar();
        Long openDateLong = resultJson.getLongOrNull( FIELD_OPEN_DATE);
        if (openDateLong != null && openDateLong > 0)
        {
            openDate.setTimeInMillis(openDateLong * 1000);
            setOpenDate(openDate);
        }

        setCountUnread(resultJson.getLongOrNull(FIELD_COUNT_UNREAD));

        // The user is built from the same JSON record as the menu fields.
        User usr = User.createUserFromUserListRoute(context, resultJson);
        setUser(usr);
    }


    @Override
    public String toString()
    {
        return "Id:" + mId + ", Usr:" + mUser.getPseudo() + ", unread:" + mCountUnread;
    }

}
