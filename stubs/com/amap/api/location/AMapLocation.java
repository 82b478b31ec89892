/*
 * Stand-in for the AMap location SDK (com.amap.api.location): the SDK can't be had; a location is an
 * android.location.Location.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(String provider) {
		super(provider);
	}
}
