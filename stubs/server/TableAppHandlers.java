/*
 * Part of the server stand-in (see GroupsServer): the table app and custom document flow calls.
 *
 * Tables:
 * "apps" (shared with the home calls): a table app has app_id, company_id, name and excel_app, its
 *   template: {iFlowType, user_list: [blocks]}; a block {excel_key, excel_name, excel_user_type
 *   ("1" the creator), title, actions: [codes], excel_content_list: [fields]}; a field {key, name,
 *   is_option ("1": may stay empty), value: {type, value, value_name, values, files, table}}.
 *   data_manager_uids may change or delete every record. The users a record names (its followers and
 *   the users of its blocks, the creator's included) get a notice of the app (module: its show_id)
 *   when someone else creates or updates it; an update by a user who is no data manager marks that
 *   user's notices about the record read.
 * "excel_records", by id: app_id, company_id, user_id, nickname, created, title, iFlowType,
 *   curr_pos (the key of the block whose step is current, "" when done), status (the last action),
 *   follower_uids, user_list (the blocks with their values), steps (each action taken: pos, action,
 *   remark, user_id, created), sign_uids / read_uids (who must confirm and who confirmed reading).
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

class TableAppHandlers {

	static final int PAGE_SIZE = 20;

	static void register(GroupsServer server) {
		// a new record: the creator's blocks must hold every required field
		server.route("excel/create", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			JSONObject app = app(server, user, call.require("app_id"));
			JSONArray blocks = CrmHandlers.parseArray(call.get("blocks"));
			JSONObject template = app.getJSONObject("excel_app");
			JSONObject record = new JSONObject();
			String id = server.newId();
			record.put("id", id);
			record.put("app_id", app.getString("app_id"));
			record.put("company_id", CrmHandlers.companyOf(user));
			record.put("user_id", user.getString("id"));
			record.put("nickname", CrmHandlers.str(user, "nickname"));
			record.put("created", CrmHandlers.now());
			record.put("title", CrmHandlers.str(app, "name"));
			record.put("iFlowType", template == null ? "" : CrmHandlers.str(template, "iFlowType"));
			record.put("status", "0");
			for (Object o : blocks) {
				JSONObject block = (JSONObject) o;
				if ("1".equals(block.getString("excel_user_type"))) {
					block.put("excel_user_id", user.getString("id"));
					checkRequired(block);
				}
			}
			record.put("user_list", blocks);
			record.put("curr_pos", nextPos(blocks, -1));
			record.put("follower_uids", CrmHandlers.parseArray(call.get("follower_uids")));
			record.put("steps", new JSONArray());
			record.put("sign_uids", new JSONArray());
			record.put("read_uids", new JSONArray());
			server.table("excel_records").put(id, record);
			notifyNamed(server, app, record, user);
			return GroupsServer.ok("data", view(record, user));
		});

		server.route("excel/detail", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			return GroupsServer.ok("data", view(record(server, user, call.require("id")), user));
		});

		// changed blocks: a block's (new) user and its changed fields
		server.route("excel/update", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			JSONObject record = record(server, user, call.require("id"));
			String currPos = call.get("curr_pos");
			if (!currPos.isEmpty() && !currPos.equals(record.getString("curr_pos"))) {
				throw new GroupsServer.ServerError("ERROR_FLOW_CHANGED", "流程已变化，请刷新");
			}
			if (!mayChange(server, record, user)) {
				throw new GroupsServer.ServerError(CrmHandlers.NO_RIGHT, "无权限");
			}
			JSONArray blocks = record.getJSONArray("user_list");
			for (Object o : CrmHandlers.parseArray(call.get("blocks"))) {
				JSONObject change = (JSONObject) o;
				JSONObject block = block(blocks, change.getString("excel_key"));
				if (block == null) {
					throw new GroupsServer.ServerError("ERROR_PARAM", "no block " + change.getString("excel_key"));
				}
				if (change.getString("excel_user_id") != null) {
					block.put("excel_user_id", change.getString("excel_user_id"));
				}
				JSONArray uids = change.getJSONArray("excel_user_ids");
				if (uids != null && !uids.isEmpty()) {
					block.put("excel_user_ids", uids);
				}
				JSONArray values = change.getJSONArray("excel_content_list");
				for (int i = 0; values != null && i < values.size(); i++) {
					JSONObject value = values.getJSONObject(i);
					JSONObject item = item(block, value.getString("key"));
					if (item == null) {
						throw new GroupsServer.ServerError("ERROR_PARAM", "no field " + value.getString("key"));
					}
					item.put("value", value.getJSONObject("value"));
				}
				if ("1".equals(block.getString("excel_user_type"))) {
					checkRequired(block);
				}
			}
			if (call.params.containsKey("follower_uids")) {
				record.put("follower_uids", CrmHandlers.parseArray(call.get("follower_uids")));
			}
			JSONObject app = server.table("apps").get(record.getString("app_id"));
			// a user who is no data manager has dealt with their notices about the record (as the app marks them)
			for (JSONObject feed : HomeHandlers.userFeeds(server, user, CrmHandlers.str(app, "show_id"))) {
				if (!isManager(app, user) && record.getString("id").equals(feed.getJSONObject("params").getString("identify_id"))) {
					feed.put("is_read", "1");
				}
			}
			notifyNamed(server, app, record, user);
			return GroupsServer.ok("data", view(record, user));
		});

		// an app's first-use setup is applied: the app's config_init is no longer flagged "0"
		server.route("excel/app/sync", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			JSONObject app = app(server, user, call.require("app_id"));
			JSONObject init = app.getJSONObject("config_init");
			if (init == null || !call.require("name").equals(CrmHandlers.str(init, "name"))) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "配置已变化");
			}
			init.put("be_changed", "1");
			return GroupsServer.ok();
		});

		// a data manager sets who fills each block of the app's template
		server.route("excel/app/approvers", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			JSONObject app = app(server, user, call.require("app_id"));
			if (!isManager(app, user)) {
				throw new GroupsServer.ServerError(CrmHandlers.NO_RIGHT, "无权限");
			}
			JSONObject template = app.getJSONObject("excel_app");
			JSONArray blocks = template == null ? null : template.getJSONArray("user_list");
			for (Object o : CrmHandlers.parseArray(call.get("blocks"))) {
				JSONObject change = (JSONObject) o;
				JSONObject block = block(blocks, change.getString("excel_key"));
				if (block == null) {
					throw new GroupsServer.ServerError("ERROR_PARAM", "no block " + change.getString("excel_key"));
				}
				block.put("excel_user_id", CrmHandlers.str(change, "excel_user_id"));
			}
			return GroupsServer.ok();
		});

		server.route("excel/delete", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			JSONObject record = record(server, user, call.require("id"));
			JSONObject app = server.table("apps").get(record.getString("app_id"));
			if (!record.getString("user_id").equals(user.getString("id")) && !isManager(app, user)) {
				throw new GroupsServer.ServerError(CrmHandlers.NO_RIGHT, "无权限");
			}
			server.table("excel_records").remove(record.getString("id"));
			return GroupsServer.ok();
		});

		// a page of an app's records: one field's value, a filter, a sort
		server.route("excel/list", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			JSONObject app = app(server, user, call.require("app_id"));
			String field = call.get("filter_field");
			String fieldValue = call.get("filter_value");
			JSONArray conditions = new JSONArray();
			if (!call.get("filter").isEmpty()) {
				JSONArray list = CrmHandlers.parseObject(call.get("filter")).getJSONArray("list");
				if (list != null) {
					conditions = list;
				}
			}
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject record : records(server, app)) {
				if (!field.isEmpty() && !matches(record, field, fieldValue, true)) {
					continue;
				}
				boolean all = true;
				for (int i = 0; i < conditions.size() && all; i++) {
					JSONObject condition = conditions.getJSONObject(i);
					all = matches(record, condition.getString("key"), CrmHandlers.str(condition, "value"), false);
				}
				if (all) {
					found.add(record);
				}
			}
			String sort = call.get("sort");
			if (!sort.isEmpty()) {
				boolean desc = "true".equals(call.get("desc"));
				String key = sort.contains(".") ? sort.substring(sort.indexOf('.') + 1) : sort;
				found.sort((a, b) -> {
					int c = compare(shown(a, key), shown(b, key));
					return desc ? -c : c;
				});
			}
			return page(found, call.get("page"), user);
		});

		server.route("excel/search", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			JSONObject app = app(server, user, call.require("app_id"));
			String keyword = call.get("keyword");
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject record : records(server, app)) {
				for (Object o : record.getJSONArray("user_list")) {
					JSONArray items = ((JSONObject) o).getJSONArray("excel_content_list");
					boolean hit = false;
					for (int i = 0; items != null && i < items.size() && !hit; i++) {
						hit = shownValue(items.getJSONObject(i)).contains(keyword);
					}
					if (hit) {
						found.add(record);
						break;
					}
				}
			}
			return page(found, call.get("page"), user);
		});

		// one action at the current step of a custom flow
		server.route("excel/action", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			JSONObject record = record(server, user, call.require("id"));
			String pos = CrmHandlers.str(record, "curr_pos");
			if (pos.isEmpty() || !pos.equals(call.get("curr_pos"))) {
				throw new GroupsServer.ServerError("ERROR_FLOW_CHANGED", "流程已变化，请刷新");
			}
			JSONArray blocks = record.getJSONArray("user_list");
			JSONObject current = block(blocks, pos);
			if (!isBlockUser(current, user.getString("id"))) {
				throw new GroupsServer.ServerError(CrmHandlers.NO_RIGHT, "无权限");
			}
			String action = call.require("action");
			JSONArray actions = current.getJSONArray("actions");
			if (actions != null && !actions.isEmpty() && !actions.contains(action)) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "此步骤不能进行该操作");
			}
			JSONArray members = CrmHandlers.parseArray(call.get("member_result"));
			JSONArray groups = CrmHandlers.parseArray(call.get("groups_result"));
			int index = blocks.indexOf(current);
			String next = nextPos(blocks, index);
			if (action.equals("2")) {
				next = blocks.getJSONObject(0).getString("excel_key");
			} else if (action.equals("10")) {
				next = "";
			} else if (action.equals("8") || action.equals("9")) {
				if (members.isEmpty()) {
					throw new GroupsServer.ServerError("ERROR_PARAM", "请选择处理人");
				}
				JSONObject target = block(blocks, next);
				if (target != null) {
					target.put("excel_user_id", members.getString(0));
					target.put("excel_user_ids", members);
				}
			} else if (action.equals("12")) {
				if (members.isEmpty() && groups.isEmpty()) {
					throw new GroupsServer.ServerError("ERROR_PARAM", "接收人和接收部门不能同时为空");
				}
				JSONArray signers = record.getJSONArray("sign_uids");
				for (Object uid : members) {
					if (!signers.contains(uid)) {
						signers.add(uid);
					}
				}
				for (Object groupId : groups) {
					JSONObject group = server.table("groups").get(String.valueOf(groupId));
					JSONObject groupMembers = group == null ? null : group.getJSONObject("members");
					for (String uid : groupMembers == null ? new java.util.HashSet<String>() : groupMembers.keySet()) {
						if (!signers.contains(uid)) {
							signers.add(uid);
						}
					}
				}
			}
			current.put("status", action);
			record.put("status", action);
			record.put("curr_pos", next);
			JSONObject step = new JSONObject();
			step.put("pos", pos);
			step.put("action", action);
			step.put("remark", call.get("remark"));
			step.put("user_id", user.getString("id"));
			step.put("created", CrmHandlers.now());
			record.getJSONArray("steps").add(step);
			return GroupsServer.ok("data", view(record, user));
		});

		// the receipt of an incoming document
		server.route("excel/confirm", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			JSONObject record = record(server, user, call.require("id"));
			if (!record.getJSONArray("sign_uids").contains(user.getString("id"))) {
				throw new GroupsServer.ServerError(CrmHandlers.NO_RIGHT, "无需签收");
			}
			if (!record.getJSONArray("read_uids").contains(user.getString("id"))) {
				record.getJSONArray("read_uids").add(user.getString("id"));
			}
			return GroupsServer.ok("data", view(record, user));
		});

		// a page of a custom flow app's records: "1" started by the user, "2" waiting on the user,
		// "3" sent to the user to confirm, else every record the user takes part in
		server.route("excel/flows", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			JSONObject app = app(server, user, call.require("app_id"));
			String uid = user.getString("id");
			String type = call.get("type");
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject record : records(server, app)) {
				JSONObject current = block(record.getJSONArray("user_list"), CrmHandlers.str(record, "curr_pos"));
				boolean mine = uid.equals(record.getString("user_id"));
				boolean waiting = current != null && isBlockUser(current, uid);
				boolean signer = record.getJSONArray("sign_uids").contains(uid);
				boolean involved = mine || waiting || signer;
				for (Object o : record.getJSONArray("user_list")) {
					involved |= isBlockUser((JSONObject) o, uid);
				}
				if (type.equals("1") ? mine : type.equals("2") ? waiting : type.equals("3") ? signer : involved) {
					found.add(record);
				}
			}
			int size = call.get("size").isEmpty() ? PAGE_SIZE : Integer.parseInt(call.get("size"));
			int page = call.get("page").isEmpty() ? 1 : Integer.parseInt(call.get("page"));
			JSONArray data = new JSONArray();
			for (int i = (page - 1) * size; i < found.size() && i < page * size; i++) {
				data.add(view(found.get(i), user));
			}
			return GroupsServer.ok("data", data);
		});
	}

	// ---- helpers ----

	static JSONObject app(GroupsServer server, JSONObject user, String appId) throws GroupsServer.ServerError {
		JSONObject app = server.table("apps").get(appId);
		if (app == null || !CrmHandlers.companyOf(user).equals(app.getString("company_id"))) {
			throw new GroupsServer.ServerError(CrmHandlers.NOT_FOUND, "应用不存在");
		}
		return app;
	}

	static JSONObject record(GroupsServer server, JSONObject user, String id) throws GroupsServer.ServerError {
		JSONObject record = server.table("excel_records").get(id);
		if (record == null || !CrmHandlers.companyOf(user).equals(record.getString("company_id"))) {
			throw new GroupsServer.ServerError(CrmHandlers.NOT_FOUND, "数据已被删除");
		}
		return record;
	}

	/** The app's records, newest first. */
	static List<JSONObject> records(GroupsServer server, JSONObject app) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject record : server.rows("excel_records")) {
			if (app.getString("app_id").equals(record.getString("app_id"))) {
				found.add(0, record);
			}
		}
		return found;
	}

	static JSONObject page(List<JSONObject> found, String pageText, JSONObject user) {
		int page = pageText.isEmpty() ? 1 : Integer.parseInt(pageText);
		JSONArray data = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < found.size() && i < page * PAGE_SIZE; i++) {
			data.add(view(found.get(i), user));
		}
		JSONObject reply = GroupsServer.ok("data", data);
		reply.put("total_count", String.valueOf(found.size()));
		return reply;
	}

	/** The record as this user sees it: whether they must still confirm reading it. */
	static JSONObject view(JSONObject record, JSONObject user) {
		JSONObject view = JSON.parseObject(record.toJSONString());
		boolean signer = record.getJSONArray("sign_uids").contains(user.getString("id"));
		boolean read = record.getJSONArray("read_uids").contains(user.getString("id"));
		view.put("need2sign", signer && !read ? "true" : "false");
		view.put("read_confirm", read);
		view.remove("sign_uids");
		view.remove("read_uids");
		view.remove("company_id");
		return view;
	}

	static JSONObject block(JSONArray blocks, String key) {
		for (int i = 0; blocks != null && i < blocks.size(); i++) {
			if (blocks.getJSONObject(i).getString("excel_key").equals(key)) {
				return blocks.getJSONObject(i);
			}
		}
		return null;
	}

	static JSONObject item(JSONObject block, String key) {
		JSONArray items = block.getJSONArray("excel_content_list");
		for (int i = 0; items != null && i < items.size(); i++) {
			if (key.equals(items.getJSONObject(i).getString("key"))) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	/** The key of the first block after index that has a step to take, or "" when none. */
	static String nextPos(JSONArray blocks, int index) {
		for (int i = index + 1; i < blocks.size(); i++) {
			JSONArray actions = blocks.getJSONObject(i).getJSONArray("actions");
			if (actions != null && !actions.isEmpty()) {
				return blocks.getJSONObject(i).getString("excel_key");
			}
		}
		return "";
	}

	static boolean isBlockUser(JSONObject block, String uid) {
		JSONArray uids = block.getJSONArray("excel_user_ids");
		return uid.equals(block.getString("excel_user_id")) || (uids != null && uids.contains(uid));
	}

	static boolean isManager(JSONObject app, JSONObject user) {
		JSONArray managers = app == null ? null : app.getJSONArray("data_manager_uids");
		return managers != null && managers.contains(user.getString("id"));
	}

	static boolean mayChange(GroupsServer server, JSONObject record, JSONObject user) {
		if (record.getString("user_id").equals(user.getString("id"))
				|| isManager(server.table("apps").get(record.getString("app_id")), user)) {
			return true;
		}
		for (Object o : record.getJSONArray("user_list")) {
			if (isBlockUser((JSONObject) o, user.getString("id"))) {
				return true;
			}
		}
		return false;
	}

	/** A notice of the app (module: its show_id) about the record, to each user it names but the one who acted. */
	static void notifyNamed(GroupsServer server, JSONObject app, JSONObject record, JSONObject user) {
		java.util.LinkedHashSet<String> named = new java.util.LinkedHashSet<>();
		for (Object uid : record.getJSONArray("follower_uids")) {
			named.add(String.valueOf(uid));
		}
		for (Object o : record.getJSONArray("user_list")) {
			JSONObject block = (JSONObject) o;
			named.add(CrmHandlers.str(block, "excel_user_id"));
			JSONArray uids = block.getJSONArray("excel_user_ids");
			for (int i = 0; uids != null && i < uids.size(); i++) {
				named.add(uids.getString(i));
			}
		}
		named.remove("");
		named.remove(user.getString("id"));
		for (String uid : named) {
			HomeHandlers.addFeed(server, uid, CrmHandlers.str(app, "show_id"), CrmHandlers.str(app, "name"),
					CrmHandlers.str(user, "nickname") + "更新了" + CrmHandlers.str(app, "name"), record.getString("id"),
					CrmHandlers.str(user, "nickname"));
		}
	}

	/** Refuses a block whose required fields (is_option not "1") are empty. */
	static void checkRequired(JSONObject block) throws GroupsServer.ServerError {
		JSONArray items = block.getJSONArray("excel_content_list");
		for (int i = 0; items != null && i < items.size(); i++) {
			JSONObject item = items.getJSONObject(i);
			JSONObject value = item.getJSONObject("value");
			String type = value == null ? "" : CrmHandlers.str(value, "type");
			if ("1".equals(item.getString("is_option")) || type.equals("17")) {
				continue;
			}
			JSONArray table = value == null ? null : value.getJSONArray("table");
			if (shownValue(item).isEmpty() && (table == null || table.isEmpty())) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "请填写" + CrmHandlers.str(item, "name"));
			}
		}
	}

	/** A field's value as text: its value, or its values joined, or its files' names. */
	static String shownValue(JSONObject item) {
		JSONObject value = item.getJSONObject("value");
		if (value == null) {
			return "";
		}
		StringBuilder text = new StringBuilder(CrmHandlers.str(value, "value"));
		for (String list : new String[] {"values", "value_names"}) {
			JSONArray values = value.getJSONArray(list);
			for (int i = 0; values != null && i < values.size(); i++) {
				text.append(text.length() > 0 ? "," : "").append(values.getString(i));
			}
		}
		JSONArray files = value.getJSONArray("files");
		for (int i = 0; files != null && i < files.size(); i++) {
			text.append(text.length() > 0 ? "," : "").append(CrmHandlers.str(files.getJSONObject(i), "name"));
		}
		return text.toString();
	}

	static String shown(JSONObject record, String key) {
		for (Object o : record.getJSONArray("user_list")) {
			JSONObject block = (JSONObject) o;
			if (key.equals(block.getString("excel_key"))) {
				return CrmHandlers.str(block, "excel_user_id");
			}
			JSONObject item = item(block, key);
			if (item != null) {
				return shownValue(item);
			}
		}
		return "";
	}

	/** Whether the record's field holds value: exactly (one of its values), or as part of its text. */
	static boolean matches(JSONObject record, String key, String value, boolean exact) {
		for (Object o : record.getJSONArray("user_list")) {
			JSONObject item = item((JSONObject) o, key);
			if (item == null) {
				continue;
			}
			JSONObject v = item.getJSONObject("value");
			if (exact) {
				JSONArray values = v == null ? null : v.getJSONArray("values");
				return v != null && (value.equals(CrmHandlers.str(v, "value")) || (values != null && values.contains(value)));
			}
			return shownValue(item).contains(value);
		}
		return false;
	}

	/** Numbers by value, other text as text. */
	static int compare(String a, String b) {
		try {
			return new java.math.BigDecimal(a).compareTo(new java.math.BigDecimal(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}
}
