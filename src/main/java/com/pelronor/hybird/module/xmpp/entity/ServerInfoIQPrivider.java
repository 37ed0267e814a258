package com.pelronor.hybird.module.xmpp.entity;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the server details from attributes on the opening whatsyourname tag and returns them as
 * JSON with ip, port and loginkey.
 */
public class ServerInfoIQPrivider extends IQProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws Exception {
        CommonIQ serverInfoIQ = new CommonIQ("whatsyourname");
        int eventType = parser.getEventType();
        JSONObject data = new JSONObject();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // getName is never null on START_TAG, where the parser reports the attributes.
                if (name.equals("whatsyourname")) {
                    data.put("ip", parser.getAttributeValue("", "serverName"));
                    // A missing attribute gives null, and JSONObject.put then leaves that key out.
                    data.put("port", parser.getAttributeValue("", "AdminUnsecurePort"));
                    data.put("loginkey", parser.getAttributeValue("", "rtxloginkey"));
                    break;
                }
            }

            eventType = parser.next();
        }
        serverInfoIQ.setData(data.toString());
        return serverInfoIQ;
    }
}
