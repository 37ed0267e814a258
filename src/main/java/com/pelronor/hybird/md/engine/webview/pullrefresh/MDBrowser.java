/*
 * Holds one page's MDWebview in a FrameLayout so that other views, such as the webview's loading
 * indicator, can be stacked over it.
 */
package com.pelronor.hybird.md.engine.webview.pullrefresh;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * The container of one page: a FrameLayout holding one MDWebview.
 */
public class MDBrowser extends FrameLayout {

    private MDWebview mdWebview;

    public MDBrowser(Context context) {
        super(context);
    }

    public void addMdWebview(MDWebview webview) {
        mdWebview = webview;
        // Index 0 keeps the webview beneath any child added later. A second call adds another
        // webview, and mdWebview then refers only to the newest.
        addView(webview, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public MDWebview getMdWebview() {
        return mdWebview;
    }
}
