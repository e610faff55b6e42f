/*
 * Carries a JSON payload as an XMPP extension element <json xmlns="urn:xmpp:json:0">. The nested
 * Provider turns incoming XML into an instance holding the raw text, and toXML writes that text
 * back escaped. getJsonObject parses the text on first use and caches the result.
 */
package com.gallavia.webservices.jabber;

import com.gallavia.webservices.EZJson;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EzJsonExtension implements ExtensionElement {

    public static final String NAMESPACE = "urn:xmpp:json:0";
    public static final String ELEMENT = "json";

    private String mJson;
    private JSONObject mJsonObject = null;

    public EzJsonExtension(String json) {
        mJson = json;
    }

    public JSONObject getJsonObject()
    {
        // Parsing is deferred until asked for and then reused; if createFromString yields null,
        // the next call parses again.
        if (mJsonObject == null)
        {
            mJsonObject = EZJson.createFromString(mJson);
        }
        return mJsonObject;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // The stored text is written as the element body, XML-escaped.
        xml.escape(mJson);
        xml.closeElement(this);
        return xml;
    }

    public static class Provider extends ExtensionElementProvider<EzJsonExtension> {

        @Override
        public EzJsonExtension parse(XmlPullParser parser, int initialDepth) {
            // Stays empty if no text follows the json start tag, or if reading fails before it.
            String json = "";
            boolean readJson = false;

            try {
                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        // Only text after the json start tag is kept; earlier events are skipped.
                        if (parser.getName().equals(ELEMENT)) {
                            readJson = true;
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // stop on the closing tag without advancing the parser
                        if (readJson) {
                            // The first end tag after the json start ends the scan.
                            break;
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (readJson) {
                            // Each text event replaces the previous value rather than appending to
                            // it.
                            json = parser.getText();
                        }
                    }

                    eventType = parser.next();
                }

            } catch (XmlPullParserException | IOException e) {
                // Parse errors are printed, and the text read so far is still returned.
                e.printStackTrace();
            }

            return new EzJsonExtension(json);
        }
    }
}
