package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.util.cache.CacheManager;

/**
 * Tells whether the unpacked widget belongs to another app key than the running build's.
 */
public class ResourceCacheUtil {

    /**
     * True when the stored app key (none before the first unpack) differs from MD_APPKEY.
     */
    public static boolean needsCacheUpdate(Context context) {
        // A missing stored key never equals a set MD_APPKEY, so this is true before the first
        // unpack.
        return !TextUtils.equals(CacheManager.getInstance().getCurrentAppKey(), DeviceUtil.getAppKey(context));
    }
}
