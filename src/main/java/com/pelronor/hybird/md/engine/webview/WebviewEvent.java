package com.pelronor.hybird.md.engine.webview;

/**
 * Names of the events the engine fires at a page when its view shows or goes away.
 */
public class WebviewEvent {
    /**
     * A page's listener must be registered under exactly these strings.
     */
    public static final String VIEW_APPEAR = "viewappear";
    public static final String VIEW_DISAPPEAR = "viewdisappear";
}
