/*
 * Part of the server stand-in (see GroupsServer): the approval calls.
 *
 * Tables:
 * "flows", by flow_id: the fields of ApplicationContent.ApplicationWrapper (aprs_info, desc, item,
 *   items, custom_items, follower_uids as JSON), company_id; a template's application (flow_tid) is
 *   titled with the template's name and starts with the template's approvers and copy-to when it names none.
 * "flow_settings", by company_id + ":" + flow_type: {approvers: [user ids]}, the approvers a new
 *   application of that type starts with.
 * "flow_templates", by id: a custom application template: name, remark, fields, approvers, cc_uids,
 *   company_id.
 * "comments" (shared with the crm calls): the comments of an application have identify_id
 *   "flow_<id>".
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class ApprovalHandlers {

	static final int PAGE_SIZE = 20;

	static void register(GroupsServer server) {
		// submit a new application: it goes to its approvers, the first one decides first
		server.route("flow/create", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			JSONArray approvers = parse(call.get("approvers"));
			JSONObject template = server.table("flow_templates").get(call.get("flow_tid"));
			if (approvers.isEmpty() && template != null) {
				approvers = template.getJSONArray("approvers");
			}
			if (approvers.isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "请选择审批人");
			}
			String id = call.get("flow_id");
			JSONObject flow = id.isEmpty() ? null : server.table("flows").get(id);
			if (flow != null && !flow.getString("flow_uid").equals(user.getString("id"))) {
				throw new GroupsServer.ServerError(CrmHandlers.NO_RIGHT, "无权限");
			}
			if (flow == null) {
				id = server.newId();
				flow = new JSONObject();
				flow.put("flow_id", id);
				flow.put("flow_no", "SP" + id);
				flow.put("company_id", CrmHandlers.companyOf(user));
				flow.put("flow_uid", user.getString("id"));
				flow.put("flow_nickname", CrmHandlers.str(user, "nickname"));
				flow.put("follower_uids", new JSONArray());
			}
			flow.put("flow_type", call.get("flow_type"));
			flow.put("flow_title", template == null ? call.get("title") : template.getString("name"));
			flow.put("flow_tid", call.get("flow_tid"));
			flow.put("flow_tname", call.get("flow_tname"));
			flow.put("custom_items", parse(call.get("custom_items")));
			flow.put("flow_stime", CrmHandlers.now());
			flow.put("flow_status", "0");
			JSONArray chain = new JSONArray();
			for (int i = 0; i < approvers.size(); i++) {
				JSONObject apr = new JSONObject();
				apr.put("apr_id", server.newId());
				apr.put("user_id", approvers.getString(i));
				apr.put("status", "0");
				apr.put("level", String.valueOf(i + 1));
				chain.add(apr);
			}
			flow.put("aprs_info", chain);
			flow.put("cur_apr_uid", approvers.getString(0));
			JSONArray cc = parse(call.get("cc_uids"));
			if (cc.isEmpty() && template != null) {
				cc = template.getJSONArray("cc_uids");
			}
			if (!cc.isEmpty()) {
				flow.put("follower_uids", cc);
			}
			JSONObject desc = new JSONObject();
			desc.put("content", call.get("desc"));
			desc.put("attachments", parse(call.get("attachments")));
			flow.put("desc", desc);
			flow.put("reason", call.get("reason"));
			flow.put("item", call.get("item").isEmpty() ? new JSONObject() : JSON.parseObject(call.get("item")));
			JSONArray items = parse(call.get("items"));
			flow.put("items", items);
			double amount = 0;
			for (Object o : items) {
				try {
					amount += Double.parseDouble(CrmHandlers.str((JSONObject) o, "sum"));
				} catch (NumberFormatException e) {
					// a row without a sum adds nothing
				}
			}
			flow.put("amount", items.isEmpty() ? "" : String.format("%.2f", amount));
			server.table("flows").put(id, flow);
			// the approver whose turn it is gets a notice (module "flow")
			HomeHandlers.addFeed(server, approvers.getString(0), "flow", CrmHandlers.str(user, "nickname") + "的申请",
					call.get("desc"), "flow_" + id, CrmHandlers.str(user, "nickname"));
			return GroupsServer.ok("data", view(server, flow));
		});

		// filter 1: mine; 2: those I approve (or approved); 3: those I follow
		server.route("flow/list", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			String me = user.getString("id");
			String filter = call.get("filter");
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject flow : server.rows("flows")) {
				if (!CrmHandlers.companyOf(user).equals(flow.getString("company_id"))) {
					continue;
				}
				boolean in;
				if (filter.equals("1")) {
					in = me.equals(flow.getString("flow_uid"));
				} else if (filter.equals("2")) {
					in = !"5".equals(flow.getString("flow_status")) && isApprover(flow, me);
				} else {
					in = flow.getJSONArray("follower_uids").contains(me);
				}
				if (in) {
					found.add(flow);
				}
			}
			found.sort((a, b) -> Long.compare(Long.parseLong(b.getString("flow_id")), Long.parseLong(a.getString("flow_id"))));
			int page = Math.max(1, call.getInt("page", 1));
			JSONArray data = new JSONArray();
			for (int i = (page - 1) * PAGE_SIZE; i < found.size() && i < page * PAGE_SIZE; i++) {
				data.add(head(found.get(i)));
			}
			return GroupsServer.ok("data", data);
		});

		server.route("flow/get", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			return GroupsServer.ok("data", view(server, visible(server, user, call.require("flow_id"))));
		});

		// action 1 approve, 2 reject, 3 transfer to to_uid, 5 recall (the applicant)
		server.route("flow/approve", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			String me = user.getString("id");
			JSONObject flow = visible(server, user, call.require("flow_id"));
			String action = call.require("action");
			String status = flow.getString("flow_status");
			if (!"0".equals(status)) {
				throw new GroupsServer.ServerError("ERROR_FLOW_FINISHED", "申请已结束");
			}
			if (action.equals("5")) {
				if (!me.equals(flow.getString("flow_uid"))) {
					throw new GroupsServer.ServerError(CrmHandlers.NO_RIGHT, "无权限");
				}
				flow.put("flow_status", "5");
				return GroupsServer.ok();
			}
			JSONArray chain = flow.getJSONArray("aprs_info");
			int index = -1;
			for (int i = 0; i < chain.size(); i++) {
				if (chain.getJSONObject(i).getString("apr_id").equals(call.get("apr_id"))) {
					index = i;
				}
			}
			if (index < 0 || !me.equals(chain.getJSONObject(index).getString("user_id"))
					|| !me.equals(flow.getString("cur_apr_uid")) || !"0".equals(chain.getJSONObject(index).getString("status"))) {
				throw new GroupsServer.ServerError(CrmHandlers.NO_RIGHT, "不是当前审批人");
			}
			JSONObject apr = chain.getJSONObject(index);
			apr.put("status", action);
			apr.put("desc", call.get("remark"));
			apr.put("dtime", CrmHandlers.now());
			if (action.equals("1")) {
				if (index == chain.size() - 1) {
					flow.put("flow_status", "1");
				} else {
					flow.put("cur_apr_uid", chain.getJSONObject(index + 1).getString("user_id"));
				}
			} else if (action.equals("2")) {
				flow.put("flow_status", "2");
			} else if (action.equals("3")) {
				String to = call.require("to_uid");
				if (server.table("users").get(to) == null) {
					throw new GroupsServer.ServerError("ERROR_PARAM", "to_uid");
				}
				apr.put("to_user_id", to);
				JSONObject next = new JSONObject();
				next.put("apr_id", server.newId());
				next.put("user_id", to);
				next.put("status", "0");
				next.put("level", apr.getString("level"));
				next.put("from_user_id", me);
				chain.add(index + 1, next);
				flow.put("cur_apr_uid", to);
			} else {
				throw new GroupsServer.ServerError("ERROR_PARAM", "action");
			}
			return GroupsServer.ok();
		});

		server.route("flow/delete", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			JSONObject flow = visible(server, user, call.require("flow_id"));
			if (!user.getString("id").equals(flow.getString("flow_uid"))) {
				throw new GroupsServer.ServerError(CrmHandlers.NO_RIGHT, "无权限");
			}
			server.table("flows").remove(flow.getString("flow_id"));
			return GroupsServer.ok();
		});

		// the app sends only the flow and its new followers
		server.route("flow/followers", call -> {
			JSONObject flow = server.table("flows").get(call.require("flow_id"));
			if (flow == null) {
				throw new GroupsServer.ServerError(CrmHandlers.NOT_FOUND, "申请已被删除");
			}
			flow.put("follower_uids", parse(call.get("follower_uids")));
			return GroupsServer.ok();
		});

		// a PDF of the application, kept as a blob to download
		server.route("flow/pdf", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			JSONObject flow = visible(server, user, call.require("flow_id"));
			String key = "flow_" + flow.getString("flow_id") + ".pdf";
			server.putBlob(key, pdf(flow.getString("flow_no") + " " + flow.getJSONObject("desc").getString("content")));
			JSONObject data = new JSONObject();
			data.put("file_url", "/blob/" + key);
			return GroupsServer.ok("data", data);
		});

		// a custom application template: its fields, approvers and copy-to
		server.route("flow/template/create", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			if (call.get("name").trim().isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "请输入名称");
			}
			JSONObject template = new JSONObject();
			String id = server.newId();
			template.put("id", id);
			template.put("company_id", CrmHandlers.companyOf(user));
			template.put("name", call.get("name"));
			template.put("remark", call.get("remark"));
			template.put("fields", parse(call.get("fields")));
			template.put("approvers", parse(call.get("approvers")));
			template.put("cc_uids", parse(call.get("cc_uids")));
			server.table("flow_templates").put(id, template);
			return GroupsServer.ok("data", template);
		});

		// the approvers each type of application (a template's application: its template's) starts with
		server.route("flow/setting/get", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			JSONObject setting = server.table("flow_settings").get(CrmHandlers.companyOf(user) + ":" + call.require("flow_type"));
			if (server.table("flow_templates").containsKey(call.get("flow_tid"))) {
				setting = server.table("flow_templates").get(call.get("flow_tid"));
			}
			JSONObject data = new JSONObject();
			data.put("flow_type", call.get("flow_type"));
			data.put("approvers", setting == null ? new JSONArray() : setting.getJSONArray("approvers"));
			return GroupsServer.ok("data", data);
		});

		server.route("flow/setting/save", call -> {
			JSONObject user = CrmHandlers.signedIn(server, call);
			JSONObject setting = new JSONObject();
			setting.put("approvers", parse(call.get("approvers")));
			server.table("flow_settings").put(CrmHandlers.companyOf(user) + ":" + call.require("flow_type"), setting);
			return GroupsServer.ok();
		});

		// the user's own tasks (created or owned) whose text holds keyword, 20 a page, newest first:
		// a form's related task is searched among them (UserScopedRequestTask)
		server.route("job/search/mine", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String uid = user.getString("id");
			String keyword = call.require("keyword").trim().toLowerCase();
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject job : server.rows("jobs")) {
				boolean mine = uid.equals(job.getString("user_id")) || TaskHandlers.isOwner(job, uid);
				if (mine && CrmHandlers.str(job, "content").toLowerCase().contains(keyword)) {
					found.add(job);
				}
			}
			java.util.Collections.reverse(found);
			int page = Math.max(1, call.getInt("page", 1));
			JSONArray items = new JSONArray();
			for (int i = (page - 1) * PAGE_SIZE; i < found.size() && i < page * PAGE_SIZE; i++) {
				items.add(found.get(i));
			}
			JSONObject data = new JSONObject();
			data.put("items", items);
			return GroupsServer.ok("data", data);
		});
	}

	static boolean isApprover(JSONObject flow, String uid) {
		for (Object o : flow.getJSONArray("aprs_info")) {
			if (uid.equals(((JSONObject) o).getString("user_id"))) {
				return true;
			}
		}
		return false;
	}

	/** The company's templates as the app configuration lists them: id, name and their fields as one block. */
	static JSONArray templateItems(GroupsServer server, String companyId) {
		JSONArray items = new JSONArray();
		for (JSONObject template : server.rows("flow_templates")) {
			if (companyId.equals(template.getString("company_id"))) {
				JSONObject block = new JSONObject();
				block.put("excel_key", "block_1");
				block.put("excel_user_type", "1");
				block.put("excel_content_list", template.getJSONArray("fields"));
				JSONArray blocks = new JSONArray();
				blocks.add(block);
				JSONObject form = new JSONObject();
				form.put("user_list", blocks);
				JSONObject item = new JSONObject();
				item.put("app_id", template.getString("id"));
				item.put("name", template.getString("name"));
				item.put("type", "8");
				item.put("excel_app", form);
				items.add(item);
			}
		}
		return items;
	}

	/** The application, when the user's company holds it. */
	static JSONObject visible(GroupsServer server, JSONObject user, String id) throws GroupsServer.ServerError {
		JSONObject flow = server.table("flows").get(id);
		if (flow == null || !CrmHandlers.companyOf(user).equals(flow.getString("company_id"))) {
			throw new GroupsServer.ServerError(CrmHandlers.NOT_FOUND, "申请已被删除");
		}
		return flow;
	}

	static JSONObject head(JSONObject flow) {
		JSONObject row = new JSONObject();
		for (String field : new String[]{"flow_id", "flow_type", "flow_title", "flow_status", "flow_uid", "flow_nickname",
				"flow_stime", "flow_tid", "flow_tname", "flow_no", "cur_apr_uid"}) {
			row.put(field, CrmHandlers.str(flow, field));
		}
		return row;
	}

	static JSONObject view(GroupsServer server, JSONObject flow) {
		JSONObject out = flow.clone();
		out.put("comments", CrmHandlers.comments(server, "flow_" + flow.getString("flow_id")));
		return out;
	}

	static JSONArray parse(String json) {
		if (json == null || json.isEmpty() || json.equals("null")) {
			return new JSONArray();
		}
		return JSON.parseArray(json);
	}

	/** A one-page PDF with one line of text. */
	static byte[] pdf(String text) {
		String safe = text.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
		String stream = "BT /F1 12 Tf 50 750 Td (" + safe + ") Tj ET";
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
