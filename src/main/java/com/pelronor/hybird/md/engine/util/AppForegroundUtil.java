/*
 * Decides whether this app, or the home launcher, owns the top task, so callers can tell when
 * another app's screen has come to the front. isAppOnTop first resolves the launcher package. It
 * then asks ActivityManager for the single most recent running task and compares that task's top
 * activity package with this app's own package. A launcher match overrides a mismatch, and a
 * missing task or package leaves the default answer of true. getForegroundProcessName reads the
 * processState field of RunningAppProcessInfo by reflection to pick a foreground process by name.
 */
package com.pelronor.hybird.md.engine.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AppForegroundUtil {
    public static final String TAG = "AntiHijackingUtil";
    private static List<String> whitelist = new ArrayList<>();
    private static PackageManager packageManager;
    private List<ApplicationInfo> installedApps;

    public AppForegroundUtil() {

    }

    public static void setWhitelist(List<String> whitelist) {
    }

    /**
     * Returns true when the top task's package is this app or the launcher. It also stays true
     * when there is no task or the package name is null.
     */
    public static boolean isAppOnTop(Context context) {
        // Starts as true, so an empty task list or a null package name reports the app as on top.
        boolean isOnTop = true;
        String pkgName = null;
        String launcherPkgName = getLauncherPackage(context);

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }

        // At most one task is requested: the most recent one, whose top activity decides the
        // answer.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ActivityManager.RunningTaskInfo topTask = tasks.get(0);
            pkgName = topTask.topActivity.getPackageName();
        }

        if (pkgName != null) {
            isOnTop = pkgName.equals(context.getPackageName());

            // 当前应用不在最上层时，桌面在最上层也视为在最上层
            if (launcherPkgName != null && launcherPkgName.equals(pkgName)) {
                isOnTop = true;
            }

        }

        return isOnTop;
    }

    // 获得前台进程的名字
    private static String getForegroundProcessName(Context context) {
        String pkgName = null;
        Field processStateField = null;
        try {
            processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
        for (int i = 0; i < processList.size(); i++) {
            ActivityManager.RunningAppProcessInfo app = processList.get(i);

            // A process counts only if its importance is foreground and the reflected processState
            // equals 2. If the field lookup failed, getInt throws on the null field, the exception
            // is printed and state stays null, so the process is skipped and the result can stay
            // null.
            if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Integer state = null;
                try {
                    state = processStateField.getInt(app);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (state != null && state == 2) {

                    pkgName = app.processName;
                    break;
                }

            }
        }
        return pkgName;

    }

    // 应用桌面的处理
    private static String getLauncherPackage(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // With no default home app chosen, resolveActivity returns the system resolver from
        // package "android". That case yields null, so no task can match it as the launcher.
        final ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        if (res.activityInfo == null || res.activityInfo.packageName.equals("android")) {
            return null;
        } else {
            return res.activityInfo.packageName;
        }
    }


}
