/*
 * Part of the server stand-in (see GroupsServer): the colleague calls (organization, departments,
 * members).
 *
 * Tables:
 * - "companies" (shared), by company id: id, company_name, company_logo, managers (JSONArray of
 *   user ids). A company's members are the "users" whose companies array holds its id.
 * - "groups", by group id: group_id, company_id, group_name, group_pic, group_special ("root" for
 *   the company itself, whose group_id is the company id; "no_group"; "crm"; "" for a department),
 *   parent_id, is_temp, creator_id, members (JSONObject user id -> role: 0 member, 2 manager).
 *   The root and the "no_group" rows are made on the company's first organization call. Members
 *   who are in no department (nor in the root) are listed in "no_group".
 * - "handovers", by id: company_id, user_id, heir_id, time: a removed member's work handed over
 *   (their tasks and customers now owned by the heir, see handOver).
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class ColleagueHandlers {
	static final String NOT_MEMBER = "60010";
	static final String NO_PERMISSION = "60011";
	static final String NO_GROUP = "60012";
	static final int ROLE_MEMBER = 0;
	static final int ROLE_MANAGER = 2;

	static void register(GroupsServer server) {
		registerCounts(server);
		server.route("org/organization", call -> {
			JSONObject user = signed(server, call);
			String companyId = memberCompany(server, call, user);
			return GroupsServer.ok("data", groupJson(server, root(server, companyId), companyId));
		});

		server.route("org/group/create", call -> {
			JSONObject user = signed(server, call);
			String companyId = memberCompany(server, call, user);
			String parentId = call.get("parent_id").isEmpty() ? companyId : call.get("parent_id");
			JSONObject parent = groupOf(server, parentId, companyId);
			if (!canManage(server, user, parent)) {
				throw new GroupsServer.ServerError(NO_PERMISSION, "没有权限");
			}
			JSONObject group = newGroup(server, server.newId(), companyId, call.require("group_name").trim(), "", parentId);
			group.put("creator_id", user.getString("id"));
			group.getJSONObject("members").put(user.getString("id"), ROLE_MANAGER);
			JSONObject data = new JSONObject();
			data.put("group_id", group.getString("group_id"));
			return GroupsServer.ok("data", data);
		});

		// A discussion: a temporary group (is_temp "1") under the company root, its starter managing it.
		server.route("org/discussion/create", call -> {
			JSONObject user = signed(server, call);
			String companyId = memberCompany(server, call, user);
			List<String> userIds = ids(call.require("user_ids"));
			userIds.remove(user.getString("id"));
			if (userIds.isEmpty()) {
				throw new GroupsServer.ServerError("60013", "请选择成员");
			}
			List<String> names = new ArrayList<>();
			names.add(user.getString("nickname"));
			for (String id : userIds) {
				if (!companyMembers(server, companyId).contains(id)) {
					throw new GroupsServer.ServerError(NOT_MEMBER, "不是公司成员");
				}
				names.add(server.table("users").get(id).getString("nickname"));
			}
			JSONObject group = newGroup(server, server.newId(), companyId, String.join("、", names), "", companyId);
			group.put("is_temp", "1");
			group.put("creator_id", user.getString("id"));
			group.getJSONObject("members").put(user.getString("id"), ROLE_MANAGER);
			for (String id : userIds) {
				group.getJSONObject("members").put(id, ROLE_MEMBER);
			}
			JSONObject data = new JSONObject();
			data.put("group_id", group.getString("group_id"));
			return GroupsServer.ok("data", data);
		});

		server.route("org/discussion/addUsers", call -> {
			JSONObject user = signed(server, call);
			JSONObject group = server.table("groups").get(call.require("group_id"));
			if (group == null || !"1".equals(group.getString("is_temp"))) {
				throw new GroupsServer.ServerError(NO_GROUP, "讨论组不存在");
			}
			if (!group.getJSONObject("members").containsKey(user.getString("id"))) {
				throw new GroupsServer.ServerError(NOT_MEMBER, "不是讨论组成员");
			}
			for (String id : ids(call.require("user_ids"))) {
				if (!companyMembers(server, group.getString("company_id")).contains(id)) {
					throw new GroupsServer.ServerError(NOT_MEMBER, "不是公司成员");
				}
				if (!group.getJSONObject("members").containsKey(id)) {
					group.getJSONObject("members").put(id, ROLE_MEMBER);
				}
			}
			return GroupsServer.ok();
		});

		server.route("org/group/addUsers", call -> {
			JSONObject user = signed(server, call);
			JSONObject group = managedGroup(server, user, call.require("group_id"));
			String companyId = group.getString("company_id");
			for (String id : ids(call.require("user_ids"))) {
				if (!companyMembers(server, companyId).contains(id)) {
					throw new GroupsServer.ServerError(NOT_MEMBER, "不是公司成员");
				}
				if (!group.getJSONObject("members").containsKey(id)) {
					group.getJSONObject("members").put(id, ROLE_MEMBER);
				}
			}
			return GroupsServer.ok();
		});

		server.route("org/group/removeUser", call -> {
			JSONObject user = signed(server, call);
			JSONObject group = managedGroup(server, user, call.require("group_id"));
			if (group.getJSONObject("members").remove(call.require("user_id")) == null) {
				throw new GroupsServer.ServerError(NOT_MEMBER, "不是部门成员");
			}
			return GroupsServer.ok();
		});

		server.route("org/group/setAdmin", call -> {
			JSONObject user = signed(server, call);
			JSONObject group = managedGroup(server, user, call.require("group_id"));
			String userId = call.require("user_id");
			if (!group.getJSONObject("members").containsKey(userId)) {
				throw new GroupsServer.ServerError(NOT_MEMBER, "不是部门成员");
			}
			group.getJSONObject("members").put(userId, call.getInt("role", ROLE_MEMBER) == ROLE_MANAGER ? ROLE_MANAGER : ROLE_MEMBER);
			return GroupsServer.ok();
		});

		server.route("org/group/setParent", call -> {
			JSONObject user = signed(server, call);
			JSONObject group = managedGroup(server, user, call.require("group_id"));
			String companyId = group.getString("company_id");
			JSONObject parent = groupOf(server, call.require("parent_id"), companyId);
			if (isSpecial(group) || "no_group".equals(parent.getString("group_special"))
					|| subtree(server, group).contains(parent.getString("group_id"))) {
				throw new GroupsServer.ServerError(NO_GROUP, "不能移到该部门下");
			}
			if (!canManage(server, user, parent)) {
				throw new GroupsServer.ServerError(NO_PERMISSION, "没有权限");
			}
			group.put("parent_id", parent.getString("group_id"));
			return GroupsServer.ok();
		});

		server.route("org/group/update", call -> {
			JSONObject user = signed(server, call);
			JSONObject group = managedGroup(server, user, call.require("group_id"));
			if (!call.get("group_name").trim().isEmpty()) {
				group.put("group_name", call.get("group_name").trim());
			}
			if (!call.get("group_pic").isEmpty()) {
				group.put("group_pic", call.get("group_pic"));
			}
			return GroupsServer.ok();
		});

		// Dissolves a department: its sub-departments move up to its parent.
		server.route("org/group/delete", call -> {
			JSONObject user = signed(server, call);
			JSONObject group = managedGroup(server, user, call.require("group_id"));
			if (isSpecial(group)) {
				throw new GroupsServer.ServerError(NO_PERMISSION, "不能删除");
			}
			for (JSONObject sub : server.rows("groups")) {
				if (group.getString("group_id").equals(sub.getString("parent_id"))) {
					sub.put("parent_id", group.getString("parent_id"));
				}
			}
			server.table("groups").remove(group.getString("group_id"));
			return GroupsServer.ok();
		});

		server.route("org/managers", call -> {
			JSONObject user = signed(server, call);
			String companyId = memberCompany(server, call, user);
			JSONObject company = server.table("companies").get(companyId);
			if (!isCompanyManager(company, user.getString("id"))) {
				throw new GroupsServer.ServerError(NO_PERMISSION, "没有权限");
			}
			JSONArray managers = new JSONArray();
			for (String id : ids(call.get("user_ids"))) {
				if (!companyMembers(server, companyId).contains(id)) {
					throw new GroupsServer.ServerError(NOT_MEMBER, "不是公司成员");
				}
				managers.add(id);
			}
			if (managers.isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "至少需要一个管理员");
			}
			company.put("managers", managers);
			return GroupsServer.ok();
		});

		// Puts a member into exactly the given departments.
		server.route("org/member/setGroups", call -> {
			JSONObject user = signed(server, call);
			String companyId = memberCompany(server, call, user);
			String userId = call.require("user_id");
			if (!companyMembers(server, companyId).contains(userId)) {
				throw new GroupsServer.ServerError(NOT_MEMBER, "不是公司成员");
			}
			List<JSONObject> targets = new ArrayList<>();
			for (String groupId : ids(call.get("group_ids"))) {
				JSONObject group = groupOf(server, groupId, companyId);
				if (!"no_group".equals(group.getString("group_special"))) {
					if (!canManage(server, user, group)) {
						throw new GroupsServer.ServerError(NO_PERMISSION, "没有权限");
					}
					targets.add(group);
				}
			}
			for (JSONObject group : companyGroups(server, companyId)) {
				group.getJSONObject("members").remove(userId);
			}
			for (JSONObject group : targets) {
				group.getJSONObject("members").put(userId, ROLE_MEMBER);
			}
			return GroupsServer.ok();
		});

		// Removes a member from the company; heir_id (a member) takes over the work.
		server.route("org/member/remove", call -> {
			JSONObject user = signed(server, call);
			String companyId = memberCompany(server, call, user);
			String userId = call.require("user_id");
			JSONObject company = server.table("companies").get(companyId);
			if (!userId.equals(user.getString("id")) && !isCompanyManager(company, user.getString("id"))) {
				throw new GroupsServer.ServerError(NO_PERMISSION, "没有权限");
			}
			Set<String> members = companyMembers(server, companyId);
			if (!members.contains(userId)) {
				throw new GroupsServer.ServerError(NOT_MEMBER, "不是公司成员");
			}
			String heirId = call.get("heir_id");
			if (!heirId.isEmpty() && (heirId.equals(userId) || !members.contains(heirId))) {
				throw new GroupsServer.ServerError(NOT_MEMBER, "交接人不是公司成员");
			}
			for (JSONObject group : companyGroups(server, companyId)) {
				group.getJSONObject("members").remove(userId);
			}
			JSONArray managers = company.getJSONArray("managers");
			if (managers != null) {
				managers.remove(userId);
			}
			server.table("users").get(userId).getJSONArray("companies").remove(companyId);
			if (!heirId.isEmpty()) {
				JSONObject handover = new JSONObject();
				handover.put("id", server.newId());
				handover.put("company_id", companyId);
				handover.put("user_id", userId);
				handover.put("heir_id", heirId);
				handover.put("time", System.currentTimeMillis());
				server.table("handovers").put(handover.getString("id"), handover);
				handOver(server, companyId, userId, heirId, members);
			}
			return GroupsServer.ok();
		});

		// Adds a registered user to the company (and to a department), or invites an unknown account.
		server.route("org/member/add", call -> {
			JSONObject user = signed(server, call);
			String companyId = memberCompany(server, call, user);
			String account = call.require("account").trim();
			JSONObject group = call.get("group_id").isEmpty() ? null : groupOf(server, call.get("group_id"), companyId);
			if (group == null ? !isCompanyManager(server.table("companies").get(companyId), user.getString("id"))
					: !canManage(server, user, group)) {
				throw new GroupsServer.ServerError(NO_PERMISSION, "没有权限");
			}
			JSONObject member = AccountHandlers.findByAccount(server, account);
			JSONObject data = new JSONObject();
			if (member == null) {
				if (!account.matches("\\+?[0-9]{5,15}") && !account.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					throw new GroupsServer.ServerError("ERROR_PARAM", "手机号或邮箱格式不正确");
				}
				JSONObject invitation = new JSONObject();
				invitation.put("company_id", companyId);
				invitation.put("invitee", account);
				invitation.put("name", call.get("name"));
				invitation.put("group_id", call.get("group_id"));
				invitation.put("user_id", user.getString("id"));
				invitation.put("created", System.currentTimeMillis());
				server.table("invitations").put(companyId + ":" + account.toLowerCase(), invitation);
				data.put("user_id", "");
				return GroupsServer.ok("data", data);
			}
			JSONArray companies = member.getJSONArray("companies");
			if (companies == null) {
				companies = new JSONArray();
				member.put("companies", companies);
			}
			if (!companies.contains(companyId)) {
				companies.add(companyId);
			} else if (group == null) {
				throw new GroupsServer.ServerError("EXISTS", "已是公司成员");
			}
			if (group != null && !"no_group".equals(group.getString("group_special"))) {
				group.getJSONObject("members").putIfAbsent(member.getString("id"), ROLE_MEMBER);
			}
			data.put("user_id", member.getString("id"));
			data.put("nickname", member.getString("nickname"));
			return GroupsServer.ok("data", data);
		});

		server.route("user/current", call -> {
			JSONObject user = signed(server, call);
			for (JSONObject session : server.rows("sessions")) {
				if (session.getString("user_id").equals(user.getString("id")) && session.getString("token").equals(call.get("token"))) {
					return GroupsServer.ok("data", AccountHandlers.profile(server, user, session));
				}
			}
			throw new GroupsServer.ServerError(AccountHandlers.TOKEN_EXPIRED, "登录已过期");
		});

		// Makes a department the company's CRM sales team (one at most), or an ordinary one again.
		server.route("org/group/crm", call -> {
			JSONObject user = signed(server, call);
			JSONObject group = server.table("groups").get(call.require("group_id"));
			JSONArray companies = user.getJSONArray("companies");
			if (group == null || companies == null || !companies.contains(group.getString("company_id")) || isSpecial(group)) {
				throw new GroupsServer.ServerError(NO_GROUP, "部门不存在");
			}
			JSONObject company = server.table("companies").get(group.getString("company_id"));
			if (!isCompanyManager(company, user.getString("id"))) {
				throw new GroupsServer.ServerError(NO_PERMISSION, "没有权限");
			}
			boolean flag = call.get("flag").equals("1");
			for (JSONObject g : companyGroups(server, group.getString("company_id"))) {
				if ("crm".equals(g.getString("group_special"))) {
					g.put("group_special", "");
				}
			}
			if (flag) {
				group.put("group_special", "crm");
			}
			company.put("module_crm", flag ? group.getString("group_id") : "");
			JSONObject data = new JSONObject();
			data.put("module_crm", company.getString("module_crm"));
			return GroupsServer.ok("data", data);
		});

		// One profile field of a member: the member or a manager of one of the member's companies.
		server.route("org/member/update", call -> {
			JSONObject user = signed(server, call);
			JSONObject member = server.table("users").get(call.require("user_id"));
			if (member == null) {
				throw new GroupsServer.ServerError(AccountHandlers.USER_NOT_FOUND, "用户不存在");
			}
			boolean allowed = member == user;
			JSONArray companies = member.getJSONArray("companies");
			for (Object companyId : companies == null ? new JSONArray() : companies) {
				JSONObject company = server.table("companies").get(String.valueOf(companyId));
				allowed |= company != null && isCompanyManager(company, user.getString("id"));
			}
			if (!allowed) {
				throw new GroupsServer.ServerError(NO_PERMISSION, "没有权限");
			}
			String type = call.require("type");
			String value = call.get("value").trim();
			String field = type.equals("QQ") ? "qq" : type;
			if (!java.util.Arrays.asList("email", "nickname", "phoneno", "qq", "title", "weixin", "avatar").contains(field)) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "type");
			}
			if (field.equals("nickname") && value.isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "姓名不能为空");
			}
			member.put(field, value);
			return GroupsServer.ok();
		});

		// A status card posted to the user's bound Weibo accounts (kept in "weibo_posts").
		server.route("weibo/share", call -> {
			JSONObject user = signed(server, call);
			boolean sina = call.get("sina").equals("1");
			boolean tencent = call.get("tencent").equals("1");
			if (!sina && !tencent) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "site");
			}
			if (sina && text(user, "sina_uid").isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_USER_WEIBO_VALID_SINA_WEIBO", "新浪微博授权过期");
			}
			if (tencent && text(user, "tencent_uid").isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_USER_WEIBO_VALID_TENCENT_WEIBO", "腾讯微博授权过期");
			}
			for (String site : new String[] {sina ? "sina" : null, tencent ? "tencent" : null}) {
				if (site == null) {
					continue;
				}
				JSONObject post = new JSONObject();
				post.put("id", server.newId());
				post.put("user_id", user.getString("id"));
				post.put("site", site);
				post.put("content", call.get("content"));
				post.put("pic", call.get("pic"));
				post.put("time", System.currentTimeMillis());
				server.table("weibo_posts").put(post.getString("id"), post);
			}
			return GroupsServer.ok();
		});

		server.route("org/member/detail", call -> {
			JSONObject user = signed(server, call);
			String companyId = memberCompany(server, call, user);
			String userId = call.require("user_id");
			if (!companyMembers(server, companyId).contains(userId)) {
				throw new GroupsServer.ServerError(NOT_MEMBER, "不是公司成员");
			}
			JSONObject member = server.table("users").get(userId);
			JSONObject data = new JSONObject();
			data.put("user_id", userId);
			data.put("nickname", member.getString("nickname"));
			data.put("avatar", text(member, "avatar"));
			data.put("email", email(member));
			data.put("phoneno", phone(member));
			data.put("qq", text(member, "qq"));
			data.put("weixin", text(member, "weixin"));
			data.put("title", text(member, "title"));
			data.put("tuishiben_id", text(member, "tuishiben_id"));
			return GroupsServer.ok("data", data);
		});
	}

	/**
	 * The removed member's work goes to the heir: the tasks they own that a member of the company
	 * (members, the removed one included) made, and the company's customers they own.
	 */
	static void handOver(GroupsServer server, String companyId, String userId, String heirId, Set<String> members)
			throws GroupsServer.ServerError {
		for (JSONObject job : server.rows("jobs")) {
			JSONArray owners = job.getJSONArray("owners");
			if (owners == null || !members.contains(job.getString("user_id"))) {
				continue;
			}
			int index = -1;
			boolean heirOwns = false;
			for (int i = 0; i < owners.size(); i++) {
				String ownerId = owners.getJSONObject(i).getString("user_id");
				index = userId.equals(ownerId) ? i : index;
				heirOwns |= heirId.equals(ownerId);
			}
			if (index >= 0 && heirOwns) {
				owners.remove(index);
			} else if (index >= 0) {
				JSONObject heir = TaskHandlers.owner(server, heirId);
				heir.put("statu", owners.getJSONObject(index).getString("statu"));
				owners.set(index, heir);
			}
		}
		for (JSONObject customer : server.rows("crm_customers")) {
			JSONArray owners = customer.getJSONArray("owner_uids");
			if (companyId.equals(customer.getString("company_id")) && owners != null && owners.remove(userId) && !owners.contains(heirId)) {
				owners.add(heirId);
			}
		}
	}

	/**
	 * Counts and the work board, read from the "jobs" (TaskHandlers), "projects" (group_id,
	 * is_archive "1") and "works" (HomeHandlers: user_id, task_id, start, end ms) tables.
	 */
	static void registerCounts(GroupsServer server) {
		server.route("org/counts", call -> {
			JSONObject user = signed(server, call);
			JSONObject data;
			if (!call.get("group_id").isEmpty()) {
				String groupId = call.get("group_id");
				data = taskCounts(server, job -> groupId.equals(job.getString("from_group_id")));
				int open = 0;
				int archived = 0;
				for (JSONObject project : server.rows("projects")) {
					if (groupId.equals(project.getString("group_id"))) {
						if ("1".equals(project.getString("is_archive"))) {
							archived++;
						} else {
							open++;
						}
					}
				}
				data.put("project_count", String.valueOf(open));
				data.put("archive_count", String.valueOf(archived));
			} else {
				String userId = call.get("user_id").isEmpty() ? user.getString("id") : call.get("user_id");
				data = taskCounts(server, job -> isOwner(job, userId));
			}
			return GroupsServer.ok("data", data);
		});

		server.route("org/memberCounts", call -> {
			signed(server, call);
			JSONArray list = new JSONArray();
			for (String userId : ids(call.require("user_ids"))) {
				JSONObject item = taskCounts(server, job -> isOwner(job, userId));
				item.put("user_id", userId);
				list.add(item);
			}
			return GroupsServer.ok("data", list);
		});

		// Works running now (no end) of the company's members, and the members who are free.
		server.route("org/workBoard", call -> {
			JSONObject user = signed(server, call);
			String companyId = memberCompany(server, call, user);
			Set<String> members = companyMembers(server, companyId);
			JSONArray works = new JSONArray();
			JSONArray users = new JSONArray();
			for (JSONObject work : server.rows("works")) {
				if (!members.contains(work.getString("user_id")) || work.getLongValue("end") > 0) {
					continue;
				}
				JSONObject job = server.table("jobs").get(text(work, "task_id"));
				JSONObject item = new JSONObject();
				item.put("id", text(work, "id"));
				item.put("task_id", text(work, "task_id"));
				item.put("user_id", work.getString("user_id"));
				item.put("content", job == null ? "" : text(job, "content"));
				long start = work.getLongValue("start");
				item.put("start", new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(start)));
				item.put("start_time", String.valueOf(start / 1000));
				item.put("duration", job == null ? 0 : job.getIntValue("schedule_duration"));
				item.put("from", text(work, "from"));
				item.put("can_view", String.valueOf(job != null && canView(job, user.getString("id"))));
				JSONObject votes = job == null ? null : job.getJSONObject("work_votes");
				item.put("vote_click_type", votes == null ? "" : text(votes, user.getString("id")));
				works.add(item);
			}
			for (String id : members) {
				JSONObject item = new JSONObject();
				item.put("user_id", id);
				users.add(item);
			}
			JSONObject data = new JSONObject();
			data.put("works", works);
			data.put("users", users);
			JSONObject reply = GroupsServer.ok("data", data);
			reply.put("server_time", String.valueOf(System.currentTimeMillis() / 1000));
			return reply;
		});

		// A task's department, owners, followers and visibility, as picked in the organization
		// pickers ("mode" is the repeat-scope answer, kept on the task).
		server.route("job/setGroup", call -> {
			JSONObject job = changeableJob(server, call);
			String groupId = call.get("group_id");
			JSONObject group = server.table("groups").get(groupId);
			if (!groupId.isEmpty() && group == null) {
				throw new GroupsServer.ServerError(NO_GROUP, "部门不存在");
			}
			job.put("from_group_id", groupId);
			job.put("from_group_name", group == null ? "" : group.getString("group_name"));
			job.put("change_mode", call.get("mode"));
			return GroupsServer.ok();
		});

		server.route("job/setOwners", call -> {
			JSONObject job = changeableJob(server, call);
			JSONArray owners = new JSONArray();
			for (String id : ids(call.require("user_ids"))) {
				JSONObject old = null;
				for (Object o : TaskHandlers.owners(job)) {
					if (id.equals(((JSONObject) o).getString("user_id"))) {
						old = (JSONObject) o;
					}
				}
				owners.add(old != null ? old : TaskHandlers.owner(server, id));
			}
			job.put("owners", owners);
			job.put("change_mode", call.get("mode"));
			return GroupsServer.ok();
		});

		server.route("job/setFollowers", call -> {
			JSONObject job = changeableJob(server, call);
			JSONArray followers = new JSONArray();
			for (String id : ids(call.get("user_ids"))) {
				if (server.table("users").get(id) == null) {
					throw new GroupsServer.ServerError("USER_NOT_FOUND", "成员不存在");
				}
				followers.add(id);
			}
			job.put("followers", followers);
			job.put("change_mode", call.get("mode"));
			return GroupsServer.ok();
		});

		server.route("job/setVisible", call -> {
			JSONObject job = changeableJob(server, call);
			job.put("visible", call.get("visible"));
			job.put("change_mode", call.get("mode"));
			return GroupsServer.ok();
		});

		// A vote on a member's work: kept on the task and told to the member in a private message.
		server.route("org/voteWork", call -> {
			JSONObject user = signed(server, call);
			JSONObject job = server.table("jobs").get(call.require("task_id"));
			String voteType = call.require("vote_type");
			if (job == null || !canView(job, user.getString("id"))) {
				throw new GroupsServer.ServerError(NO_GROUP, "任务不存在");
			}
			if (!voteType.equals("task_vote_up") && !voteType.equals("task_vote_middle") && !voteType.equals("task_vote_down")) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "vote_type");
			}
			JSONObject votes = job.getJSONObject("work_votes");
			if (votes == null) {
				votes = new JSONObject();
				job.put("work_votes", votes);
			}
			if (votes.containsKey(user.getString("id"))) {
				throw new GroupsServer.ServerError("VOTED", "已评价");
			}
			votes.put(user.getString("id"), voteType);
			JSONObject message = new JSONObject();
			message.put("target", call.require("user_id"));
			message.put("type", voteType);
			message.put("content", text(job, "content"));
			message.put("task_id", job.getString("id"));
			JSONObject data = new JSONObject();
			data.put("p2p_msg", ChatHandlers.store(server, user, message));
			return GroupsServer.ok("data", data);
		});
	}

	/** The call's task (job_id), when the signed-in user may change it. */
	static JSONObject changeableJob(GroupsServer server, GroupsServer.Call call) throws GroupsServer.ServerError {
		JSONObject user = signed(server, call);
		JSONObject job = TaskHandlers.find(server, call.require("job_id"));
		TaskHandlers.checkCanChange(job, user.getString("id"));
		return job;
	}

	static boolean isOwner(JSONObject job, String userId) {
		JSONArray owners = job.getJSONArray("owners");
		if (owners != null) {
			for (Object owner : owners) {
				if (owner instanceof JSONObject && userId.equals(((JSONObject) owner).getString("user_id"))) {
					return true;
				}
			}
		}
		return false;
	}

	/** The task's creator, owners and followers see it; so does everyone when it is not private. */
	static boolean canView(JSONObject job, String userId) {
		return TaskHandlers.canSee(job, userId, "");
	}

	/** task_count (not complete), complete_count and expire_count (not complete and past due) of the tasks that match. */
	static JSONObject taskCounts(GroupsServer server, java.util.function.Predicate<JSONObject> match) {
		int open = 0;
		int done = 0;
		int expired = 0;
		String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
		for (JSONObject job : server.rows("jobs")) {
			if (!match.test(job)) {
				continue;
			}
			if (TaskHandlers.COMPLETE.equals(job.getString("statu"))) {
				done++;
			} else {
				open++;
				String end = text(job, "end_date");
				if (!end.isEmpty() && end.compareTo(now) < 0) {
					expired++;
				}
			}
		}
		JSONObject data = new JSONObject();
		data.put("task_count", String.valueOf(open));
		data.put("complete_count", String.valueOf(done));
		data.put("expire_count", String.valueOf(expired));
		return data;
	}

	// ---- checks ----

	static JSONObject signed(GroupsServer server, GroupsServer.Call call) throws GroupsServer.ServerError {
		return AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
	}

	/** The call's company_id, when the user belongs to that company. */
	static String memberCompany(GroupsServer server, GroupsServer.Call call, JSONObject user) throws GroupsServer.ServerError {
		String companyId = call.require("company_id");
		JSONArray companies = user.getJSONArray("companies");
		if (server.table("companies").get(companyId) == null || companies == null || !companies.contains(companyId)) {
			throw new GroupsServer.ServerError(NOT_MEMBER, "不是公司成员");
		}
		return companyId;
	}

	static boolean isCompanyManager(JSONObject company, String userId) {
		JSONArray managers = company.getJSONArray("managers");
		return managers != null && managers.contains(userId);
	}

	/** A company manager, or a manager of the group or of a group above it, may change it. */
	static boolean canManage(GroupsServer server, JSONObject user, JSONObject group) {
		String userId = user.getString("id");
		if (isCompanyManager(server.table("companies").get(group.getString("company_id")), userId)) {
			return true;
		}
		for (JSONObject g = group; g != null; g = server.table("groups").get(g.getString("parent_id"))) {
			if (g.getJSONObject("members").getIntValue(userId) == ROLE_MANAGER && g.getJSONObject("members").containsKey(userId)) {
				return true;
			}
		}
		return false;
	}

	/** The group (of a company the user belongs to) that the user may change. */
	static JSONObject managedGroup(GroupsServer server, JSONObject user, String groupId) throws GroupsServer.ServerError {
		JSONObject group = server.table("groups").get(groupId);
		JSONArray companies = user.getJSONArray("companies");
		if (group == null || companies == null || !companies.contains(group.getString("company_id"))) {
			throw new GroupsServer.ServerError(NO_GROUP, "部门不存在");
		}
		if (!canManage(server, user, group)) {
			throw new GroupsServer.ServerError(NO_PERMISSION, "没有权限");
		}
		return group;
	}

	static JSONObject groupOf(GroupsServer server, String groupId, String companyId) throws GroupsServer.ServerError {
		if (groupId.equals(companyId)) {
			return root(server, companyId);
		}
		JSONObject group = server.table("groups").get(groupId);
		if (group == null || !companyId.equals(group.getString("company_id"))) {
			throw new GroupsServer.ServerError(NO_GROUP, "部门不存在");
		}
		return group;
	}

	static boolean isSpecial(JSONObject group) {
		String special = group.getString("group_special");
		return "root".equals(special) || "no_group".equals(special);
	}

	// ---- the tree ----

	/** The company's root group (made with its "no_group" department on first use). */
	static JSONObject root(GroupsServer server, String companyId) {
		JSONObject root = server.table("groups").get(companyId);
		if (root == null) {
			JSONObject company = server.table("companies").get(companyId);
			root = newGroup(server, companyId, companyId, company.getString("company_name"), "root", "");
			root.put("group_pic", text(company, "company_logo"));
			newGroup(server, server.newId(), companyId, "未分组", "no_group", companyId);
		}
		return root;
	}

	static JSONObject newGroup(GroupsServer server, String id, String companyId, String name, String special, String parentId) {
		JSONObject group = new JSONObject();
		group.put("group_id", id);
		group.put("company_id", companyId);
		group.put("group_name", name);
		group.put("group_pic", "");
		group.put("group_special", special);
		group.put("parent_id", parentId);
		group.put("is_temp", "0");
		group.put("creator_id", "");
		group.put("members", new JSONObject());
		server.table("groups").put(id, group);
		return group;
	}

	static List<JSONObject> companyGroups(GroupsServer server, String companyId) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject group : server.rows("groups")) {
			if (companyId.equals(group.getString("company_id"))) {
				list.add(group);
			}
		}
		return list;
	}

	/** Ids of the company's members (users whose companies hold it). */
	static Set<String> companyMembers(GroupsServer server, String companyId) {
		Set<String> ids = new LinkedHashSet<>();
		for (JSONObject user : server.rows("users")) {
			JSONArray companies = user.getJSONArray("companies");
			if (companies != null && companies.contains(companyId)) {
				ids.add(user.getString("id"));
			}
		}
		return ids;
	}

	/** Ids of the company's members who are in no department: the members of its "no_group". */
	static Set<String> unplaced(GroupsServer server, String companyId) {
		Set<String> placed = new LinkedHashSet<>();
		for (JSONObject g : companyGroups(server, companyId)) {
			placed.addAll(g.getJSONObject("members").keySet());
		}
		Set<String> ids = companyMembers(server, companyId);
		ids.removeAll(placed);
		return ids;
	}

	/** Ids of the group and every group below it. */
	static Set<String> subtree(GroupsServer server, JSONObject group) {
		Set<String> ids = new LinkedHashSet<>();
		ids.add(group.getString("group_id"));
		boolean grew = true;
		while (grew) {
			grew = false;
			for (JSONObject g : server.rows("groups")) {
				if (ids.contains(g.getString("parent_id")) && ids.add(g.getString("group_id"))) {
					grew = true;
				}
			}
		}
		return ids;
	}

	/** The group as the app reads it (GroupInfo), with its members and sub-departments. */
	static JSONObject groupJson(GroupsServer server, JSONObject group, String companyId) {
		Set<String> companyMembers = companyMembers(server, companyId);
		Set<String> members = new LinkedHashSet<>();
		JSONObject roles = group.getJSONObject("members");
		if ("no_group".equals(group.getString("group_special"))) {
			members.addAll(unplaced(server, companyId));
		} else {
			for (String id : roles.keySet()) {
				if (companyMembers.contains(id)) {
					members.add(id);
				}
			}
		}
		JSONObject json = new JSONObject();
		for (String key : new String[] {"group_id", "group_name", "group_pic", "group_special", "parent_id", "is_temp"}) {
			json.put(key, text(group, key));
		}
		if (json.getString("group_special").equals("root")) {
			json.put("group_special", "");
		}
		JSONObject creator = server.table("users").get(text(group, "creator_id"));
		json.put("creator_nickname", creator == null ? "" : creator.getString("nickname"));
		JSONArray users = new JSONArray();
		for (String id : members) {
			users.add(userJson(server.table("users").get(id), group, roles.getIntValue(id)));
		}
		json.put("group_users", users);
		JSONArray subs = new JSONArray();
		Set<String> everyone = new LinkedHashSet<>(members);
		for (JSONObject sub : companyGroups(server, companyId)) {
			if (group.getString("group_id").equals(sub.getString("parent_id"))) {
				JSONObject subJson = groupJson(server, sub, companyId);
				subs.add(subJson);
				for (Object u : subJson.getJSONArray("all_ids")) {
					everyone.add(String.valueOf(u));
				}
			}
		}
		json.put("group_subs", subs);
		json.put("person_num", everyone.size());
		json.put("all_ids", new JSONArray(new ArrayList<Object>(everyone)));
		return json;
	}

	static JSONObject userJson(JSONObject user, JSONObject group, int role) {
		JSONObject json = new JSONObject();
		json.put("user_id", user.getString("id"));
		json.put("nickname", user.getString("nickname"));
		json.put("avatar", text(user, "avatar"));
		json.put("email", email(user));
		json.put("phone", phone(user));
		json.put("group_id", group.getString("group_id"));
		json.put("group_hint", group.getString("group_name"));
		json.put("name_hint", text(user, "title"));
		json.put("user_role", role);
		return json;
	}

	static String email(JSONObject user) {
		String email = text(user, "email");
		String account = text(user, "account");
		return email.isEmpty() && account.contains("@") ? account : email;
	}

	static String phone(JSONObject user) {
		String phone = text(user, "phoneno");
		String account = text(user, "account");
		return phone.isEmpty() && account.matches("\\+?[0-9]{5,}") ? account : phone;
	}

	static String text(JSONObject row, String key) {
		String value = row == null ? null : row.getString(key);
		return value == null ? "" : value;
	}

	static List<String> ids(String joined) {
		List<String> list = new ArrayList<>();
		for (String id : joined.split("[|,]")) {
			if (!id.trim().isEmpty()) {
				list.add(id.trim());
			}
		}
		return list;
	}
}
