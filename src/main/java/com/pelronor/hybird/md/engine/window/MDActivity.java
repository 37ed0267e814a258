/*
 * Hosts the engine's window stack: windows are fragments run by one MDFragmentManager, which is
 * created in onCreate and used by most other methods here. Lifecycle and key callbacks become
 * named events sent to every loaded webview. A link's payload is stored and pushed to every
 * webview as the "appParam" value. Back presses follow a fixed order: photo overlay, then top
 * window, then stack pop, then root page history, then a two-press exit. Modules register to
 * receive the next onActivityResult once, and on destroy cached webviews are released, the root
 * window's one by one.
 */
package com.pelronor.hybird.md.engine.window;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.DeviceUtil;
import com.pelronor.hybird.md.engine.util.EngineConstants;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.JsCaller;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.WebViewCacheManager;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;
import com.pelronor.hybird.md.engine.widget.ToastHelper;

import analytics.StatsAgent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @ClassName MDActivity
 * @description 模梯软件基础Actvity, 所有需要应用集成模梯软件的所必须集成该Activity,
 * 并且使用Fragment的UI模型,所有的窗口通过Fragment实现
 */
public abstract class MDActivity extends FragmentActivity {

    /**
     * Time of the last back press that showed the exit hint; 0 means none yet, so the first press
     * on the root page always shows the hint.
     */
    private long exitTime = 0;
    private MDFragmentManager mdFragmentManager;
    /**
     * Modules waiting for the next onActivityResult; the set is created lazily on first
     * registration.
     */
    private HashSet<MDModule> onResultModuleLists;
    /**
     * Payload of the last link, with the scheme and any leading "//" removed; read through
     * getSchemeData.
     */
    private String schemeData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the manager exists, so it works on the support FragmentManager directly and
        // not on mdFragmentManager.
        handleSaveInstanceState(savedInstanceState);
        // The subclass supplies the container view id that every window fragment is added to.
        mdFragmentManager = new MDFragmentManager(MDActivity.this, setContainerViewId());

        // 注册统计
        StatsAgent.init(this, "http://203.0.113.10:9089/md_count/index.php?/ums", DeviceUtil.getDeviceId(getApplicationContext()));

        StatsAgent.setDebugMode(false);
        StatsAgent.register(this);

        StatsAgent.start(this);

        // Must come after mdFragmentManager is created, because the String overload of
        // setSchemeData dispatches through it.
        setSchemeData(getIntent());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link delivered to the running activity replaces the stored payload and is pushed again
        // to every webview.
        setSchemeData(intent);
    }


    private void setSchemeData(Intent intent){
        if(intent != null){
            Uri uri = intent.getData();
            // Only URIs with the "mdlife" scheme are taken; any other intent leaves schemeData as
            // it was.
            if(uri != null && "mdlife".equals(uri.getScheme())){
                String ssp = uri.getSchemeSpecificPart();
                String scheme = "//";
                if(ssp.startsWith(scheme)){
                    ssp = ssp.substring(scheme.length());
                }

                setSchemeData(ssp);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MDModlueUtil.setAppForeground(true);
        // Each loaded webview that registered EVENT_RESUME is called back with null data; onPause
        // does the same with EVENT_PAUSE.
        mdFragmentManager.dispatchEvent(EngineConstants.EVENT_RESUME, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MDModlueUtil.setAppForeground(false);
        mdFragmentManager.dispatchEvent(EngineConstants.EVENT_PAUSE, null);
    }

    /**
     * fragment容器viewid
     *
     * @return
     */
    abstract protected int setContainerViewId();

    /**
     * fragmentManager保存Fragment实例，不保存显示Fragment是哪个
     *
     * @param savedInstanceState
     */
    protected void handleSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        // Restored fragments all come back attached. Only the last non-null one in the list is
        // shown and the rest are hidden, so a restored [root, a, b] shows b over hidden root and
        // a.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            boolean isTopFragmentShowed = false;
            //处理栈顶在前面
            for (int i = fragments.size() - 1; i >= 0; i--) {
                Fragment fragment = fragments.get(i);
                if (fragment != null) {
                    if (!isTopFragmentShowed) {
                        fragmentTransaction.show(fragments.get(i));
                        isTopFragmentShowed = true;
                    } else {
                        fragmentTransaction.hide(fragments.get(i));
                    }
                }
            }
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // An open photo browser overlay is closed first and consumes the press.
        if (MDModlueUtil.PHOTOBROWSER_VIEW != null) {
            MDFragment topFragment = getTopWindow();
            MDWebview webview = new MDWebview(MDActivity.this, (MDWindow) topFragment);
            webview.getMDWindow().removeViewFromCurWindow(MDModlueUtil.PHOTOBROWSER_VIEW);
            MDModlueUtil.PHOTOBROWSER_VIEW = null;
            return;
        }
        MDFragment topFragment = getTopWindow();
        // The top window may take the press itself by returning true from onBackPressedSupport; a
        // null top window falls through to the default handling.
        if (null == topFragment || false == topFragment.onBackPressedSupport()) {
            // More than one back stack entry means a window above root is open, so that window is
            // popped.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                mdFragmentManager.back();
            } else {
                MDWindow rootWindow = mdFragmentManager.findWindowFragment("root");
                WebView rootWebview = rootWindow.getMainWebview();
                // With only root left, the root page's own history is walked back before the app
                // exits.
                if (rootWebview.canGoBack()) {
                    rootWebview.goBack();
                } else {
                    // Exit needs two presses within 2000 ms. A press at t shows the hint; a press
                    // at t+1500 finishes; a press at t+2500 shows the hint again and restarts the
                    // wait.
                    if (System.currentTimeMillis() - exitTime > 2000) {
                        ToastHelper.showToast("再按一次返回退出程序");
                        exitTime = System.currentTimeMillis();
                    } else {
                        this.finish();
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 菜单按键事件处理
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key sends "keymenu" to every webview, with the top window's name as data,
            // and super still handles the key.
            String topWindowName = getMdFragmentManager().getTopWindowName();
            getMdFragmentManager().dispatchEvent("keymenu", topWindowName);
        }
        return super.onKeyDown(keyCode, event);
    }

    public MDFragmentManager getMdFragmentManager() {
        return mdFragmentManager;
    }

    public MDWindow getTopWindow() {
        return mdFragmentManager.getTopWindowFragment();
    }

    public MDWindow findWindow(String windowName) {
        return mdFragmentManager.findWindowFragment(windowName);
    }

    public void pop() {
        mdFragmentManager.back();
    }

    public void startWindow(WindowParam windowParam) {
        // Goes through the manager's debounce, so a call within 400 ms of the previously accepted
        // one is dropped.
        mdFragmentManager.dispatchTransaction(windowParam, 0, 0);
    }

    @Override
    protected void onDestroy() {
        // Both releases run before super.onDestroy, while the fragments and their webviews can
        // still be reached.
        WebViewCacheManager.releaseAll();

        // 销毁引擎内WebviewI实例
        destroyRootWindow();

        super.onDestroy();
    }

    /**
     * 销毁根窗口WebViewI实例引用
     */
    private void destroyRootWindow() {
        // Expects a "root" window to exist; its main webview, each of its frames and each frame in
        // every frame group are released.
        MDWindow rootWindow = findWindow("root");
        WebViewCacheManager.release(rootWindow.getMainWebview());
        HashMap<String, MDBrowser> frames = rootWindow.getFrames();
        if (frames != null) {
            Iterator<Map.Entry<String, MDBrowser>> it = frames.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, MDBrowser> entry = it.next();
                MDWebview mdWebview = entry.getValue().getMdWebview();
                WebViewCacheManager.release(mdWebview);
            }
        }
        HashMap<String, HashMap<String, MDBrowser>> frameGroups = rootWindow.getFrameGroups();
        if (frameGroups != null) {
            Iterator<Map.Entry<String, HashMap<String, MDBrowser>>> it = frameGroups.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, HashMap<String, MDBrowser>> entry = it.next();
                HashMap<String, MDBrowser> frameGroupDatas = entry.getValue();
                Iterator<Map.Entry<String, MDBrowser>> itx = frameGroupDatas.entrySet().iterator();
                while (itx.hasNext()) {
                    Map.Entry<String, MDBrowser> entryx = itx.next();
                    MDWebview mdWebview = entryx.getValue().getMdWebview();
                    WebViewCacheManager.release(mdWebview);
                }
            }
        }
    }

    /*
     * 模块响应系统回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (onResultModuleLists != null) {
            Iterator<MDModule> it = onResultModuleLists.iterator();
            while (it.hasNext()) {
                MDModule module = it.next();
                // Every registered module sees every result, whatever the request code, and has to
                // pick out its own.
                module.onActivityResult(requestCode, resultCode, data);
            }
            // Registrations are one-shot: the set is emptied after each delivery, so a module must
            // register again before each launch.
            onResultModuleLists.clear();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A module equal to one already in the set is not added twice, so it is called once per
     * result.
     */
    public void registerActivityForResult(MDModule module) {
        if (onResultModuleLists == null)
            onResultModuleLists = new HashSet<MDModule>();
        onResultModuleLists.add(module);
    }

    public String getSchemeData() {
        // Never returns null; a null or empty payload reads as "".
        return TextUtils.isEmpty(schemeData) ? "" : schemeData;
    }

    public void setSchemeData(String schemeData) {
        this.schemeData = schemeData;

        // Stores the value first, then sends it through JsCaller under "appParam" to the main
        // webview, every frame and every frame-group member of each window.
        getMdFragmentManager().dispatchAllWebView(schemeData, new MDFragmentManager.IDispatchWebView<String>() {
            @Override
            public void dispatch(String data, MDWebview mdWebview) {
                sendParam(data, mdWebview);
            }

            public void sendParam(String data, MDWebview mdWebview) {
                JsCaller.setParam(mdWebview, "appParam", data);
            }
        });



    }
}
