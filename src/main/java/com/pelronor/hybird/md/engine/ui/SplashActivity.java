/*
 * Full-screen launch screen with the splash drawable as background. On creation it requests every
 * permission declared in the package. Whatever the result, it then schedules a one-second-delayed
 * step. That step either runs a background widget update check or goes straight to MDMainActivity.
 * When started with isTem set, it schedules nothing and only waits for the splashfinish broadcast.
 * The back key is swallowed while the splash is shown.
 */
package com.pelronor.hybird.md.engine.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import log.AppLogger;
import update.WebviewScriptUtil;

import com.pelronor.hybird.md.engine.util.AppForegroundUtil;
import com.pelronor.hybird.md.engine.util.DeviceUtil;
import com.pelronor.hybird.md.engine.util.EngineConstants;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtil;
import com.pelronor.hybird.md.engine.util.ResourceCacheUtil;
import com.pelronor.hybird.md.engine.util.cache.CacheManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Launch screen: asks for the declared permissions, then after a delay checks for widget updates
 * and moves to MDMainActivity. It closes on the "com.pelronor.splashfinish" local broadcast.
 */
public class SplashActivity extends Activity {

    /**
     * Name of the drawable resource used for the background.
     */
    public static final String SPLASH = "splash";
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Set once MDMainActivity has been started. onStop warns only after this, so a stop before the
     * hand-off shows no toast.
     */
    AtomicBoolean isSkip = new AtomicBoolean(false);
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            checkApkWidgetUpdate();
        }
    };
    /**
     * Finishes with the no-animation resource, so the splash disappears without a transition.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.pelronor.splashfinish")) {
                finish();
                int leftInAnim = MDResourcesUtil.getResAnimID("loading_no_anim");
                overridePendingTransition(leftInAnim, leftInAnim);
            }
        }
    };

    private void skip() {
        Intent intent = new Intent(this, MDMainActivity.class);
        startActivity(intent);
        // This activity is not finished here. It stays until the splashfinish broadcast, which
        // BaseLoadedFinish sends once the page reports loading finished.
        isSkip.set(true);
        int leftInAnim = MDResourcesUtil.getResAnimID("loading_no_anim");
        overridePendingTransition(leftInAnim, leftInAnim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LinearLayout mainSubjectLayout =
                new LinearLayout(this.getApplicationContext());
        LinearLayout.LayoutParams mainSubjectLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mainSubjectLayout.setLayoutParams(mainSubjectLayoutParams);

        if (MDResourcesUtil.getResDrawableID(SPLASH) > 0) {
            mainSubjectLayout.setBackgroundResource(MDResourcesUtil.getResDrawableID(SPLASH));
        } else {
            mainSubjectLayout.setBackgroundResource(MDResourcesUtil.getResDrawableID(SPLASH));
        }

        setContentView(mainSubjectLayout);
        // Registered before the permission request so a close broadcast is handled at any later
        // point. It is removed in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.pelronor.splashfinish"));

        inspectPermission();
    }

    private void inspectPermission() {
        //6.0权限申请
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            loadAppFile();
        } else {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                // Every permission the package declares is requested. Both the granted and denied
                // callbacks continue to loadAppFile, so a denial only logs the denied names joined
                // with no separator.
                PermissionUtil.requestPermissionsWithRequest(this, PERMISSION_REQUEST_CODE,
                        info.requestedPermissions, new PermissionUtil.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                AppLogger.log("onPermissionGranted");
                                loadAppFile();
                            }

                            @Override
                            public void onDenied(String[] deniedPermissions) {
                                StringBuilder stringBuilder = new StringBuilder();
                                for (String permission : deniedPermissions) {
                                    stringBuilder.append(permission);
                                }

                                AppLogger.log(stringBuilder.toString());
                                loadAppFile();
                            }
                        }, null);
            } catch (PackageManager.NameNotFoundException e) {
                AppLogger.error(e.getMessage());
                // If package info can't be read, the error is logged and loading continues anyway.
                loadAppFile();
            }
        }
    }


    private void loadAppFile() {
        //非临时启动时延迟1秒后检查更新
        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().getBoolean("isTem", false)) {
            handler.sendEmptyMessageDelayed(1, 1 * 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded to PermissionUtil with this activity and the request
        // code.
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and does nothing, so the user can't leave the splash this way; other
        // keys get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void checkApkWidgetUpdate() {
        // The background update check runs only when unpacking is needed and ResourceCacheUtil
        // reports the cache needs updating. Otherwise MDMainActivity opens at once.
        if (EngineConstants.widgetNeedsUnpack && ResourceCacheUtil.needsCacheUpdate(getApplicationContext())) {
            new WidgetUpdateCheckTask().execute();
        } else {
            skip();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        //增加手机钓鱼检测
        if (isSkip.get() && !AppForegroundUtil.isAppOnTop(this)) {
            Toast.makeText(this, "请注意,页面有可能被劫持!!!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * checkUpdate runs off the main thread, and its result is handled in onPostExecute on the main
     * thread.
     */
    private class WidgetUpdateCheckTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            return checkNeedUpdate(voids);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onUpdateCheckResult(result);
        }

        protected Boolean checkNeedUpdate(Void... voids) {
            return WebviewScriptUtil.checkUpdate(getApplicationContext());
        }

        protected void onUpdateCheckResult(Boolean result) {
            // On true, the current app key is stored in CacheManager and MDMainActivity opens. On
            // false, the splash finishes and no main screen is started.
            if (result) {
                CacheManager.getInstance().setCurrentAppKey(DeviceUtil.getAppKey(getApplicationContext()));
                skip();
            } else {
                finish();
            }
        }
    }

}
