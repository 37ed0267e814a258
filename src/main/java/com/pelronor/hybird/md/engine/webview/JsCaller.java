package com.pelronor.hybird.md.engine.webview;

import android.os.Handler;
import android.os.Looper;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import log.DebugSwitch;

/**
 * Every script the engine sends to a page goes through execute.
 */
public class JsCaller {

    /**
     * Bound to the main looper, so posted scripts run on the UI thread whatever thread posts them.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Logs the script and runs it in the page (on the main thread, as WebView requires).
     */
    public static void execute(final MDWebview webview, String script) {
        DebugSwitch.logWithTag("JsCaller", script);
        final String url = "javascript:" + script;
        // On the main thread the script runs at once. Other threads post it, so it runs later, in
        // posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webview.loadUrl(url);
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    webview.loadUrl(url);
                }
            });
        }
    }

    /**
     * Escapes text for a JS string literal in single or double quotes (the result is also valid
     * inside a JSON string).
     */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\'' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * JSON object/array text goes in raw, other text as a JS string, null as null.
     */
    static String toJsValue(String value) {
        if (value == null) {
            return "null";
        }
        String trimmed = value.trim();
        try {
            // Only text that parses completely is sent raw; "{abc" fails and is sent as a string.
            if (trimmed.startsWith("{")) {
                new JSONObject(trimmed);
                return trimmed;
            } else if (trimmed.startsWith("[")) {
                new JSONArray(trimmed);
                return trimmed;
            }
        } catch (Exception e) {
            // not JSON: sent as a string
        }
        // The untrimmed value is escaped, so spaces around non-JSON text are kept.
        return "\"" + escape(value) + "\"";
    }

    /**
     * window.md[name] = value.
     */
    public static void setParam(MDWebview webview, String name, String value) {
        // The name is escaped so a quote in it cannot end the key string.
        execute(webview, "md[\"" + escape(name) + "\"]=" + toJsValue(value) + ";");
    }

    public static void setJsValue(MDWebview webview, String name, String value) {
        setParam(webview, name, value);
    }

    /**
     * Sends the event to the page's listener for it; a page not listening gets nothing.
     */
    public static void fireEvent(MDWebview webview, String name, String data) {
        // Each event name holds one listener, and addEventListener replaces an earlier one.
        CallbackInfo listener = webview.getEvents().get(name);
        if (listener != null) {
            CallbackInfo info = new CallbackInfo();
            info.callbackId = listener.callbackId;
            info.data = data;
            webview.invokeCallback(info);
        }
    }

    public static void fireEvent(MDWebview webview, String name) {
        fireEvent(webview, name, null);
    }

    /**
     * functionName('arg1','arg2',...)
     */
    public static void callWithArgs(MDWebview webview, String functionName, String[] args) {
        StringBuilder sb = new StringBuilder(functionName).append('(');
        // Null args give "functionName()".
        for (int i = 0; args != null && i < args.length; i++) {
            sb.append(i > 0 ? "," : "").append('\'').append(escape(args[i])).append('\'');
        }
        execute(webview, sb.append(')').toString());
    }
}
