/*
 * Stand-in for the AMap 2D map SDK (com.amap.api.maps2d): the SDK and its map tiles can't be had,
 * so the map is a plain view that keeps the camera and markers it is given and draws nothing.
 */
package com.amap.api.maps2d.model;

public class MarkerOptions {
	private LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public LatLng getPosition() {
		return position;
	}
}
