package com.gallavia.webservices.alert;

import android.support.annotation.Nullable;

import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.jabber.Jabber;

import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONObject;

/**
 * One event received from the server, either as a Jabber stanza or as a push notification.
 * The type says what the event is (see AlertType); it is null when the event is not understood.
 */
public class Alert
{
    /**
     * Key of the event id in the stanza's JSON extension.
     */
    private static final String JSON_FIELD_ID = "id";

    @Nullable
    private AlertType mType;

    @Nullable
    private String mId;

    /**
     * Alert received through Jabber.
     * The id is the "id" of the stanza's JSON extension, or the stanza id when the extension has none.
     *
     * @param packet the received stanza
     * @param type   the type found for this stanza (may be null)
     */
    public Alert(Stanza packet, @Nullable AlertType type)
    {
        mType = type;

        JSONObject json = Jabber.getJsonFromExtension(packet);
        String id = EZJson.getString(json, JSON_FIELD_ID);
        mId = (id != null) ? id : packet.getStanzaId();
    }

    /**
     * Alert received through a push notification.
     * The id is the push id.
     *
     * @param pushId the push (and system notification) id
     * @param type   the type found in the push content (may be null)
     */
    public Alert(int pushId, @Nullable AlertType type)
    {
        mType = type;
        mId = String.valueOf(pushId);
    }

    @Nullable
    public AlertType getType()
    {
        return mType;
    }

    @Nullable
    public String getId()
    {
        return mId;
    }
}
