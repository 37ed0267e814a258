package com.pelronor.hybird.module.xmpp.entity;

import org.jivesoftware.smack.packet.IQ;

/**
 * The request IQ for org data. Its child element is an empty element of the name the constructor
 * gets, in the org data namespace.
 */
public class DepartIQ extends IQ {

    /**
     * 组织机构数据
     */
    private String data;

    /**
     * @param childElementName 子元素名称
     */
    public DepartIQ(String childElementName) {
        super(childElementName);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder iqChildElementXmlStringBuilder) {
        // The builder already holds "<" and the element name; the IQ closes the element.
        iqChildElementXmlStringBuilder.append(" xmlns='com.pelronor.iq.orgdata'>");
        return iqChildElementXmlStringBuilder;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
