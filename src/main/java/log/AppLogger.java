/*
 * Writes info, debug and error lines under one tag, but only while DebugSwitch.enabled is true. A
 * null message is logged as the text null.
 */
package log;

import android.util.Log;

/**
 * 引擎日志，跟随 DebugSwitch.enabled 输出
 */
public class AppLogger {

    private static final String TAG = "AppLogger";

    public static void log(String msg) {
        if (DebugSwitch.enabled) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void debug(String msg) {
        if (DebugSwitch.enabled) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void error(String msg) {
        if (DebugSwitch.enabled) {
            Log.e(TAG, String.valueOf(msg));
        }
    }
}
