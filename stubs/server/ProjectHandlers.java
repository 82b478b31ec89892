/*
 * Part of the server stand-in (see GroupsServer): the project calls. Projects are rows of the
 * "projects" table: title, content, user_id (creator), group_id (= from_group_id), owner_uids,
 * member_uids, follower_uids, fav_uids (users who made it a favourite, with fav_times), dates,
 * is_archive "1" when archived. Task counts come from the "jobs" table (project_id, statu).
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class ProjectHandlers {
	static final String NOT_FOUND = "PROJECT_NOT_EXIST";
	static final String NO_AUTH = "NO_PERMISSION";

	static void register(GroupsServer server) {
		// keyword: "" all, a department id, "archive_" + department id (archived), or part of a title.
		server.route("project/list", call -> {
			JSONObject user = signed(server, call);
			String uid = user.getString("id");
			String keyword = call.get("keyword");
			boolean archived = keyword.startsWith("archive_");
			String key = archived ? keyword.substring("archive_".length()) : keyword;
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject project : server.rows("projects")) {
				if (!canSee(server, project, uid) || archived != "1".equals(project.getString("is_archive"))) {
					continue;
				}
				if (key.isEmpty() || key.equals(project.getString("group_id")) || project.getString("title").contains(key)) {
					found.add(project);
				}
			}
			Comparator<JSONObject> order = Comparator.comparingLong(p -> p.getLongValue("created"));
			found.sort("1".equals(call.get("sort_desc")) ? order : order.reversed());
			JSONObject reply = GroupsServer.ok("data", page(server, found, uid, call));
			reply.put("favs", favs(server, uid));
			return reply;
		});

		server.route("project/favorites", call -> {
			JSONObject user = signed(server, call);
			JSONObject reply = GroupsServer.ok("data", new JSONArray());
			reply.put("favs", favs(server, user.getString("id")));
			return reply;
		});

		server.route("project/favorite", call -> {
			JSONObject user = signed(server, call);
			JSONObject project = find(server, call.require("project_id"));
			String uid = user.getString("id");
			if (!canSee(server, project, uid)) {
				throw new GroupsServer.ServerError(NO_AUTH, "没有权限");
			}
			JSONObject times = project.getJSONObject("fav_times");
			if (times == null) {
				times = new JSONObject();
				project.put("fav_times", times);
			}
			JSONObject data = new JSONObject();
			data.put("project_id", project.getString("id"));
			if ("1".equals(call.get("is_fav"))) {
				times.put(uid, String.valueOf(System.currentTimeMillis() / 1000));
				data.put("fav_created", times.getString(uid));
			} else {
				times.remove(uid);
			}
			return GroupsServer.ok("data", data);
		});

		// Creates a project, or changes it when project_id names one (the creator or an owner only).
		server.route("project/create", call -> {
			JSONObject user = signed(server, call);
			String uid = user.getString("id");
			String title = call.get("title").trim();
			if (title.isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "项目名称不能为空");
			}
			JSONObject project;
			if (!call.get("project_id").isEmpty()) {
				project = find(server, call.get("project_id"));
				if (!canEdit(project, uid)) {
					throw new GroupsServer.ServerError(NO_AUTH, "没有权限");
				}
			} else {
				project = new JSONObject();
				project.put("id", server.newId());
				project.put("user_id", uid);
				project.put("nickname", user.getString("nickname"));
				project.put("created", String.valueOf(System.currentTimeMillis() / 1000));
				project.put("is_archive", "0");
				project.put("owner_uids", ids(call.get("owner_uids"), uid));
			}
			project.put("title", title);
			project.put("content", call.get("content"));
			setGroup(server, project, call.get("group_id"));
			project.put("date_start", call.get("date_start"));
			project.put("date_end", call.get("date_end"));
			if (!call.get("project_id").isEmpty() && !call.get("owner_uids").isEmpty()) {
				project.put("owner_uids", ids(call.get("owner_uids"), uid));
			}
			project.put("member_uids", ids(call.get("member_uids"), null));
			project.put("follower_uids", ids(call.get("follower_uids"), null));
			if (!call.get("ext_info").isEmpty() && call.get("ext_info").startsWith("[")) {
				project.put("ext_info", JSON.parseArray(call.get("ext_info")));
			}
			server.table("projects").put(project.getString("id"), project);
			return GroupsServer.ok("data", view(server, project, uid));
		});

		server.route("project/archive", call -> {
			JSONObject user = signed(server, call);
			JSONObject project = find(server, call.require("project_id"));
			if (!canEdit(project, user.getString("id"))) {
				throw new GroupsServer.ServerError(NO_AUTH, "没有权限");
			}
			project.put("is_archive", "1".equals(call.get("is_archive")) ? "1" : "0");
			return GroupsServer.ok();
		});

		server.route("project/delete", call -> {
			JSONObject user = signed(server, call);
			JSONObject project = find(server, call.require("project_id"));
			if (!user.getString("id").equals(project.getString("user_id"))) {
				throw new GroupsServer.ServerError(NO_AUTH, "只有创建者可以删除项目");
			}
			server.table("projects").remove(project.getString("id"));
			for (JSONObject job : server.rows("jobs")) {
				if (project.getString("id").equals(job.getString("project_id"))) {
					job.put("project_id", "");
				}
			}
			return GroupsServer.ok();
		});

		server.route("project/followers", call -> {
			JSONObject user = signed(server, call);
			JSONObject project = find(server, call.require("project_id"));
			if (!canSee(server, project, user.getString("id"))) {
				throw new GroupsServer.ServerError(NO_AUTH, "没有权限");
			}
			project.put("follower_uids", ids(call.get("follower_uids"), null));
			return GroupsServer.ok();
		});

		// The user's running work ends, and a new one on the task starts now.
		server.route("work/start", call -> {
			JSONObject user = signed(server, call);
			String uid = user.getString("id");
			JSONObject job = server.table("jobs").get(call.require("task_id"));
			if (job == null) {
				throw new GroupsServer.ServerError("JOB_NOT_EXIST", "任务不存在");
			}
			long now = System.currentTimeMillis();
			for (JSONObject work : server.rows("works")) {
				if (uid.equals(work.getString("user_id")) && work.getLongValue("end") <= 0) {
					work.put("end", now);
				}
			}
			JSONObject work = new JSONObject();
			work.put("id", server.newId());
			work.put("user_id", uid);
			work.put("task_id", job.getString("id"));
			work.put("start", now);
			work.put("end", 0);
			work.put("from", "android");
			work.put("address", call.get("address"));
			server.table("works").put(work.getString("id"), work);
			JSONObject data = new JSONObject();
			data.put("id", work.getString("id"));
			data.put("task_id", job.getString("id"));
			data.put("user_id", uid);
			data.put("content", job.getString("content"));
			data.put("start", new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(now)));
			data.put("start_time", String.valueOf(now / 1000));
			data.put("duration", call.getInt("duration", 0));
			data.put("from", "android");
			JSONObject reply = GroupsServer.ok("data", data);
			reply.put("server_time", String.valueOf(now / 1000));
			return reply;
		});

		// A running work period ("works", HomeHandlers) ends now; one that ended stays as it was.
		server.route("work/stop", call -> {
			JSONObject work = server.table("works").get(call.require("work_id"));
			if (work == null) {
				throw new GroupsServer.ServerError("WORK_NOT_EXIST", "工作不存在");
			}
			if (work.getLongValue("end") <= 0) {
				work.put("end", System.currentTimeMillis());
			}
			return GroupsServer.ok();
		});

		// A new project from source_id with the sent name, department, dates and people; with
		// copy_tasks its tasks come along: their states only with copy_states (else open again),
		// their owners only with copy_owners (else the copier), their end dates only with
		// copy_end_date.
		server.route("project/copy", call -> {
			JSONObject user = signed(server, call);
			String uid = user.getString("id");
			JSONObject source = find(server, call.require("source_id"));
			if (!canSee(server, source, uid)) {
				throw new GroupsServer.ServerError(NO_AUTH, "没有权限");
			}
			String title = call.get("title").trim();
			if (title.isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "项目名称不能为空");
			}
			JSONObject project = new JSONObject();
			project.put("id", server.newId());
			project.put("user_id", uid);
			project.put("nickname", user.getString("nickname"));
			project.put("created", String.valueOf(System.currentTimeMillis() / 1000));
			project.put("is_archive", "0");
			project.put("title", title);
			project.put("content", call.get("content"));
			setGroup(server, project, call.get("group_id"));
			project.put("is_crossdep", source.getString("is_crossdep"));
			project.put("date_start", call.get("date_start"));
			project.put("date_end", call.get("date_end"));
			project.put("owner_uids", ids(call.get("owner_uids"), uid));
			project.put("member_uids", ids(call.get("member_uids"), null));
			project.put("follower_uids", ids(call.get("follower_uids"), null));
			project.put("ext_info", source.get("ext_info"));
			server.table("projects").put(project.getString("id"), project);
			if ("1".equals(call.get("copy_tasks"))) {
				for (JSONObject job : server.rows("jobs")) {
					if (!source.getString("id").equals(job.getString("project_id"))) {
						continue;
					}
					JSONObject copy = JSON.parseObject(job.toJSONString());
					copy.put("id", server.newId());
					copy.put("project_id", project.getString("id"));
					copy.put("project_title", title);
					copy.put("feeds", new JSONArray());
					if (!"1".equals(call.get("copy_states"))) {
						copy.put("statu", TaskHandlers.NORMAL);
						copy.put("complete_date", "");
					}
					if (!"1".equals(call.get("copy_owners"))) {
						JSONArray owners = new JSONArray();
						owners.add(TaskHandlers.owner(server, uid));
						copy.put("owners", owners);
					}
					if (!"1".equals(call.get("copy_end_date"))) {
						copy.put("end_date", "");
					}
					server.table("jobs").put(copy.getString("id"), copy);
				}
			}
			return GroupsServer.ok("data", view(server, project, uid));
		});

		// The user's status; "01-do_task" starts a pomodoro on task_id (the user's tomato_task),
		// any other status ends the running one. index: this status's count today, this one too.
		server.route("user/status", call -> {
			JSONObject user = signed(server, call);
			String type = call.require("type");
			String today = java.time.LocalDate.now().toString();
			if ("01-do_task".equals(type)) {
				JSONObject job = server.table("jobs").get(call.require("task_id"));
				if (job == null) {
					throw new GroupsServer.ServerError("JOB_NOT_EXIST", "任务不存在");
				}
				JSONObject tomato = new JSONObject();
				tomato.put("id", job.getString("id"));
				tomato.put("content", job.getString("content"));
				tomato.put("clock_start", String.valueOf(System.currentTimeMillis()));
				tomato.put("from_group_id", job.getString("from_group_id"));
				tomato.put("project_id", job.getString("project_id"));
				tomato.put("user_id", user.getString("id"));
				user.put("tomato_task", tomato);
			} else {
				user.remove("tomato_task");
			}
			user.put("statu", type);
			user.put("status_content", call.get("content"));
			JSONObject counts = user.getJSONObject("status_counts");
			if (counts == null || !today.equals(counts.getString("date"))) {
				counts = new JSONObject();
				counts.put("date", today);
				user.put("status_counts", counts);
			}
			counts.put(type, counts.getIntValue(type) + 1);
			JSONObject data = new JSONObject();
			data.put("index", String.valueOf(counts.getIntValue(type)));
			return GroupsServer.ok("data", data);
		});

		// Ends the user's pomodoro on job_id; a harvested one (finished "1") is counted.
		server.route("tomato/finish", call -> {
			JSONObject user = signed(server, call);
			JSONObject tomato = user.getJSONObject("tomato_task");
			if (tomato == null || !tomato.getString("id").equals(call.require("job_id"))) {
				throw new GroupsServer.ServerError("NO_TOMATO", "没有进行中的番茄钟");
			}
			user.remove("tomato_task");
			if ("1".equals(call.get("finished"))) {
				JSONObject record = new JSONObject();
				record.put("id", server.newId());
				record.put("user_id", user.getString("id"));
				record.put("job_id", tomato.getString("id"));
				record.put("date", java.time.LocalDate.now().toString());
				server.table("tomatos").put(record.getString("id"), record);
			}
			int today = 0;
			int total = 0;
			for (JSONObject record : server.rows("tomatos")) {
				if (user.getString("id").equals(record.getString("user_id"))) {
					total++;
					if (java.time.LocalDate.now().toString().equals(record.getString("date"))) {
						today++;
					}
				}
			}
			JSONObject data = new JSONObject();
			data.put("tomato_today", String.valueOf(today));
			data.put("tomato_total", String.valueOf(total));
			return GroupsServer.ok("data", data);
		});

		// Work plans ("plans" table): a new plan from the sent JSON, or a change of the one
		// plan_id names (its creator or owners only). A sub-plan sits under parent_id, at most 5
		// levels deep.
		server.route("plan/save", call -> {
			JSONObject user = signed(server, call);
			String uid = user.getString("id");
			JSONObject sent = JSON.parseObject(call.require("plan"));
			if (sent.getString("plan_name") == null || sent.getString("plan_name").trim().isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "计划标题不能为空");
			}
			JSONObject plan;
			if (!call.get("plan_id").isEmpty()) {
				plan = server.table("plans").get(call.get("plan_id"));
				if (plan == null) {
					throw new GroupsServer.ServerError("PLAN_NOT_EXIST", "计划不存在");
				}
				if (!uid.equals(plan.getString("user_id")) && !has(plan, "owner_uids", uid)) {
					throw new GroupsServer.ServerError(NO_AUTH, "没有权限");
				}
			} else {
				plan = new JSONObject();
				plan.put("id", server.newId());
				plan.put("user_id", uid);
				plan.put("nickname", user.getString("nickname"));
				plan.put("created", TaskHandlers.now());
				plan.put("status_str", "进行中");
				JSONArray parents = new JSONArray();
				String parentId = sent.getString("parent_id") == null ? "" : sent.getString("parent_id");
				if (!parentId.isEmpty()) {
					JSONObject parent = server.table("plans").get(parentId);
					if (parent == null) {
						throw new GroupsServer.ServerError("PLAN_NOT_EXIST", "计划不存在");
					}
					parents.addAll(parent.getJSONArray("parent_ids"));
					parents.add(parentId);
					if (parents.size() >= 5) {
						throw new GroupsServer.ServerError("ERROR_TOO_MANY_LEVEL", "工作计划最多只能建5层");
					}
				}
				plan.put("parent_id", parentId);
				plan.put("parent_ids", parents);
			}
			for (String key : new String[] { "plan_name", "desc", "summary", "time", "actions", "owner_uids", "member_uids",
					"follower_uids", "group_ids", "file_ids" }) {
				if (sent.containsKey(key)) {
					plan.put(key, sent.get(key));
				}
			}
			server.table("plans").put(plan.getString("id"), plan);
			return GroupsServer.ok("data", planView(server, plan));
		});

		// One plan, for its people and the members of its departments; a deleted one answers ERROR_BE_DELETED.
		server.route("plan/detail", call -> {
			JSONObject plan = visiblePlan(server, call);
			JSONObject view = planView(server, plan);
			view.put("comments", CrmHandlers.comments(server, "workplan_" + plan.getString("id")));
			return GroupsServer.ok("data", view);
		});

		// One field of a plan changes (its creator or owners only): status ("" waiting, "1" running,
		// "2" done), summary, or actions (a JSON array).
		server.route("plan/update", call -> {
			JSONObject plan = visiblePlan(server, call);
			String uid = call.get("uid");
			if (!uid.equals(plan.getString("user_id")) && !has(plan, "owner_uids", uid)) {
				throw new GroupsServer.ServerError("ERROR_NO_AUTHORITY", "没有权限");
			}
			String field = call.require("field");
			String value = call.get("value");
			if (field.equals("status")) {
				plan.put("status", value);
				plan.put("status_str", value.equals("2") ? "已完成" : value.equals("1") ? "进行中" : "未开始");
			} else if (field.equals("summary")) {
				plan.put("summary", value);
			} else if (field.equals("actions")) {
				plan.put("actions", JSON.parseArray(value));
			} else {
				throw new GroupsServer.ServerError("ERROR_PARAM", "参数错误");
			}
			return GroupsServer.ok("data", planView(server, plan));
		});

		// The creator deletes a plan, and its sub-plans go with it; its tasks stay, outside any plan.
		server.route("plan/delete", call -> {
			JSONObject plan = visiblePlan(server, call);
			if (!call.get("uid").equals(plan.getString("user_id"))) {
				throw new GroupsServer.ServerError("ERROR_NO_AUTHORITY", "只有创建者可以删除计划");
			}
			String id = plan.getString("id");
			server.table("plans").values().removeIf(p -> id.equals(p.getString("id"))
					|| (p.getJSONArray("parent_ids") != null && p.getJSONArray("parent_ids").contains(id)));
			for (JSONObject job : server.rows("jobs")) {
				if (id.equals(job.getString("workplan_id"))) {
					job.put("workplan_id", "");
				}
			}
			return GroupsServer.ok();
		});

		// The user's tasks (ids) go under the plan.
		server.route("plan/tasks", call -> {
			JSONObject plan = visiblePlan(server, call);
			String uid = call.get("uid");
			for (Object id : JSON.parseArray(call.require("task_ids"))) {
				JSONObject job = server.table("jobs").get(String.valueOf(id));
				if (job == null) {
					throw new GroupsServer.ServerError("ERROR_PARAM", "任务不存在");
				}
				TaskHandlers.checkCanChange(job, uid);
				job.put("workplan_id", plan.getString("id"));
			}
			return GroupsServer.ok();
		});

		// A task moves into a project ("" none); a repeating task is one row, so each mode moves it.
		server.route("job/project", call -> {
			String uid = signed(server, call).getString("id");
			JSONObject job = server.table("jobs").get(call.require("job_id"));
			if (job == null) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "任务不存在");
			}
			TaskHandlers.checkCanChange(job, uid);
			String projectId = call.get("project_id");
			String title = "";
			if (!projectId.isEmpty()) {
				JSONObject project = find(server, projectId);
				if (!canSee(server, project, uid)) {
					throw new GroupsServer.ServerError(NO_AUTH, "没有权限");
				}
				title = project.getString("title");
			}
			job.put("project_id", projectId);
			job.put("project_title", title);
			return GroupsServer.ok();
		});

		server.route("project/detail", call -> {
			JSONObject user = signed(server, call);
			JSONObject project = find(server, call.require("project_id"));
			if (!canSee(server, project, user.getString("id"))) {
				throw new GroupsServer.ServerError(NO_AUTH, "没有权限");
			}
			JSONObject view = view(server, project, user.getString("id"));
			view.put("comments", CrmHandlers.comments(server, "project_" + project.getString("id")));
			return GroupsServer.ok("data", view);
		});
	}

	static JSONObject visiblePlan(GroupsServer server, GroupsServer.Call call) throws GroupsServer.ServerError {
		String uid = signed(server, call).getString("id");
		JSONObject plan = server.table("plans").get(call.require("plan_id"));
		if (plan == null) {
			throw new GroupsServer.ServerError("ERROR_BE_DELETED", "计划已删除");
		}
		boolean seen = uid.equals(plan.getString("user_id")) || has(plan, "owner_uids", uid) || has(plan, "member_uids", uid)
				|| has(plan, "follower_uids", uid);
		JSONArray groups = plan.getJSONArray("group_ids");
		for (Object groupId : groups == null ? new JSONArray() : groups) {
			JSONObject group = server.table("groups").get(String.valueOf(groupId));
			JSONObject members = group == null ? null : group.getJSONObject("members");
			seen |= members != null && members.getIntValue(uid) != 0;
		}
		if (!seen) {
			throw new GroupsServer.ServerError("ERROR_NO_AUTHORITY", "没有权限");
		}
		return plan;
	}

	static JSONObject signed(GroupsServer server, GroupsServer.Call call) throws GroupsServer.ServerError {
		return AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
	}

	static JSONObject find(GroupsServer server, String id) throws GroupsServer.ServerError {
		JSONObject project = server.table("projects").get(id);
		if (project == null) {
			throw new GroupsServer.ServerError(NOT_FOUND, "项目不存在");
		}
		return project;
	}

	static boolean canEdit(JSONObject project, String uid) {
		return uid.equals(project.getString("user_id")) || has(project, "owner_uids", uid);
	}

	/** Its people, and the members of its department. */
	static boolean canSee(GroupsServer server, JSONObject project, String uid) {
		if (canEdit(project, uid) || has(project, "member_uids", uid) || has(project, "follower_uids", uid)) {
			return true;
		}
		JSONObject group = server.table("groups").get(project.getString("group_id"));
		JSONObject members = group == null ? null : group.getJSONObject("members");
		return members != null && members.getIntValue(uid) != 0;
	}

	static boolean has(JSONObject project, String list, String uid) {
		JSONArray ids = project.getJSONArray(list);
		return ids != null && ids.contains(uid);
	}

	static void setGroup(GroupsServer server, JSONObject project, String groupId) {
		JSONObject group = server.table("groups").get(groupId);
		project.put("group_id", groupId);
		project.put("from_group_id", groupId);
		project.put("from_group_name", group == null ? "" : group.getString("group_name"));
		project.put("is_crossdep", String.valueOf(groupId.isEmpty()));
	}

	/** Ids joined by "," or "|"; first (when not null) leads when missing. */
	static JSONArray ids(String joined, String first) {
		JSONArray ids = new JSONArray();
		if (first != null) {
			ids.add(first);
		}
		for (String id : joined.split("[,|]")) {
			if (!id.trim().isEmpty() && !ids.contains(id.trim())) {
				ids.add(id.trim());
			}
		}
		return ids;
	}

	static JSONArray page(GroupsServer server, List<JSONObject> found, String uid, GroupsServer.Call call) {
		int count = call.get("page").isEmpty() ? Integer.MAX_VALUE : Math.max(1, call.getInt("count", 20));
		int page = Math.max(1, call.getInt("page", 1));
		JSONArray data = new JSONArray();
		for (long i = (long) (page - 1) * count; i < found.size() && i < (long) page * count; i++) {
			data.add(view(server, found.get((int) i), uid));
		}
		return data;
	}

	static JSONArray favs(GroupsServer server, String uid) {
		JSONArray favs = new JSONArray();
		for (JSONObject project : server.rows("projects")) {
			JSONObject times = project.getJSONObject("fav_times");
			if (times != null && times.containsKey(uid) && canSee(server, project, uid)) {
				favs.add(view(server, project, uid));
			}
		}
		return favs;
	}

	/** The project as the user sees it: its favourite flag and its task counts. */
	static JSONObject view(GroupsServer server, JSONObject project, String uid) {
		JSONObject item = new JSONObject(new java.util.LinkedHashMap<>(project));
		item.remove("fav_times");
		JSONObject times = project.getJSONObject("fav_times");
		boolean fav = times != null && times.containsKey(uid);
		item.put("is_fav", fav ? "1" : "0");
		item.put("fav_created", fav ? times.getString(uid) : "");
		int total = 0;
		int done = 0;
		for (JSONObject job : server.rows("jobs")) {
			if (project.getString("id").equals(job.getString("project_id"))) {
				total++;
				if (TaskHandlers.COMPLETE.equals(job.getString("statu"))) {
					done++;
				}
			}
		}
		item.put("total_count", String.valueOf(total));
		item.put("complete_count", String.valueOf(done));
		item.put("doing_count", String.valueOf(total - done));
		item.put("progress", String.valueOf(total == 0 ? 0 : done * 100 / total));
		return item;
	}

	/** A plan with its tasks' counts ("jobs" with workplan_id) and its sub-plans, nested. */
	static JSONObject planView(GroupsServer server, JSONObject plan) {
		JSONObject view = new JSONObject(new java.util.LinkedHashMap<>(plan));
		int total = 0;
		int done = 0;
		for (JSONObject job : server.rows("jobs")) {
			if (plan.getString("id").equals(job.getString("workplan_id"))) {
				total++;
				if (TaskHandlers.COMPLETE.equals(job.getString("statu"))) {
					done++;
				}
			}
		}
		view.put("task_count", String.valueOf(total));
		view.put("task_complete_count", String.valueOf(done));
		JSONArray subs = new JSONArray();
		for (JSONObject sub : server.rows("plans")) {
			if (plan.getString("id").equals(sub.getString("parent_id"))) {
				subs.add(planView(server, sub));
			}
		}
		view.put("plan_subs", subs);
		return view;
	}
}
