package com.pelronor.hybird.md.engine.util;

import com.pelronor.hybird.md.engine.context.MDApplication;

import java.io.File;
import java.net.URI;

import resource.WidgetPathProvider;

/**
 * Turns the engine's URLs (wgt://, fs://, relative) into URLs a WebView loads and file paths.
 */
public class PathUtil {
    /**
     * The trailing slash lets a relative path be appended directly.
     */
    private static final String ASSETS_WIDGET_URL = "file:///android_asset/widget/";

    private static String stripScheme(String url, String scheme) {
        String path = url.startsWith(scheme) ? url.substring(scheme.length()) : url;
        // Every leading slash is dropped, so the result is always relative.
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * The file of a path inside the widget root of the local or unpacked widget.
     */
    private static File widgetFile(String relative) {
        // Local-widget mode wins over the unpacked widget directory.
        if (EngineConstants.useLocalWidget) {
            return new File(WidgetPathProvider.getLocalWidgetPath(), relative);
        }
        return new File(StorageDirs.getWidgetDir(MDApplication.getContext()), relative);
    }

    private static String widgetUrl(String relative) {
        // Assets mode wins over both file-based roots.
        return EngineConstants.useAssetsWidget ? ASSETS_WIDGET_URL + relative : "file://" + widgetFile(relative).getPath();
    }

    /**
     * wgt:// against the widget root of the current mode, fs:// against the storage base path,
     * URLs with a scheme (http, https, file ...) unchanged, other text relative to baseUrl (the
     * page), or to the widget root when there is no base.
     */
    public static String resolveUrl(String url, String baseUrl) {
        if (MDTextUtil.isEmpty(url)) {
            return url;
        }
        // The engine schemes must be tested before the generic scheme pattern below, which would
        // return them unchanged.
        if (url.startsWith(MDModlueUtil.URL_WIDGET_SCHEME)) {
            return widgetUrl(stripScheme(url, MDModlueUtil.URL_WIDGET_SCHEME));
        }
        if (url.startsWith(MDModlueUtil.URL_FILE_SCHEME)) {
            return "file://" + StorageDirs.getBasePath() + getFsPath(url);
        }
        if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return url;
        }
        if (MDTextUtil.isEmpty(baseUrl)) {
            // An absolute path becomes a file URL. Anything else is taken relative to the widget
            // root.
            return url.startsWith("/") ? "file://" + url : widgetUrl(url);
        }
        try {
            String resolved = URI.create(baseUrl).resolve(url).toString();
            // URI drops the empty authority of file:///path
            return resolved.startsWith("file:/") && !resolved.startsWith("file://")
                    ? "file://" + resolved.substring(5) : resolved;
        } catch (IllegalArgumentException e) {
            // For a base URI rejects (for example, one with spaces), url is appended after the
            // base's last "/" and ".." is not resolved.
            return baseUrl.substring(0, baseUrl.lastIndexOf('/') + 1) + url;
        }
    }

    /**
     * The path of an fs:// URL below the storage base path, starting with "/".
     */
    public static String getFsPath(String fsUrl) {
        return "/" + stripScheme(fsUrl, MDModlueUtil.URL_FILE_SCHEME);
    }

    /**
     * The path of a wgt:// URL relative to assets/widget in assets mode, else a file path.
     */
    public static String getWgtPath(String wgtUrl) {
        String relative = stripScheme(wgtUrl, MDModlueUtil.URL_WIDGET_SCHEME);
        return EngineConstants.useAssetsWidget ? relative : widgetFile(relative).getPath();
    }

    /**
     * The path of a file:// URL; for the assets widget, the path relative to assets/widget.
     */
    public static String getLocalPath(String url) {
        if (url.startsWith(ASSETS_WIDGET_URL)) {
            return url.substring(ASSETS_WIDGET_URL.length());
        }
        return url.startsWith("file://") ? url.substring("file://".length()) : url;
    }
}
