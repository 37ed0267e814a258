/*
 * Filters out permissions already granted, then keeps the callback in a static map keyed by
 * request code while the system asks. onRequestPermissionsResult, which the activity must forward,
 * takes the callback out and reports the grant or the denied list.
 */
package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Asks for runtime permissions and reports the outcome to a callback, once per request.
 */
public class PermissionUtil {

    public interface PermissionCallback {
        void onGranted();

        void onDenied(String[] deniedPermissions);
    }

    /**
     * Static and shared by all activities; a second request with the same code replaces the first
     * callback, which is then never called.
     */
    private static final SparseArray<PermissionCallback> pending = new SparseArray<>();

    /**
     * Asks for the permissions not granted yet; calls onGranted at once when none is missing.
     * Otherwise the activity must pass its onRequestPermissionsResult on to this class.
     */
    public static void requestPermissionsWithRequest(Activity activity, int requestCode, String[] permissions,
                                                     PermissionCallback callback, String rationale) {
        ArrayList<String> missing = new ArrayList<>();
        // A null array leaves nothing missing, so onGranted runs at once.
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        // Stored before asking, so the result can find it.
        pending.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        // A code this class did not register is ignored.
        PermissionCallback callback = pending.get(requestCode);
        if (callback == null) {
            return;
        }
        // Removed before calling back, so each request reports once.
        pending.remove(requestCode);
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission without a matching grant result counts as denied.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            callback.onGranted();
        } else {
            callback.onDenied(denied.toArray(new String[denied.size()]));
        }
    }
}
