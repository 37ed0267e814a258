/*
 * Main hybrid-app screen. It wraps a WidgetFactory container in a full-size layout, loads the
 * widget config and opens the "root" web window from the config's default source. Loading applies
 * the app settings in a fixed order: debug logging, orientation, background colour, status bar,
 * full screen. It then starts a version or update request and only then opens the root window. A
 * push payload from a "jpush" launch intent is held until BaseLoadedFinish reports the splash
 * finished, then passed to the root window's web view. Bridge code changes orientation through
 * submit.
 */
package com.pelronor.hybird.md.engine.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import log.AppLogger;
import log.DebugSwitch;
import log.MessageLogger;
import resource.WidgetPathProvider;

import com.pelronor.hybird.md.engine.bridge.OrientationCallback;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.http.toolbox.UpdateRequest;
import com.pelronor.hybird.md.engine.http.toolbox.VersionRequest;
import com.pelronor.hybird.md.engine.util.WidgetConfigLoader;
import com.pelronor.hybird.md.engine.util.EngineConstants;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PathUtil;
import com.pelronor.hybird.md.engine.util.StatusBarUtil;
import com.pelronor.hybird.md.engine.webview.JsCaller;
import com.pelronor.hybird.md.engine.widget.WidgetFactory;
import com.pelronor.hybird.md.engine.window.MDWindow;

/**
 * Splash start, the receivers and the whitelist and signature checks all come from
 * BaseLoadedFinish's onCreate and handleSplashFinish.
 */
public class MDMainActivity extends BaseLoadedFinish implements OrientationCallback {
    private FrameLayout viewContainer;
    /**
     * Stays null unless the launch intent had action "jpush". It is read only in
     * handleSplashFinish, after the root window has been opened.
     */
    private String jpushData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        // Extras may be absent, which leaves jpushData null; the value is still logged.
        if (intent != null && !TextUtils.isEmpty(intent.getAction()) &&intent.getAction().equals("jpush")) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                jpushData = extras.getString("jpushData");
            }
            AppLogger.log(jpushData);
        }

         LinearLayout mainSubjectLayout =
                new LinearLayout(this.getApplicationContext());
        LinearLayout.LayoutParams mainSubjectLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mainSubjectLayout.setLayoutParams(mainSubjectLayoutParams);
        mainSubjectLayout.setBackgroundColor(Color.TRANSPARENT);

        viewContainer = WidgetFactory.create(getApplicationContext());
        // setContainerViewId returns this same id, so the two values must change together.
        viewContainer.setId(65537);
        mainSubjectLayout.addView(viewContainer);

        // The window resizes for the soft keyboard, and the keyboard starts hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(mainSubjectLayout);

        // Runs synchronously on the main thread. A null config, or one without a default source,
        // is only logged, and no window opens.
        loadIndex(handleLoadConfigInfo());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // Taps on local notifications reach the running activity here. The "extra" string,
        // possibly null, is forwarded as the "notifyclicked" event.
        if ("com.pelronor.sendLocalNotification".equals(action)) {
            String extra = intent.getStringExtra("extra");
            getMdFragmentManager().dispatchEvent("notifyclicked", extra);
        }
    }

    @Override
    protected int setContainerViewId() {
        return 65537;
    }

    private void openRootWindow(ConfigInfo configInfo) {
        final WindowParam windowParam = new WindowParam();
        // The name is always "root", which handleSplashFinish later uses to find this window. url
        // keeps the raw default source and realUrl the resolved one; with a null config only the
        // name is set.
        windowParam.name = "root";
        if (configInfo != null) {
            windowParam.url = configInfo.defaultSrc;
            windowParam.realUrl = PathUtil.resolveUrl(configInfo.defaultSrc, null);
        }
        startWindow(windowParam);
    }

    @Override
    public void submit(final int orientation) {
        //赋值指定Activity的朝向
        setRequestedOrientation(orientation);
    }


    private ConfigInfo handleLoadConfigInfo() {
        // Returns null when the engine uses a local widget but has no widget resources, which
        // makes loadIndex stop early. Otherwise the config is read from WidgetConfigLoader.
        if (EngineConstants.useLocalWidget && !WidgetPathProvider.hasWidgetResources()) {
            return null;
        }
        return WidgetConfigLoader.loadConfig(getApplicationContext());
    }

    @Override
    protected void handleSplashFinish() {
        // super runs first, so the splash close and the checks happen before the payload is sent.
        // Nothing is sent if no window named "root" exists.
        super.handleSplashFinish();

        if (!TextUtils.isEmpty(jpushData)) {
            MDWindow window = getMdFragmentManager().findWindowFragment("root");
            if (window != null) {
                // The payload is passed as the single argument of the JavaScript function named
                // exactly as in this string.
                JsCaller.callWithArgs(window.getMainWebview(), "nofifycationClicked", new String[]{jpushData});
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Loads the config on a background thread and applies it in onPostExecute on the main thread,
     * where loadIndex touches the window and views.
     */
    private class LoadConfigTask extends AsyncTask<Void,Void, ConfigInfo> {

        @Override
        protected ConfigInfo doInBackground(Void... voids) {
            return loadConfigInfo(voids);
        }

        @Override
        protected void onPostExecute(ConfigInfo configInfo) {
            applyConfigInfo(configInfo);
        }

        protected ConfigInfo loadConfigInfo(Void... voids){
            return handleLoadConfigInfo();
        }

        protected void applyConfigInfo(ConfigInfo configInfo) {
            loadIndex(configInfo);
        }
    }

    /**
     * 设置屏幕方向
     *
     * @param orientation
     */
    private void setScreenOrientation(String orientation) {
        // Maps the config's orientation name to an ActivityInfo constant, applies it, and stores
        // it under both "appOrientation" and "root" in the shared orientation map. Example:
        // "landscapeLeft" gives SCREEN_ORIENTATION_LANDSCAPE; an unrecognised name changes
        // nothing.
        if ("unknown".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            EngineConstants.windowOrientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            EngineConstants.windowOrientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if ("portrait".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            EngineConstants.windowOrientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            EngineConstants.windowOrientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("portraitUpsideDown".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            EngineConstants.windowOrientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            EngineConstants.windowOrientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if ("landscapeLeft".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            EngineConstants.windowOrientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            EngineConstants.windowOrientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("landscapeRight".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            EngineConstants.windowOrientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            EngineConstants.windowOrientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }


    private void loadIndex(ConfigInfo configInfo) {
        // There are two early exits, each logged: a null config and an empty defaultSrc. In both
        // cases no root window opens.
        if (configInfo == null) {
            MessageLogger.log("同步html文件出错");
            return;
        }

        if (TextUtils.isEmpty(configInfo.defaultSrc)) {
            MessageLogger.log("读取config.json配置文件出错");
            return;
        }

        //灵活处理日志输出
        if (configInfo.appSetting != null && configInfo.appSetting.debugMode) {
            // Debug output is enabled only when debugMode is set and unpacking is not needed. This
            // matches setDebug, which forces it off when unpacking is needed.
            if (!EngineConstants.widgetNeedsUnpack) {
                DebugSwitch.enabled = true;
            }
        }

        //设置夫屏幕方向
        if (configInfo.appSetting != null) {
            String appOrientation = configInfo.appSetting.appOrientation;
            if (!TextUtils.isEmpty(appOrientation)) {
                // A missing or empty appOrientation leaves the activity's orientation as it was.
                setScreenOrientation(appOrientation);
            }
        }

        //设置背景颜色
        if (!MDTextUtil.isEmpty(configInfo.appSetting.frameBackground)) {
            // Overwrites the shared default background colour string.
            EngineConstants.DEFAULT_BG_COLOR = configInfo.appSetting.frameBackground;
        }

        //设置状态栏颜色
        if (configInfo.appSetting.statusBarAppearance) {
            StatusBarUtil.setTranslucentStatusBar(this);
        }

        //设置是否全屏
        if (configInfo.appSetting.fullScreen) {
            // Set on this activity's window before the root window opens.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        //查看版本
        checkVersion(configInfo);

        // The root window opens last, after every window setting has been applied and the version
        // request has started.
        openRootWindow(configInfo);
    }

    /**
     * 检查版本
     */
    private void checkVersion(ConfigInfo config) {

        // The local-widget mode is checked first, so when both flags are set only a VersionRequest
        // runs. In unpack mode, an UpdateRequest is built only when both appuid and useruid are
        // present. With neither flag set, no request is made.
        if (EngineConstants.useLocalWidget) {
            VersionRequest versionRequest = new VersionRequest(this);
            versionRequest.execute();
        } else if (EngineConstants.widgetNeedsUnpack) {
            if (!TextUtils.isEmpty(config.appInfo.appuid) && !TextUtils.isEmpty(config.appInfo.useruid)) {
                UpdateRequest updateRequest = new UpdateRequest(this);
                updateRequest.setParams(updateRequest.buildParams(config.appInfo.useruid, config.appInfo.appuid));
                updateRequest.execute();
            }
        }
    }

}
