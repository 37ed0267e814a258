package com.pelronor.hybird.md.engine.bridge;

/**
 * Implemented by the activity that applies a screen orientation asked for by a page.
 */
public interface OrientationCallback {

    /**
     * @param orientation an ActivityInfo.SCREEN_ORIENTATION_* value
     */
    void submit(int orientation);
}
