package com.jalvenix.base;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.jalvenix.content.UserProfile;

import java.io.Serializable;

/**
 * Locates the phone (AMap, "lbs" provider) from the moment it is made until stop(), and tells the
 * listener each position. needAddress keeps the address text of the fix; keepLocating goes on
 * after the first fix (else it stops there); checkOffice tells the listener whether the position
 * is at an office of the user's attendance rule, within the rule's range (location_distance).
 */
public class LocationBase implements AMapLocationListener {

	private final boolean needAddress;
	private final boolean keepLocating;
	private final boolean checkOffice;
	private final LocationListener listener;
	private LocationManagerProxy manager;

	public LocationBase(Activity activity, boolean needAddress, boolean keepLocating, boolean checkOffice, LocationListener listener) {
		this.needAddress = needAddress;
		this.keepLocating = keepLocating;
		this.checkOffice = checkOffice;
		this.listener = listener;
		manager = LocationManagerProxy.getInstance(activity);
		manager.requestLocationUpdates("lbs", 2000L, 10.0F, this);
	}

	public void stop() {
		if (manager != null) {
			manager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location == null) {
			return;
		}
		if (!keepLocating) {
			stop();
		}
		LocationContent content = new LocationContent();
		content.setLatitude(location.getLatitude());
		content.setLongitude(location.getLongitude());
		if (needAddress && location.getExtras() != null) {
			content.setAddress(location.getExtras().getString("desc", ""));
		}
		listener.onLocation(content, checkOffice && isAtOffice(content));
	}

	/** Within the rule's range of one of its offices. */
	private boolean isAtOffice(LocationContent content) {
		UserProfile user = UserSession.getUserProfile();
		if (user == null || user.getCom_info() == null || user.getCom_info().getAtd_config() == null) {
			return false;
		}
		int range = UiUtils.parseIntOrDefault(user.getCom_info().getAtd_config().getLocation_distance(), 0);
		return UiUtils.getDistanceToCompany("" + content.getLatitude(), "" + content.getLongitude()) <= range;
	}

	@Override
	public void onLocationChanged(Location location) {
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

	/**
	 * Hears each position and whether it is at an office (fixed). Its callers name the callback
	 * onLocation or onLocationResult: override either.
	 */
	public static abstract class LocationListener {
		public void onLocation(LocationContent content, boolean fixed) {
			onLocationResult(content, fixed);
		}

		public void onLocationResult(LocationContent content, boolean fixed) {
		}
	}

	/** A position (degrees) and its address text. */
	public static class LocationContent implements Serializable {
		private static final long serialVersionUID = 1L;
		private double latitude = 0;
		private double longitude = 0;
		private String address = "";

		public double getLatitude() {
			return latitude;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		public String getAddress() {
			return address == null ? "" : address;
		}

		public void setAddress(String address) {
			this.address = address;
		}
	}
}
