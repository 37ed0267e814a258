package com.pelronor.hybird.module.xmpp.entity;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Keeps only the first text node found, then stops. If no text comes before the depts element
 * closes, the data is an empty string.
 */
public class DepartIQPrivider extends IQProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws Exception {
        StringBuilder sb=new StringBuilder();
        int eventType=parser.getEventType();
        CommonIQ departIQ=new CommonIQ("depts");
        while (eventType!=XmlPullParser.END_DOCUMENT){
            if (eventType==XmlPullParser.TEXT){
                String data=parser.getText();
                sb.append(data);
                // Later text nodes, such as a payload split by entities, are not appended.
                break;
            } else if (eventType == XmlPullParser.END_TAG && "depts".equals(parser.getName())) {
                break;
            }
            eventType=parser.next();
        }
        departIQ.setData(sb.toString());
        return departIQ;
    }
}
