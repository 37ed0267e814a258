package analytics;

import android.content.Context;

/**
 * Stand-in for the statistics SDK that MDActivity starts (init / setDebugMode / register / start).
 * It keeps what it is given and sends nothing: no statistics server is ever called.
 */
public class StatsAgent {

    public static Context context;
    public static String url;
    public static String deviceId;
    public static boolean debugMode;
    public static boolean registered;
    public static boolean started;

    public static void init(Context ctx, String serverUrl, String id) {
        context = ctx.getApplicationContext();
        url = serverUrl;
        deviceId = id;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void register(Context ctx) {
        registered = true;
    }

    public static void start(Context ctx) {
        started = true;
    }
}
