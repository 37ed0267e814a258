/*
 * Starts other apps and restarts this one through system intents. installApp hands an apk file to
 * the package installer, openApp opens a uri or an app's launcher screen, isInstalled asks the
 * PackageManager, and reboot relaunches this app's launcher activity in a cleared task. Each
 * method is static and needs only a Context.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.Map;

import log.AppLogger;

/**
 * 外部应用：安装、打开、是否已安装，以及重启本应用
 */
public class AppManager {

	/**
	 * 交给系统安装器安装 apk
	 */
	public static void installApp(String path, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)),
				"application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-activity context such as the
		// application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * @param params androidPkg:包名，uri:打开的地址[可选]，mimeType:地址的类型[可选]
	 */
	public static void openApp(Map<String, String> params, Context context) {
		String pkg = params.get("androidPkg");
		String uri = params.get("uri");
		Intent intent;
		// A uri takes priority: when it is present, pkg only narrows which app may handle it
		// instead of choosing the launcher screen.
		if (!TextUtils.isEmpty(uri)) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(uri), params.get("mimeType"));
			if (!TextUtils.isEmpty(pkg)) {
				intent.setPackage(pkg);
			}
		} else if (!TextUtils.isEmpty(pkg)) {
			intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
		} else {
			intent = null;
		}
		// Checking resolveActivity first means a missing app is logged and ignored instead of
		// startActivity throwing ActivityNotFoundException.
		if (intent == null || intent.resolveActivity(context.getPackageManager()) == null) {
			AppLogger.error("openApp: 没有可打开的应用 " + params);
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static boolean isInstalled(String packageName, Context context) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which becomes false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 清空当前任务栈，从启动页重新打开应用
	 */
	public static void reboot(Context context) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// makeRestartActivityTask adds NEW_TASK and CLEAR_TASK, so the existing back stack is
		// dropped before the launcher activity opens.
		context.startActivity(Intent.makeRestartActivityTask(launch.getComponent()));
	}
}
