/*
 * Part of the server stand-in (see GroupsServer): the task calls. Tasks are rows of the "jobs"
 * table; each keeps its owners ({user_id, nickname, avatar, statu}), followers (user ids),
 * reminders, files, subtasks (ids in subtasks_order) and comments (feeds).
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Registers the task routes on a GroupsServer; each route first checks the caller's uid and token
 * through AccountHandlers.signedIn, then reads or changes rows of the server's jobs and users
 * tables in place. Creating a task builds a job row from the sent fields, with missing fields
 * filled in as empty strings and owners looked up in the users table (the creator when none are
 * sent); subtasks are stored as separate rows whose ids go into subtasks_order, and detail later
 * turns those ids back into full rows for the reply. Listing filters rows by scope and visibility,
 * counts the completed ones, sorts completed rows by complete_date newest first and the rest by
 * due or start time, then pages the result by page and count. Completing a task through the status
 * route can call repeat, which copies a cycling task into a new row with its dates moved on by
 * nextTime, unless the new end date passes cycle_end.
 */
class TaskHandlers {
	static final String COMPLETE = "5-complete";
	static final String NORMAL = "2-normal";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static void register(GroupsServer server) {
		// Creates a task from the fields the app sends (job: JSON); its subtasks become tasks of their own.
		server.route("job/create", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONObject sent = JSON.parseObject(call.require("job"));
			JSONObject job = create(server, user, sent);
			JSONArray order = new JSONArray();
			JSONArray subtasks = sent.getJSONArray("subtasks");
			if (subtasks != null) {
				for (int i = 0; i < subtasks.size(); i++) {
					JSONObject sub = create(server, user, subtasks.getJSONObject(i));
					sub.put("parent_id", job.getString("id"));
					order.add(sub.getString("id"));
				}
			}
			job.put("subtasks_order", order);
			return GroupsServer.ok("data", detail(server, job));
		});

		// A task's file: kept as a blob, answered with its address.
		server.route("job/file", call -> {
			AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			if (call.file == null) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "file is missing");
			}
			String key = "job_file_" + server.newId();
			server.putBlob(key, call.file);
			return GroupsServer.ok("data", "/blob/" + key);
		});

		server.route("job/list", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String uid = user.getString("id");
			String scope = call.get("scope");
			String scopeId = call.get("scope_id");
			String status = call.get("status");
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject job : server.rows("jobs")) {
				if (inScope(job, uid, scope, scopeId, call) && canSee(job, uid, scope)) {
					all.add(job);
				}
			}
			List<JSONObject> matching = new ArrayList<>();
			int completeCount = 0;
			for (JSONObject job : all) {
				boolean done = COMPLETE.equals(job.getString("statu"));
				if (done) {
					completeCount++;
				}
				if (status.equals("") || status.equals("completed") == done) {
					matching.add(job);
				}
			}
			if (status.equals("completed")) {
				matching.sort(Comparator.comparing((JSONObject j) -> j.getString("complete_date")).reversed());
			} else {
				matching.sort(Comparator.comparing(TaskHandlers::sortTime));
			}
			int page = Math.max(1, call.getInt("page", 1));
			int count = Math.max(1, call.getInt("count", 20));
			JSONArray data = new JSONArray();
			for (int i = (page - 1) * count; i < matching.size() && i < page * count; i++) {
				data.add(matching.get(i));
			}
			JSONObject reply = GroupsServer.ok("data", data);
			reply.put("total_count", String.valueOf(all.size()));
			reply.put("complete_count", String.valueOf(completeCount));
			return reply;
		});

		server.route("job/detail", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONObject job = find(server, call.require("job_id"));
			if (!canSee(job, user.getString("id"), "")) {
				throw new GroupsServer.ServerError("NO_PERMISSION", "无权查看该任务");
			}
			return GroupsServer.ok("data", detail(server, job));
		});

		// Title, rich description and files: only the creator or an owner may change them.
		server.route("job/update", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONObject job = find(server, call.require("job_id"));
			checkCanChange(job, user.getString("id"));
			String content = call.get("content").trim();
			if (content.isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "任务内容不能为空");
			}
			job.put("content", content);
			job.put("content_rich", call.get("content_rich"));
			if (!call.get("files").isEmpty()) {
				job.put("files", JSON.parseArray(call.get("files")));
			}
			job.put("modified", now());
			return GroupsServer.ok("data", detail(server, job));
		});

		// An owner's status: "5-complete" completes the owner's part, and the task when every
		// owner is done or its creator completes it; any other status takes that back.
		server.route("job/status", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String uid = user.getString("id");
			JSONObject job = find(server, call.require("job_id"));
			checkCanChange(job, uid);
			String statu = call.require("statu");
			String ownerUid = call.get("owner_uid").isEmpty() ? uid : call.get("owner_uid");
			boolean allDone = true;
			for (Object o : owners(job)) {
				JSONObject owner = (JSONObject) o;
				if (owner.getString("user_id").equals(ownerUid)) {
					owner.put("statu", statu);
				}
				allDone &= COMPLETE.equals(owner.getString("statu"));
			}
			if (COMPLETE.equals(statu)) {
				if ((allDone || uid.equals(job.getString("user_id"))) && !COMPLETE.equals(job.getString("statu"))) {
					job.put("statu", COMPLETE);
					job.put("complete_date", now());
					repeat(server, job);
				}
				if (!call.get("remark").isEmpty()) {
					addFeed(server, job, user, call.get("remark"));
				}
			} else {
				job.put("statu", statu);
				job.put("complete_date", "");
			}
			job.put("modified", now());
			return GroupsServer.ok("data", detail(server, job));
		});

		server.route("job/delay", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONObject job = find(server, call.require("job_id"));
			checkCanChange(job, user.getString("id"));
			job.put("start_date", call.get("start_date"));
			job.put("end_date", call.get("end_date"));
			job.put("end_date_normal", call.get("end_date"));
			if (!call.get("notice_set").isEmpty()) {
				job.put("notice_set", JSON.parseArray(call.get("notice_set")));
			}
			job.put("modified", now());
			return GroupsServer.ok("data", detail(server, job));
		});

		server.route("job/comment", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONObject job = find(server, call.require("job_id"));
			if (!canSee(job, user.getString("id"), "")) {
				throw new GroupsServer.ServerError("NO_PERMISSION", "无权查看该任务");
			}
			String content = call.get("content").trim();
			if (content.isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "评论内容不能为空");
			}
			addFeed(server, job, user, content);
			return GroupsServer.ok("data", detail(server, job));
		});

		server.route("job/cycle", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONObject job = find(server, call.require("job_id"));
			checkCanChange(job, user.getString("id"));
			String cycle = call.get("cycle_type");
			boolean none = cycle.isEmpty() || cycle.equals("no_cycle");
			job.put("cycle_type", none ? "" : cycle);
			job.put("is_cycle", none ? "0" : "1");
			job.put("cycle_end", call.get("cycle_end"));
			return GroupsServer.ok("data", detail(server, job));
		});

		server.route("job/progress", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONObject job = find(server, call.require("job_id"));
			checkCanChange(job, user.getString("id"));
			job.put("progress", call.get("progress"));
			String note = (call.get("subject") + " " + call.get("detail") + " " + call.get("comment")).trim();
			if (!note.isEmpty()) {
				addFeed(server, job, user, note);
			}
			return GroupsServer.ok("data", detail(server, job));
		});

		// The number of tasks the user created or owns that are done.
		server.route("job/doneCount", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			int done = 0;
			for (JSONObject job : server.rows("jobs")) {
				if (COMPLETE.equals(job.getString("statu")) && inScope(job, user.getString("id"), "mine", "", null)) {
					done++;
				}
			}
			return GroupsServer.ok("data", String.valueOf(done));
		});

		// The pomodoros running now (users' tomato_task) on tasks of project_id, or with no project
		// of department group_id: each with its task's due time and state and the seconds it ran.
		server.route("tomato/tasks", call -> {
			AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String projectId = call.get("project_id");
			String groupId = call.get("group_id");
			JSONArray data = new JSONArray();
			for (JSONObject user : server.rows("users")) {
				JSONObject tomato = user.getJSONObject("tomato_task");
				if (tomato == null || !(projectId.isEmpty() ? groupId.equals(tomato.getString("from_group_id"))
						: projectId.equals(tomato.getString("project_id")))) {
					continue;
				}
				JSONObject row = new JSONObject(new java.util.HashMap<>(tomato));
				JSONObject job = server.table("jobs").get(tomato.getString("id"));
				row.put("end_date", job == null ? "" : job.getString("end_date"));
				row.put("statu", job == null ? "" : job.getString("statu"));
				long started = Long.parseLong(tomato.getString("clock_start"));
				row.put("clock_runtime", String.valueOf((System.currentTimeMillis() - started) / 1000));
				data.add(row);
			}
			return GroupsServer.ok("data", data);
		});
	}

	static String now() {
		return LocalDateTime.now().format(TIME);
	}

	static JSONObject find(GroupsServer server, String id) throws GroupsServer.ServerError {
		JSONObject job = server.table("jobs").get(id);
		if (job == null) {
			throw new GroupsServer.ServerError("JOB_NOT_FOUND", "任务不存在");
		}
		return job;
	}

	static JSONArray owners(JSONObject job) {
		JSONArray owners = job.getJSONArray("owners");
		return owners == null ? new JSONArray() : owners;
	}

	static boolean isOwner(JSONObject job, String uid) {
		for (Object o : owners(job)) {
			if (uid.equals(((JSONObject) o).getString("user_id"))) {
				return true;
			}
		}
		return false;
	}

	static boolean isFollower(JSONObject job, String uid) {
		JSONArray followers = job.getJSONArray("followers");
		return followers != null && followers.contains(uid);
	}

	/** A task that is only for its people is hidden from the rest of its group or project. */
	static boolean canSee(JSONObject job, String uid, String scope) {
		boolean involved = uid.equals(job.getString("user_id")) || isOwner(job, uid) || isFollower(job, uid);
		return involved || !"owner_only".equals(job.getString("visible"));
	}

	static void checkCanChange(JSONObject job, String uid) throws GroupsServer.ServerError {
		if (!uid.equals(job.getString("user_id")) && !isOwner(job, uid)) {
			throw new GroupsServer.ServerError("NO_PERMISSION", "没有修改该任务的权限");
		}
	}

	static boolean inScope(JSONObject job, String uid, String scope, String scopeId, GroupsServer.Call call) {
		boolean mine = uid.equals(job.getString("user_id")) || isOwner(job, uid);
		switch (scope) {
		case "mine":
			if (!mine) {
				return false;
			}
			if (call != null && !call.get("group_id").isEmpty() && !call.get("group_id").equals(job.getString("from_group_id"))) {
				return false;
			}
			if (call != null && !call.get("date").isEmpty()) {
				String date = call.get("date");
				String start = job.getString("start_date");
				String end = job.getString("end_date");
				String first = start.isEmpty() ? end : start;
				String last = end.isEmpty() ? start : end;
				return !first.isEmpty() && first.substring(0, 10).compareTo(date) <= 0 && last.substring(0, 10).compareTo(date) >= 0;
			}
			return true;
		case "followed":
			return isFollower(job, uid);
		case "group":
			return scopeId.equals(job.getString("from_group_id"));
		case "p2p":
			return (uid.equals(job.getString("user_id")) && (isOwner(job, scopeId) || scopeId.equals(job.getString("p2p_another_uid"))))
					|| (scopeId.equals(job.getString("user_id")) && isOwner(job, uid));
		case "project":
			return scopeId.equals(job.getString("project_id"));
		case "customer":
			return scopeId.equals(job.getString("customer_id"));
		case "workplan":
			return scopeId.equals(job.getString("workplan_id"));
		default:
			return false;
		}
	}

	/** Due time, or start; tasks with neither sort last. */
	static String sortTime(JSONObject job) {
		String end = job.getString("end_date");
		String time = end.isEmpty() ? job.getString("start_date") : end;
		return time.isEmpty() ? "9999" : time;
	}

	static JSONObject create(GroupsServer server, JSONObject user, JSONObject sent) throws GroupsServer.ServerError {
		String content = sent.getString("content") == null ? "" : sent.getString("content").trim();
		if (content.isEmpty()) {
			throw new GroupsServer.ServerError("ERROR_PARAM", "任务内容不能为空");
		}
		JSONObject job = new JSONObject(new java.util.LinkedHashMap<>());
		String id = server.newId();
		for (String field : new String[] { "content_rich", "level", "start_date", "end_date", "from_group_id", "from_group_name",
				"project_id", "project_title", "customer_id", "workplan_id", "p2p_another_uid", "visible", "cycle_type", "cycle_end",
				"schedule_duration", "end_minutes" }) {
			job.put(field, sent.getString(field) == null ? "" : sent.getString(field));
		}
		job.put("id", id);
		job.put("content", content);
		job.put("user_id", user.getString("id"));
		job.put("nickname", user.getString("nickname"));
		job.put("avatar", user.getString("avatar"));
		job.put("statu", NORMAL);
		job.put("is_cycle", job.getString("cycle_type").isEmpty() ? "0" : "1");
		job.put("end_date_normal", job.getString("end_date"));
		job.put("complete_date", "");
		job.put("created", now());
		job.put("modified", now());
		JSONArray owners = new JSONArray();
		JSONArray sentOwners = sent.getJSONArray("owners");
		if (sentOwners != null) {
			for (Object o : sentOwners) {
				String ownerId = o instanceof JSONObject ? ((JSONObject) o).getString("user_id") : String.valueOf(o);
				owners.add(owner(server, ownerId));
			}
		}
		if (owners.isEmpty()) {
			owners.add(owner(server, user.getString("id")));
		}
		job.put("owners", owners);
		job.put("followers", list(sent, "followers"));
		job.put("notice_set", list(sent, "notice_set"));
		job.put("resource", list(sent, "resource"));
		job.put("resource_length", list(sent, "resource_length"));
		job.put("files", sent.getJSONArray("files") == null ? new JSONArray() : sent.getJSONArray("files"));
		job.put("subtasks_order", new JSONArray());
		job.put("feeds", new JSONArray());
		server.table("jobs").put(id, job);
		return job;
	}

	static JSONArray list(JSONObject sent, String field) {
		JSONArray list = sent.getJSONArray(field);
		return list == null ? new JSONArray() : list;
	}

	static JSONObject owner(GroupsServer server, String uid) throws GroupsServer.ServerError {
		JSONObject user = server.table("users").get(uid);
		if (user == null) {
			throw new GroupsServer.ServerError("USER_NOT_FOUND", "负责人不存在");
		}
		JSONObject owner = new JSONObject();
		owner.put("user_id", uid);
		owner.put("nickname", user.getString("nickname"));
		owner.put("avatar", user.getString("avatar"));
		owner.put("statu", NORMAL);
		return owner;
	}

	static void addFeed(GroupsServer server, JSONObject job, JSONObject user, String content) {
		JSONObject feed = new JSONObject();
		feed.put("id", server.newId());
		feed.put("user_id", user.getString("id"));
		feed.put("nickname", user.getString("nickname"));
		feed.put("content", content);
		feed.put("created", now());
		JSONArray feeds = job.getJSONArray("feeds");
		if (feeds == null) {
			feeds = new JSONArray();
			job.put("feeds", feeds);
		}
		feeds.add(feed);
	}

	/** The task with its subtasks in full. */
	static JSONObject detail(GroupsServer server, JSONObject job) {
		JSONObject detail = new JSONObject(new java.util.LinkedHashMap<>(job));
		JSONArray subtasks = new JSONArray();
		JSONArray order = job.getJSONArray("subtasks_order");
		if (order != null) {
			for (Object id : order) {
				JSONObject sub = server.table("jobs").get(String.valueOf(id));
				if (sub != null) {
					subtasks.add(sub);
				}
			}
		}
		detail.put("subtasks", subtasks);
		return detail;
	}

	/** A repeating task that is completed comes back as a new task at its next time. */
	static void repeat(GroupsServer server, JSONObject job) {
		String cycle = job.getString("cycle_type");
		if (cycle == null || cycle.isEmpty()) {
			return;
		}
		JSONObject next = JSON.parseObject(job.toJSONString());
		String id = server.newId();
		next.put("id", id);
		next.put("statu", NORMAL);
		next.put("complete_date", "");
		next.put("feeds", new JSONArray());
		next.put("created", now());
		for (Object o : owners(next)) {
			((JSONObject) o).put("statu", NORMAL);
		}
		for (String field : new String[] { "start_date", "end_date", "end_date_normal" }) {
			String value = next.getString(field);
			if (value != null && value.length() >= 19) {
				next.put(field, nextTime(LocalDateTime.parse(value.substring(0, 19), TIME), cycle).format(TIME));
			}
		}
		String cycleEnd = job.getString("cycle_end");
		String end = next.getString("end_date");
		if (cycleEnd != null && !cycleEnd.isEmpty() && end != null && end.compareTo(cycleEnd) > 0) {
			return;
		}
		server.table("jobs").put(id, next);
	}

	static LocalDateTime nextTime(LocalDateTime time, String cycle) {
		switch (cycle) {
		case "every_day":
			return time.plusDays(1);
		case "every_workday":
			LocalDateTime next = time.plusDays(1);
			while (next.getDayOfWeek() == DayOfWeek.SATURDAY || next.getDayOfWeek() == DayOfWeek.SUNDAY) {
				next = next.plusDays(1);
			}
			return next;
		case "every_month":
			return time.plusMonths(1);
		case "every_year":
			return time.plusYears(1);
		default:
			return time.plusWeeks(1);
		}
	}
}
