/*
 * Event names this module emits to the web page; XmppModule sends EVENT_GETSERVER_INFO with the
 * server-info payload, whichever page asked.
 */
package com.pelronor.hybird.module.xmpp;

public class XmppModuleConstants {

    public static final String EVENT_XMPP_OFFLINE = "yhxmpp_offline";
    public static final String EVENT_XMPP_RECONNECTOK = "yhxmpp_reConnnectOK";

    public static final String EVENT_GETSERVER_INFO = "yhxmpp_onOAServInfo";
    public static final String EVENT_MESSAGE_INFO = "yhxmpp_onMessage";

    public static final String EVENT_XMPP_LOGIN_CONFLICT = "yhxmpp_login_conflict";
}
