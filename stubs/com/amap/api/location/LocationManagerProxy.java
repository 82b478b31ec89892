/*
 * Stand-in for the AMap location SDK's LocationManagerProxy (com.amap.api.location): there is no
 * device here, so the position is a setting. The system property "amap.location" holds
 * "latitude,longitude" and "amap.location.address" the address text (the fix's extras "desc");
 * without the first no fix comes. Each request gives one fix, on the main thread.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {
	public static final String POSITION_PROPERTY = "amap.location";
	public static final String ADDRESS_PROPERTY = "amap.location.address";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AMapLocationListener> listeners = new ArrayList<AMapLocationListener>();

	private LocationManagerProxy() {
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	/** The position setting as a fix, or null when none is set. */
	public static AMapLocation currentFix() {
		String position = System.getProperty(POSITION_PROPERTY, "");
		String[] parts = position.split(",");
		if (parts.length < 2) {
			return null;
		}
		AMapLocation location = new AMapLocation("lbs");
		try {
			location.setLatitude(Double.parseDouble(parts[0].trim()));
			location.setLongitude(Double.parseDouble(parts[1].trim()));
		} catch (NumberFormatException e) {
			return null;
		}
		Bundle extras = new Bundle();
		extras.putString("desc", System.getProperty(ADDRESS_PROPERTY, ""));
		location.setExtras(extras);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				AMapLocation fix = currentFix();
				boolean listening;
				synchronized (listeners) {
					listening = listeners.contains(listener);
				}
				if (fix != null && listening) {
					listener.onLocationChanged(fix);
				}
			}
		});
	}

	public void removeUpdates(AMapLocationListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void destroy() {
		synchronized (listeners) {
			listeners.clear();
		}
	}
}
