/*
 * Public fields for an outgoing message: sender, recipient JID, body and type, plus room, group,
 * member and join fields.
 */
package com.pelronor.hybird.module.xmpp.entity;

public class ReqSendMsg {
    public String join;
    /**
     * 消息发送者名称
     */
    public String sendName;
    /**
     * 消息接收者
     */
    public String toJID;
    /**
     * 消息体
     */
    public String messageBody;
    /**
     * 消息类型
     */
    public String type;
    public String roomName;
    public String groupId;
    public String membersId;
    public String membersName;
    public String joinName;
    public String sendNickName;

}
