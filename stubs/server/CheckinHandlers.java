/*
 * Part of the server stand-in (see GroupsServer): the checkin calls.
 *
 * Tables: "atd_rules" (by company id: {company_id, atd_configs: [rule...]}, rule 0 the company's
 * default; a company with no saved set has the default rule alone) and "checkins" (by id: one punch each, with the server's late/early marks).
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

class CheckinHandlers {
	static void register(GroupsServer server) {
		// The company's rule set.
		server.route("atd/rules", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			return GroupsServer.ok("data", ruleSet(server, HomeHandlers.currentCompany(user)));
		});

		// Replaces the company's rule set (a manager's work); answers the rule now applying to the user.
		server.route("atd/rules/save", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String companyId = HomeHandlers.currentCompany(user);
			JSONObject company = server.table("companies").get(companyId);
			JSONArray managers = company == null ? null : company.getJSONArray("managers");
			if (managers == null || !managers.contains(user.getString("id"))) {
				throw new GroupsServer.ServerError("NO_PERMISSION", "只有管理员可以设置考勤");
			}
			JSONArray rules = JSON.parseArray(call.require("atd_configs"));
			for (int i = 0; i < rules.size(); i++) {
				checkRule(rules.getJSONObject(i));
			}
			JSONObject set = new JSONObject();
			set.put("company_id", companyId);
			set.put("atd_configs", rules);
			server.table("atd_rules").put(companyId, set);
			return GroupsServer.ok("data", ruleFor(server, user));
		});

		// The user's punches of a date, oldest first.
		server.route("checkin/list", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String date = call.require("date");
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject punch : server.rows("checkins")) {
				if (punch.getString("user_id").equals(user.getString("id")) && punch.getString("time").startsWith(date)) {
					list.add(punch);
				}
			}
			list.sort(Comparator.comparing(p -> p.getString("time")));
			return GroupsServer.ok("data", GroupsServer.list(list));
		});

		// Today's first punches in of the company, earliest first, and their count.
		server.route("checkin/index", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			List<JSONObject> firsts = firstPunches(server, HomeHandlers.currentCompany(user), today);
			JSONObject data = new JSONObject();
			data.put("user_list", GroupsServer.list(firsts));
			data.put("total_count", String.valueOf(firsts.size()));
			return GroupsServer.ok("data", data);
		});

		// A punch: taken on a company Wi-Fi, with a photo, here anyway (is_force "1"), or at an
		// office within the rule's range; otherwise refused.
		server.route("checkin/submit", call -> submit(server, call));

		// The company board of a date: each member's first punch in and last punch out.
		server.route("checkin/company", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String companyId = HomeHandlers.currentCompany(user);
			String date = call.require("date");
			JSONArray data = new JSONArray();
			for (String memberId : ColleagueHandlers.companyMembers(server, companyId)) {
				JSONObject member = server.table("users").get(memberId);
				JSONObject row = new JSONObject();
				row.put("user_id", memberId);
				row.put("name", member == null ? "" : member.getString("nickname"));
				for (JSONObject punch : punchesOf(server, memberId, date)) {
					String side = "1".equals(punch.getString("type")) ? "onduty" : "offduty";
					if ("onduty".equals(side) && row.containsKey("onduty_time")) {
						continue;
					}
					row.put(side + "_time", punch.getString("time"));
					row.put(side + "_address", punch.getString("location"));
					row.put(side + "_longitude", punch.getString("lng"));
					row.put(side + "_latitude", punch.getString("lat"));
				}
				data.add(row);
			}
			return GroupsServer.ok("data", data);
		});
	}

	private static JSONObject submit(GroupsServer server, GroupsServer.Call call) throws GroupsServer.ServerError {
		JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
		String uid = user.getString("id");
		JSONObject rule = ruleFor(server, user);
		if (rule == null) {
			throw new GroupsServer.ServerError("NO_RULE", "还没有设置考勤规则");
		}
		String type = call.get("type");
		if (type.isEmpty()) {
			type = "off".equals(call.get("upload_type")) ? "2" : "1";
		}
		if (!type.equals("1") && !type.equals("2")) {
			throw new GroupsServer.ServerError("ERROR_PARAM", "打卡类型不正确");
		}
		String time = call.get("time");
		if (parse(time) == null) {
			time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		}
		String isForce = call.get("is_force").isEmpty() ? "1" : call.get("is_force");
		boolean onWifi = !call.get("wifi_mac").isEmpty() && hasWifi(rule, call.get("wifi_mac"), call.get("wifi_name"));
		boolean withPhoto = call.file != null;
		if (!onWifi && !withPhoto && !"1".equals(isForce)) {
			int range = parseInt(rule.getString("location_distance"), 0);
			if (call.get("lat").isEmpty() || distanceToOffice(rule, call.get("lat"), call.get("lng")) > range) {
				throw new GroupsServer.ServerError("OUT_OF_RANGE", "不在考勤范围内");
			}
		}
		JSONObject punch = new JSONObject();
		String id = server.newId();
		punch.put("id", id);
		punch.put("type", type);
		punch.put("upload_type", type.equals("1") ? "on" : "off");
		punch.put("user_id", uid);
		punch.put("nickname", user.getString("nickname"));
		punch.put("company_id", HomeHandlers.currentCompany(user));
		punch.put("time", time);
		punch.put("device_name", call.get("device_name"));
		punch.put("device_no", call.get("device_no"));
		punch.put("is_force", onWifi ? "0" : (withPhoto ? "1" : isForce));
		punch.put("lat", call.get("lat"));
		punch.put("lng", call.get("lng"));
		punch.put("location", call.get("location"));
		punch.put("wifi_mac", onWifi ? call.get("wifi_mac") : "");
		punch.put("wifi_name", onWifi ? call.get("wifi_name") : "");
		punch.put("remark", call.get("remark"));
		if (withPhoto) {
			server.putBlob("checkin_" + id, call.file);
			punch.put("file", "/blob/checkin_" + id);
		}
		JSONObject duty = dutyOf(rule, time);
		int seconds = seconds(time.substring(11));
		punch.put("late", type.equals("1") && duty != null && seconds > seconds(duty.getString("onduty_time")));
		punch.put("early", type.equals("2") && duty != null && seconds < seconds(duty.getString("offduty_time")));
		server.table("checkins").put(id, punch);

		JSONObject reply = new JSONObject(new java.util.LinkedHashMap<>(punch));
		String date = time.substring(0, 10);
		List<JSONObject> firsts = firstPunches(server, punch.getString("company_id"), date);
		for (int i = 0; i < firsts.size(); i++) {
			if (firsts.get(i).getString("user_id").equals(uid)) {
				reply.put("today_duty_rank", String.valueOf(i + 1));
			}
		}
		reply.put("keep_normal_day", String.valueOf(streak(server, rule, uid, date)));
		return GroupsServer.ok("data", reply);
	}

	/** Workdays in a row, back from date, whose first punch in was on time. */
	static int streak(GroupsServer server, JSONObject rule, String uid, String date) {
		Calendar day = Calendar.getInstance();
		day.setTime(parse(date + " 00:00:00"));
		JSONArray workdays = rule.getJSONArray("workdays");
		int count = 0;
		for (int i = 0; i < 366; i++, day.add(Calendar.DAY_OF_MONTH, -1)) {
			int weekday = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
			if (workdays != null && !workdays.isEmpty() && !workdays.contains(String.valueOf(weekday))) {
				continue;
			}
			JSONObject first = null;
			for (JSONObject punch : punchesOf(server, uid, new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()))) {
				if ("1".equals(punch.getString("type"))) {
					first = punch;
					break;
				}
			}
			if (first == null || first.getBooleanValue("late")) {
				break;
			}
			count++;
		}
		return count;
	}

	private static List<JSONObject> punchesOf(GroupsServer server, String uid, String date) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject punch : server.rows("checkins")) {
			if (punch.getString("user_id").equals(uid) && punch.getString("time").startsWith(date)) {
				list.add(punch);
			}
		}
		list.sort(Comparator.comparing(p -> p.getString("time")));
		return list;
	}

	/** Each member's first punch in of the date, earliest first. */
	private static List<JSONObject> firstPunches(GroupsServer server, String companyId, String date) {
		List<JSONObject> firsts = new ArrayList<>();
		for (String memberId : ColleagueHandlers.companyMembers(server, companyId)) {
			for (JSONObject punch : punchesOf(server, memberId, date)) {
				if ("1".equals(punch.getString("type"))) {
					firsts.add(punch);
					break;
				}
			}
		}
		firsts.sort(Comparator.comparing(p -> p.getString("time")));
		return firsts;
	}

	private static JSONObject ruleSet(GroupsServer server, String companyId) {
		JSONObject set = server.table("atd_rules").get(companyId);
		if (set == null) {
			set = new JSONObject();
			set.put("company_id", companyId);
			JSONArray rules = new JSONArray();
			rules.add(defaultRule());
			set.put("atd_configs", rules);
		}
		return set;
	}

	/** A company's rule until a manager saves the set: Monday to Friday, 09:00 to 18:00, no office yet. */
	private static JSONObject defaultRule() {
		JSONObject rule = new JSONObject();
		rule.put("atd_name", "默认考勤规则");
		rule.put("atd_gids", new JSONArray());
		rule.put("atd_uids", new JSONArray());
		JSONArray workdays = new JSONArray();
		for (int day = 1; day <= 5; day++) {
			workdays.add(String.valueOf(day));
		}
		rule.put("workdays", workdays);
		JSONObject duty = new JSONObject();
		duty.put("onduty_time", "09:00:00");
		duty.put("offduty_time", "18:00:00");
		JSONArray duties = new JSONArray();
		duties.add(duty);
		rule.put("duty_list", duties);
		rule.put("company_address_list", new JSONArray());
		rule.put("wifi_list", new JSONArray());
		rule.put("location_distance", "300");
		rule.put("switch_value", "1");
		rule.put("onduty_time", "09:00:00");
		rule.put("offduty_time", "18:00:00");
		return rule;
	}

	/** The rule naming the user, else one naming a group of the user's, else the default (first). */
	static JSONObject ruleFor(GroupsServer server, JSONObject user) {
		JSONArray rules = ruleSet(server, HomeHandlers.currentCompany(user)).getJSONArray("atd_configs");
		if (rules == null || rules.isEmpty()) {
			return null;
		}
		String uid = user.getString("id");
		for (int i = 0; i < rules.size(); i++) {
			JSONArray uids = rules.getJSONObject(i).getJSONArray("atd_uids");
			if (uids != null && uids.contains(uid)) {
				return rules.getJSONObject(i);
			}
		}
		for (int i = 0; i < rules.size(); i++) {
			JSONArray gids = rules.getJSONObject(i).getJSONArray("atd_gids");
			if (gids != null) {
				for (Object gid : gids) {
					Set<String> members = ChatHandlers.members(server, String.valueOf(gid));
					if (members.contains(uid)) {
						return rules.getJSONObject(i);
					}
				}
			}
		}
		return rules.getJSONObject(0);
	}

	private static void checkRule(JSONObject rule) throws GroupsServer.ServerError {
		if (rule.getString("atd_name") == null || rule.getString("atd_name").trim().isEmpty()) {
			throw new GroupsServer.ServerError("ERROR_PARAM", "请填写考勤规则名称");
		}
		JSONArray duties = rule.getJSONArray("duty_list");
		if (duties == null || duties.isEmpty() || duties.size() > 3) {
			throw new GroupsServer.ServerError("ERROR_PARAM", "考勤时段为1到3个");
		}
		for (int i = 0; i < duties.size(); i++) {
			JSONObject duty = duties.getJSONObject(i);
			if (seconds(duty.getString("onduty_time")) >= seconds(duty.getString("offduty_time"))) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "下班时间须晚于上班时间");
			}
		}
		if (parseInt(rule.getString("location_distance"), -1) <= 0) {
			throw new GroupsServer.ServerError("ERROR_PARAM", "考勤范围不正确");
		}
	}

	private static boolean hasWifi(JSONObject rule, String mac, String name) {
		JSONArray wifis = rule.getJSONArray("wifi_list");
		if (wifis == null) {
			return false;
		}
		for (int i = 0; i < wifis.size(); i++) {
			JSONObject wifi = wifis.getJSONObject(i);
			if (mac.equalsIgnoreCase(wifi.getString("bssid")) && unquote(name).equals(unquote(wifi.getString("ssid")))) {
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

	/** Meters to the nearest office of the rule. */
	private static double distanceToOffice(JSONObject rule, String lat, String lng) {
		JSONArray addresses = rule.getJSONArray("company_address_list");
		double best = Double.MAX_VALUE;
		if (addresses == null) {
			return best;
		}
		for (int i = 0; i < addresses.size(); i++) {
			JSONObject address = addresses.getJSONObject(i);
			try {
				best = Math.min(best, meters(Double.parseDouble(address.getString("latitude")), Double.parseDouble(address.getString("longitude")),
						Double.parseDouble(lat), Double.parseDouble(lng)));
			} catch (NumberFormatException | NullPointerException e) {
				// an office or position that can't be read is no office nearby
			}
		}
		return best;
	}

	private static double meters(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double dp = p2 - p1;
		double dl = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	/** The duty the time belongs to: the day splits halfway between one duty's end and the next one's start. */
	private static JSONObject dutyOf(JSONObject rule, String time) {
		JSONArray duties = rule.getJSONArray("duty_list");
		if (duties == null || duties.isEmpty()) {
			return null;
		}
		int at = seconds(time.substring(11));
		for (int i = 0; i < duties.size() - 1; i++) {
			int border = (seconds(duties.getJSONObject(i).getString("offduty_time"))
					+ seconds(duties.getJSONObject(i + 1).getString("onduty_time"))) / 2;
			if (at < border) {
				return duties.getJSONObject(i);
			}
		}
		return duties.getJSONObject(duties.size() - 1);
	}

	private static int seconds(String time) {
		if (time == null) {
			return 0;
		}
		String[] parts = time.trim().split(":");
		int seconds = 0;
		for (int i = 0; i < 3; i++) {
			seconds = seconds * 60 + (i < parts.length ? parseInt(parts[i], 0) : 0);
		}
		return seconds;
	}

	private static int parseInt(String text, int fallback) {
		try {
			return Integer.parseInt(text == null ? "" : text.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static Date parse(String time) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			format.setLenient(false);
			return time == null || time.length() != 19 ? null : format.parse(time);
		} catch (ParseException e) {
			return null;
		}
	}
}
