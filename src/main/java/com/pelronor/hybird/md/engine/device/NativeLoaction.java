/*
 * Asks the GPS and network providers, when enabled, for updates delivered on the main looper to
 * one listener. autoStop removes every registration after the first fix from either provider. The
 * filter is read only in startLocation, so changing it takes effect at the next start.
 */
package com.pelronor.hybird.md.engine.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import log.AppLogger;

/**
 * 系统定位（GPS 与网络定位）；autoStop 时得到第一个位置后停止，filter 为两次更新的最小距离（米）
 */
public class NativeLoaction implements LocationListener {

	/**
	 * Minimum time between updates from each provider, in milliseconds.
	 */
	private static final long MIN_TIME_MS = 1000;

	private final MDLoactionListener listener;
	private LocationManager manager;
	private boolean autoStop = true;
	private float filter = 0;

	public NativeLoaction(MDLoactionListener listener) {
		this.listener = listener;
	}

	public void setAutoStop(boolean autoStop) {
		this.autoStop = autoStop;
	}

	public void setFilter(float filter) {
		this.filter = filter;
	}

	public void startLocation(Context context) {
		// Removing the earlier registration first keeps a restart from registering this listener
		// twice.
		stopLocation();
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				// A disabled provider is skipped; when neither is enabled, no fix arrives and
				// nothing is reported.
				if (manager.isProviderEnabled(provider)) {
					manager.requestLocationUpdates(provider, MIN_TIME_MS, filter, this, Looper.getMainLooper());
				}
			}
		} catch (SecurityException e) {
			AppLogger.error("startLocation: " + e.getMessage());
		}
	}

	public void stopLocation() {
		if (manager != null) {
			manager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (autoStop) {
			// removeUpdates drops both providers together, because one listener object is
			// registered for both.
			stopLocation();
		}
		listener.onLocationChanged(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
