/*
 * Stand-in for the AMap 2D map SDK (com.amap.api.maps2d): the SDK and its map tiles can't be had,
 * so the map is a plain view that keeps the camera and markers it is given and draws nothing.
 */
package com.amap.api.maps2d.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
