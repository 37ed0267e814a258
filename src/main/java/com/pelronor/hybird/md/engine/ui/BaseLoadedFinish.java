/*
 * Base activity that starts the splash screen as soon as it is created and listens for engine
 * broadcasts. When the first page-loading-finished broadcast arrives, it closes the splash (if
 * auto launch is on) and runs the whitelist and signature checks. The work is split across two
 * receivers. One is registered on LocalBroadcastManager and handles loading-finished, manual
 * close, global events and connectivity actions. The other is registered with the system and turns
 * network changes into online or offline events. All events reach the web content through
 * getMdFragmentManager().dispatchEvent. A failed check shows a dialog whose only button finishes
 * the activity.
 */
package com.pelronor.hybird.md.engine.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import log.DebugSwitch;
import log.MessageLogger;

import com.google.gson.JsonArray;
import com.pelronor.hybird.md.engine.entity.AppInfo;
import com.pelronor.hybird.md.engine.entity.AppSetting;
import com.pelronor.hybird.md.engine.util.WidgetConfigLoader;
import com.pelronor.hybird.md.engine.util.AppVersionUtil;
import com.pelronor.hybird.md.engine.util.DeviceUtil;
import com.pelronor.hybird.md.engine.util.EngineConstants;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.window.MDActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses extend handleSplashFinish and call super first, so the splash close and the checks
 * still run.
 */
public abstract class BaseLoadedFinish extends MDActivity {

    /**
     * Set by the first loading-finished broadcast, so handleSplashFinish runs only once per
     * activity instance even if the page reports loading finished again.
     */
    private boolean isFirst;

    /**
     * Registered with the system rather than the local manager, so it receives the platform
     * connectivity broadcast. The network type is mapped to an event: type "none" dispatches
     * "offline" with {"connectionType":"none"}, and any other type dispatches "online" with that
     * type.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                String connectionType = AppVersionUtil.getNetworkType(getApplicationContext());

                JSONObject json = new JSONObject();
                // For a String value, put only throws on a null key, so the catch is not expected
                // to run; the event is dispatched either way.
                try {
                    json.put("connectionType", connectionType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (connectionType.equals("none")) {
                    getMdFragmentManager().dispatchEvent("offline", json.toString());
                } else {
                    getMdFragmentManager().dispatchEvent("online", json.toString());
                }
            }
        }
    };

    /**
     * Receives only broadcasts sent through LocalBroadcastManager, because that is where onCreate
     * registers it. It branches on the action string.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("com.pelronor.html.loadingfinish")) {
                // Later loading-finished broadcasts are ignored once isFirst is true.
                if (!isFirst) {
                    isFirst = true;
                    handleSplashFinish();
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Same mapping as connectionReceiver, applied to connectivity actions sent locally
                // within the app.
                String connectionType = AppVersionUtil.getNetworkType(getApplicationContext());

                JSONObject json = new JSONObject();
                try {
                    json.put("connectionType", connectionType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (connectionType.equals("none")) {
                    getMdFragmentManager().dispatchEvent("offline", json.toString());
                } else {
                    getMdFragmentManager().dispatchEvent("online", json.toString());
                }
            } else if (action.equals("com.pelronor.manualclose")) {
                //手动关闭splash页
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.pelronor.splashfinish"));
            } else if (action.equals("com.pelronor.gloable.event")) {
                //分发全局事件
                String event = intent.getStringExtra("event");
                String eventData = intent.getStringExtra("eventData");
                // Both extras must be non-empty. For example, event "resume" with an empty
                // eventData is dropped rather than dispatched.
                if (TextUtils.isEmpty(event) || TextUtils.isEmpty(eventData)) {
                    return;
                }

                getMdFragmentManager().dispatchEvent(event, eventData);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The steps run in order: logging switches, then receivers, then the splash. This way a
        // loading-finished or manual-close broadcast sent after the splash starts already has a
        // receiver.
        super.onCreate(savedInstanceState);

        setDebug();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelronor.html.loadingfinish");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.pelronor.manualclose");
        filter.addAction("com.pelronor.gloable.event");
        // Paired with the unregisterReceiver call on the local manager in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, filter);

        IntentFilter connectionFilter = new IntentFilter();
        connectionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with unregisterReceiver in onDestroy. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two calls must stay matched.
        registerReceiver(connectionReceiver, connectionFilter);

        // The splash is opened on top while this activity, and a subclass's onCreate that
        // continues after super, builds its content underneath.
        startSplashActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * When the widget must be unpacked, both logging switches are forced off.
     * MDMainActivity.loadIndex likewise turns DebugSwitch on only when unpacking is not needed.
     */
    private void setDebug() {
        //需要解包时关闭日志输出
        if (EngineConstants.widgetNeedsUnpack) {
            MessageLogger.enabled = false;
            DebugSwitch.enabled = false;
            DebugSwitch.enabled = false;
        }
    }


    private void startSplashActivity() {
        // isTem=true stops SplashActivity from scheduling its own update check and opening
        // MDMainActivity. That splash instance only waits for the splashfinish broadcast.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("isTem", true);
        startActivity(intent);
        int leftInAnim = MDResourcesUtil.getResAnimID("loading_no_anim");
        // The no-animation resource is used for both enter and exit, so the switch to the splash
        // shows no transition.
        overridePendingTransition(leftInAnim, leftInAnim);
    }

    /**
     * 处理splash结束后的操作
     */
    protected void handleSplashFinish() {
        // With autoLaunch off, the splash stays up until the "com.pelronor.manualclose" broadcast
        // asks for it to close.
        if (WidgetConfigLoader.loadConfig(getApplicationContext()).appSetting.autoLaunch) {
            Intent intent = new Intent("com.pelronor.splashfinish");
            // The package is set on the intent. SplashActivity's receiver for this action finishes
            // the splash.
            intent.setPackage(DeviceUtil.getPackageName(getApplicationContext()));
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        // The whitelist check runs before the signature check. Each can show its own blocking
        // dialog, so both dialogs appear if both checks fail.
        checkWhileList();
        checkSignInfo();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Receivers are removed before super.onDestroy so no broadcast reaches an activity that is
        // being destroyed.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
        unregisterReceiver(connectionReceiver);
        super.onDestroy();
    }


    /**
     * Linear scan that compares the device id with each entry's string value and stops at the
     * first match. Example: for ["a1","b2"] and device id "b2", it returns true on the second
     * comparison; an empty array returns false.
     */
    protected boolean isInWhiteList(JsonArray whitelist) {
        boolean isOk = false;
        String identifer = DeviceUtil.getDeviceId(getApplicationContext());
        for (int i = 0, len = whitelist.size(); i < len; i++) {
            if (identifer.equals(whitelist.get(i).getAsString())) {
                isOk = true;
                break;
            }
        }
        return isOk;
    }


    private void checkWhileList() {
        // The config is loaded again here instead of being shared with handleSplashFinish.
        AppSetting appSetting = WidgetConfigLoader.loadConfig(getApplicationContext()).appSetting;
        if (appSetting != null) {
            JsonArray whitelist = appSetting.whitelist;
            // A missing or empty whitelist means no restriction. The dialog appears only when a
            // non-empty list lacks this device's id.
            if (whitelist != null && whitelist.size() != 0) {
                if ((whitelist != null) && (whitelist.size() > 0)) {
                    if (!isInWhiteList(whitelist)) {
                        showCancelDialog("提示", "本手机没有该APP的使用权限");
                    }
                }
            }
        }
    }

    private void checkSignInfo() {
        //用做打包校验,其他情况不校验
        if (EngineConstants.widgetNeedsUnpack) {
            AppInfo appInfo = WidgetConfigLoader.loadConfig(getApplicationContext()).appInfo;
            if (appInfo == null || TextUtils.isEmpty(appInfo.signInfo)) {
                showCancelDialog("提示", "应用验证签名失败");
            } else {
                String realSignInfo = DeviceUtil.getSignatureMd5(getApplicationContext());
                if (!appInfo.signInfo.equals(realSignInfo)) {
                    showCancelDialog("提示", "应用验证签名失败");
                }
            }
        }
    }

    private void showCancelDialog(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                BaseLoadedFinish.this.finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        // The dialog can't be dismissed by the back key or an outside touch. Its single button
        // finishes this activity, so a failed check always ends the screen.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}
