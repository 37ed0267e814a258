/*
 * Reads the first text node of a users reply into a CommonIQ named users and stops there. If the
 * users end tag comes first, the data stays empty.
 */
package com.pelronor.hybird.module.xmpp.entity;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 获取所有用户信息
 */
public class UserDataIQPrivider extends IQProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws Exception {
        StringBuilder sb = new StringBuilder();
        // The current event is checked before next() is called, so text the parser already sits on
        // is captured.
        int eventType = parser.getEventType();
        CommonIQ dataIQ = new CommonIQ("users");
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.TEXT) {
                String data = parser.getText();
                sb.append(data);
                break;
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("users")) {
                    break;
                }
            }
            eventType = parser.next();
        }
        dataIQ.setData(sb.toString());

        return dataIQ;
    }
}
