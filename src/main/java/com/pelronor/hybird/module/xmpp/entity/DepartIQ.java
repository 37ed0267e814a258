package com.pelronor.hybird.module.xmpp.entity;

import org.jivesoftware.smack.packet.IQ;

/**
 * The request IQ for org data. Its child element is always an empty query, whatever name the
 * constructor gets.
 */
public class DepartIQ extends IQ {

    /**
     * 组织机构数据
     */
    private String data;

    /**
     * @param iqLocation 子元素名称
     */
    public DepartIQ(String iqLocation) {
        super(iqLocation);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder iqChildElementXmlStringBuilder) {
        // The builder already holds the opening "<", so this text completes the element.
        iqChildElementXmlStringBuilder.append("query xmlns='com.pelronor.iq.orgdata'></query>");
        return iqChildElementXmlStringBuilder;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
