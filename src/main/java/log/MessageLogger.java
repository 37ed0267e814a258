/*
 * Writes info lines under its own tag while its switch, on by default, stays true.
 */
package log;

import android.util.Log;

/**
 * 提示性消息日志，enabled 为 false 时不输出
 */
public class MessageLogger {

    private static final String TAG = "MessageLogger";

    public static boolean enabled = true;

    public static void log(String msg) {
        if (enabled) {
            Log.i(TAG, String.valueOf(msg));
        }
    }
}
