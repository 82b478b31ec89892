/*
 * Carries one day's punch records, each a flat set of strings plus an optional Wi-Fi object.
 * Several getters turn a null field into "" so rows can show or compare values without null
 * checks, while getFile turns "" into null so a caller tests only for null. isForce reads the
 * is_force flag as a boolean. data starts null, so a reply without it leaves getData() null rather
 * than empty.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The signed-in user's punches of one day, oldest first.
 */
public class CheckinListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Null, not an empty list, until set, so callers must check before iterating.
	 */
	private ArrayList<CheckinItemContent> data = null;

	public ArrayList<CheckinItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<CheckinItemContent> data) {
		this.data = data;
	}

	/**
	 * One punch: type "1" in (upload_type "on"), "2" out ("off"); its time "YYYY-MM-DD hh:mm:ss";
	 * the device; is_force "1" when it was made away from the office (here anyway, or with a
	 * photo, file), "0" at the office; the position (lat, lng, location) or the company Wi-Fi it
	 * was made on. The server adds the user's rank among today's first punches
	 * (today_duty_rank) and the workdays in a row on time (keep_normal_day).
	 */
	public static class CheckinItemContent implements Serializable {
		private static final long serialVersionUID = 1L;

		private String id = "";
		private String type = "";
		private String upload_type = "";
		private String user_id = "";
		private String nickname = "";
		private String company_id = "";
		private String time = "";
		private String device_name = "";
		private String device_no = "";
		/**
		 * Defaults to "0", so a record built on the device counts as made at the office until
		 * setIs_force says otherwise.
		 */
		private String is_force = "0";
		private String lat = "";
		private String lng = "";
		private String location = "";
		/**
		 * Starts null and has no null-safe getter, unlike wifi_mac and wifi_name, which are
		 * separate strings not filled from this object here.
		 */
		private CheckinSettingContent.WifiContent wifi = null;
		private String wifi_mac = "";
		private String wifi_name = "";
		private String file = null;
		private String remark = "";
		/**
		 * Rank and streak are strings; a record built on the device keeps them "" unless set.
		 */
		private String today_duty_rank = "";
		private String keep_normal_day = "";

		/**
		 * Only the exact string "1" counts; null, "" or any other value reads as false, and
		 * calling equals on the literal never throws.
		 */
		public boolean isForce() {
			return "1".equals(is_force);
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		/**
		 * Returns "" for null, so getType().equals("1") never throws.
		 */
		public String getType() {
			return type == null ? "" : type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getUpload_type() {
			return upload_type;
		}

		public void setUpload_type(String upload_type) {
			this.upload_type = upload_type;
		}

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public String getNickname() {
			return nickname == null ? "" : nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public String getCompany_id() {
			return company_id;
		}

		public void setCompany_id(String company_id) {
			this.company_id = company_id;
		}

		public String getTime() {
			return time == null ? "" : time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getDevice_name() {
			return device_name;
		}

		public void setDevice_name(String device_name) {
			this.device_name = device_name;
		}

		public String getDevice_no() {
			return device_no;
		}

		public void setDevice_no(String device_no) {
			this.device_no = device_no;
		}

		public String getIs_force() {
			return is_force;
		}

		public void setIs_force(String is_force) {
			this.is_force = is_force;
		}

		public String getLat() {
			return lat == null ? "" : lat;
		}

		public void setLat(String lat) {
			this.lat = lat;
		}

		public String getLng() {
			return lng == null ? "" : lng;
		}

		public void setLng(String lng) {
			this.lng = lng;
		}

		public String getLocation() {
			return location == null ? "" : location;
		}

		public void setLocation(String location) {
			this.location = location;
		}

		public CheckinSettingContent.WifiContent getWifi() {
			return wifi;
		}

		public void setWifi(CheckinSettingContent.WifiContent wifi) {
			this.wifi = wifi;
		}

		public String getWifi_mac() {
			return wifi_mac == null ? "" : wifi_mac;
		}

		public void setWifi_mac(String wifi_mac) {
			this.wifi_mac = wifi_mac;
		}

		public String getWifi_name() {
			return wifi_name == null ? "" : wifi_name;
		}

		public void setWifi_name(String wifi_name) {
			this.wifi_name = wifi_name;
		}

		/**
		 * Folds "" into null so callers need one check; the stored field itself is left unchanged.
		 */
		public String getFile() {
			return file == null || file.equals("") ? null : file;
		}

		public void setFile(String file) {
			this.file = file;
		}

		public String getRemark() {
			return remark;
		}

		public void setRemark(String remark) {
			this.remark = remark;
		}

		public String getToday_duty_rank() {
			return today_duty_rank;
		}

		public void setToday_duty_rank(String today_duty_rank) {
			this.today_duty_rank = today_duty_rank;
		}

		public String getKeep_normal_day() {
			return keep_normal_day;
		}

		public void setKeep_normal_day(String keep_normal_day) {
			this.keep_normal_day = keep_normal_day;
		}
	}
}
