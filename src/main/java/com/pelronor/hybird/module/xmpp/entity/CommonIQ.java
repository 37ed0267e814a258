package com.pelronor.hybird.module.xmpp.entity;

import org.jivesoftware.smack.packet.IQ;

/**
 * A reply IQ of the custom providers: its child element carries the data text they parsed, which
 * XMPPService reads back with getData.
 */
public class CommonIQ extends IQ {

    private String data;

    public CommonIQ(String childElementName) {
        super(childElementName);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child's start tag before the text; optEscape writes nothing for null data,
        // which leaves the element empty.
        xml.rightAngleBracket();
        xml.optEscape(data);
        return xml;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
