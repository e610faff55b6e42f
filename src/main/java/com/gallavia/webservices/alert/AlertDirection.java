/*
 * Maps a direction string to SEND ("from") or RECEIVE ("to") by case-insensitive key match, and
 * falls back to the caller's default when nothing matches, including a null value.
 */
package com.gallavia.webservices.alert;

public enum AlertDirection
{
    SEND("from"),
    RECEIVE("to");

    private String mKey;

    AlertDirection(String key)
    {
        mKey = key;
    }

    public static AlertDirection getDirection(String value, AlertDirection defaultValue)
    {
        AlertDirection[] directions = values();
        for (AlertDirection direction : directions)
        {
            if (direction.mKey != null && direction.mKey.equalsIgnoreCase(value))
            {
                return direction;
            }
        }
        return defaultValue;
    }
}
