/*
 * Holds the global debug-log switch, off by default, and writes debug lines under a default or
 * given tag while it is on.
 */
package log;

import android.util.Log;

/**
 * 调试日志，enabled 为 false 时不输出
 */
public class DebugSwitch {

    private static final String TAG = "DebugSwitch";

    public static boolean enabled = false;

    public static void log(String msg) {
        logWithTag(TAG, msg);
    }

    public static void logWithTag(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
