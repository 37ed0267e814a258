package com.pelronor.hybird.module.xmpp;

import android.content.Context;

/**
 * Keeps the id of the logged-in user, the sender of outgoing messages.
 */
public class SharedPreferenceTool {

    private static final String PREFS = "yhxmpp";
    private static final String KEY_LOGIN_ID = "loginid";

    public static void saveLoginId(Context context, String loginId) {
        // apply() writes to disk in the background, but getLoginId sees the new value at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LOGIN_ID, loginId).apply();
    }

    public static String getLoginId(Context context) {
        // Null until saveLoginId has run.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LOGIN_ID, null);
    }
}
