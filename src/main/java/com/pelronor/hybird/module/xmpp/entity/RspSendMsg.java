/*
 * Public-field holder for a received message: its sender and recipient, time, body and type, group
 * and chat ids, offline message and file flags, and voice, image, room and member fields. Every
 * value is a string, including the offline message count.
 */
package com.pelronor.hybird.module.xmpp.entity;

public class RspSendMsg {

    public String toJID;
    /**
     * 群id
     */
    public String groupId;


    public String fromJID;

    /**
     * 消息发送者名称
     */
    public String sendNickName;

    /**
     * 消息发送时间
     */
    public String time;

    /**
     * 消息体
     */
    public String body;

    /**
     * 消息类型
     */
    public String type;

    /**
     * 聊天记录标识
     */
    public String chatId;

    public String offLineMsg;

    public String offLineMsgCount;
    /**
     * 是否离线文件
     */
    public String offlinefile;
    /**
     * 离线文件名
     */
    public String offlinefileName;

    public String voice;
    public String image;
    public String roomName;
    public String member;
    public String memberLoginId;
    public String msgSource;

    @Override
    public String toString() {
        // The fields offlinefile, offlinefileName, voice, image and roomName are not included
        // here, so they do not appear when the object is logged or printed.
        return "RspSendMsg{" +
                "toJID='" + toJID + '\'' +
                ", time='" + time + '\'' +
                ", body='" + body + '\'' +
                ", sendNickName='" + sendNickName + '\'' +
                ", fromJID='" + fromJID + '\'' +
                ", offLineMsg='" + offLineMsg + '\'' +
                ", offLineMsgCount='" + offLineMsgCount + '\'' +
                ", groupId='" + groupId + '\'' +
                ", member='" + member + '\'' +
                ", memberLoginId='" + memberLoginId + '\'' +
                ", msgSource='" + msgSource + '\'' +
                ", chatId='" + chatId + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
