/*
 * Constant naming the app's custom push message permission.
 */
package com.pelronor.zq12320jkfw;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.pelronor.zq12320jkfw.permission.JPUSH_MESSAGE";
    }
}
