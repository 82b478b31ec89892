/*
 * Stand-in for the AMap location SDK (com.amap.api.location): a listener for AMap locations, on top
 * of the platform's LocationListener.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
