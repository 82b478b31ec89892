package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvenix.base.UserSession;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One attendance rule of a company (user.com_info.atd_config is the rule that applies to the
 * user): its name, the departments (atd_gids) and users (atd_uids) it covers, the workdays ("1" =
 * Monday ... "7" = Sunday), up to three duties (on and off times "hh:mm:ss"), the office addresses
 * with the range in meters a punch may be from one (location_distance), the company Wi-Fi, and the
 * reminder switch ("1" = on). onduty_time/offduty_time repeat the first duty.
 */
public class CheckinSettingContent implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	private String atd_name = "";
	private ArrayList<String> atd_gids = new ArrayList<String>();
	private ArrayList<String> atd_uids = new ArrayList<String>();
	private ArrayList<String> workdays = new ArrayList<String>();
	private ArrayList<DutyContent> duty_list = new ArrayList<DutyContent>();
	private ArrayList<AddressContent> company_address_list = new ArrayList<AddressContent>();
	private ArrayList<WifiContent> wifi_list = new ArrayList<WifiContent>();
	private String location_distance = "300";
	private String switch_value = "1";
	private String onduty_time = "";
	private String offduty_time = "";

	public CheckinSettingContent() {
	}

	/**
	 * The duty of the signed-in user's rule that the time ("YYYY-MM-DD hh:mm:ss") belongs to: the
	 * day is split between the duties halfway between one duty's off time and the next one's on
	 * time. Null when the user has no rule or the rule no duties.
	 */
	public static DutyContent getDutyRange(String dateTime) {
		UserProfile user = UserSession.getCurrentUser();
		if (user == null || user.getCom_info() == null || user.getCom_info().getAtd_config() == null) {
			return null;
		}
		ArrayList<DutyContent> duties = user.getCom_info().getAtd_config().getDuty_list();
		if (duties == null || duties.isEmpty()) {
			return null;
		}
		String time = dateTime == null ? "" : dateTime.trim();
		if (time.length() > 8) {
			time = time.substring(time.length() - 8);
		}
		int seconds = toSeconds(time);
		for (int i = 0; i < duties.size() - 1; i++) {
			int border = (toSeconds(duties.get(i).getOffduty_time()) + toSeconds(duties.get(i + 1).getOnduty_time())) / 2;
			if (seconds < border) {
				return duties.get(i);
			}
		}
		return duties.get(duties.size() - 1);
	}

	/** Seconds of the day of "hh:mm[:ss]"; 0 when it can't be read. */
	public static int toSeconds(String time) {
		if (time == null) {
			return 0;
		}
		String[] parts = time.trim().split(":");
		int seconds = 0;
		try {
			for (int i = 0; i < 3; i++) {
				seconds = seconds * 60 + (i < parts.length ? Integer.parseInt(parts[i].trim()) : 0);
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return seconds;
	}

	/** Whether the Wi-Fi (BSSID and SSID, quotes around the SSID aside) is one of the company's. */
	public boolean hasWifi(WifiContent wifi) {
		if (wifi == null || wifi_list == null) {
			return false;
		}
		for (WifiContent item : wifi_list) {
			if (item.getBssid().equalsIgnoreCase(wifi.getBssid()) && unquote(item.getSsid()).equals(unquote(wifi.getSsid()))) {
				return true;
			}
		}
		return false;
	}

	private static String unquote(String ssid) {
		if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid == null ? "" : ssid;
	}

	public String getAtd_name() {
		return atd_name;
	}

	public void setAtd_name(String atd_name) {
		this.atd_name = atd_name;
	}

	public ArrayList<String> getAtd_gids() {
		return atd_gids;
	}

	public void setAtd_gids(ArrayList<String> atd_gids) {
		this.atd_gids = atd_gids;
	}

	public ArrayList<String> getAtd_uids() {
		return atd_uids;
	}

	public void setAtd_uids(ArrayList<String> atd_uids) {
		this.atd_uids = atd_uids;
	}

	public ArrayList<String> getWorkdays() {
		return workdays;
	}

	public void setWorkdays(ArrayList<String> workdays) {
		this.workdays = workdays;
	}

	public ArrayList<DutyContent> getDuty_list() {
		return duty_list;
	}

	public void setDuty_list(ArrayList<DutyContent> duty_list) {
		this.duty_list = duty_list;
	}

	public ArrayList<AddressContent> getCompany_address_list() {
		return company_address_list;
	}

	public void setCompany_address_list(ArrayList<AddressContent> company_address_list) {
		this.company_address_list = company_address_list;
	}

	public ArrayList<WifiContent> getWifi_list() {
		return wifi_list;
	}

	public void setWifi_list(ArrayList<WifiContent> wifi_list) {
		this.wifi_list = wifi_list;
	}

	public String getLocation_distance() {
		return location_distance;
	}

	public void setLocation_distance(String location_distance) {
		this.location_distance = location_distance;
	}

	public String getSwitch_value() {
		return switch_value;
	}

	public void setSwitch_value(String switch_value) {
		this.switch_value = switch_value;
	}

	public String getOnduty_time() {
		return onduty_time;
	}

	public void setOnduty_time(String onduty_time) {
		this.onduty_time = onduty_time;
	}

	public String getOffduty_time() {
		return offduty_time;
	}

	public void setOffduty_time(String offduty_time) {
		this.offduty_time = offduty_time;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this);
	}

	public static final Creator<CheckinSettingContent> CREATOR = new Creator<CheckinSettingContent>() {
		@Override
		public CheckinSettingContent createFromParcel(Parcel in) {
			return (CheckinSettingContent) in.readSerializable();
		}

		@Override
		public CheckinSettingContent[] newArray(int size) {
			return new CheckinSettingContent[size];
		}
	};

	/** One duty: on and off times "hh:mm:ss". Two duties with the same times are the same duty. */
	public static class DutyContent implements Serializable {
		private static final long serialVersionUID = 1L;
		private String onduty_time = "";
		private String offduty_time = "";

		public String getOnduty_time() {
			return onduty_time;
		}

		public void setOnduty_time(String onduty_time) {
			this.onduty_time = onduty_time;
		}

		public String getOffduty_time() {
			return offduty_time;
		}

		public void setOffduty_time(String offduty_time) {
			this.offduty_time = offduty_time;
		}

		/** The on time as a time-only date4j DateTime. */
		public hirondelle.date4j.DateTime onDutyDate() {
			return new hirondelle.date4j.DateTime(onduty_time);
		}

		public hirondelle.date4j.DateTime offDutyDate() {
			return new hirondelle.date4j.DateTime(offduty_time);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof DutyContent)) {
				return false;
			}
			DutyContent other = (DutyContent) o;
			return ("" + onduty_time).equals(other.onduty_time) && ("" + offduty_time).equals(other.offduty_time);
		}

		@Override
		public int hashCode() {
			return ("" + onduty_time + offduty_time).hashCode();
		}
	}

	/** A company Wi-Fi: its name and its access point's MAC address. */
	public static class WifiContent implements Serializable {
		private static final long serialVersionUID = 1L;
		private String ssid = "";
		private String bssid = "";

		public String getSsid() {
			return ssid == null ? "" : ssid;
		}

		public void setSsid(String ssid) {
			this.ssid = ssid;
		}

		public String getBssid() {
			return bssid == null ? "" : bssid;
		}

		public void setBssid(String bssid) {
			this.bssid = bssid;
		}
	}

	/** An office: its name and position. */
	public static class AddressContent implements Serializable {
		private static final long serialVersionUID = 1L;
		private String name = "";
		private String latitude = "";
		private String longitude = "";

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getLatitude() {
			return latitude;
		}

		public void setLatitude(String latitude) {
			this.latitude = latitude;
		}

		public String getLongitude() {
			return longitude;
		}

		public void setLongitude(String longitude) {
			this.longitude = longitude;
		}
	}
}
