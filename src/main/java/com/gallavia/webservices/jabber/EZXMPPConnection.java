/*
 * Customizes a Smack TCP XMPP connection: message stanzas whose type attribute matches no
 * Message.Type constant name are read past and dropped before the base parser sees them, and the
 * JSON extension provider is registered on construction. A helper sends presence subscription
 * requests.
 */
package com.gallavia.webservices.jabber;

import com.gallavia.platform.Log;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.xmlpull.v1.XmlPullParser;

/*
 * this class help us to customize the xmpp connection
 */
public class EZXMPPConnection extends XMPPTCPConnection {
    private static final String TAG = "EZXMPPConnection";

    public EZXMPPConnection(XMPPTCPConnectionConfiguration config) {
        super(config);
        // ProviderManager is static, so this registration is process-wide.
        ProviderManager.addExtensionProvider(EzJsonExtension.ELEMENT, EzJsonExtension.NAMESPACE, new EzJsonExtension.Provider());
    }

    @Override
    protected void parseAndProcessStanza(XmlPullParser parser) throws Exception {
        // Check if its a message containing an invalid type
        if (parser.getName().equals("message")) {
            String messageType = parser.getAttributeValue("", "type");
            if (messageType != null) {
                boolean isValidType = false;

                // is it a valid type?
                for (Message.Type type : Message.Type.values()) {
                    if (messageType.equals(type.name())) {
                        isValidType = true;
                        break;
                    }
                }

                // is it not valid?
                if (!isValidType) {
                    Log.e(TAG, "XMPP invalid Message type: " + messageType);
                    // The loop reads to the end tag at this start tag's depth, so in <message
                    // type="x"><body>hi</body></message> the deeper </body> is passed over and it
                    // stops on </message>.
                    int depth = parser.getDepth();
                    int event;
                    do {
                        event = parser.next();
                    } while (event != XmlPullParser.END_DOCUMENT
                            && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth));
                    // Skipping the base call drops the stanza.
                    return;
                }
            }
        }
        // Untyped messages and other stanzas parse normally.
        super.parseAndProcessStanza(parser);
    }

    void subscribeToPresence(String jabberId)
    {
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(jabberId);
        try {
            sendStanza(subscribe);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }

    }
}
