/*
 * Copies every attribute of the userinfo start tag into a JSON object, mapping name to value, and
 * stores that text on a CommonIQ named userinfo. The first end tag of any name ends the loop, so
 * later tags are never read.
 */
package com.pelronor.hybird.module.xmpp.entity;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class UserInfoIQPrivider extends IQProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws Exception {
        CommonIQ infoIQ=new CommonIQ("userinfo");
        int eventType=parser.getEventType();
        JSONObject data=new JSONObject();
        while (eventType!=XmlPullParser.END_DOCUMENT){
            if (eventType==XmlPullParser.START_TAG){
                if ("userinfo".equals(parser.getName())){
                    int count=parser.getAttributeCount();
                    for(int  j=0;j<count;j++){
                        data.put(parser.getAttributeName(j),parser.getAttributeValue(j));
                    }
                }
            }else if (eventType==XmlPullParser.END_TAG){
               // For an empty userinfo element, its own end tag stops the loop.
               break;
            }
            eventType=parser.next();
        }
        infoIQ.setData(data.toString());

        return infoIQ;
    }
}
