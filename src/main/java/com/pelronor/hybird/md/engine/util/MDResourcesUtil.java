package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import com.pelronor.hybird.md.engine.context.MDApplication;

/**
 * Looks up the app's resource ids by name (0 when there is no such resource).
 */
public class MDResourcesUtil {

    private static int getId(String name, String type) {
        Context context = MDApplication.getContext();
        // The name has no extension: "logo" for res/drawable/logo.png. Unknown names give 0.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getResRawID(String name) {
        return getId(name, "raw");
    }

    public static int getResAnimID(String name) {
        return getId(name, "anim");
    }

    public static int getResDrawableID(String name) {
        return getId(name, "drawable");
    }
}
