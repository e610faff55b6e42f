package com.gallavia.platform.chat;

public class ChatKey
{
    private String mKey;
    private boolean mAuthorized;

    private ChatKey()
    {
    }

    /**
     * Create a ChatKey object
     *
     * @param strKey The chat key
     */
    public ChatKey(Object strKey)
    {
        this();

        // A null or non-String value gives no key and no authorization; an empty string is stored
        // but does not authorize chat.
        if (strKey != null && strKey instanceof String)
        {
            mKey = (String)strKey;
	
            mAuthorized = !mKey.isEmpty();
        }
        else
        {
            mKey = null;
            mAuthorized = false;
        }
    }

    /** 
     *  Get chat key
     *  @return Chat key given by the server
     */
    public String getKey()
    {
        return mKey;
    }

    /**
     *  Check if the user is authorized to chat
     *  @return true if the user is authorized to chat
     */
    public boolean isAuthorized()
    {
        return mAuthorized;
    }
}
