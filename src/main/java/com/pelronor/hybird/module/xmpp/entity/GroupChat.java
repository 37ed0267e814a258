/*
 * Plain holder for a group chat's id, room name and member details.
 */
package com.pelronor.hybird.module.xmpp.entity;

public class GroupChat {
    public String groupId;
    public String roomName;
    /**
     * 邀请人id
     */
    public String membersId;
    /**
     * 邀请人name
     */
    public String membersName;
}
