/*
 * Maps an event-type string to NEW ("new") or REMOVE ("remove") by case-insensitive key match.
 * getType returns null for an unknown or null value.
 */
package com.gallavia.webservices.alert;

public enum AlertEventType
{
    NEW("new"),
    REMOVE("remove");

    private String mKey;

    AlertEventType(String key)
    {
        mKey = key;
    }

    public static AlertEventType getType(String value)
    {
        AlertEventType[] types = values();
        for (AlertEventType type : types)
        {
            if (type.mKey != null && type.mKey.equalsIgnoreCase(value))
            {
                return type;
            }
        }
        return null;
    }

    public String getKey()
    {
        return mKey;
    }
}
