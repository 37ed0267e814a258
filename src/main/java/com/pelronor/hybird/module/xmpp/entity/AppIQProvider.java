/*
 * Turns the app entries of an IQ reply into text on a CommonIQ. The parser is advanced before each
 * test, so the event it starts on is never examined itself. Each app start tag adds one brace
 * block of six attributes, and the closing apps tag ends both the list and the loop. For example,
 * two apps give [{appid:"a",...},{appid:"b",...}].
 */
package com.pelronor.hybird.module.xmpp.entity;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Collects every app element up to the closing apps tag into one array-like string, with values
 * quoted as JSON strings, stored on a CommonIQ named depts.
 */
public class AppIQProvider extends IQProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws Exception {
        StringBuilder sb = new StringBuilder();
        int eventType = parser.getEventType();
        CommonIQ appsIQ = new CommonIQ("depts");
        sb.append("[");
        while (eventType != XmlPullParser.END_DOCUMENT) {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if ("app".equals(parser.getName())) {
                    sb.append("{");
                    // String.valueOf turns a missing attribute into the text null, which quote
                    // then wraps as "null".
                    sb.append("appid:" + JSONObject.quote(String.valueOf(parser.getAttributeValue("", "appid"))) + ",");
                    sb.append("apptype:" + JSONObject.quote(String.valueOf(parser.getAttributeValue("", "apptype"))) + ",");
                    sb.append("url:" + JSONObject.quote(String.valueOf(parser.getAttributeValue("", "url"))) + ",");
                    sb.append("appicon:" + JSONObject.quote(String.valueOf(parser.getAttributeValue("", "appicon"))) + ",");
                    sb.append("appname:" + JSONObject.quote(String.valueOf(parser.getAttributeValue("", "appname"))) + ",");
                    sb.append("appiconcss:" + JSONObject.quote(String.valueOf(parser.getAttributeValue("", "appiconcss"))));
                    // Each block ends with a comma, and the comma after the final block is cut
                    // when the apps end tag arrives.
                    sb.append("},");
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // With no app entries the last character is the opening bracket, so nothing is cut
                // and the data becomes [].
                if ("apps".equals(parser.getName())) {
                    // strip the trailing comma after the last entry
                    if (sb.charAt(sb.length() - 1) == ',') {
                        sb.delete(sb.length()-1,sb.length());
                    }
                    sb.append("]");
                    break;
                }
            }
        }
        appsIQ.setData(sb.toString());
        return appsIQ;
    }
}
