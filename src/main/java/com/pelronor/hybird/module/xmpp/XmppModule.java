/*
 * Bridges web page calls to the XMPP service: each public method checks its JSON params, stores
 * the page's callback id, lazily registers a local broadcast receiver for the matching reply
 * action, then asks the XMPPService singleton to do the work. Replies come back as local
 * broadcasts carrying the page name, callback id and data; MsgReciver filters them by page and
 * forwards the data through executeCallback. Host and port are read once from config in the
 * constructor and passed to every service lookup, and clean unregisters all receivers.
 */
package com.pelronor.hybird.module.xmpp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.xmpp.entity.ReqSendMsg;

import java.util.HashMap;

import log.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class XmppModule extends MDModule {


    /**
     * Callback id of the latest call for each action; a second call before the reply arrives
     * overwrites it, so that reply goes to the newer callback. Header fetches and password changes
     * use the id carried in the reply intent instead.
     */
    private String loginCallback;
    private String deptsDataCallback;
    private String userDataCallback;
    private String userInfoCallback;
    private String getAppListCallback;
    private String sendMessageCallback;
    private String setUserCallback;
    private String userSetHeaderCallback;

    /**
     * Set by getConfigInfo; port stays 0 and host null or empty when the yhxmpp config is missing
     * or incomplete.
     */
    private int port;
    private String host;

    /**
     * Null until the matching request first runs; registerReciver creates each one once, and
     * unregisterReciver releases all that exist.
     */
    private MsgReciver loginReciver;
    private MsgReciver getServerInfoReciver;
    private MsgReciver departReciver;
    private MsgReciver userDataReciver;
    private MsgReciver userInfoReciver;
    private MsgReciver getUserHeaderReciver;
    private MsgReciver setUserHeaderReciver;
    private MsgReciver getAppListReciver;
    private MsgReciver sendMessageReciver;
    private MsgReciver modifyPwdReciver;
    private MsgReciver setUserInfoReciver;
    private MsgReciver netChangeReciver;


    @Override
    public void clean() {

        // Without this, the LocalBroadcastManager singleton would keep these receivers, and the
        // module they belong to, alive after the page goes away.
        unregisterReciver();
    }


    public XmppModule(Context mContext, MDWebview mdWebview) {
        super(mContext, mdWebview);
        // Runs before any request so host and port are set before any method passes them to
        // XMPPService.getInstance.
        getConfigInfo();
    }

    static final String[] permission = new String[]{Manifest.permission.CAPTURE_AUDIO_OUTPUT};

    /**
     * ＊登录接口
     */

    public void login(String params, String callback) {
        // Empty params only log; the page's callback is never invoked for this call.
        if (MDTextUtil.isEmpty(params)) {
            MDModlueUtil.log("参数不能为空");
            return;
        }
        loginCallback = callback;

        HashMap<String, String> map = MDGsonUtil.jsonToMap(params);
        String username = map.get("username");
        String password = map.get("password");
        // Receivers are registered before the service call so the reply broadcast has a listener.
        // The network-change receiver is registered only here, so reconnect pings start after the
        // first login.
        loginReciver = registerReciver(loginReciver, XMPPConstats.ACTION_LOGIN);
        netChangeReciver = registerReciver(netChangeReciver, XMPPConstats.ACTION_NET_CHANGE);
        getXMPPService().login(mdWebview.getName(), callback, username, password);

    }


    public void logout(String params, String callback) {
        getXMPPService().logout();
    }

    /**
     * ＊获取部门数据
     */

    public void getDeptsData(String params, String callback) {
        deptsDataCallback = callback;
        // With empty params lasttime is "0"; with params lacking that key, map.get yields null and
        // null is passed on.
        String lasttime = "0";
        if (!MDTextUtil.isEmpty(params)) {
            HashMap<String, String> map = MDGsonUtil.jsonToMap(params);
            lasttime = map.get("lasttime");
        }
        departReciver = registerReciver(departReciver, XMPPConstats.ACTION_DEPTSDATA);
        getXMPPService().getDeptsData(mdWebview.getName(), callback, lasttime);
    }

    /**
     * ＊获取用户数据
     */

    public void getUsersData(String params, String callback) {
        MDModlueUtil.log(params);
        userDataCallback = callback;
        String lasttime = "0";
        if (!MDTextUtil.isEmpty(params)) {
            HashMap<String, String> map = MDGsonUtil.jsonToMap(params);
            lasttime = map.get("lasttime");
        }

        userDataReciver = registerReciver(userDataReciver, XMPPConstats.ACTION_USERDATA);
        getXMPPService().getUsersData(mdWebview.getName(), callback, lasttime);
    }

    /**
     * ＊获取用户详细信息
     */

    public void getUserInfo(String params, String callback) {
        // Stored before validation, unlike the other methods, so a rejected call still replaces
        // the previous callback id.
        userInfoCallback = callback;
        if (MDTextUtil.isEmpty(params)) {
            AppLogger.debug("参数不能为空");
            return;
        }
        HashMap<String, String> map = MDGsonUtil.jsonToMap(params);
        String userid = map.get("userid");
        if (MDTextUtil.isEmpty(userid)) {
            AppLogger.debug("userid不能为空");
            return;
        }
        userInfoReciver = registerReciver(userInfoReciver, XMPPConstats.ACTION_USERINFO);
        getXMPPService().getUserInfo(mdWebview.getName(), callback, userid);

    }

    /**
     * ＊设置用户信息
     */

    public void setUserInfo(String params, String callback) {
        if (MDTextUtil.isEmpty(params)) {
            MDModlueUtil.log("参数不能为空");
            return;
        }
        setUserCallback = callback;

        HashMap<String, String> map = MDGsonUtil.jsonToMap(params);

        String userid = map.get("userid");
        if (MDTextUtil.isEmpty(userid)) {
            AppLogger.debug("userid不能为空");
            return;
        }
        setUserInfoReciver = registerReciver(setUserInfoReciver, XMPPConstats.ACTION_SET_USERINFO);
        // The whole param map goes to the service, so any fields besides userid reach it too.
        getXMPPService().setUserInfo(mdWebview.getName(), callback, map);
    }


    /**
     * ＊发送消息
     */
    public void sendMessage(String params, String callback) {
        if (MDTextUtil.isEmpty(params)) {
            MDModlueUtil.log("参数不能为空");
            return;
        }

        // Gson maps the JSON onto ReqSendMsg; type is the only field checked here.
        ReqSendMsg reqMsg = MDGsonUtil.getInstance().fromJson(params, ReqSendMsg.class);

        if (MDTextUtil.isEmpty(reqMsg.type)) {
            MDModlueUtil.log("参数不能为空");
            return;
        }

        sendMessageCallback = callback;

        sendMessageReciver = registerReciver(sendMessageReciver, XMPPConstats.ACTION_SEND_MESSAGE);
        getXMPPService().sendMessage(mdWebview.getName(), callback, reqMsg);
    }


    /**
     * ＊获取用户的头像
     */
    public void getUserHeader(String params, String callback) {
        if (MDTextUtil.isEmpty(params)) {
            MDModlueUtil.log("参数不能为空");
            return;
        }

        HashMap<String, String> map = MDGsonUtil.jsonToMap(params);
        String userid = map.get("userid");
        String savePath = map.get("savepath");

        if (TextUtils.isEmpty(userid) || TextUtils.isEmpty(savePath)) {
            MDModlueUtil.log("参数不能为空");
            return;
        }

        // The page-supplied path is turned into a real file path before it reaches the service.
        savePath = MDModlueUtil.getRealFilePath(savePath, mContext.getApplicationContext());
        // No callback is stored here; the reply is routed by the callback id inside the intent.
        getUserHeaderReciver = registerReciver(getUserHeaderReciver, XMPPConstats.ACTION_GET_USERHEADER);
        getXMPPService().getUserHeader(mdWebview.getName(), callback, userid, savePath);

    }


    /**
     * ＊设置用户的头像
     */
    public void setUserHeader(String params, String callback) {
        if (MDTextUtil.isEmpty(params)) {
            MDModlueUtil.log("参数不能为空");
            return;
        }

        HashMap<String, String> map = MDGsonUtil.jsonToMap(params);
        String userid = map.get("userid");
        String path = map.get("path");

        if (TextUtils.isEmpty(userid) || TextUtils.isEmpty(path)) {
            MDModlueUtil.log("参数不能为空");
            return;
        }
        path = MDModlueUtil.getRealFilePath(path, mContext.getApplicationContext());
        userSetHeaderCallback = callback;
        setUserHeaderReciver = registerReciver(setUserHeaderReciver, XMPPConstats.ACTION_SET_USERHEADER);
        getXMPPService().setUserHeader(mdWebview.getName(), callback, userid, path);

    }


    /**
     * ＊获取应用列表
     */
    public void getAppList(String params, String callback) {
        // params is ignored; the list needs no input.
        getAppListCallback = callback;
        getAppListReciver = registerReciver(getAppListReciver, XMPPConstats.ACTION_GET_APPLIST);
        getXMPPService().getAppList(mdWebview.getName(), callback);
    }

    /**
     * ＊修改密码
     */
    public void modifyPwd(String params, String callback) {
        // Registered first, so the receiver exists even when the check below fails.
        modifyPwdReciver = registerReciver(modifyPwdReciver, XMPPConstats.ACTION_MODIFY_PWD);
        HashMap<String, String> map = MDGsonUtil.jsonToMap(params);
        String loginid = map.get("loginid");
        String oldPwd = map.get("oldpwd");
        String newPwd = map.get("newpwd");

        // Missing fields answer at once: executeCallback gets {"code":-1,"msg":""} as data and
        // "params can not null" as message, with no service call.
        if(TextUtils.isEmpty(loginid)|| TextUtils.isEmpty(oldPwd)|| TextUtils.isEmpty(newPwd)) {
            handleModifyPwd(callback, -1, "", "params can not null");
            return;
        }

        getXMPPService().modifyPwd(mdWebview.getName(), callback, loginid, oldPwd, newPwd);
    }


    private void getServerInfo(String params, String callback) {
        // The service gets an empty callback id because the reply is emitted as an event.
        getServerInfoReciver = registerReciver(getServerInfoReciver, XMPPConstats.ACTION_GET_SERVERINFO);
        getXMPPService().getServerInfo(mdWebview.getName(), "");
    }


    /**
     * Looked up on every call with the configured host, port and application context rather than
     * cached here.
     */
    private XMPPService getXMPPService() {
        return XMPPService.getInstance(host, port, mContext.getApplicationContext());
    }

    private void getConfigInfo() {

        // Reads the yhxmpp section of the app's third-party config; an empty result leaves host
        // null and port 0.
        final String data = MDModlueUtil.getThirdConfigInfo("yhxmpp", mContext.getApplicationContext());
        if (!MDTextUtil.isEmpty(data)) {
            try {
                JSONObject obj = new JSONObject(data);
                // optString and optInt return "" and 0 for missing keys, so absence only triggers
                // the log below, not an exception.
                host = obj.optString("host");
                port = obj.optInt("port");
                if (MDTextUtil.isEmpty(host) || port == 0) {
                    MDModlueUtil.log("请在config.json中配置yhxmpp相关信息");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    private void handleReciverData(Intent intent, String callbackId) {

        // A null id means no callback is known for this action, so the reply data is dropped.
        if (callbackId != null) {
            String data = intent.getStringExtra(XMPPConstats.DATA_FLAG);
            executeCallback(callbackId, data, null);
        }

    }

    /**
     * Returns an existing receiver unchanged, so callers must assign the result back to their
     * field; each new one listens for exactly one action on the application-wide
     * LocalBroadcastManager.
     */
    private MsgReciver registerReciver(MsgReciver reciver, String action) {
        if (reciver == null) {

            reciver = new MsgReciver();
            IntentFilter intentFilter = new IntentFilter(action);
            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(reciver, intentFilter);

        }
        return reciver;

    }


    /**
     * One class serves every action; each instance is registered for a single action, and
     * onReceive branches on the intent's action to find the right callback.
     */
    private class MsgReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String callbackId = intent.getStringExtra(XMPPConstats.CALLBACKID_FLAG);
            String pageFlag = intent.getStringExtra(XMPPConstats.PAGE_FLAG);

            //服务器信息以事件形式发出，不限定页面
            if (action.equals(XMPPConstats.ACTION_GET_SERVERINFO)) {
                XmppModule.this.sendEvent(XmppModuleConstants.EVENT_GETSERVER_INFO, intent.getStringExtra(XMPPConstats.DATA_FLAG));
                return;
            }
            // Replies meant for another page, or arriving when this page has no name, are ignored;
            // the network change carries no page.
            if (!action.equals(XMPPConstats.ACTION_NET_CHANGE) && (TextUtils.isEmpty(mdWebview.getName()) || !mdWebview.getName().equals(pageFlag))) {
                return;
            }

            if (action.equals(XMPPConstats.ACTION_LOGIN)) {
                handleReciverData(intent, loginCallback);
            } else if (action.equals(XMPPConstats.ACTION_DEPTSDATA)) {
                handleReciverData(intent, deptsDataCallback);
            } else if (action.equals(XMPPConstats.ACTION_USERINFO)) {
                handleReciverData(intent, userInfoCallback);
            } else if (action.equals(XMPPConstats.ACTION_SET_USERINFO)) {
                handleReciverData(intent, setUserCallback);
            } else if (action.equals(XMPPConstats.ACTION_USERDATA)) {
                handleReciverData(intent, userDataCallback);
            } else if (action.equals(XMPPConstats.ACTION_GET_USERHEADER)) {
                // Uses the callback id from the intent, since getUserHeader stores none.
                handleReciverData(intent, callbackId);
            } else if (action.equals(XMPPConstats.ACTION_SET_USERHEADER)) {
                handleReciverData(intent, userSetHeaderCallback);
            } else if (action.equals(XMPPConstats.ACTION_GET_APPLIST)) {
                handleReciverData(intent, getAppListCallback);
            } else if (action.equals(XMPPConstats.ACTION_SEND_MESSAGE)) {
                handleReciverData(intent, sendMessageCallback);
            } else if (action.equals(XMPPConstats.ACTION_NET_CHANGE)) {
                // Ping after the network comes back to check the connection.
                getXMPPService().ping();
            } else if(action.equals(XMPPConstats.ACTION_MODIFY_PWD)) {
                // Also uses the intent's callback id; the reply data must be JSON with a msg
                // field.
                handleModifyPwd(intent, callbackId);
            }

        }
    }

    private void handleModifyPwd(Intent intent, String callbackId) {
        // Example: data {"code":0,"msg":"ok"} is passed through unchanged with "ok" as the
        // message. If parsing fails or msg is absent, the constructor or getString throws and the
        // page gets code -2 with the exception text.
        String data = intent.getStringExtra(XMPPConstats.DATA_FLAG);
        String msg = "";
        try {
            JSONObject obj = new JSONObject(data);
            msg = obj.getString("msg");
            handleModifyPwd(callbackId, data, msg);

        } catch (JSONException e) {
            handleModifyPwd(callbackId, -2, "", e.getMessage());
            MDModlueUtil.log(e.getMessage());
        }

    }

    private void handleModifyPwd(String callbackId, int code, String data, String msg) {
        // The data argument is stored under the msg key, while msg travels as executeCallback's
        // separate third argument; for (-2, "", "bad") the payload is {"code":-2,"msg":""}.
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("msg", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handleModifyPwd(callbackId, result.toString(), msg);

    }

    /**
     * Every overload ends here, giving executeCallback the id, payload and message.
     */
    private void handleModifyPwd(String callbackId, String data, String msg) {
        executeCallback(callbackId, data, msg);
    }


    /**
     * Unregisters every receiver this module registered with LocalBroadcastManager.
     */
    private void unregisterReciver() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
        // The array lists all twelve receiver fields; a new receiver field must be added here or
        // it stays registered.
        for (MsgReciver reciver : new MsgReciver[]{loginReciver, getServerInfoReciver, departReciver, userDataReciver,
                userInfoReciver, getUserHeaderReciver, setUserHeaderReciver, getAppListReciver, sendMessageReciver,
                modifyPwdReciver, setUserInfoReciver, netChangeReciver}) {
            if (reciver != null) {
                manager.unregisterReceiver(reciver);
            }
        }
    }


}
