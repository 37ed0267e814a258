/*
 * Receives each location fix that NativeLoaction gets, on the main looper.
 */
package com.pelronor.hybird.md.engine.device;

import android.location.Location;

/**
 * NativeLoaction 每次得到位置时回调
 */
public interface MDLoactionListener {

	void onLocationChanged(Location location);
}
