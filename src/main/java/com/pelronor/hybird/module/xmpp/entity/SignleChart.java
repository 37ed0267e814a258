/*
 * Holder whose single public field is a message recipient's JID.
 */
package com.pelronor.hybird.module.xmpp.entity;

public class SignleChart {
    /**
     * 消息接收者
     */
    public String toJID;
}
