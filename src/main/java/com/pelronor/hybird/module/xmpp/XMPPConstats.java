/*
 * Shared constants for the XMPP bridge: local broadcast action names, intent extra keys, login and
 * Smack result codes, custom IQ namespace and element pairs, and string prefixes. XmppModule
 * registers one receiver per ACTION_* value it uses and reads DATA_FLAG, CALLBACKID_FLAG and
 * PAGE_FLAG from each reply intent.
 */
package com.pelronor.hybird.module.xmpp;

public class XMPPConstats {

    /**
     * These result codes share values with the login codes below (0 and -1), so a bare int does
     * not say which group it came from.
     */
    public static final int SMACK_SUCCESS = 0;
    public static final int SMACK_NOTCONNECTION= -1;
    public static final int SMACK_INTERRUPTED = -2;
    /**
     * Intent extra key holding the page name; XmppModule drops replies whose value differs from
     * its webview's name.
     */
    public static final String PAGE_FLAG = "pageFlag";

    //登录的错误码
    public static final int CODE_LOGIN_SUCCESS = 0;
    public static final int CODE_LOGIN_TIMEOUT = 1;
    public static final int CODE_LOGIN_ERROR = 2;
    public static final int CODE_LOGIN_EXP = -1;

    /**
     * Local broadcast action names; each reply intent carries one of these, and XmppModule
     * dispatches on it.
     */
    public static final String ACTION_LOGIN = "action_login";
    public static final String ACTION_GET_SERVERINFO = "action_getserverinfo";
    public static final String ACTION_DEPTSDATA = "action_deptsdata";
    public static final String ACTION_USERDATA = "action_userdata";
    public static final String ACTION_USERINFO = "action_userinfo";
    public static final String ACTION_SET_USERINFO = "action_setuserinfo";
    public static final String ACTION_GET_USERHEADER = "action_getuserheader";
    public static final String ACTION_SET_USERHEADER = "action_setuserheader";
    public static final String ACTION_GET_APPLIST = "action_getapplist";
    public static final String ACTION_SEND_MESSAGE = "action_send_message";
    /**
     * Sent by NetConnectChangedReceiver when a connection is present; it carries no page extra, so
     * XmppModule does not filter it by page.
     */
    public static final String ACTION_NET_CHANGE = "action_net_change";
    public static final String ACTION_MODIFY_PWD = "action_modify_pwd";



    /**
     * Intent extra keys for the reply payload and for the callback id the reply should reach.
     */
    public static final String DATA_FLAG = "data";
    public static final String CALLBACKID_FLAG= "callbackid";

    public static final String TASK_TYPE_LOGIN = "login";
    public static final String TASK_TYPE_GET_HEADER = "getHeader";
    public static final String TASK_TYPE_SET_HEADER = "setHeader";


    /**
     * Values of the XMPP message type attribute for multi-user and one-to-one chat.
     */
    public static final String MESSAGE_GROUPCHAT = "groupchat";
    public static final String MESSAGE_CHAT = "chat";


    /**
     * 自定义的获取服务器的信息的namespace
     */
    public static final String GETSERVERINFO_NAMESPACE = "urn:ietf:params:xml:ns:xmpp-session";
    public static final String GETSERVERINFO_ELEMENT_NAME = "whatsyourname";


    /**
     * 自定义的获取部门数据的namespace
     */
    public static final String ORG_NAMESPACE = "com.pelronor.iq.orgdata";
    public static final String ORG_ELEMENT_NAME = "depts";

    /**
     * 自定义的获取用户数据的namespace
     */
    public static final String USERS_NAMESPACE = "com.pelronor.iq.orgdata";
    /**
     * Uses the same namespace as ORG_NAMESPACE, so only the element name (users versus depts)
     * tells the two requests apart.
     */
    public static final String USERS_ELEMENT_NAME = "users";

    /**
     * 自定义获取用户详细信息的namespace
     */
    public static final String USERINFO_NAMESPACE = "com.pelronor.iq.getdetailuserinfo";
    public static final String USERINFO_ELEMENT_NAME = "userinfo";


    /**
     * 自定义获取应用列表的namespace
     */
    public static final String GETAPPLIST_NAMESPACE = "com.pelronor.iq.mobileapp";
    public static final String GETAPPLIST_ELEMENT_NAME = "apps";

    /**
     * 修改密码
     */
    public static final String MODIFYPWD_NAMESPACE = "com.pelronor.iq.updatepwd";
    public static final String MODIFYPWD_ELEMENT_NAME = "result";


    /**
     * These keys are declared without final, so unlike the constants above they can be reassigned
     * at run time.
     */
    public static String GET_SERVERINFO_IQ_PREFIX = "GETSERVINFO_";
    public static String GET_DEPT_IQ_PREFIX = "GETDEPTDATA_";
    public static String GET_USER_IQ_PREFIX = "GETUSERDATA_";
    public static String GET_USERDETAILINFO_IQ_PREFIX = "GETUSERDETAILDATA_";
    public static String GET_FRIENDDETAIL_INFO_0= "GET_FRIENDDETAIL_INFO_0";
    public static String GET_FRIENDDETAIL_INFO_01= "GET_FRIENDDETAIL_INFO_3";
    public static String GET_FRIENDDETAIL_INFO_1= "GET_FRIENDDETAIL_INFO_1";
    public static String GET_FRIENDDETAIL_INFO_2= "GET_FRIENDDETAIL_INFO_2";
    public static String GET_ROOM_IQ_PREFIX = "GETROOM_";
    public static String GET_APP_IQ_PREFIX = "GETAPPDATA_";
    public static String SET_CREATE_ROOM = "CREATEROOM_";
    public static String SET_ADD_ROOMMEMBER = "SET_ADD_ROOMMEMBER_";
    public static String SET_USERDETAILINFO = "SET_USERDETAILINFO_";
    public static String SET_DELETE_ROSTER = "SET_DELETE_ROSTER_";
    public static String SET_REFUSE_ROSTER = "SET_DELETE_ROSTER_";
    public static String GET_SEARCH_USER = "GET_SEARCH_USER_";
    public static String GET_FRIEND_INFO= "GET_FRIEND_INFO_";

    public static String SET_MODIFY_PWD = "SET_MODIFY_PWD";



}
