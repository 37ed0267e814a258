/*
 * Collects the outcome of a password change reply into one CommonIQ string. Events are walked from
 * the current one until the iq end tag or the document end, and each tag name and event type is
 * logged. A result element adds its text, and an error element adds a JSON object holding its code
 * attribute and its text. Both kinds are appended, so several such elements are joined together.
 */
package com.pelronor.hybird.module.xmpp.entity;

import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class ModifyPwdIQProvider extends IQProvider {


    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws Exception {
        StringBuilder result = new StringBuilder();
        int eventType = parser.getEventType();
        CommonIQ modifyPwdIQ = new CommonIQ("result");
        while (eventType!=XmlPullParser.END_DOCUMENT){
            String name = parser.getName();
            MDModlueUtil.log("   tagName = " + name);
            MDModlueUtil.log("   tag = " + eventType);
            if (eventType==XmlPullParser.START_TAG){
                if ("iq".equals(parser.getName())) {
                    parser.getAttributeValue("", "type");
                }else if ("result".equals(parser.getName())) {
                    // nextText leaves the parser on the element's end tag, so the next() at the
                    // bottom of the loop steps past it.
                    result.append(parser.nextText());
                }else if ("error".equals(parser.getName())) {
                    String errorCode = parser.getAttributeValue("", "code");
                    String errorMsg = parser.nextText();
                    JSONObject errorObject = new JSONObject();
                    errorObject.put("code",errorCode);
                    errorObject.put("msg",errorMsg);
                    result.append(errorObject.toString());
                }
            }else if (eventType==XmlPullParser.END_TAG){
                // Only the iq end tag stops the loop early; any other end tag is passed over.
                if ("iq".equals(parser.getName())) {
                    break;
                }
            }
            eventType=parser.next();
        }

        MDModlueUtil.log("   result = " + result.toString());
        modifyPwdIQ.setData(result.toString());
        return modifyPwdIQ;
    }
}
