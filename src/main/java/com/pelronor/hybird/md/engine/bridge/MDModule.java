package com.pelronor.hybird.md.engine.bridge;

import android.content.Context;
import android.content.Intent;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDActivity;

/**
 * Base of the bridge modules: one instance per module name per webview, created by the webview's
 * bridge with the activity as context.
 */
public abstract class MDModule {

    protected Context mContext;
    /**
     * moduleName stays null until setModuleName is called.
     */
    protected MDWebview mdWebview;
    protected String moduleName;

    public MDModule(Context context, MDWebview mdWebview) {
        this.mContext = context;
        this.mdWebview = mdWebview;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void executeCallback(CallbackInfo info) {
        // The webview receives the result; callbackId selects the page's function.
        mdWebview.invokeCallback(info);
    }

    /**
     * Shorthand form; the target name stays null.
     */
    public void executeCallback(String callbackId, String data, String error) {
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        info.data = data;
        info.error = error;
        executeCallback(info);
    }

    /**
     * A global event: every page listening for it gets it (through MDModlueUtil's local broadcast).
     */
    public void sendEvent(String name, String data) {
        MDModlueUtil.sendEvent(name, data, mContext);
    }

    /**
     * The result comes back through onActivityResult: the module registers with the activity first.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        // Requires the module to have been created with an MDActivity as its context, or this cast
        // throws.
        MDActivity activity = (MDActivity) mContext;
        // Registered first, so the activity can pass the result to this module's onActivityResult.
        activity.registerActivityForResult(this);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Ignores results by default; override this when using startActivityForResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Called when the module's webview is released.
     */
    public void clean() {
    }
}
