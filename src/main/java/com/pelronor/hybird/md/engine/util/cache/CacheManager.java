package com.pelronor.hybird.md.engine.util.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.util.PropertyCache;

/**
 * The pages' key-value store (md.setPrefs/getPrefs/removePrefs) over a PropertyCache, and the app
 * key of the unpacked widget. That key is kept in its own preferences file, so a page clearing its
 * values does not clear it.
 */
public class CacheManager {
    private static final String APP_KEY_PREFS = "md.appkey";
    private static final String KEY_CURRENT_APP_KEY = "currentAppKey";
    private static CacheManager instance;
    private final Context context;
    private final KeyValueStore store;

    private CacheManager(Context context) {
        this.context = context;
        this.store = new PropertyCache(context);
    }

    /**
     * This is created on the first call. It is synchronized so callers on different threads share
     * one instance.
     */
    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager(MDApplication.getContext());
        }
        return instance;
    }

    public boolean put(String key, String value) {
        return store.put(key, value);
    }

    public String get(String key) {
        return store.get(key);
    }

    public boolean remove(String key) {
        return store.remove(key);
    }

    /**
     * This clears only the page store. The app key lives in its own preferences file and survives.
     */
    public boolean clear() {
        return store.clear();
    }

    private SharedPreferences appKeyPrefs() {
        return context.getSharedPreferences(APP_KEY_PREFS, Context.MODE_PRIVATE);
    }

    public void setCurrentAppKey(String appKey) {
        // commit() writes to disk before it returns, not later as apply() would.
        appKeyPrefs().edit().putString(KEY_CURRENT_APP_KEY, appKey).commit();
    }

    public String getCurrentAppKey() {
        // Returns null until a key has been set.
        return appKeyPrefs().getString(KEY_CURRENT_APP_KEY, null);
    }
}
