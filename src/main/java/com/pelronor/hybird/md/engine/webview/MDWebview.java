/*
 * Hosts one page in a WebView and links its script to native modules. Page script calls
 * mdBridge.mdp, which looks the module and method up in the widget's module list, builds the
 * module once per webview and calls its (params, callbackId) method: sync methods run right away
 * and return their result, and the others are posted to the main thread. After each real page load
 * (a URL not starting with "javascript:"), the module scripts, the engine script, md.pageParam and
 * md.appParam are injected, and viewappear is fired. Flings, scroll edges and loading turn into
 * page events or into a progress view. The progress view is added to the MDBrowser given by
 * setMdBrowser, so that container must be set before loadUrl whenever an MDProgress is set.
 */
package com.pelronor.hybird.md.engine.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.MDProgress;
import com.pelronor.hybird.md.engine.entity.ModuleInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.EngineConstants;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.ViewStyleUtil;
import com.pelronor.hybird.md.engine.util.WidgetConfigLoader;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;
import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.hybird.md.engine.window.MDWindow;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import log.AppLogger;

/**
 * The WebView of one page. Page script reaches Java through the one "mdBridge" object; the engine
 * answers through JsCaller scripts (md.callback for callbacks and events).
 */
@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "ViewConstructor"})
public class MDWebview extends WebView {

    // The prefix marks a script run through loadUrl. The page hooks, the pageUrl tracking and
    // getUrl all skip URLs with it, so injecting script never counts as a new page.
    private static final String JS = "javascript:";

    /**
     * Added to window.md after the module scripts: md.mdp(module, method, args) calls the bridge with
     * params = args[0] (an object as JSON text, a function: no params) and the first function among
     * args as the callback, kept in md._cb under its id; md.callback(info) calls it with (data, error).
     */
    private static final String ENGINE_SCRIPT = "(function(md){md._cb=md._cb||{};md._id=md._id||0;"
            + "md.mdp=function(m,f,a){a=a||[];var p=null,cb=null,x=a[0];"
            + "if(x!==undefined&&x!==null&&typeof x!=='function'){p=typeof x==='object'?JSON.stringify(x):String(x);}"
            + "for(var i=0;i<a.length;i++){if(typeof a[i]==='function'){cb=a[i];break;}}"
            + "var id=null;if(cb){id='cb'+(++md._id);md._cb[id]=cb;}"
            + "return mdBridge.mdp(m,f,p,id);};"
            + "md.callback=function(o){var c=md._cb[o.callbackId];if(typeof c==='function'){c(o.data,o.error);}};"
            + "})(window.md=window.md||{});";

    // Serves as the context for modules and config loading, and gives the scheme data sent as
    // md.appParam.
    private final MDActivity activity;
    private MDWindow mdWindow;
    // Chooses windowBounces over bounces in setWebviewInfo, so it must be set before that call.
    private boolean isWindow;
    private String name;
    // Sent as md.pageParam after every page finishes, so it must be set before the load to reach
    // the page.
    private String pageParams;
    private boolean fromCache;
    private int frameWidth;
    private int frameHeight;
    // The container that receives the progress view, which sits over the page rather than inside
    // the WebView.
    private MDBrowser mdBrowser;
    private MDProgress mdProgress;
    // Non-null while an indicator is showing, which keeps showProgress from adding a second one.
    private View progressView;
    // The last non-script URL passed to loadUrl, which getUrl falls back to.
    private String pageUrl;
    // Holds one listener per event name, so a later addEventListener replaces the earlier one. The
    // map is emptied when a new page starts.
    private final HashMap<String, CallbackInfo> events = new HashMap<>();
    // Modules are built lazily and cached by name. The map is guarded by locking on itself,
    // because bridge calls arrive on the WebView's JavaScript thread.
    private final HashMap<String, MDModule> modules = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestureDetector;

    // Page script can reach Java only through the Bridge object registered as mdBridge, and only
    // once JavaScript is enabled here.
    public MDWebview(MDActivity activity, MDWindow window) {
        super(activity);
        this.activity = activity;
        this.mdWindow = window;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        addJavascriptInterface(new Bridge(), "mdBridge");
        setWebViewClient(new Client());
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Without both events there is no direction to compute, so no swipe fires.
                if (e1 == null || e2 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // The larger axis decides the event. For example, dx=120 and dy=-40 fire swipe
                // right, while dx=10 and dy=-90 fire swipe up.
                if (Math.abs(dx) > Math.abs(dy)) {
                    JsCaller.fireEvent(MDWebview.this, dx > 0 ? EngineConstants.EVENT_SWIPE_RIGHT : EngineConstants.EVENT_SWIPE_LEFT);
                } else {
                    JsCaller.fireEvent(MDWebview.this, dy > 0 ? EngineConstants.EVENT_SWIPE_DOWN : EngineConstants.EVENT_SWIPE_UP);
                }
                // onTouchEvent ignores this result and always passes the touch on, so scrolling
                // still works during a fling.
                return false;
            }
        });
    }

    /**
     * The bridge page script calls (window.mdBridge).
     */
    private class Bridge {
        /**
         * Runs on the WebView's JavaScript thread. It returns "" for an unknown module, for a
         * method not listed in the module's config, for any async call and for any failure, so the
         * page can't tell these apart by the return value.
         */
        @JavascriptInterface
        public String mdp(String module, String method, String params, String callbackId) {
            ModuleInfo info = null;
            // The loop has no break, so if two entries share a name, the last one wins.
            for (ModuleInfo mi : WidgetConfigLoader.loadModules(activity)) {
                if (mi.name.equals(module)) {
                    info = mi;
                }
            }
            if (info == null || info.methods == null || !info.methods.contains(method)) {
                AppLogger.error("mdBridge: unknown " + module + "." + method);
                return "";
            }
            try {
                final MDModule instance = getModule(info);
                // The module must have a public method with this name taking (String params,
                // String callbackId). If there is none, getMethod throws, and the catch below logs
                // it.
                final Method m = instance.getClass().getMethod(method, String.class, String.class);
                final Object[] args = {params, callbackId};
                // A sync method runs on the JavaScript thread, and its value becomes the return
                // value of md.mdp in the page. A null result becomes "".
                if (info.syncMethods != null && info.syncMethods.contains(method)) {
                    Object result = m.invoke(instance, args);
                    return result == null ? "" : String.valueOf(result);
                }
                // Any other method runs later on the main thread. Its results can reach the page
                // only through invokeCallback with the callbackId.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            m.invoke(instance, args);
                        } catch (InvocationTargetException e) {
                            AppLogger.error("mdBridge: " + m.getName() + " failed: " + e.getCause());
                        } catch (Exception e) {
                            AppLogger.error("mdBridge: " + m.getName() + " failed: " + e);
                        }
                    }
                });
            } catch (InvocationTargetException e) {
                AppLogger.error("mdBridge: " + module + "." + method + " failed: " + e.getCause());
            } catch (Exception e) {
                AppLogger.error("mdBridge: " + module + "." + method + " failed: " + e);
            }
            return "";
        }
    }

    // Builds one instance per module name per webview, by reflection through a (Context,
    // MDWebview) constructor. The instance is reused until release clears the map.
    private MDModule getModule(ModuleInfo info) throws Exception {
        synchronized (modules) {
            MDModule module = modules.get(info.name);
            if (module == null) {
                module = (MDModule) Class.forName(info.className)
                        .getConstructor(Context.class, MDWebview.class).newInstance(activity, this);
                module.setModuleName(info.name);
                modules.put(info.name, module);
            }
            return module;
        }
    }

    private class Client extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A new page: the old page's listeners and their callbacks are gone.
            if (url != null && !url.startsWith(JS)) {
                events.clear();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (url == null || url.startsWith(JS)) {
                return;
            }
            // The order matters. The module scripts run first, ENGINE_SCRIPT then adds md.mdp and
            // md.callback onto the same window.md, and only after that can the parameters and the
            // viewappear callback reach the page.
            hideProgress();
            WidgetConfigLoader.loadModules(activity);
            for (String script : WidgetConfigLoader.getModuleScripts()) {
                // A stored script may carry its own "javascript:" prefix. It is cut off because
                // execute adds one.
                JsCaller.execute(MDWebview.this, script.startsWith(JS) ? script.substring(JS.length()) : script);
            }
            JsCaller.execute(MDWebview.this, ENGINE_SCRIPT);
            JsCaller.setParam(MDWebview.this, "pageParam", pageParams);
            JsCaller.setParam(MDWebview.this, "appParam", activity.getSchemeData());
            // This reaches the page only if its script registered a viewappear listener after the
            // page started, since events was cleared then.
            JsCaller.fireEvent(MDWebview.this, WebviewEvent.VIEW_APPEAR);
            LocalBroadcastManager.getInstance(activity.getApplicationContext())
                    .sendBroadcast(new Intent(EngineConstants.ACTION_HTML_LOADING_FINISH));
        }
    }

    @Override
    public void loadUrl(String url) {
        // Only a real page records its URL and shows the loading indicator, and
        // Client.onPageFinished hides the indicator again.
        if (url != null && !url.startsWith(JS)) {
            pageUrl = url;
            showProgress();
        }
        super.loadUrl(url);
    }

    /**
     * The page's URL: a script run through loadUrl("javascript:...") does not change it.
     */
    @Override
    public String getUrl() {
        String url = super.getUrl();
        return url == null || url.startsWith(JS) ? pageUrl : url;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every touch only to raise swipe events. Its result doesn't change how
        // the WebView handles the touch.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int top = EngineConstants.scrollToTopThreshold;
        // The event fires on crossing the threshold, not on every scroll. With a threshold of 20,
        // moving t from 35 to 12 fires, but moving it from 12 to 5 does not.
        if (t <= top && oldt > top) {
            JsCaller.fireEvent(this, EngineConstants.EVENT_SCROLL_TO_TOP);
        }
        // The scroll range less the view height gives the largest offset, so range - t is the
        // distance left to the bottom. For example, a range of 3000 and a height of 1000 give
        // 2000; with a threshold of 50, moving t from 1930 to 1960 fires.
        int range = computeVerticalScrollRange() - getHeight();
        int bottom = EngineConstants.scrollToBottomThreshold;
        if (range - t <= bottom && range - oldt > bottom) {
            JsCaller.fireEvent(this, EngineConstants.EVENT_SCROLL_TO_BOTTOM);
        }
    }

    // ------------------------------------------------ events and callbacks

    public void addEventListener(String eventName, String callbackId) {
        // Each event name holds one callbackId, and registering the name again replaces it.
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        events.put(eventName, info);
    }

    public void removeEventListener(String eventName) {
        events.remove(eventName);
    }

    public HashMap<String, CallbackInfo> getEvents() {
        return events;
    }

    /**
     * The names of the events this page listens for, as a JSON array text.
     */
    public String getEventListeners() {
        // The order follows the HashMap, not the order in which listeners were registered.
        return new JSONArray(events.keySet()).toString();
    }

    /**
     * Sends md.callback({"callbackId":..,"data":..,"error":..}) to the page.
     */
    public void invokeCallback(CallbackInfo info) {
        // With no callbackId there is no md._cb entry to call, so nothing is sent.
        if (MDTextUtil.isEmpty(info.callbackId)) {
            return;
        }
        // toJsValue lets JSON text arrive as an object or array, other text as a string and null
        // as null. md.callback then calls md._cb[id](data, error).
        JsCaller.execute(this, "md.callback({\"callbackId\":\"" + JsCaller.escape(info.callbackId)
                + "\",\"data\":" + JsCaller.toJsValue(info.data)
                + ",\"error\":" + JsCaller.toJsValue(info.error) + "})");
    }

    // ------------------------------------------------ attributes

    public void setWebviewInfo(WindowParam option) {
        // An empty colour leaves the background as it is, and an unreadable one becomes black.
        if (!MDTextUtil.isEmpty(option.bgColor)) {
            setBackgroundColor(ViewStyleUtil.parseColorSafe(option.bgColor));
        }
        setBounces(isWindow ? option.windowBounces : option.bounces);
    }

    public void setWebviewAttr(JSONObject data) {
        if (data == null) {
            return;
        }
        // Only keys that are present change anything. optString turns a value that is not a string
        // into text before it is parsed.
        if (data.has("bgColor")) {
            setBackgroundColor(ViewStyleUtil.parseColorSafe(data.optString("bgColor")));
        }
        if (data.has("bounces")) {
            setBounces(data.optBoolean("bounces"));
        }
    }

    private void setBounces(boolean bounces) {
        // Bounce is shown as the over-scroll effect: always when bounces is true, never when it is
        // false.
        setOverScrollMode(bounces ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
    }

    public void setMdProgress(MDProgress mdProgress) {
        this.mdProgress = mdProgress;
    }

    /**
     * A spinner ("circle") or a bar at the top ("progressbar") over the page while it loads.
     */
    private void showProgress() {
        // Without an MDProgress nothing is shown. While one indicator is up, more loadUrl calls
        // add no other.
        if (mdProgress == null || progressView != null) {
            return;
        }
        // Only the progressbar type gives a full-width horizontal bar at the top. Any other type
        // gives a centred spinner.
        boolean bar = EngineConstants.LOADING_PROGRESSBAR.equals(mdProgress.type);
        ProgressBar progressBar = bar
                ? new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal)
                : new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        // It is added to the MDBrowser after the webview, which that container keeps at index 0,
        // so the indicator is drawn over the page.
        mdBrowser.addView(progressBar, new FrameLayout.LayoutParams(
                bar ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, bar ? Gravity.TOP : Gravity.CENTER));
        progressView = progressBar;
    }

    private void hideProgress() {
        // Removing it from whatever parent holds it lets this run when nothing is showing, with no
        // effect then.
        if (progressView != null && progressView.getParent() instanceof ViewGroup) {
            ((ViewGroup) progressView.getParent()).removeView(progressView);
        }
        progressView = null;
    }

    /**
     * Cleans its modules; called when the webview is dropped.
     */
    public void release() {
        // Each module is cleaned and the map emptied, so a later bridge call builds fresh modules.
        synchronized (modules) {
            for (MDModule module : modules.values()) {
                module.clean();
            }
            modules.clear();
        }
    }

    // ------------------------------------------------ plain properties

    public MDWindow getMDWindow() {
        return mdWindow;
    }

    public void setMDWindow(MDWindow window) {
        this.mdWindow = window;
    }

    /**
     * True for the main webview of a window (false for frames).
     */
    public void setWindow(boolean isWindow) {
        this.isWindow = isWindow;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPageParams() {
        return pageParams;
    }

    public void setPageParams(String pageParams) {
        this.pageParams = pageParams;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public MDBrowser getMdBrowser() {
        return mdBrowser;
    }

    public void setMdBrowser(MDBrowser mdBrowser) {
        this.mdBrowser = mdBrowser;
    }
}
