/*
 * Fetches the widget version from the update server through the shared queue and stores it with
 * PropertyCache. The stored value is sent back as "current" on the next call.
 */
package com.pelronor.hybird.md.engine.http.toolbox;

import android.content.Context;

import com.pelronor.hybird.md.engine.http.HttpCallbacks.ResponseListener;
import com.pelronor.hybird.md.engine.http.RequestParams;
import com.pelronor.hybird.md.engine.util.PropertyCache;

import org.json.JSONException;
import org.json.JSONObject;

import log.AppLogger;

/**
 * Local-widget mode: asks the update server for the widget version and keeps it.
 * GET {server}/widget/version?current=<stored version, if any> → {"version":".."}.
 */
public class VersionRequest {

    private final Context context;

    public VersionRequest(Context context) {
        // The application context keeps the queued request from holding an activity.
        this.context = context.getApplicationContext();
    }

    public void execute() {
        RequestParams params = new RequestParams();
        String current = PropertyCache.getWidgetVersion(context);
        // Before the first successful call nothing is stored, so no "current" value is sent.
        if (current != null) {
            params.addValue("current", current);
        }
        RequestQueue.getInstance(context).addRequest(new HttpStringRequest(UpdateRequest.serverUrl(context)
                + "/widget/version", params, new ResponseListener<HttpResponse>() {
            public void onResponse(HttpResponse response) {
                try {
                    // A body without "version" throws, which is logged, and the stored version
                    // stays as it was.
                    PropertyCache.setWidgetVersion(context, new JSONObject(response.body).getString("version"));
                } catch (JSONException e) {
                    AppLogger.error("widget version: " + e);
                }
            }
        }, UpdateRequest.LOG_ERROR));
    }
}
