/*
 * Part of the server stand-in (see GroupsServer): the daily log and appraisal calls.
 * Tables read: "jobs" (TaskHandlers), "crm_records" (work records, CrmHandlers), "users".
 * Tables of its own: "analysis_shares" (by id), "log_likes" (by "<user or group id>_<date>": users),
 * "log_summaries" (by "<uid>|<date>": content, followers). Comments go to "comments" under the same key.
 * A department's appraisal (analysis/summary, detail, groupUsers) is computed from "jobs" on each call.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class LogHandlers {
	/** Score bands of the execution index: perfect from 80, good from 60. */
	static final int PERFECT_MIN = 80;
	static final int GOOD_MIN = 60;
	static final int DAYS = 7;

	static void register(GroupsServer server) {
		registerAppraisal(server);
		server.route("analysis/user", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			return GroupsServer.ok("data", userAnalysis(server, user.getString("id"), LocalDate.now()));
		});
		server.route("log/groupScores", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String companyId = CrmHandlers.companyOf(user);
			List<String> dates = new ArrayList<>();
			for (String d : call.get("dates").split("\\|")) {
				if (!d.isEmpty()) {
					dates.add(d);
				}
			}
			if (dates.isEmpty()) {
				LocalDate today = LocalDate.now();
				for (int i = 0; i < 3; i++) {
					dates.add(today.minusDays(i).toString());
				}
			}
			JSONArray out = new JSONArray();
			for (String date : dates) {
				JSONArray list = new JSONArray();
				for (JSONObject group : ColleagueHandlers.companyGroups(server, companyId)) {
					if (ColleagueHandlers.isSpecial(group)) {
						continue;
					}
					JSONObject entry = new JSONObject();
					entry.put("group_id", group.getString("group_id"));
					entry.put("wr_count", String.valueOf(groupRecords(server, group, null, date).size()));
					list.add(entry);
				}
				JSONObject day = new JSONObject();
				day.put("date", date);
				day.put("list", list);
				out.add(day);
			}
			return GroupsServer.ok("data", out);
		});
		server.route("log/detail", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String date = call.require("date");
			String userId = call.get("user_id");
			JSONObject group = null;
			JSONObject owner = null;
			if (userId.isEmpty()) {
				group = ColleagueHandlers.groupOf(server, call.require("group_id"), CrmHandlers.companyOf(user));
			} else {
				owner = server.table("users").get(userId);
				if (owner == null) {
					throw new GroupsServer.ServerError("USER_NOT_FOUND", "用户不存在");
				}
			}
			String key = logKey(userId, group == null ? "" : group.getString("group_id"), date);
			JSONObject log = new JSONObject();
			log.put("user_id", userId);
			log.put("group_id", group == null ? "" : group.getString("group_id"));
			log.put("date", date);
			log.put("nickname", owner == null ? "" : owner.getString("nickname"));
			JSONObject summary = owner == null ? null : server.table("log_summaries").get(userId + "|" + date);
			log.put("content", summary == null ? "" : summary.getString("content"));
			log.put("followers", summary == null ? new JSONArray() : summary.getJSONArray("followers"));
			JSONObject likes = server.table("log_likes").get(key);
			log.put("evaluations", likes == null ? new JSONArray() : likes.getJSONArray("users"));
			log.put("comments", CrmHandlers.comments(server, key));
			List<JSONObject> records = groupRecords(server, group, userId, date);
			JSONArray list = new JSONArray();
			Set<String> projects = new java.util.LinkedHashSet<>();
			for (JSONObject record : records) {
				JSONObject item = new JSONObject();
				for (String field : new String[] { "id", "user_id", "nickname", "content", "created", "customer_name" }) {
					item.put(field, record.getString(field) == null ? "" : record.getString(field));
				}
				list.add(item);
				JSONObject task = record.getJSONObject("task_info");
				if (task != null && task.getString("project_title") != null && !task.getString("project_title").isEmpty()) {
					projects.add(task.getString("project_title"));
				}
			}
			log.put("wr_list", list);
			log.put("wr_sum", String.valueOf(records.size()));
			log.put("project_info", new JSONArray(new ArrayList<Object>(projects)));
			return GroupsServer.ok("data", log);
		});
		server.route("log/like", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String key = logKey(call.get("user_id"), call.get("group_id"), call.require("date"));
			JSONObject likes = server.table("log_likes").computeIfAbsent(key, k -> {
				JSONObject row = new JSONObject();
				row.put("users", new JSONArray());
				return row;
			});
			JSONArray users = likes.getJSONArray("users");
			users.remove(user.getString("id"));
			if ("1".equals(call.get("flag"))) {
				users.add(user.getString("id"));
			}
			return GroupsServer.ok();
		});
		server.route("log/summary", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String date = call.require("date");
			JSONObject summary = new JSONObject();
			summary.put("content", call.get("content"));
			JSONArray followers = new JSONArray();
			for (String id : call.get("followers").split(",")) {
				if (!id.isEmpty()) {
					followers.add(id);
				}
			}
			summary.put("followers", followers);
			server.table("log_summaries").put(user.getString("id") + "|" + date, summary);
			return GroupsServer.ok();
		});
		server.route("analysis/share", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONObject share = new JSONObject();
			share.put("id", server.newId());
			share.put("user_id", user.getString("id"));
			share.put("created", TaskHandlers.now());
			server.table("analysis_shares").put(share.getString("id"), share);
			return GroupsServer.ok();
		});
	}

	// ---- daily logs ----

	/** What a day's log is filed under (its likes and comments): the member's or department's id and the day. */
	static String logKey(String userId, String groupId, String date) {
		return (userId.isEmpty() ? groupId : userId) + "_" + date;
	}

	/** Ids of the members of the group and of the groups below it. */
	static Set<String> members(GroupsServer server, JSONObject group) {
		Set<String> ids = new HashSet<>();
		for (String gid : ColleagueHandlers.subtree(server, group)) {
			JSONObject g = server.table("groups").get(gid);
			JSONObject m = g == null ? null : g.getJSONObject("members");
			if (m != null) {
				ids.addAll(m.keySet());
			}
		}
		return ids;
	}

	/**
	 * The work records of a day (created that day) of the group (its members' or filed under it),
	 * or, when group is null, of the member userId; oldest first.
	 */
	static List<JSONObject> groupRecords(GroupsServer server, JSONObject group, String userId, String date) {
		Set<String> members = group == null ? null : members(server, group);
		Set<String> groupIds = group == null ? null : ColleagueHandlers.subtree(server, group);
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject record : server.rows("crm_records")) {
			if (!date.equals(day(record.getString("created")))) {
				continue;
			}
			boolean match = group == null ? userId.equals(record.getString("user_id"))
					: groupIds.contains(record.getString("group_id")) || members.contains(record.getString("user_id"));
			if (match && (group == null || group.getString("company_id").equals(record.getString("company_id")))) {
				list.add(record);
			}
		}
		list.sort(Comparator.comparing(r -> Long.parseLong(r.getString("id"))));
		return list;
	}

	// ---- execution index ----

	static String day(String time) {
		return time == null || time.length() < 10 ? "" : time.substring(0, 10);
	}

	static boolean complete(JSONObject job) {
		return TaskHandlers.COMPLETE.equals(job.getString("statu"));
	}

	static boolean onTime(JSONObject job) {
		return complete(job) && job.getString("complete_date").compareTo(job.getString("end_date")) <= 0;
	}

	/** Share of the owner's tasks due up to that day that were done in time, 0..100. */
	static int score(GroupsServer server, String uid, LocalDate date) {
		int due = 0, inTime = 0;
		String d = date.toString();
		for (JSONObject job : server.rows("jobs")) {
			String end = day(job.getString("end_date"));
			if (end.isEmpty() || end.compareTo(d) > 0 || !TaskHandlers.isOwner(job, uid)) {
				continue;
			}
			due++;
			if (onTime(job) && day(job.getString("complete_date")).compareTo(d) <= 0) {
				inTime++;
			}
		}
		return due == 0 ? 0 : Math.round(100f * inTime / due);
	}

	static JSONObject userAnalysis(GroupsServer server, String uid, LocalDate today) {
		JSONObject a = new JSONObject();
		a.put("today_score", String.valueOf(score(server, uid, today)));
		a.put("perfect_min", String.valueOf(PERFECT_MIN));
		a.put("perfect_max", "100");
		a.put("good_min", String.valueOf(GOOD_MIN));
		a.put("good_max", String.valueOf(PERFECT_MIN));
		JSONArray scores = new JSONArray();
		for (int i = 0; i < DAYS; i++) {
			JSONObject s = new JSONObject();
			s.put("dayis", today.minusDays(i).toString());
			s.put("today_score", String.valueOf(score(server, uid, today.minusDays(i))));
			scores.add(s);
		}
		a.put("scores", scores);
		String from = today.minusDays(DAYS - 1).toString(), to = today.toString();
		int total = 0, inTime = 0, late = 0, undone = 0, done = 0, doneToday = 0, assigned = 0;
		Set<String> assignees = new HashSet<>();
		for (JSONObject job : server.rows("jobs")) {
			boolean owner = TaskHandlers.isOwner(job, uid);
			if (owner && complete(job)) {
				done++;
				if (to.equals(day(job.getString("complete_date")))) {
					doneToday++;
				}
			}
			String end = day(job.getString("end_date"));
			if (end.isEmpty() || end.compareTo(from) < 0 || end.compareTo(to) > 0) {
				continue;
			}
			if (owner) {
				total++;
				if (onTime(job)) {
					inTime++;
				} else if (complete(job)) {
					late++;
				} else {
					undone++;
				}
			}
			if (uid.equals(job.getString("user_id"))) {
				boolean other = false;
				for (Object o : TaskHandlers.owners(job)) {
					String ownerId = ((JSONObject) o).getString("user_id");
					if (!uid.equals(ownerId)) {
						assignees.add(ownerId);
						other = true;
					}
				}
				if (other) {
					assigned++;
				}
			}
		}
		a.put("total_count", String.valueOf(total));
		a.put("self_task_count", String.valueOf(total));
		a.put("on_time_count", String.valueOf(inTime));
		a.put("after_time_count", String.valueOf(late));
		a.put("not_complete_count", String.valueOf(undone));
		a.put("total_complete_count", String.valueOf(done));
		a.put("today_count", String.valueOf(doneToday));
		a.put("assign_task_count", String.valueOf(assigned));
		a.put("assign_user_count", String.valueOf(assignees.size()));
		return a;
	}
	// ---- department appraisal ----

	static void registerAppraisal(GroupsServer server) {
		server.route("analysis/summary", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONObject group = ColleagueHandlers.groupOf(server, call.require("group_id"), CrmHandlers.companyOf(user));
			Set<String> members = members(server, group);
			Set<String> whose = members;
			String userId = call.get("user_id");
			if (!userId.isEmpty()) {
				if (!members.contains(userId)) {
					throw new GroupsServer.ServerError("USER_NOT_FOUND", "该成员不存在");
				}
				whose = Collections.singleton(userId);
			}
			return GroupsServer.ok("data", appraisal(server, whose, members, call.get("type"), call.get("period"),
					call.getInt("count", 30), LocalDate.now()));
		});
		server.route("analysis/detail", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String userId = call.get("user_id").isEmpty() ? user.getString("id") : call.get("user_id");
			return GroupsServer.ok("data", appraisal(server, Collections.singleton(userId),
					ColleagueHandlers.companyMembers(server, CrmHandlers.companyOf(user)), call.get("type"), call.get("period"),
					call.getInt("count", 30), LocalDate.now()));
		});
		server.route("analysis/groupUsers", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONObject group = ColleagueHandlers.groupOf(server, call.require("group_id"), CrmHandlers.companyOf(user));
			LocalDate today = LocalDate.now();
			JSONArray items = new JSONArray();
			for (String id : group.getJSONObject("members").keySet()) {
				Set<String> one = Collections.singleton(id);
				int now = score(server, one, today), before = score(server, one, today.minusDays(1));
				JSONObject item = new JSONObject();
				item.put("user_id", id);
				item.put("score", String.valueOf(now));
				item.put("icon", now > before ? "up" : now < before ? "down" : "");
				items.add(item);
			}
			JSONObject data = new JSONObject();
			data.put("items", items);
			return GroupsServer.ok("data", data);
		});
	}

	/**
	 * The values of type for the tasks of whose, newest first, count of them: "score" a day each,
	 * "complete_count" (tasks done) and "percent" (whose share of base's done tasks) a day, a month
	 * or, for period "", everything up to that day. With the score bands and the last week's totals.
	 */
	static JSONObject appraisal(GroupsServer server, Set<String> whose, Set<String> base, String type, String period,
			int count, LocalDate today) throws GroupsServer.ServerError {
		if (!period.isEmpty() && !period.equals("day") && !period.equals("month")) {
			throw new GroupsServer.ServerError("ERROR_PARAM", "period");
		}
		JSONArray items = new JSONArray();
		for (int i = 0; i < Math.max(0, Math.min(count, 366)); i++) {
			LocalDate day = today.minusDays(i);
			String from = period.equals("day") ? day.toString()
					: period.equals("month") ? today.minusMonths(i).withDayOfMonth(1).toString() : "";
			String to = period.equals("month") ? today.minusMonths(i).withDayOfMonth(1).plusMonths(1).minusDays(1).toString()
					: day.toString();
			if (type.equals("score")) {
				items.add(String.valueOf(score(server, whose, day)));
			} else if (type.equals("complete_count")) {
				items.add(String.valueOf(completed(server, whose, from, to)));
			} else if (type.equals("percent")) {
				int all = completed(server, base, from, to);
				items.add(all == 0 ? "0" : String.format(java.util.Locale.US, "%.2f", (float) completed(server, whose, from, to) / all));
			} else {
				throw new GroupsServer.ServerError("ERROR_PARAM", "type");
			}
		}
		JSONObject data = new JSONObject();
		data.put("items", items);
		data.put("level", totals(server, Collections.emptySet(), today));
		data.put("summary", totals(server, whose, today));
		return data;
	}

	static boolean ownedBy(JSONObject job, Set<String> uids) {
		for (String uid : uids) {
			if (TaskHandlers.isOwner(job, uid)) {
				return true;
			}
		}
		return false;
	}

	/** Tasks of uids done between from and to ("" for no start), days inclusive. */
	static int completed(GroupsServer server, Set<String> uids, String from, String to) {
		int n = 0;
		for (JSONObject job : server.rows("jobs")) {
			String done = day(job.getString("complete_date"));
			if (complete(job) && ownedBy(job, uids) && done.compareTo(from) >= 0 && done.compareTo(to) <= 0) {
				n++;
			}
		}
		return n;
	}

	/** Share of the tasks of uids due up to that day that were done in time, 0..100. */
	static int score(GroupsServer server, Set<String> uids, LocalDate date) {
		int due = 0, inTime = 0;
		String d = date.toString();
		for (JSONObject job : server.rows("jobs")) {
			String end = day(job.getString("end_date"));
			if (end.isEmpty() || end.compareTo(d) > 0 || !ownedBy(job, uids)) {
				continue;
			}
			due++;
			if (onTime(job) && day(job.getString("complete_date")).compareTo(d) <= 0) {
				inTime++;
			}
		}
		return due == 0 ? 0 : Math.round(100f * inTime / due);
	}

	/** The score bands and, for the tasks of uids due in the last DAYS days, on time, late and undone; done in all and today. */
	static JSONObject totals(GroupsServer server, Set<String> uids, LocalDate today) {
		JSONObject a = new JSONObject();
		a.put("perfect_min", String.valueOf(PERFECT_MIN));
		a.put("perfect_max", "100");
		a.put("good_min", String.valueOf(GOOD_MIN));
		a.put("good_max", String.valueOf(PERFECT_MIN));
		if (uids.isEmpty()) {
			return a;
		}
		String from = today.minusDays(DAYS - 1).toString(), to = today.toString();
		int total = 0, inTime = 0, late = 0, undone = 0;
		for (JSONObject job : server.rows("jobs")) {
			String end = day(job.getString("end_date"));
			if (!ownedBy(job, uids) || end.isEmpty() || end.compareTo(from) < 0 || end.compareTo(to) > 0) {
				continue;
			}
			total++;
			if (onTime(job)) {
				inTime++;
			} else if (complete(job)) {
				late++;
			} else {
				undone++;
			}
		}
		a.put("today_score", String.valueOf(score(server, uids, today)));
		a.put("total_count", String.valueOf(total));
		a.put("self_task_count", String.valueOf(total));
		a.put("on_time_count", String.valueOf(inTime));
		a.put("after_time_count", String.valueOf(late));
		a.put("not_complete_count", String.valueOf(undone));
		a.put("total_complete_count", String.valueOf(completed(server, uids, "", to)));
		a.put("today_count", String.valueOf(completed(server, uids, to, to)));
		return a;
	}
}
