/*
 * Stores string settings in a private SharedPreferences file, AES-encrypting values on write and
 * decrypting them on read through CryptoUtil. The key is the first 16 characters of an MD5 digest
 * of a seed from AppVersionUtil. It is computed on first use and kept in a static field shared by
 * every instance and static call. Instances hold a Context and implement KeyValueStore by
 * delegating to the static methods. A widget version string lives in a second preferences file
 * under a fixed key and uses the same key.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.util.cache.KeyValueStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PropertyCache implements KeyValueStore {
	/**
	 * Filled lazily by getCryptKey and never reset here, so the first derived key serves every
	 * later call in the process.
	 */
	private static String cachedKey;
	private static String PREFS_NAME = "md.properties";
	private static String WIDGET_PREFS_NAME = "mdwgt.progertites";
    Context context;
    
    public PropertyCache(Context context){
        this.context = context;
    }

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	public static String getSecureString(Context context, String name){
		// Null or empty stored values come back unchanged without decryption; only non-empty text
		// goes to decryptAes.
		String encryptValue = getRawString(context,name);
		if(!TextUtils.isEmpty(encryptValue))
			return CryptoUtil.decryptAes(getCryptKey(context), encryptValue);
		return encryptValue;   
	}
	
    public static String getRawString(Context context, String name){
        SharedPreferences appSharedPrefs = getPrefs(context);
        return appSharedPrefs.getString(name, null);
    }

    public static boolean putSecureString(Context context, String name, String value){
    	// A null value is stored as the encryption of an empty string; the key is not removed.
    	if(value == null)
    		value = "";
    	final String encryptValue = CryptoUtil.encryptAes(getCryptKey(context), value);
    	return putRawString(context, name, encryptValue);
    }

    public static boolean putRawString(Context context, String name, String value){
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putString(name, value);
        // commit writes synchronously and returns whether the write succeeded, and each put,
        // remove and clear here passes that result back.
        return edit.commit();
    }

    public static boolean removeString(Context context, String name){
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.remove(name);
        return edit.commit();
    }
    
    public static boolean clearAll(Context context) {
    	SharedPreferences.Editor edit = getPrefs(context).edit();
    	edit.clear();
    	return edit.commit();
	} 

    private static String getCryptKey(Context context){
    	// The key is derived again only while the cached key is empty.
    	if(!TextUtils.isEmpty(cachedKey)){
    		 return cachedKey;
    	}
    	// substring needs the digest string to be at least 16 characters long.
    	cachedKey = Digests.digest(AppVersionUtil.getKeySeed(context), "MD5").substring(0, 16);
    	return cachedKey;
    }
    
    private static SharedPreferences getWidgetPrefs(Context context) {
		return context.getSharedPreferences(WIDGET_PREFS_NAME, Context.MODE_PRIVATE);
	}
    
    public static String getWidgetVersion(Context context){
    	SharedPreferences appSharedPrefs = getWidgetPrefs(context);
    	String encryptValue = appSharedPrefs.getString("wdgVersion", null);
    	if(!TextUtils.isEmpty(encryptValue))
			return CryptoUtil.decryptAes(getCryptKey(context), encryptValue);
    	return encryptValue;
    }
    
    public static boolean setWidgetVersion(Context context, String widgetVersion) {
    	// Null or empty versions return false, and nothing is written.
    	if(TextUtils.isEmpty(widgetVersion)){
    		return false;
    	}
    	final String encryptValue = CryptoUtil.encryptAes(getCryptKey(context), widgetVersion);
    	SharedPreferences.Editor edit = getWidgetPrefs(context).edit();
    	edit.putString("wdgVersion", encryptValue);
    	return edit.commit();
    }
    

    
    @Override
    public boolean put(String name, String value) {
    	return putSecureString(context, name, value);
    }

    @Override
    public String get(String name) {
    	return getSecureString(context, name);
    }

    @Override
    public boolean remove(String name) {
    	return removeString(context, name);
    }
    
    @Override
    public boolean clear() {
		return clearAll(context);
	}

    @Override
    public Map<String, String> getAll() {
    	// The result is a new map filled from the stored entries, so later writes do not change
    	// it.
    	Map<String,String> all = new ConcurrentHashMap<String, String>();
    	Map<String,?> encryptedAll = getPrefs(context).getAll();
    	for(Map.Entry<String, ?> entry:encryptedAll.entrySet()){
    		String key = entry.getKey();
    		// Each stored value is cast to String and decrypted, so this preferences file must
    		// hold only string entries.
    		String value = (String) entry.getValue();
    		all.put(key, CryptoUtil.decryptAes(getCryptKey(context), value));
    	}
    	return all;
    }
}
