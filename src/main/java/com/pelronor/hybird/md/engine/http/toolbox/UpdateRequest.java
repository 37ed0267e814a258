/*
 * Runs the app update check as a chain of callbacks: execute sends a GET through the shared
 * RequestQueue. On the main thread, onResponse compares the server's versionCode with the
 * installed one and may open a dialog. Its positive button queues a DownloadRequest whose result
 * goes to AppManager.installApp. LOG_ERROR and serverUrl are package-level so VersionRequest
 * reuses them.
 */
package com.pelronor.hybird.md.engine.http.toolbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.pelronor.hybird.md.engine.http.HttpCallbacks.ErrorListener;
import com.pelronor.hybird.md.engine.http.HttpCallbacks.ResponseListener;
import com.pelronor.hybird.md.engine.http.RequestParams;
import com.pelronor.hybird.md.engine.http.VolleyError;
import com.pelronor.hybird.md.engine.util.StorageDirs;

import org.json.JSONObject;

import java.io.File;

import app.AppManager;
import log.AppLogger;

/**
 * Asks the update server (manifest meta-data MD_UPDATE_SERVER) for the latest app build:
 * GET {server}/app/version?useruid=..&appuid=.. → {"versionCode":N,"versionName":"..","url":".."}.
 * When versionCode is above the installed one the user is asked; on yes the apk at "url" is
 * downloaded to StorageDirs.getApkDir()/APK_FILE_NAME and handed to AppManager.installApp.
 */
public class UpdateRequest {

    private final Activity activity;
    /**
     * Must be set through setParams before execute; it is passed to the request as is.
     */
    private RequestParams params;

    public UpdateRequest(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only builds the values and does not store them; hand the result to setParams.
     */
    public RequestParams buildParams(String useruid, String appuid) {
        RequestParams requestParams = new RequestParams();
        requestParams.addValue("useruid", useruid);
        requestParams.addValue("appuid", appuid);
        return requestParams;
    }

    public void setParams(RequestParams params) {
        this.params = params;
    }

    public void execute() {
        RequestQueue.getInstance(activity).addRequest(new HttpStringRequest(serverUrl(activity) + "/app/version",
                params, new ResponseListener<HttpResponse>() {
            public void onResponse(HttpResponse response) {
                try {
                    JSONObject latest = new JSONObject(response.body);
                    int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    // Skips the prompt while the activity is finishing, since the dialog attaches
                    // to its window.
                    if (latest.getInt("versionCode") > installed && !activity.isFinishing()) {
                        askToInstall(latest.optString("versionName"), latest.getString("url"));
                    }
                } catch (Exception e) {
                    AppLogger.error("update check: " + e);
                }
            }
        }, LOG_ERROR));
    }

    private void askToInstall(String versionName, final String apkUrl) {
        new AlertDialog.Builder(activity)
                .setMessage("发现新版本 " + versionName + "，是否更新？")
                .setNegativeButton("取消", null)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        File apk = new File(StorageDirs.getApkDir(activity), StorageDirs.APK_FILE_NAME);
                        RequestQueue.getInstance(activity).addRequest(new DownloadRequest(apkUrl, apk, null,
                                new ResponseListener<String>() {
                                    public void onResponse(String path) {
                                        // A null path skips the install.
                                        if (path != null) AppManager.installApp(path, activity);
                                    }
                                }, LOG_ERROR));
                    }
                }).show();
    }

    /**
     * Failures are only logged, and the user is not told.
     */
    static final ErrorListener LOG_ERROR = new ErrorListener() {
        public void onErrorResponse(VolleyError error) {
            AppLogger.error("update server: " + ErrorMessages.getMessage(error));
        }
    };

    /** The update server's base URL, from the manifest meta-data MD_UPDATE_SERVER. */
    static String serverUrl(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("MD_UPDATE_SERVER");
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives null for the base URL.
            return null;
        }
    }
}
