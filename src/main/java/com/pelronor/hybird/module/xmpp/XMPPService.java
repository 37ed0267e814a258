/*
 * Keeps one Smack XMPP TCP connection for an Android app and turns requests into raw XML stanzas.
 * Each public request method stores the caller's page flag and callback id for its request type,
 * then sends a stanza; replies arrive asynchronously. CusStanzaListener matches IQ replies by
 * their fixed stanza ids and messages by type, then passes them to handle methods that post
 * LocalBroadcastManager intents or MDModlueUtil events. Login, avatar download and avatar upload
 * run on AsyncThread, whose onPostExecute routes results back the same way. The stanza listener,
 * IQ providers and reconnection manager are only attached after a successful login, so replies to
 * other requests are delivered only once a login has finished.
 */
package com.pelronor.hybird.module.xmpp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.module.xmpp.entity.AppIQProvider;
import com.pelronor.hybird.module.xmpp.entity.CommonIQ;
import com.pelronor.hybird.module.xmpp.entity.DepartIQPrivider;
import com.pelronor.hybird.module.xmpp.entity.MessageDelayProvider;
import com.pelronor.hybird.module.xmpp.entity.ReqSendMsg;
import com.pelronor.hybird.module.xmpp.entity.RspSendMsg;
import com.pelronor.hybird.module.xmpp.entity.ServerInfoIQPrivider;
import com.pelronor.hybird.module.xmpp.entity.UserDataIQPrivider;
import com.pelronor.hybird.module.xmpp.entity.UserInfoIQPrivider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;

import log.AppLogger;
import log.DebugSwitch;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.sasl.provided.SASLPlainMechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

public class XMPPService {
    /**
     * One instance for the whole process; only the first getInstance call's host, port and context
     * are ever used.
     */
    private static XMPPService instance = null;
    private        int         port;
    private        String      host;
    private        Context     context;

    /**
     * The connection that createConnection hands out and reuses while it is connected; it is
     * replaced by a new object whenever createConnection finds it missing or disconnected.
     */
    private XMPPTCPConnection xmpptcpConnection;
    /**
     * Kept so that login can refuse to start a second login while one is still running.
     */
    private AsyncThread       loginTask;

    /**
     * Static, and overwritten by the constructor with the host; every JID this class builds
     * appends "@" plus this value, e.g. loginId "u1" on host "h" gives "u1@h".
     */
    private static String     SERVER_DOMAIN = null;
    /**
     * Each flag and callback pair below is overwritten by its request method and read back when
     * the matching reply arrives. Only the most recent caller of each request type is kept, so two
     * overlapping calls of the same type both resolve to the later ids.
     */
    String deptsPageFlag;
    String deptsPageCallbackId;
    String userInfoFlag;
    String userInfoCallbackId;
    String serverInfoPageFlag;
    String serverInfoCallbackId;
    String userDataPageFlag;
    String userDataCallbackId;
    String appListPageFlag;
    String appListCallbackId;
    String modifyPwdPageFlag;
    String modifyPwdCallbackId;
    String setUserInfoFlag;
    String setUserInfoCallbackId;

    private final static String TAG                   = "XMPPCON";
    /**
     * Resource part passed at login, so the full JID ends in "/AndroidClient".
     */
    private final static String RESOURCEPART          = "AndroidClient";
    /**
     * Same role as loginTask, for avatar uploads.
     */
    private              AsyncThread setUserHeaderTask;
    /**
     * The connection the last login used; executeLogin disconnects it before logging in again, so
     * that a fresh connection is built.
     */
    XMPPTCPConnection     connection;
    /**
     * Created with each new connection in createConnection; the ping failure handler also calls it
     * directly.
     */
    XmppConnectionListener xmppConnectionListener;

    /**
     * Private, so getInstance is the only way in; the context is kept for broadcasts and events
     * for as long as the instance lives.
     */
    private XMPPService(String host, int port, Context context) {
        this.host = host;
        this.port = port;
        this.context = context;
        SERVER_DOMAIN = host;
    }

    /**
     * Double-checked locking around creation; later calls return the existing instance and ignore
     * their arguments.
     */
    public static XMPPService getInstance(String host, int port, Context context) {
        if (instance == null) {
            synchronized (XMPPService.class) {
                if (instance == null) {
                    instance = new XMPPService(host, port, context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the cached connection while it is still connected; otherwise it builds, configures
     * and connects a new one. A freshly built connection is connected but not logged in. Returns
     * null if host lookup, configuration or connect throws, and callers have to cope with that
     * null.
     */
    private XMPPTCPConnection createConnection() {
        if (xmpptcpConnection != null && xmpptcpConnection.isConnected()) {
            return xmpptcpConnection;
        }
        XMPPTCPConnectionConfiguration.Builder conf = XMPPTCPConnectionConfiguration.builder();
        try {
            // The host name is resolved here, so a lookup failure lands in the catch and yields
            // null.
            conf.setHostAddress(InetAddress.getByName(host));
            conf.setHost(host);
            conf.setPort(port);
            conf.setSendPresence(true);
            // Smack's debugger is on, so stanza traffic is written to the log.
            conf.setDebuggerEnabled(true);
            conf.setXmppDomain(host);
            // The connect timeout and, below, the reply timeout are both 20000 ms.
            conf.setConnectTimeout(20000);
            // TLS is used only when the server offers it.
            conf.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible);
            SASLMechanism mechanism = new SASLPlainMechanism();
            // SASL registration is static and global to Smack; with CRAM-MD5 and DIGEST-MD5
            // blacklisted and PLAIN allowed, authentication is negotiated with PLAIN where the
            // server offers it.
            SASLAuthentication.registerSASLMechanism(mechanism);
            SASLAuthentication.blacklistSASLMechanism("CRAM-MD5");
            SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
            SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
            xmpptcpConnection = new XMPPTCPConnection(conf.build());
            xmpptcpConnection.setPacketReplyTimeout(20000);
            // Stream management is requested, so a dropped session can be resumed when the server
            // supports it.
            xmpptcpConnection.setUseStreamManagement(true);
            // The ping manager and connection listener are attached before connect, so the first
            // connected callback and the pings already reach them.
            initPingManager();
            xmppConnectionListener = new XmppConnectionListener();
            this.xmpptcpConnection.addConnectionListener(xmppConnectionListener);
            this.xmpptcpConnection.connect();
            return xmpptcpConnection;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Sends one ping over the current connection; failures are only logged and nothing is reported
     * to callers.
     */
    public void ping() {
        try {
            PingManager.getInstanceFor(xmpptcpConnection).pingMyServer();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pings every 5 seconds. On failure it reconnects, then passes a plain Exception to
     * connectionClosedOnError; that is not a stream error, so the offline event is sent and
     * reConnect runs a second time.
     */
    private void initPingManager() {
        PingManager pingManager = PingManager.getInstanceFor(xmpptcpConnection);
        pingManager.setPingInterval(5);
        pingManager.registerPingFailedListener(new PingFailedListener() {
            @Override
            public void pingFailed() {
                XMPPService.this.reConnect();
                if (xmppConnectionListener != null) {
                    xmppConnectionListener.connectionClosedOnError(new Exception("pingFailed"));
                }
                DebugSwitch.logWithTag(XMPPService.TAG, "------------pingFailed");
            }
        });
    }

    /**
     * Drops the connection if it is still up, then connects and calls the no-argument login on the
     * same object, so listeners already added to it stay attached. All failures are only logged,
     * and a null connection makes this a no-op.
     */
    private void reConnect() {
        if (xmpptcpConnection == null) {
            return;
        }
        if (xmpptcpConnection.isConnected()) {
            xmpptcpConnection.disconnect();
        }
        try {
            xmpptcpConnection.connect().login();
        } catch (SmackException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XMPPException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets Smack reconnect on its own with growing random delays, alongside the manual reConnect
     * calls; delivery receipts are only logged.
     */
    private void initReconnectionManager(XMPPTCPConnection connection) {
        ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
        reconnectionManager.enableAutomaticReconnection();
        reconnectionManager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.RANDOM_INCREASING_DELAY);
        DeliveryReceiptManager drm = DeliveryReceiptManager.getInstanceFor(connection);
        drm.addReceiptReceivedListener(new ReceiptReceivedListener() {
            @Override
            public void onReceiptReceived(Jid fromJid, Jid toJid, String receiptId, Stanza receipt) {
                DebugSwitch.logWithTag(TAG, receipt.toString());
            }
        });
    }

    /**
     * Goes through createConnection, so if the connection is already down a new one is built and
     * connected only to be closed again. Does nothing if that build fails.
     */
    public void logout() {
        XMPPTCPConnection con = createConnection();
        if (con != null && con.isConnected()) {
            con.disconnect();
        }
    }

    /**
     * While an earlier login task is still running the call is ignored and nothing is broadcast;
     * otherwise the result arrives later through handleLoginResult.
     */
    public void login(String pageFlag, String callbackId, String userName, String userPwd) {
        if (loginTask == null || loginTask.getStatus() != AsyncTask.Status.RUNNING) {
            loginTask = new AsyncThread(pageFlag, callbackId);
            loginTask.execute("login", userName, userPwd);
        }
    }

    /**
     * Stores the caller's ids, then sends a get IQ with a fixed id; handleIQ matches that id on
     * the reply and routes it to handleDeptsData.
     */
    public void getDeptsData(String pageFlag, String callbackId, String lasttime) {
        this.deptsPageFlag = pageFlag;
        this.deptsPageCallbackId = callbackId;
        String xml = "<iq id='" + XMPPConstats.GET_DEPT_IQ_PREFIX + "' type='get' dowhat='getDept' lastgettime='" + lasttime + "'><query xmlns=\'com.pelronor.iq.orgdata'/></iq>";
        sendStanza(createConnection(), createStanza(xml));
    }

    /**
     * Same pattern as getDeptsData; the reply is routed by GET_USER_IQ_PREFIX to handleUserData.
     */
    public void getUsersData(String pageFlag, String callbackId, String lasttime) {
        this.userDataPageFlag = pageFlag;
        this.userDataCallbackId = callbackId;
        String xml = "<iq id='" + XMPPConstats.GET_USER_IQ_PREFIX + "' type='get' dowhat='getUser' lastgettime='" + lasttime + "'><query xmlns=\'com.pelronor.iq.orgdata'/></iq>";
        sendStanza(createConnection(), createStanza(xml));
    }

    /**
     * The id is written literally here rather than taken from XMPPConstats. A reply with id
     * GET_SERVERINFO_IQ_PREFIX goes to handleGetServerInfo as an app event, and that method takes
     * no page flag or callback id.
     */
    public void getServerInfo(String pageFlag, String callbackId) {
        this.serverInfoPageFlag = pageFlag;
        this.serverInfoCallbackId = callbackId;
        sendStanza(createConnection(), createStanza("<iq id='GETSERVINFO_' type='get'><query xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>"));
    }

    /**
     * The login id travels as an attribute of a loginId element placed before the query element;
     * the reply is routed by GET_USERDETAILINFO_IQ_PREFIX with ACTION_USERINFO.
     */
    public void getUserInfo(String pageFlag, String callbackId, String loginId) {
        this.userInfoFlag = pageFlag;
        this.userInfoCallbackId = callbackId;
        String xml = "<iq id='" + XMPPConstats.GET_USERDETAILINFO_IQ_PREFIX + "' type='get'><loginId loginid=\"" + loginId + "\"/><query xmlns='com.pelronor.iq.getdetailuserinfo'/></iq>";
        sendStanza(createConnection(), createStanza(xml));
    }

    /**
     * Uses double-quoted attributes and an explicit jabber:client namespace; the reply is routed
     * by GET_APP_IQ_PREFIX to handleAppList.
     */
    public void getAppList(String pageFlag, String callbackId) {
        this.appListPageFlag = pageFlag;
        this.appListCallbackId = callbackId;
        String xml = "<iq xmlns=\"jabber:client\" id=\"" + XMPPConstats.GET_APP_IQ_PREFIX +
                "\" type=\"get\"><query xmlns=\"com.pelronor.iq.mobileapp\" /></iq>";
        sendStanza(createConnection(), createStanza(xml));
    }

    /**
     * Values are escaped for double-quoted attributes before they are formatted in. The server's
     * answer is not read as a parsed IQ; parseModifyPwd pulls it out of the raw reply text.
     */
    public void modifyPwd(String pageFlag, String callback, String loginid, String oldpwd, String newpwd) {
        this.modifyPwdPageFlag = pageFlag;
        this.modifyPwdCallbackId = callback;

        String modifyIq = "<iq xmlns=\"jabber:client\" id=\"%s\" type=\"set\" to=\"\"><query xmlns=\"com.pelronor.iq.updatepwd\" /><pwdinfo loginid=\"%s\" op=\"%s\" np=\"%s\" /></iq>";
        modifyIq = String.format(modifyIq, XMPPConstats.SET_MODIFY_PWD, StringUtils.escapeForXmlAttribute(loginid),
                StringUtils.escapeForXmlAttribute(oldpwd), StringUtils.escapeForXmlAttribute(newpwd));
        sendStanza(createConnection(), createStanza(modifyIq));

    }

    //设置用户信息
    public void setUserInfo(String pageFlag, String callbackId, HashMap<String, String> info) {
        // Each map entry becomes one attribute of the userinfo element, in HashMap iteration
        // order. Only values are escaped, using the apostrophe form because the attributes are
        // single-quoted: {nick=a'b} gives nick='a&apos;b'. Keys must already be valid attribute
        // names, and an empty map sends an element with no attributes.
        this.setUserInfoFlag = pageFlag;
        this.setUserInfoCallbackId = callbackId;
        StringBuilder xml = new StringBuilder("<iq id='" + XMPPConstats.SET_USERDETAILINFO + "' type='set'><userinfo xmlns='com.pelronor.iq.getdetailuserinfo'");
        for (String key : info.keySet()) {
            xml.append(' ').append(key).append("='").append(StringUtils.escapeForXmlAttributeApos(info.get(key))).append('\'');
        }
        sendStanza(createConnection(), createStanza(xml.append("/></iq>").toString()));
    }

    /**
     * Serves a cached file at once when it exists and is non-empty, without touching the network;
     * otherwise it downloads on an AsyncThread into realpath. The path must have a parent
     * directory, which is created if missing. Unlike login, overlapping calls each start their own
     * task.
     */
    public void getUserHeader(String pageFlag, String callbackId, String loginId, String realpath) {

        File file = new File(realpath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (file.exists() && file.length() > 0) {
            handleUserHeader(pageFlag, callbackId, 0, "获取数据成功", realpath);
        } else {
            AsyncThread getUserHeaderTask = new AsyncThread(pageFlag, callbackId);
            getUserHeaderTask.execute("getHeader", loginId + "@" + SERVER_DOMAIN, realpath);
        }
    }

    /**
     * Runs on the AsyncThread worker. Copies the avatar bytes into savePath in 1024-byte chunks. A
     * vCard with no avatar gives code -1 without creating the file.
     */
    private AsyncResponse executeGetUserHeader(String user, String savePath) {
        File file = new File(savePath);
        AsyncResponse rsp = new AsyncResponse();
        rsp.taskType = "getHeader";
        ByteArrayInputStream bis = null;
        FileOutputStream bos = null;
        try {
            VCardManager vCardManager = VCardManager.getInstanceFor(createConnection());
            VCard vcard = vCardManager.loadVCard(JidCreate.entityBareFrom(user));
            if (vcard.getAvatar() == null) {
                rsp.code = -1;
                rsp.msg = "没有上传头像信息";
                return rsp;
            }
            bis = new ByteArrayInputStream(vcard.getAvatar());
            bos = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            bis.close();
            bos.close();
            rsp.code = 0;
            rsp.msg = "获取头像成功";
        } catch (Exception e) {
            // Deleting on failure keeps a partly written file from passing the non-empty cache
            // check in getUserHeader on the next call.
            file.delete();
            rsp.code = -1;
            rsp.msg = "获取头像出错";
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rsp;
    }

    //设置用户头像
    public void setUserHeader(String pageFlag, String callbackId, String loginId, String imgPath) {
        // Same single-running-task guard as login; a call made while an upload runs is dropped
        // without a broadcast.
        if (setUserHeaderTask == null || setUserHeaderTask.getStatus() != AsyncTask.Status.RUNNING) {
            setUserHeaderTask = new AsyncThread(pageFlag, callbackId);
            setUserHeaderTask.execute("setHeader", loginId, imgPath);
        }

    }

    /**
     * Runs on the AsyncThread worker and publishes a new VCard whose only field set here is the
     * avatar read from the local file. saveVCard stores it for the account the connection is
     * logged in as.
     */
    private AsyncResponse executeSetUserHeader(String loginId, String imgPath) {
        AsyncResponse rsp = new AsyncResponse();
        rsp.taskType = "setHeader";
        String path = "file://" + imgPath;
        VCard vCard = new VCard();
        try {
            vCard.setAvatar(new URL(path));
            VCardManager.getInstanceFor(createConnection()).saveVCard(vCard);
            rsp.code = 0;
            rsp.msg = "设置头像信息成功";
        } catch (Exception e) {
            e.printStackTrace();
            rsp.code = -1;
            rsp.msg = "设置头像信息失败";
        }
        return rsp;
    }


    //type : chat,groupchat
    public void sendMessage(String pageFlag, String callbackId, ReqSendMsg reqMsg) {
        // reqMsg.type must be non-null. A chat needs toJID; without it nothing is sent and no
        // result is broadcast, and an unknown type is only logged. Both branches build raw XML,
        // stamp it with the current time, escape the body and nick text, and report sendStanza's
        // code through handleSendMessage. There, success means the stanza was handed to the
        // connection, not that it was delivered.
        if (reqMsg.type.equals("chat")) {
            if (reqMsg.toJID != null) {
                Jid jid = null;
                try {
                    // toJID is a bare local part; the domain is appended here.
                    jid = JidCreate.from(reqMsg.toJID + "@" + SERVER_DOMAIN);
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }
                String fromJID = SharedPreferenceTool.getLoginId(context) + "@" + SERVER_DOMAIN;
                StringBuilder builder = new StringBuilder();
                builder.append("<message type=\"chat\" ");
                builder.append("from=\"" + fromJID + "\" ");
                builder.append("to=\"" + jid + "\">");
                builder.append("<x xmlns=\"jabber:x:delay\" stamp=\"" + DateUtil.getNowStrDate() + "\"/>");
                builder.append("<body>" + StringUtils.escapeForXmlText(reqMsg.messageBody) + "</body>");
                builder.append("<nick xmlns=\"http://jabber.org/protocol/nick\">" + StringUtils.escapeForXmlText(reqMsg.sendNickName) + "</nick>");
                builder.append("</message>");
                int code = sendStanza(createConnection(), createStanza(builder.toString()));
                handleSendMessage(pageFlag, callbackId, code);
            }

        } else if (reqMsg.type.equals("groupchat")) {
            StringBuilder builder = new StringBuilder();
            String fromJID = SharedPreferenceTool.getLoginId(context) + "@" + SERVER_DOMAIN;
            String roomJID = reqMsg.groupId + "@broadcast" + "." + SERVER_DOMAIN;
            builder.append("<message type=\"groupchat\" ");
            builder.append("to=\"" + roomJID + "\" ");
            builder.append("from=\"" + fromJID + "\" ");
            // join, joinName and naturalName are written only when they are non-empty.
            if (!TextUtils.isEmpty(reqMsg.join)) {
                builder.append("join=\"" + reqMsg.join + "\" ");
            }
            if (!TextUtils.isEmpty(reqMsg.joinName)) {
                builder.append("joinName=\"" + StringUtils.escapeForXmlAttribute(reqMsg.joinName) + "\" ");
            }
            // The group id doubles as the message id; CusStanzaListener.handleMessage reads an
            // incoming group message's id back as its groupId.
            builder.append("id=\"" + reqMsg.groupId + "\" ");
            if (!TextUtils.isEmpty(reqMsg.roomName)) {
                builder.append("naturalName=\"" + StringUtils.escapeForXmlAttribute(reqMsg.roomName) + "\" ");
            }
            builder.append("memberloginid=\"" + reqMsg.membersId + "\">");

            builder.append("<x xmlns=\"jabber:x:delay\" stamp=\"" + DateUtil.getNowStrDate() + "\"/>");
            builder.append("<body>" + StringUtils.escapeForXmlText(reqMsg.messageBody) + "</body>");
            builder.append("<nick xmlns=\"http://jabber.org/protocol/nick\">" + StringUtils.escapeForXmlText(reqMsg.sendNickName) + "</nick>");
            builder.append("</message>");
            int code = sendStanza(createConnection(), createStanza(builder.toString()));
            handleSendMessage(pageFlag, callbackId, code);
        } else {
            AppLogger.debug("未知消息类型");
        }

    }

    /**
     * Registers parsers keyed by element name plus namespace; depts and users share one namespace
     * and differ only by element name. The last line adds a parser for the jabber:x:delay element
     * on messages.
     */
    private void addIQProvider() {
        ProviderManager.addIQProvider("depts", "com.pelronor.iq.orgdata", new DepartIQPrivider());
        ProviderManager.addIQProvider("users", "com.pelronor.iq.orgdata", new UserDataIQPrivider());
        ProviderManager.addIQProvider("userinfo", "com.pelronor.iq.getdetailuserinfo", new UserInfoIQPrivider());
        ProviderManager.addIQProvider("whatsyourname", "urn:ietf:params:xml:ns:xmpp-session", new ServerInfoIQPrivider());
        ProviderManager.addIQProvider("apps", "com.pelronor.iq.mobileapp", new AppIQProvider());
        ProviderManager.addExtensionProvider("x", "jabber:x:delay", new MessageDelayProvider());
    }

    /**
     * Wraps prebuilt XML so Smack writes the text verbatim. The Stanza's own fields, such as to or
     * id, are not filled in from the text, so the string must be complete, well-formed XML.
     */
    private Stanza createStanza(final String data) {
        return new Stanza() {
            @Override
            public String toString() {
                return data;
            }

            @Override
            public CharSequence toXML() {
                return data;
            }
        };
    }

    /**
     * Runs on the AsyncThread worker. Disconnecting the previous login's connection first makes
     * createConnection build a fresh one, and the second createConnection call normally returns
     * that same connected object. On success status is true and rspData holds the user name.
     * Authentication failures map to CODE_LOGIN_ERROR, an existing login to CODE_LOGIN_EXP and I/O
     * errors to CODE_LOGIN_TIMEOUT. Other runtime exceptions become CODE_LOGIN_EXP with their
     * text; remaining XMPP, Smack or interrupt failures leave code and msg at their defaults.
     */
    private AsyncResponse executeLogin(String userName, String userPwd) {
        AsyncResponse rsp = new AsyncResponse();
        rsp.taskType = "login";
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }
        connection = createConnection();
        if (connection == null) {
            AppLogger.debug("创建连接失败");
            rsp.msg = "连接失败";
            rsp.code = XMPPConstats.CODE_LOGIN_EXP;
        } else {
            try {
                createConnection().login(userName, userPwd, Resourcepart.from(RESOURCEPART));
                rsp.status = true;
                rsp.rspData = userName;
            } catch (XMPPException e) {
                if (e instanceof SASLErrorException) {
                    rsp.msg = "用户名或密码错误";
                    rsp.code = XMPPConstats.CODE_LOGIN_ERROR;
                }
                e.printStackTrace();
            } catch (SmackException e) {
                if (e instanceof SmackException.AlreadyLoggedInException) {
                    rsp.msg = "客户端已经登录";
                    rsp.code = XMPPConstats.CODE_LOGIN_EXP;
                }
                e.printStackTrace();
            } catch (IOException e) {
                rsp.msg = "连接超时";
                rsp.code = XMPPConstats.CODE_LOGIN_TIMEOUT;
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                rsp.msg = e + "";
                rsp.code = XMPPConstats.CODE_LOGIN_EXP;
            }
        }
        return rsp;
    }

    /**
     * Turns incoming chat and groupchat messages from ChatManager into RspSendMsg and emits
     * yhxmpp_onMessage. The time comes from a jabber:x:delay extension when present, else the
     * current time. JIDs are cut to the part before "@". The body is Base64-encoded with DEFAULT
     * flags, which wrap lines. Group invitations are only printed.
     */
    private void addMessageListener(XMPPTCPConnection connection) {
        ChatManager chatManager = ChatManager.getInstanceFor(connection);
        chatManager.addIncomingListener(new IncomingChatMessageListener() {
            @Override
            public void newIncomingMessage(EntityBareJid entityBareJid, org.jivesoftware.smack.packet.Message message, Chat chat) {
                RspSendMsg rspSendMsg = new RspSendMsg();
                ExtensionElement delayExtension = message.getExtension("x", "jabber:x:delay");
                long timestamp = System.currentTimeMillis();
                if (delayExtension != null) {
                    DelayInformation delayInformation = (DelayInformation) delayExtension;
                    timestamp = delayInformation.getStamp().getTime();
                }
                rspSendMsg.time = DateUtil.datetimeToString(timestamp);
                if (message.getType() == org.jivesoftware.smack.packet.Message.Type.chat) {
                    rspSendMsg.type = "chat";
                } else if (message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat) {
                    rspSendMsg.type = "groupchat";
                }
                if (message.getType() == org.jivesoftware.smack.packet.Message.Type.chat ||
                        message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat) {
                    ExtensionElement sendNickExtension = message.getExtension(
                            "http://jabber.org/protocol/nick");
                    if (sendNickExtension != null) {
                        Nick sendNick = (Nick) sendNickExtension;
                        rspSendMsg.sendNickName = sendNick.getName();
                    }
                    rspSendMsg.fromJID = message.getFrom().toString().split("@")[0];
                    rspSendMsg.toJID = message.getTo().toString().split("@")[0];
                    rspSendMsg.body = new String(Base64.encode(message.getBody().getBytes(), Base64.DEFAULT));
                    if (message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat) {

                    }
                    MDModlueUtil.sendEvent("yhxmpp_onMessage", MDGsonUtil.getInstance().toJson(rspSendMsg), context);
                }
            }
        });
        MultiUserChatManager multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
        multiUserChatManager.addInvitationListener(new InvitationListener() {
            @Override
            public void invitationReceived(XMPPConnection xmppConnection, MultiUserChat multiUserChat, EntityJid inviter, String reason, String password, org.jivesoftware.smack.packet.Message message, MUCUser.Invite invitation) {
                System.out.println(message.toString());
            }
        });
    }

    /**
     * Attaches CusStanzaListener to every stanza except those whose XML mentions the roster
     * namespace. As an async listener it runs off the main thread, so the handlers read the
     * request fields from a Smack worker thread.
     */
    private void addPacketListener(XMPPTCPConnection connection) {
        connection.addAsyncStanzaListener(new CusStanzaListener(context),
                                          new StanzaFilter() {
                                              @Override
                                              public boolean accept(Stanza stanza) {
                                                  String xml = stanza.toXML().toString();
                                                  return (xml == null || xml.indexOf("jabber:iq:roster") == -1);
                                              }
                                          });
    }

    /**
     * Maps the outcome to XMPPConstats codes: a null connection or NotConnectedException gives
     * SMACK_NOTCONNECTION, an interrupt gives SMACK_INTERRUPTED, and otherwise SMACK_SUCCESS once
     * the stanza is queued.
     */
    private int sendStanza(XMPPTCPConnection connection, Stanza stanza) {
        int result = XMPPConstats.SMACK_SUCCESS;
        if (connection == null) {
            return XMPPConstats.SMACK_NOTCONNECTION;
        }
        try {
            connection.sendStanza(stanza);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            result = XMPPConstats.SMACK_NOTCONNECTION;
        } catch (InterruptedException e) {
            e.printStackTrace();
            result = XMPPConstats.SMACK_INTERRUPTED;
        }
        return result;
    }

    /**
     * Runs on the main thread. On success it saves the login id, then adds the stanza listener and
     * IQ providers to the connected connection before requesting server info, so that reply is
     * parsed and seen, and finally enables automatic reconnection. Every outcome is broadcast as
     * action_login with the JSON result plus callbackid and pageFlag extras, the same extras every
     * later broadcast carries.
     */
    private void handleLoginResult(String pageFlag, String callbackId,
                                   AsyncResponse asyncResponse) {
        Intent intent = new Intent("action_login");
        HashMap<String, Object> rs = new HashMap<>();
        if (asyncResponse.status) {
            rs.put("code", XMPPConstats.CODE_LOGIN_SUCCESS);
            rs.put("msg", "登录成功");
            rs.put("userid", asyncResponse.rspData);
            SharedPreferenceTool.saveLoginId(context, asyncResponse.rspData);
            XMPPTCPConnection connection = createConnection();
            addPacketListener(connection);
            addIQProvider();
            getServerInfo(pageFlag, callbackId);
            initReconnectionManager(connection);

        } else {
            rs.put("code", asyncResponse.code);
            rs.put("msg", asyncResponse.msg);
        }
        intent.putExtra("data", MDGsonUtil.mapToJson(rs).toString());
        intent.putExtra("callbackid", callbackId);
        intent.putExtra("pageFlag", pageFlag);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The code is always 0. data must be JSON array text; if parsing fails the broadcast still
     * goes out with code 0 and no data key, as happens with the empty string used when the reply
     * was not a CommonIQ.
     */
    private static void handleDeptsData(String pageFlag, String callbackId,
                                        String data, Context context) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", 0);
            obj.put("data", new JSONArray(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("action_deptsdata");
        intent.putExtra("data", obj.toString());
        intent.putExtra("callbackid", callbackId);
        intent.putExtra("pageFlag", pageFlag);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Accepts either a JSON object or a JSON array, chosen by the first character; text starting
     * with anything else, including an empty string, yields only code 0.
     */
    private static void handleUserData(String pageFlag, String callbackId,
                                       String data, Context context) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", 0);
            if (data.startsWith("{")) {
                obj.put("data", new JSONObject(data));

            } else if (data.startsWith("[")) {
                obj.put("data", new JSONArray(data));

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("action_userdata");
        intent.putExtra("data", obj.toString());
        intent.putExtra("callbackid", callbackId);
        intent.putExtra("pageFlag", pageFlag);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Shared by the get and set user info replies; action picks which broadcast receivers hear it.
     * Parse failures leave only code 0.
     */
    private static void handleUserInfo(String pageFlag, String callbackId,
                                       String data, String action, Context context) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", 0);
            obj.put("data", new JSONObject(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(action);
        intent.putExtra("data", obj.toString());
        intent.putExtra("callbackid", callbackId);
        intent.putExtra("pageFlag", pageFlag);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Used both for the cache hit in getUserHeader and for download results; realpath is echoed
     * back so the page can load the file.
     */
    private void handleUserHeader(String pageFlag, String callbackId, int code, String msg, String realpath) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
            obj.put("msg", msg);
            obj.put("realpath", realpath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("action_getuserheader");
        intent.putExtra("data", obj.toString());
        intent.putExtra("callbackid", callbackId);
        intent.putExtra("pageFlag", pageFlag);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Reports the avatar upload result: code 0 on success and -1 on failure, as set by
     * executeSetUserHeader.
     */
    private void handleSetUserHeader(String pageFlag, String callbackId, int code, String msg) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
            obj.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("action_setuserheader");
        intent.putExtra("data", obj.toString());
        intent.putExtra("callbackid", callbackId);
        intent.putExtra("pageFlag", pageFlag);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Same shape as handleDeptsData: code 0 and a JSON array, with the data key dropped if the
     * text does not parse.
     */
    private static void handleAppList(String pageFlag, String callbackId, String data, Context context) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", 0);
            obj.put("data", new JSONArray(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("action_getapplist");
        intent.putExtra("data", obj.toString());
        intent.putExtra("callbackid", callbackId);
        intent.putExtra("pageFlag", pageFlag);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * The packet must be an UnparsedIQ, or the cast throws. After unescaping, it returns the text
     * between the literal start tag, with its single-quoted xmlns, and the first end tag. For
     * example, {&quot;code&quot;:0} inside that result element yields {"code":0}. Returns null
     * when the child name or namespace differs or either tag is missing.
     */
    private String parseModifyPwd(Stanza packet) {
        String jsonContent = null;
        UnparsedIQ unparsedIQ = (UnparsedIQ) packet;
        String childNameSpace = unparsedIQ.getChildElementNamespace();
        String childName = unparsedIQ.getChildElementName();
        if ("result".equals(childName) && "com.pelronor.iq.updatepwd".equals(childNameSpace)) {
            String xml = unparsedIQ.toXML().toString();
            xml = restoreXml(xml);
            String resultStartTag = "<result xmlns='com.pelronor.iq.updatepwd'>";
            String resultEndTag = "</result>";
            int startIndex = xml.indexOf(resultStartTag);
            int endIndex = xml.indexOf(resultEndTag);
            if (startIndex >= 0 && endIndex >= 0) {
                jsonContent = xml.substring(startIndex + resultStartTag.length(), endIndex);
            }
        }
        return jsonContent;
    }

    /**
     * Undoes one level of the five predefined XML entities. &amp; is replaced after &lt; and &gt;,
     * so "&amp;lt;" becomes "&lt;" rather than "<".
     */
    private String restoreXml(String escapeXml) {
        escapeXml = escapeXml.replace("&lt;", "<");
        escapeXml = escapeXml.replace("&gt;", ">");
        escapeXml = escapeXml.replace("&amp;", "&");
        escapeXml = escapeXml.replace("&quot;", "\"");
        escapeXml = escapeXml.replace("&apos;", "'");
        return escapeXml;
    }

    /**
     * Passes data through unchanged, so it is either the server's own JSON or the code -2 object
     * built in handleIQ.
     */
    private static void handleModifyPwd(String pageFlag, String callbackId, String data, Context context) {
        Intent intent = new Intent("action_modify_pwd");
        intent.putExtra("data", data);
        intent.putExtra("callbackid", callbackId);
        intent.putExtra("pageFlag", pageFlag);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Every sendStanza code other than success becomes 1, so callers cannot tell a missing
     * connection from an interrupt.
     */
    private void handleSendMessage(String pageFlag, String callbackId, int code) {

        JSONObject obj = new JSONObject();
        try {
            if (code == XMPPConstats.SMACK_SUCCESS) {
                obj.put("code", 0);
            } else {
                obj.put("code", 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent("action_send_message");
        intent.putExtra("data", obj.toString());
        intent.putExtra("callbackid", callbackId);
        intent.putExtra("pageFlag", pageFlag);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Sends server info as an app event rather than a broadcast; data that is not a JSON object is
     * dropped after logging.
     */
    private static void handleGetServerInfo(String data, Context context) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        MDModlueUtil.sendEvent("yhxmpp_onOAServInfo", obj.toString(), context);
    }

    /**
     * This event and the two below carry an empty JSON object, "{}", as their payload.
     */
    private void handleConnectionClose() {
        MDModlueUtil.sendEvent("yhxmpp_offline", new JSONObject().toString(), context);
    }

    private void handleConnectionOk() {
        MDModlueUtil.sendEvent("yhxmpp_reConnnectOK", new JSONObject().toString(), context);
    }

    private void handleLoginConflict() {
        MDModlueUtil.sendEvent("yhxmpp_login_conflict", new JSONObject().toString(), context);
    }

    /**
     * Runs one of three jobs chosen by params[0] ("login", "getHeader" or "setHeader"), each
     * taking two more parameters. realpath is written in doInBackground and read in onPostExecute;
     * AsyncTask orders those two calls, so the read sees the written value.
     */
    class AsyncThread extends AsyncTask<String, String, AsyncResponse> {
        String callbackId;
        String pageFlag;
        String realpath;

        private AsyncThread() {
        }

        public AsyncThread(String pageFlag, String callbackId) {
            this.callbackId = callbackId;
            this.pageFlag = pageFlag;
        }

        @Override
        protected AsyncResponse doInBackground(String... params) {
            // An unrecognised job type returns null, which onPostExecute reports only on standard
            // output.
            String type = params[0];
            AsyncResponse response = null;
            if (type.equals("login")) {
                String userName = params[1];
                String pwd = params[2];
                response = executeLogin(userName, pwd);
            } else if (type.equals("getHeader")) {
                String user = params[1];
                String savePath = params[2];
                realpath = savePath;
                response = executeGetUserHeader(user, savePath);
            } else if (type.equals("setHeader")) {
                String userId = params[1];
                String path = params[2];
                response = executeSetUserHeader(userId, path);
            }
            return response;
        }

        /**
         * Runs on the main thread and routes each result by the taskType that its execute method
         * set.
         */
        @Override
        protected void onPostExecute(AsyncResponse asyncResponse) {
            if (asyncResponse == null) {
                System.out.println("未知错误");
                return;
            }
            if (asyncResponse.taskType.equals("login")) {
                handleLoginResult(pageFlag, callbackId, asyncResponse);
            } else if (asyncResponse.taskType.equals("getHeader")) {
                handleUserHeader(pageFlag, callbackId, asyncResponse.code, asyncResponse.msg, realpath);
            } else if (asyncResponse.taskType.equals("setHeader")) {
                handleSetUserHeader(pageFlag, callbackId, asyncResponse.code, asyncResponse.msg);
            }
        }
    }

    /**
     * Dispatches stanzas from the connection: IQs by their stanza id and messages by their type.
     */
    private class CusStanzaListener implements StanzaListener {
        private Context context;

        public CusStanzaListener(Context context) {
            this.context = context;
        }

        @Override
        public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
            if (packet instanceof IQ) {
                handleIQ(packet);
            } else if (packet instanceof Message) {

                handleMessage(packet);
            }
        }

        private void handleIQ(Stanza packet) {
            // IQs without an id, or with an id that matches none of the constants below, are
            // ignored. Each branch takes the payload from CommonIQ, or an empty string if the
            // reply is some other type, and reads the ids stored by the matching request method.
            String id = packet.getStanzaId();
            if (id == null) {
                return;
            }
            if (id.equals(XMPPConstats.GET_DEPT_IQ_PREFIX)) {
                String data = "";
                if (packet instanceof CommonIQ) {
                    data = ((CommonIQ) packet).getData();
                }
                handleDeptsData(deptsPageFlag, deptsPageCallbackId, data, context);
            } else if (id.equals(XMPPConstats.GET_USER_IQ_PREFIX)) {
                String data = "";
                if (packet instanceof CommonIQ) {
                    data = ((CommonIQ) packet).getData();
                }
                handleUserData(userDataPageFlag, userDataCallbackId, data, context);
            } else if (id.equals(XMPPConstats.GET_USERDETAILINFO_IQ_PREFIX)) {
                String data = "";
                if (packet instanceof CommonIQ) {
                    data = ((CommonIQ) packet).getData();
                }
                handleUserInfo(userInfoFlag, userInfoCallbackId, data, XMPPConstats.ACTION_USERINFO, context);

            } else if (id.equals(XMPPConstats.SET_USERDETAILINFO)) {
                String data = "";
                if (packet instanceof CommonIQ) {
                    data = ((CommonIQ) packet).getData();
                }
                handleUserInfo(setUserInfoFlag, setUserInfoCallbackId, data, XMPPConstats.ACTION_SET_USERINFO, context);

            } else if (id.equals(XMPPConstats.GET_SERVERINFO_IQ_PREFIX)) {
                String data = "";
                if (packet instanceof CommonIQ) {
                    data = ((CommonIQ) packet).getData();
                }
                handleGetServerInfo(data, context);
            } else if (id.equals(XMPPConstats.GET_APP_IQ_PREFIX)) {
                String data = "";
                if (packet instanceof CommonIQ) {
                    data = ((CommonIQ) packet).getData();
                }
                handleAppList(appListPageFlag, appListCallbackId, data, context);
            } else if (id.equals(XMPPConstats.SET_MODIFY_PWD)) {
                // A missing or empty result becomes a code -2 JSON object, so the password caller
                // always gets an answer.
                String dataJson = parseModifyPwd(packet);
                if (TextUtils.isEmpty(dataJson)) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("code", -2);
                        jsonObject.put("msg", "parserModifyPwe error");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    handleModifyPwd(modifyPwdPageFlag, modifyPwdCallbackId, jsonObject.toString(), context);
                } else {
                    handleModifyPwd(modifyPwdPageFlag, modifyPwdCallbackId, dataJson, context);
                }

            }

        }


        /**
         * Handles chat and groupchat messages only. The time comes from the urn:xmpp:delay
         * extension when present, otherwise the current time. The body is sent Base64-encoded,
         * while the image, voice and offlinefile markers copy the plain body into their own
         * fields; offlinefileName gets the same body text.
         */
        private void handleMessage(Stanza packet) {
            final org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;

            RspSendMsg rspSendMsg = new RspSendMsg();

            ExtensionElement delayExtension = message.getExtension("delay", "urn:xmpp:delay");
            long timestamp = System.currentTimeMillis();
            if (delayExtension != null) {
                DelayInformation delayInformation = (DelayInformation) delayExtension;
                timestamp = delayInformation.getStamp().getTime();
            }
            rspSendMsg.time = DateUtil.datetimeToString(timestamp);
            if (message.getType() == org.jivesoftware.smack.packet.Message.Type.chat) {
                rspSendMsg.type = "chat";
            } else if (message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat) {
                rspSendMsg.type = "groupchat";
            }
            if (message.getType() == org.jivesoftware.smack.packet.Message.Type.chat ||
                    message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat) {
                ExtensionElement sendNickExtension = message.getExtension(
                        "http://jabber.org/protocol/nick");
                if (sendNickExtension != null) {
                    Nick sendNick = (Nick) sendNickExtension;
                    rspSendMsg.sendNickName = sendNick.getName();
                }
                // Keeps only the local part: u1@h/AndroidClient gives u1.
                rspSendMsg.fromJID = message.getFrom().toString().split("@")[0];
                rspSendMsg.toJID = message.getTo().toString().split("@")[0];

                rspSendMsg.body = new String(Base64.encode(message.getBody().getBytes(), Base64.DEFAULT));
                if (message.hasExtension("image", "jabber:client")) {
                    rspSendMsg.image = message.getBody();
                }
                if (message.hasExtension("voice", "jabber:client")) {
                    rspSendMsg.voice = message.getBody();
                }
                if (message.hasExtension("offlinefile", "jabber:client")) {
                    rspSendMsg.offlinefile = message.getBody();
                    rspSendMsg.offlinefileName = message.getBody();
                }
                if (message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat) {
                    rspSendMsg.memberLoginId = message.getFrom().getResourceOrEmpty().toString();
                    rspSendMsg.groupId = message.getStanzaId().toLowerCase();
                    rspSendMsg.roomName = message.getSubject();
                    rspSendMsg.member = rspSendMsg.sendNickName;
                }
                MDModlueUtil
                        .sendEvent("yhxmpp_onMessage", MDGsonUtil.getInstance().toJson(rspSendMsg), context);
            }
        }
    }

    /**
     * Turns connection life-cycle callbacks into app events.
     */
    class XmppConnectionListener implements ConnectionListener {

        @Override
        public void connected(XMPPConnection connection) {
            DebugSwitch.logWithTag(TAG, "------------connected");
        }

        /**
         * Fires on every successful login, including the first and those made by reConnect, so
         * yhxmpp_reConnnectOK is not limited to reconnects.
         */
        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            handleConnectionOk();
            DebugSwitch.logWithTag(TAG, "------------authenticated");
        }

        @Override
        public void connectionClosed() {
            handleConnectionClose();
            DebugSwitch.logWithTag(TAG, "------------connectionClosed");
        }

        /**
         * A conflict stream error sends yhxmpp_login_conflict and returns without reconnecting, so
         * two sessions on the same resource do not keep displacing each other. Any other error
         * sends the offline event and reconnects at once, alongside whatever ReconnectionManager
         * schedules.
         */
        @Override
        public void connectionClosedOnError(Exception e) {
            if (e instanceof XMPPException.StreamErrorException) {
                XMPPException.StreamErrorException streamErrorException = (XMPPException.StreamErrorException) e;
                if (StreamError.Condition.conflict == streamErrorException.getStreamError().getCondition()) {
                    DebugSwitch.logWithTag(TAG, "------------handleLoginConflict");
                    handleLoginConflict();
                    return;
                }
            }
            handleConnectionClose();

            reConnect();
            DebugSwitch.logWithTag(TAG, "------------connectionClosedOnError");

        }

        /**
         * The ReconnectionManager callbacks below only log.
         */
        @Override
        public void reconnectionSuccessful() {
            DebugSwitch.logWithTag(TAG, "------------reconnectionSuccessful");

        }

        @Override
        public void reconnectingIn(int seconds) {
            DebugSwitch.logWithTag(TAG, "------------reconnectingIn");

        }

        @Override
        public void reconnectionFailed(Exception e) {
            DebugSwitch.logWithTag(TAG, "------------reconnectionFailed");

        }
    }
}
