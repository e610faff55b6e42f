/*
 * Menu row that shows a single text message, valid only when it has a type and non-null text; the
 * adapter displays it and reports taps on it.
 */
package com.gallavia.platform.chat;

public class ChatMenuItemMessage extends ChatMenuItem
{
    private String mMessage ;


    public ChatMenuItemMessage(String message)
    {
        super(ItemType.MESSAGE );
        mMessage =  message;
    }

    public String getMessage()
    {
        return mMessage;
    }

    @Override
    public boolean isValid()
    {
        return super.isValid() && mMessage != null;
    }
}
