package com.pelronor.hybird.md.engine.webview;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Webviews kept for reuse, keyed by the previous window's name plus the page name.
 */
public class WebViewCacheManager {

    private static final String SEP = "\u0000";
    private static final LinkedHashMap<String, MDWebview> cache = new LinkedHashMap<>();

    public static MDWebview get(String preWindowName, String name) {
        return cache.get(preWindowName + SEP + name);
    }

    public static void put(String preWindowName, String name, MDWebview webview) {
        cache.put(preWindowName + SEP + name, webview);
    }

    /**
     * Drops (and releases) the webviews of a closed window: the page of that name and every page
     * opened above it.
     */
    public static void release(String windowName) {
        ArrayList<MDWebview> dropped = new ArrayList<>();
        Iterator<Map.Entry<String, MDWebview>> it = cache.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, MDWebview> entry = it.next();
            String[] key = entry.getKey().split(SEP, -1);
            if (windowName.equals(key[0]) || windowName.equals(key[1])) {
                dropped.add(entry.getValue());
                it.remove();
            }
        }
        for (MDWebview webview : dropped) {
            webview.release();
        }
    }

    public static void release(MDWebview webview) {
        cache.values().remove(webview);
        webview.release();
    }

    public static void releaseAll() {
        ArrayList<MDWebview> all = new ArrayList<>(cache.values());
        cache.clear();
        for (MDWebview webview : all) {
            webview.release();
        }
    }
}
