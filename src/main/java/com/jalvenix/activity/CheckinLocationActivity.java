/*
 * Reads a user id, a latitude, a longitude and an optional punch from the intent extras. It drops
 * a marker at that point on the map and zooms the camera to level 16 there. Under the map it
 * writes the member's nickname and, when a punch came along, its time, place and note. The map
 * view has to hear about each lifecycle step of the activity, so the overrides below pass create,
 * resume, pause and destroy on to it.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.CheckinListContent.CheckinItemContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

/**
 * Where a member was (a punch's position, or a work record's): a map with a marker there, the
 * member's name and, for a punch, its time, address and note.
 */
public class CheckinLocationActivity extends GroupsBaseActivity {
	/**
	 * Kept as a field so that the later lifecycle methods reach the same map view that onCreate
	 * set up.
	 */
	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkin_location);
		String userId = getIntent().getStringExtra("INTENT_USER_ID_KEY");
		double lat = UiUtils.parseDouble(getIntent().getStringExtra("INTENT_LOCATION_LAT_KEY"), 0);
		double lng = UiUtils.parseDouble(getIntent().getStringExtra("INTENT_LOCATION_LONG_KEY"), 0);
		CheckinItemContent item = (CheckinItemContent) getIntent().getSerializableExtra("INTENT_CHECK_IN_ITEM_KEY");

		mapView = (MapView) findViewById(R.id.checkin_location_map);
		// The map view is handed the saved state before getMap is used on the next lines.
		mapView.onCreate(savedInstanceState);
		LatLng position = new LatLng(lat, lng);
		mapView.getMap().addMarker(new MarkerOptions().position(position));
		mapView.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16));

		GroupUser user = userId == null ? null : DataService.getInstance().getUserById(userId);
		// Without a user id, or with a user the data service cannot find, the text starts empty;
		// the trim at the end then drops the leading line break that precedes the time.
		String text = user != null ? user.getNickname() : "";
		if (item != null) {
			text += "\n" + item.getTime() + "\n" + item.getLocation();
			// An empty note adds no line, so the text ends with the location.
			if (!item.getRemark().equals("")) {
				text += "\n" + item.getRemark();
			}
		}
		((TextView) findViewById(R.id.checkin_location_text)).setText(text.trim());
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		// The map is paused, and later destroyed, before the superclass runs, the reverse of
		// onResume, where the superclass goes first.
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}
}
