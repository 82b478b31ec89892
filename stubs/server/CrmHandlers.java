/*
 * Part of the server stand-in (see GroupsServer): the crm calls.
 *
 * Tables (each row carries the company_id of the company it belongs to):
 * "crm_customers", by id: the fields of CustomerListContent.CustomerItemContent (lists as JSON
 *   arrays), creator_uid, created.
 * "crm_companies", by id: the fields of CrmCompanyDetailContent.
 * "crm_opportunities", by id: the fields of SalesOpportunityDetailContent.SalesOpportunityContent.
 * "crm_targets", by id: the fields of SaleTargetContent (sum_real and percent are worked out when
 *   read).
 * "crm_records", by id: the fields of WorkRecordListContent.WorkRecordItemContent.
 * "crm_settings", by company_id + ":" + type: {items: [{key, value}]}: customer statuses, sale steps.
 * "comments", by id: identify_id ("customer_<id>", "workrecord_<id>", "salechance_<id>",
 *   "salestarget_<id>"), user_id, nickname, content, created, msg_type, msg_data.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Registers handlers on a GroupsServer for the crm calls, plus comments, task owner and follower
 * pickers, and app binding; every handler first resolves the signed-in user from the call's uid
 * and token, then reads or changes rows of the server's tables. The customer, company,
 * opportunity, target and record lookups reject rows whose company_id differs from the user's
 * com_id. Replies carry shallow copies of rows with file ids resolved to file entries, and target
 * views add sum_real and percent, worked out from won opportunities when read. newRecord stores a
 * work record before its caller fills it in, so status and phase changes become records;
 * opportunity, target and record listings are sorted, then cut to PAGE_SIZE rows.
 */
class CrmHandlers {

	static final String NOT_FOUND = "ERROR_BE_DELETED";
	static final String NO_RIGHT = "ERROR_NO_AUTHORITY";
	static final int PAGE_SIZE = 20;

	/** The options a new company starts with, until its settings say otherwise. */
	static final String[][] DEFAULT_STATUSES = {{"初步接触", ""}, {"需求确认", ""}, {"已成交", ""}, {"已流失", ""}};
	static final String[][] DEFAULT_SALE_STEPS = {{"初步接洽", "10"}, {"需求确定", "30"}, {"方案报价", "60"},
			{"谈判审核", "80"}, {"赢单", "100"}};

	static void register(GroupsServer server) {
		registerCustomers(server);
		registerCompanies(server);
		registerOpportunities(server);
		registerTargets(server);
		registerRecords(server);
	}

	// ---- customers ----

	static void registerCustomers(GroupsServer server) {
		server.route("crm/customer/create", call -> {
			JSONObject user = signedIn(server, call);
			JSONArray customers = parseArray(call.require("customers"));
			for (Object o : customers) {
				if (str((JSONObject) o, "name").trim().isEmpty()) {
					throw new GroupsServer.ServerError("ERROR_PARAM", "客户名称不能为空");
				}
			}
			JSONArray saved = new JSONArray();
			for (Object o : customers) {
				JSONObject customer = copy((JSONObject) o);
				customer.remove("comments");
				String id = server.newId();
				customer.put("id", id);
				customer.put("company_id", companyOf(user));
				customer.put("creator_uid", user.getString("id"));
				customer.put("created", now());
				for (String list : new String[] {"phones", "emails", "owner_uids", "follower_uids", "file_ids"}) {
					array(customer, list);
				}
				customer.put("customer_com_id", companyIdFor(server, user, str(customer, "company_name"),
						str(customer, "customer_com_id")));
				server.table("crm_customers").put(id, customer);
				saved.add(customerView(server, customer));
			}
			return GroupsServer.ok("data", saved);
		});

		// Changes only the fields that the call sends; a status change is written down as a work record.
		server.route("crm/customer/update", call -> {
			JSONObject user = signedIn(server, call);
			JSONObject customer = customer(server, user, call.require("customer_id"));
			if (call.params.containsKey("name") && call.get("name").trim().isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "客户名称不能为空");
			}
			for (String field : new String[] {"name", "avatar_file_id", "company_name", "position", "remark", "birthday",
					"is_top_leaders_visible"}) {
				if (call.params.containsKey(field)) {
					customer.put(field, call.get(field));
				}
			}
			if (call.params.containsKey("avatar_file_id")) {
				customer.put("avatar", fileUrl(server, call.get("avatar_file_id")));
			}
			for (String field : new String[] {"emails", "phones", "owner_uids", "follower_uids", "file_ids", "ext_info"}) {
				if (call.params.containsKey(field)) {
					customer.put(field, parseArray(call.get(field)));
				}
			}
			if (call.params.containsKey("company_name") || call.params.containsKey("customer_com_id")) {
				customer.put("customer_com_id", companyIdFor(server, user, str(customer, "company_name"),
						call.get("customer_com_id")));
			}
			if (call.params.containsKey("status_str") && !call.get("status_str").equals(str(customer, "status_str"))) {
				customer.put("status_str", call.get("status_str"));
				customer.put("status_change_time", now());
				JSONObject record = newRecord(server, user, "2");
				record.put("customer_id", customer.getString("id"));
				record.put("customer_name", str(customer, "name"));
				record.put("customer_status_str", call.get("status_str"));
				record.put("content", call.get("status_remark"));
				customer.put("latest_wr_time", record.getString("created"));
			}
			JSONObject data = new JSONObject();
			data.put("id", customer.getString("id"));
			data.put("customer_com_id", str(customer, "customer_com_id"));
			return GroupsServer.ok("data", data);
		});

		server.route("crm/customer/unfollow", call -> {
			JSONObject user = signedIn(server, call);
			JSONObject customer = customer(server, user, call.require("customer_id"));
			array(customer, "owner_uids").remove(user.getString("id"));
			array(customer, "follower_uids").remove(user.getString("id"));
			return GroupsServer.ok();
		});

		// The table apps bound to a project (its editors) or a customer (who may see it): the sent set
		// replaces the bound one, kept as table_apps on the row.
		server.route("app/bind", call -> {
			JSONObject user = signedIn(server, call);
			JSONObject target;
			if ("project".equals(call.require("target_type"))) {
				target = ProjectHandlers.find(server, call.require("target_id"));
				if (!ProjectHandlers.canEdit(target, user.getString("id"))) {
					throw new GroupsServer.ServerError(NO_RIGHT, "没有权限");
				}
			} else {
				target = customer(server, user, call.require("target_id"));
				if (!maySee(user, target)) {
					throw new GroupsServer.ServerError(NO_RIGHT, "无权限查看此客户");
				}
			}
			JSONArray bound = new JSONArray();
			for (Object id : parseArray(call.get("app_ids"))) {
				JSONObject app = server.table("apps").get(String.valueOf(id));
				if (app == null || !companyOf(user).equals(app.getString("company_id"))) {
					throw new GroupsServer.ServerError(NOT_FOUND, "应用不存在");
				}
				JSONObject item = new JSONObject();
				for (String key : new String[] {"app_id", "name", "type", "icon_url", "group_name"}) {
					item.put(key, str(app, key));
				}
				bound.add(item);
			}
			target.put("table_apps", bound);
			JSONObject data = new JSONObject();
			data.put("app_list", bound);
			return GroupsServer.ok("data", data);
		});

		server.route("crm/customer/detail", call -> {
			JSONObject user = signedIn(server, call);
			JSONObject customer = customer(server, user, call.require("customer_id"));
			if (!maySee(user, customer)) {
				throw new GroupsServer.ServerError(NO_RIGHT, "无权限查看此客户");
			}
			String id = customer.getString("id");
			JSONObject view = customerView(server, customer);
			view.put("comments", comments(server, "customer_" + id));
			view.put("workrecord_count", String.valueOf(count(server, "crm_records", "customer_id", id)));
			view.put("sale_chance_count", String.valueOf(count(server, "crm_opportunities", "customer_id", id)));
			int tasks = 0;
			int done = 0;
			for (JSONObject task : server.rows("jobs")) {
				if (("customer_" + id).equals(task.getString("group_id")) || id.equals(task.getString("customer_id"))) {
					tasks++;
					if (TaskHandlers.COMPLETE.equals(task.getString("statu"))) {
						done++;
					}
				}
			}
			view.put("task_count", String.valueOf(tasks));
			view.put("complete_count", String.valueOf(done));
			array(view, "table_apps");
			return GroupsServer.ok("data", view);
		});

		// The owner / follower pickers of a task (CrmAddCustomerOwnerOrWatcherActivity modes 2, 3, 5).
		server.route("job/owners", call -> {
			signedIn(server, call);
			JSONObject job = job(server, call.require("job_id"));
			JSONArray owners = new JSONArray();
			for (Object uid : parseArray(call.get("user_ids"))) {
				owners.add(TaskHandlers.owner(server, String.valueOf(uid)));
			}
			if (owners.isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "负责人不能为空");
			}
			job.put("owners", owners);
			return GroupsServer.ok();
		});

		server.route("job/followers", call -> {
			signedIn(server, call);
			JSONObject job = job(server, call.require("job_id"));
			job.put("followers", parseArray(call.get("user_ids")));
			return GroupsServer.ok();
		});

		// A comment under a customer, work record, opportunity, sale target... (CommentPanel).
		server.route("comment/add", call -> {
			JSONObject user = signedIn(server, call);
			String content = call.get("content").trim();
			if (content.isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "评论不能为空");
			}
			JSONObject comment = new JSONObject();
			comment.put("id", server.newId());
			comment.put("identify_id", call.require("identify_id"));
			comment.put("user_id", user.getString("id"));
			comment.put("nickname", str(user, "nickname"));
			comment.put("avatar", str(user, "avatar"));
			comment.put("content", content);
			comment.put("msg_type", "text");
			comment.put("msg_data", "");
			comment.put("created", now());
			server.table("comments").put(comment.getString("id"), comment);
			return GroupsServer.ok("data", comment);
		});

		server.route("crm/customer/list", call -> {
			JSONObject user = signedIn(server, call);
			JSONArray list = new JSONArray();
			for (JSONObject customer : server.rows("crm_customers")) {
				if (companyOf(user).equals(customer.getString("company_id")) && maySee(user, customer)) {
					list.add(customerView(server, customer));
				}
			}
			return GroupsServer.ok("data", list);
		});

		// The customer form's custom fields: the company's "customer_template" setting (none until set).
		server.route("crm/customer/template", call -> {
			JSONObject user = signedIn(server, call);
			JSONObject settings = server.table("crm_settings").get(companyOf(user) + ":customer_template");
			return GroupsServer.ok("ext_info", settings == null ? new JSONArray() : settings.getJSONArray("items"));
		});

		server.route("crm/config", call -> {
			JSONObject user = signedIn(server, call);
			String type = call.require("type");
			String key = companyOf(user) + ":" + type;
			JSONObject settings = server.table("crm_settings").get(key);
			if (settings == null) {
				String[][] defaults;
				if (type.equals("customer_status")) {
					defaults = DEFAULT_STATUSES;
				} else if (type.equals("sale_step")) {
					defaults = DEFAULT_SALE_STEPS;
				} else {
					throw new GroupsServer.ServerError("ERROR_PARAM", "type " + type);
				}
				JSONArray items = new JSONArray();
				for (String[] option : defaults) {
					JSONObject item = new JSONObject();
					item.put("key", option[0]);
					item.put("value", option[1]);
					items.add(item);
				}
				settings = new JSONObject();
				settings.put("items", items);
				server.table("crm_settings").put(key, settings);
			}
			return GroupsServer.ok("data", settings.getJSONArray("items"));
		});
	}

	static JSONObject job(GroupsServer server, String id) throws GroupsServer.ServerError {
		JSONObject job = server.table("jobs").get(id);
		if (job == null) {
			throw new GroupsServer.ServerError(NOT_FOUND, "任务不存在");
		}
		return job;
	}

	/** The customer as the app reads it: its files resolved from file_ids. */
	static JSONObject customerView(GroupsServer server, JSONObject customer) {
		JSONObject view = copy(customer);
		view.put("files", files(server, customer.getJSONArray("file_ids")));
		return view;
	}

	/**
	 * A customer is seen by its owners, followers and creator and by the company's managers; one
	 * without owners, or not hidden from leaders ("off"), by everyone in the company.
	 */
	static boolean maySee(JSONObject user, JSONObject customer) {
		String uid = user.getString("id");
		JSONArray owners = customer.getJSONArray("owner_uids");
		JSONArray followers = customer.getJSONArray("follower_uids");
		return owners == null || owners.isEmpty() || owners.contains(uid) || (followers != null && followers.contains(uid))
				|| uid.equals(customer.getString("creator_uid")) || !"off".equals(str(customer, "is_top_leaders_visible"));
	}

	static JSONObject customer(GroupsServer server, JSONObject user, String id) throws GroupsServer.ServerError {
		JSONObject customer = server.table("crm_customers").get(id);
		if (customer == null || !companyOf(user).equals(customer.getString("company_id"))) {
			throw new GroupsServer.ServerError(NOT_FOUND, "客户不存在");
		}
		return customer;
	}

	// ---- CRM companies ----

	static void registerCompanies(GroupsServer server) {
		// The card of one of the user's own companies (not a CRM company).
		server.route("company/info", call -> {
			JSONObject user = signedIn(server, call);
			String companyId = call.require("company_id");
			JSONArray companies = user.getJSONArray("companies");
			JSONObject company = server.table("companies").get(companyId);
			if (company == null || companies == null || !companies.contains(companyId)) {
				throw new GroupsServer.ServerError(NOT_FOUND, "公司不存在");
			}
			return GroupsServer.ok("data", company);
		});

		server.route("crm/company/list", call -> {
			JSONObject user = signedIn(server, call);
			JSONArray list = new JSONArray();
			for (JSONObject company : server.rows("crm_companies")) {
				if (companyOf(user).equals(company.getString("company_id"))) {
					list.add(company);
				}
			}
			return GroupsServer.ok("data", list);
		});

		// Creates (no company_id) or updates a company; the title must be there and not be another's.
		server.route("crm/company/save", call -> {
			JSONObject user = signedIn(server, call);
			JSONObject sent = parseObject(call.require("company"));
			String title = str(sent, "title").trim();
			if (title.isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "公司名称不能为空");
			}
			String id = call.get("company_id");
			JSONObject same = companyByTitle(server, user, title);
			if (same != null && !same.getString("id").equals(id)) {
				throw new GroupsServer.ServerError("COMPANY_EXISTS", "公司已存在");
			}
			JSONObject company;
			if (id.isEmpty()) {
				id = server.newId();
				company = new JSONObject();
				company.put("id", id);
				company.put("company_id", companyOf(user));
				company.put("creator_uid", user.getString("id"));
				company.put("created", now());
				server.table("crm_companies").put(id, company);
			} else {
				company = crmCompany(server, user, id);
			}
			for (String field : new String[] {"alias", "logo_file_id", "category", "level", "country", "province", "city",
					"address", "website", "descr"}) {
				company.put(field, str(sent, field));
			}
			company.put("title", title);
			company.put("logo", str(sent, "logo_file_id").isEmpty() ? str(sent, "logo") : fileUrl(server, str(sent, "logo_file_id")));
			for (String list : new String[] {"phones", "emails", "file_ids"}) {
				company.put(list, sent.getJSONArray(list) == null ? new JSONArray() : sent.getJSONArray(list));
			}
			// customers that name the company by its title belong to it
			for (JSONObject customer : server.rows("crm_customers")) {
				if (companyOf(user).equals(customer.getString("company_id")) && str(customer, "customer_com_id").equals(id)) {
					customer.put("company_name", title);
				}
			}
			JSONObject reply = GroupsServer.ok();
			reply.putAll(companyView(server, company));
			return reply;
		});

		server.route("crm/company/detail", call -> {
			JSONObject user = signedIn(server, call);
			JSONObject reply = GroupsServer.ok();
			reply.putAll(companyView(server, crmCompany(server, user, call.require("company_id"))));
			return reply;
		});
	}

	static JSONObject companyView(GroupsServer server, JSONObject company) {
		JSONObject view = copy(company);
		view.put("files", files(server, company.getJSONArray("file_ids")));
		return view;
	}

	static JSONObject crmCompany(GroupsServer server, JSONObject user, String id) throws GroupsServer.ServerError {
		JSONObject company = server.table("crm_companies").get(id);
		if (company == null || !companyOf(user).equals(company.getString("company_id"))) {
			throw new GroupsServer.ServerError(NOT_FOUND, "公司不存在");
		}
		return company;
	}

	static JSONObject companyByTitle(GroupsServer server, JSONObject user, String title) {
		for (JSONObject company : server.rows("crm_companies")) {
			if (companyOf(user).equals(company.getString("company_id")) && title.equalsIgnoreCase(str(company, "title"))) {
				return company;
			}
		}
		return null;
	}

	/**
	 * The CRM company of a customer: the one given by id, else the one with this name, else a new one
	 * with this name; "" without a name.
	 */
	static String companyIdFor(GroupsServer server, JSONObject user, String name, String id) {
		if (id != null && !id.isEmpty() && server.table("crm_companies").containsKey(id)) {
			return id;
		}
		name = name == null ? "" : name.trim();
		if (name.isEmpty()) {
			return "";
		}
		JSONObject company = companyByTitle(server, user, name);
		if (company == null) {
			company = new JSONObject();
			company.put("id", server.newId());
			company.put("company_id", companyOf(user));
			company.put("title", name);
			company.put("creator_uid", user.getString("id"));
			company.put("created", now());
			company.put("phones", new JSONArray());
			company.put("emails", new JSONArray());
			company.put("file_ids", new JSONArray());
			server.table("crm_companies").put(company.getString("id"), company);
		}
		return company.getString("id");
	}

	// ---- sales opportunities ----

	static void registerOpportunities(GroupsServer server) {
		server.route("crm/opportunity/save", call -> {
			JSONObject user = signedIn(server, call);
			JSONObject chance;
			if (call.get("action").equals("create")) {
				chance = new JSONObject();
				chance.put("id", server.newId());
				chance.put("company_id", companyOf(user));
				chance.put("creator_uid", user.getString("id"));
				chance.put("creator_nickname", str(user, "nickname"));
				chance.put("created", now());
			} else {
				chance = opportunity(server, user, call.require("id"));
			}
			if (call.get("name").trim().isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "销售机会名称不能为空");
			}
			for (String field : new String[] {"is_miss", "name", "customer_id", "customer_com_id", "estimated_deal_date",
					"estimated_deal_sum", "real_deal_sum", "real_deal_date", "desc", "sale_source", "sale_phase_key",
					"sale_phase_value"}) {
				chance.put(field, call.get(field));
			}
			chance.put("file_ids", parseArray(call.get("file_ids")));
			linkCustomer(server, user, chance);
			boolean created = !server.table("crm_opportunities").containsKey(chance.getString("id"));
			server.table("crm_opportunities").put(chance.getString("id"), chance);
			if (created) {
				phaseRecord(server, user, chance);
			}
			return GroupsServer.ok("data", opportunityView(server, chance));
		});

		server.route("crm/opportunity/phase", call -> {
			JSONObject user = signedIn(server, call);
			JSONObject chance = opportunity(server, user, call.require("id"));
			for (String field : new String[] {"is_miss", "real_deal_sum", "real_deal_date", "sale_phase_key",
					"sale_phase_value"}) {
				chance.put(field, call.get(field));
			}
			phaseRecord(server, user, chance);
			return GroupsServer.ok("data", opportunityView(server, chance));
		});

		server.route("crm/opportunity/files", call -> {
			JSONObject user = signedIn(server, call);
			JSONObject chance = opportunity(server, user, call.require("id"));
			chance.put("file_ids", parseArray(call.get("file_ids")));
			return GroupsServer.ok("data", opportunityView(server, chance));
		});

		server.route("crm/opportunity/detail", call -> {
			JSONObject user = signedIn(server, call);
			JSONObject chance = opportunity(server, user, call.require("id"));
			if (!maySeeOpportunity(server, user, chance)) {
				throw new GroupsServer.ServerError(NO_RIGHT, "无权限查看此销售机会");
			}
			JSONObject view = opportunityView(server, chance);
			view.put("comments", comments(server, "salechance_" + chance.getString("id")));
			return GroupsServer.ok("data", view);
		});

		// type 1: of the customer target_id; 2: those counted in the sale target target_id; status
		// 进行中 / 已完成 / 已流失; filter: SalesFilterContent as JSON; keyword: in the name.
		server.route("crm/opportunity/list", call -> {
			JSONObject user = signedIn(server, call);
			String targetId = call.get("target_id");
			int type = call.getInt("type", 0);
			JSONObject target = type == 2 ? server.table("crm_targets").get(targetId) : null;
			JSONObject filter = call.get("filter").isEmpty() ? new JSONObject() : parseObject(call.get("filter"));
			String status = call.get("status");
			String keyword = call.get("keyword").toLowerCase();
			List<JSONObject> found = new ArrayList<>();
			int hidden = 0;
			for (JSONObject chance : server.rows("crm_opportunities")) {
				if (!companyOf(user).equals(chance.getString("company_id"))
						|| (type == 1 && !targetId.equals(chance.getString("customer_id")))
						|| (type == 2 && (target == null || !countsFor(target, chance)))
						|| (!status.isEmpty() && !status.equals(statusOf(chance)))
						|| !str(chance, "name").toLowerCase().contains(keyword)
						|| !matches(server, filter, chance)) {
					continue;
				}
				if (maySeeOpportunity(server, user, chance)) {
					found.add(chance);
				} else {
					hidden++;
				}
			}
			found.sort(sortOf(str(filter, "sort")));
			JSONObject reply = GroupsServer.ok("data", page(found, call.getInt("page", 1), server));
			reply.put("noauth_count", String.valueOf(hidden));
			return reply;
		});
	}

	static JSONArray page(List<JSONObject> rows, int page, GroupsServer server) {
		JSONArray out = new JSONArray();
		int from = Math.max(0, (page - 1) * PAGE_SIZE);
		for (int i = from; i < rows.size() && i < from + PAGE_SIZE; i++) {
			out.add(opportunityView(server, rows.get(i)));
		}
		return out;
	}

	static String statusOf(JSONObject chance) {
		if ("1".equals(str(chance, "is_miss"))) {
			return "已流失";
		}
		return "100".equals(str(chance, "sale_phase_value")) ? "已完成" : "进行中";
	}

	/** Seen by its creator, the customer's owners and followers, and whoever sees a customer without owners. */
	static boolean maySeeOpportunity(GroupsServer server, JSONObject user, JSONObject chance) {
		String uid = user.getString("id");
		if (uid.equals(chance.getString("creator_uid"))) {
			return true;
		}
		JSONObject customer = server.table("crm_customers").get(str(chance, "customer_id"));
		if (customer == null) {
			return false;
		}
		JSONArray owners = customer.getJSONArray("owner_uids");
		JSONArray followers = customer.getJSONArray("follower_uids");
		return owners == null || owners.isEmpty() || owners.contains(uid) || (followers != null && followers.contains(uid));
	}

	/** The opportunity's owners: its customer's owners, else its creator. */
	static JSONArray ownersOf(GroupsServer server, JSONObject chance) {
		JSONObject customer = server.table("crm_customers").get(str(chance, "customer_id"));
		JSONArray owners = customer == null ? null : customer.getJSONArray("owner_uids");
		if (owners == null || owners.isEmpty()) {
			owners = new JSONArray();
			owners.add(chance.getString("creator_uid"));
		}
		return owners;
	}

	static boolean matches(GroupsServer server, JSONObject filter, JSONObject chance) {
		JSONArray owners = filter.getJSONArray("owners");
		if (owners != null && !owners.isEmpty()) {
			boolean any = false;
			for (Object owner : ownersOf(server, chance)) {
				any |= owners.contains(owner);
			}
			if (!any) {
				return false;
			}
		}
		if (!str(filter, "saleStep").isEmpty() && !str(filter, "saleStep").equals(str(chance, "sale_phase_value"))) {
			return false;
		}
		if (!str(filter, "source").isEmpty() && !str(filter, "source").equals(str(chance, "sale_source"))) {
			return false;
		}
		if (!str(filter, "companyId").isEmpty() && !str(filter, "companyId").equals(str(chance, "customer_com_id"))) {
			return false;
		}
		if (!inRange(number(chance, "estimated_deal_sum"), str(filter, "estimateMoneyStart"), str(filter, "estimateMoneyEnd"))
				|| !inRange(number(chance, "real_deal_sum"), str(filter, "dealMoneyStart"), str(filter, "dealMoneyEnd"))) {
			return false;
		}
		if (!inDates(str(chance, "estimated_deal_date"), str(filter, "estimateTimeStart"), str(filter, "estimateTimeEnd"))
				|| !inDates(str(chance, "real_deal_date"), str(filter, "dealTimeStart"), str(filter, "dealTimeEnd"))
				|| !inDates(str(chance, "created"), str(filter, "createTimeStart"), str(filter, "createTimeEnd"))) {
			return false;
		}
		if (!str(filter, "country").isEmpty() || !str(filter, "province").isEmpty() || !str(filter, "city").isEmpty()) {
			JSONObject company = server.table("crm_companies").get(str(chance, "customer_com_id"));
			if (company == null) {
				return false;
			}
			for (String field : new String[] {"country", "province", "city"}) {
				if (!str(filter, field).isEmpty() && !str(filter, field).equals(str(company, field))) {
					return false;
				}
			}
		}
		return true;
	}

	static boolean inRange(BigDecimal value, String from, String to) {
		try {
			return (from.isEmpty() || value.compareTo(new BigDecimal(from)) >= 0)
					&& (to.isEmpty() || value.compareTo(new BigDecimal(to)) <= 0);
		} catch (NumberFormatException e) {
			return true;
		}
	}

	static boolean inDates(String date, String from, String to) {
		String day = date.length() >= 10 ? date.substring(0, 10) : date;
		return (from.isEmpty() || (!day.isEmpty() && day.compareTo(from.substring(0, Math.min(10, from.length()))) >= 0))
				&& (to.isEmpty() || (!day.isEmpty() && day.compareTo(to.substring(0, Math.min(10, to.length()))) <= 0));
	}

	static Comparator<JSONObject> sortOf(String sort) {
		Comparator<JSONObject> created = Comparator.comparing(c -> str(c, "created"));
		switch (sort) {
			case "预计成交时间从后到前":
				return Comparator.<JSONObject, String>comparing(c -> str(c, "estimated_deal_date")).reversed();
			case "预计成交时间从前到后":
				return Comparator.comparing(c -> str(c, "estimated_deal_date"));
			case "预计成交金额从大到小":
				return Comparator.<JSONObject, BigDecimal>comparing(c -> number(c, "estimated_deal_sum")).reversed();
			case "预计成交金额从小到大":
				return Comparator.comparing(c -> number(c, "estimated_deal_sum"));
			case "成交可能性从大到小":
				return Comparator.<JSONObject, BigDecimal>comparing(c -> number(c, "sale_phase_value")).reversed();
			case "成交可能性从小到大":
				return Comparator.comparing(c -> number(c, "sale_phase_value"));
			case "成交时间从后到前":
				return Comparator.<JSONObject, String>comparing(c -> str(c, "real_deal_date")).reversed();
			case "成交时间从前到后":
				return Comparator.comparing(c -> str(c, "real_deal_date"));
			case "成交金额从大到小":
				return Comparator.<JSONObject, BigDecimal>comparing(c -> number(c, "real_deal_sum")).reversed();
			case "成交金额从小到大":
				return Comparator.comparing(c -> number(c, "real_deal_sum"));
			case "最早创建的销售机会":
				return created;
			default:
				return created.reversed();
		}
	}

	static JSONObject opportunityView(GroupsServer server, JSONObject chance) {
		JSONObject view = copy(chance);
		view.put("files", files(server, chance.getJSONArray("file_ids")));
		return view;
	}

	static JSONObject opportunity(GroupsServer server, JSONObject user, String id) throws GroupsServer.ServerError {
		JSONObject chance = server.table("crm_opportunities").get(id);
		if (chance == null || !companyOf(user).equals(chance.getString("company_id"))) {
			throw new GroupsServer.ServerError(NOT_FOUND, "销售机会不存在");
		}
		return chance;
	}

	/** Takes the customer's name and company, when the opportunity has a customer. */
	static void linkCustomer(GroupsServer server, JSONObject user, JSONObject chance) throws GroupsServer.ServerError {
		String customerId = str(chance, "customer_id");
		if (!customerId.isEmpty()) {
			JSONObject customer = customer(server, user, customerId);
			chance.put("customer_name", str(customer, "name"));
			if (str(chance, "customer_com_id").isEmpty()) {
				chance.put("customer_com_id", str(customer, "customer_com_id"));
			}
		}
	}

	/** An opportunity's new phase is written down as a work record (type 5) of its customer. */
	static void phaseRecord(GroupsServer server, JSONObject user, JSONObject chance) {
		JSONObject record = newRecord(server, user, "5");
		record.put("customer_id", str(chance, "customer_id"));
		record.put("customer_name", str(chance, "customer_name"));
		JSONObject info = new JSONObject();
		info.put("sale_chance_id", chance.getString("id"));
		info.put("sale_chance_name", str(chance, "name"));
		info.put("sale_phase_key", "1".equals(str(chance, "is_miss")) ? "已流失" : str(chance, "sale_phase_key"));
		info.put("sale_phase_value", str(chance, "sale_phase_value"));
		record.put("sale_chance_info", info);
	}

	// ---- sale targets ----

	static void registerTargets(GroupsServer server) {
		server.route("crm/target/save", call -> {
			JSONObject user = signedIn(server, call);
			JSONObject sent = parseObject(call.require("target"));
			String id = call.get("target_id");
			JSONObject target;
			if (id.isEmpty()) {
				if (str(sent, "title").trim().isEmpty()) {
					throw new GroupsServer.ServerError("ERROR_PARAM", "目标名称不能为空");
				}
				target = new JSONObject();
				target.put("id", server.newId());
				target.put("company_id", companyOf(user));
				target.put("creator_uid", user.getString("id"));
				target.put("creator_nickname", str(user, "nickname"));
				target.put("created", now());
			} else {
				target = target(server, user, id);
				boolean creator = user.getString("id").equals(target.getString("creator_uid"));
				if (!creator && !sameExceptFollowers(target, sent, user.getString("id"))) {
					throw new GroupsServer.ServerError(NO_RIGHT, "只有创建人可以修改目标");
				}
			}
			for (String field : new String[] {"title", "sum_target", "date_start", "date_end"}) {
				if (sent.containsKey(field)) {
					target.put(field, str(sent, field));
				}
			}
			for (String list : new String[] {"owner_uids", "group_ids", "follower_uids"}) {
				target.put(list, sent.getJSONArray(list) == null ? new JSONArray() : sent.getJSONArray(list));
			}
			server.table("crm_targets").put(target.getString("id"), target);
			return GroupsServer.ok("data", targetView(server, target));
		});

		server.route("crm/target/delete", call -> {
			JSONObject user = signedIn(server, call);
			JSONObject target = target(server, user, call.require("target_id"));
			if (!user.getString("id").equals(target.getString("creator_uid"))) {
				throw new GroupsServer.ServerError(NO_RIGHT, "只有创建人可以删除目标");
			}
			server.table("crm_targets").remove(target.getString("id"));
			server.table("comments").values().removeIf(c -> ("salestarget_" + target.getString("id")).equals(c.getString("identify_id")));
			return GroupsServer.ok();
		});

		server.route("crm/target/detail", call -> {
			JSONObject user = signedIn(server, call);
			JSONObject target = target(server, user, call.require("target_id"));
			JSONObject view = targetView(server, target);
			view.put("comments", comments(server, "salestarget_" + target.getString("id")));
			return GroupsServer.ok("data", view);
		});

		// role owner / creator / follower: the targets where the user has it; keyword: in the title.
		server.route("crm/target/list", call -> {
			JSONObject user = signedIn(server, call);
			String uid = user.getString("id");
			String role = call.get("role");
			String keyword = call.get("keyword").toLowerCase();
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject target : server.rows("crm_targets")) {
				if (!companyOf(user).equals(target.getString("company_id"))
						|| !str(target, "title").toLowerCase().contains(keyword)) {
					continue;
				}
				boolean owner = array(target, "owner_uids").contains(uid);
				boolean creator = uid.equals(target.getString("creator_uid"));
				boolean follower = array(target, "follower_uids").contains(uid);
				if ((role.equals("owner") && owner) || (role.equals("creator") && creator)
						|| (role.equals("follower") && follower) || (role.isEmpty() && (owner || creator || follower))) {
					found.add(target);
				}
			}
			found.sort(Comparator.<JSONObject, String>comparing(t -> str(t, "created")).reversed());
			JSONArray out = new JSONArray();
			int from = Math.max(0, (call.getInt("page", 1) - 1) * PAGE_SIZE);
			for (int i = from; i < found.size() && i < from + PAGE_SIZE; i++) {
				out.add(targetView(server, found.get(i)));
			}
			return GroupsServer.ok("data", out);
		});
	}

	/** A follower who is not the creator may change only whether he follows. */
	static boolean sameExceptFollowers(JSONObject target, JSONObject sent, String uid) {
		for (String field : new String[] {"title", "sum_target", "date_start", "date_end"}) {
			if (sent.containsKey(field) && !str(sent, field).equals(str(target, field))) {
				return false;
			}
		}
		JSONArray before = new JSONArray(new ArrayList<>(array(target, "follower_uids")));
		JSONArray after = sent.getJSONArray("follower_uids") == null ? new JSONArray() : sent.getJSONArray("follower_uids");
		before.remove(uid);
		JSONArray afterOthers = new JSONArray(new ArrayList<>(after));
		afterOthers.remove(uid);
		return before.equals(afterOthers);
	}

	/** The target with sum_real (the won opportunities that count for it) and percent of sum_target. */
	static JSONObject targetView(GroupsServer server, JSONObject target) {
		JSONObject view = copy(target);
		BigDecimal real = BigDecimal.ZERO;
		for (JSONObject chance : server.rows("crm_opportunities")) {
			if (target.getString("company_id").equals(chance.getString("company_id")) && countsFor(target, chance)) {
				real = real.add(number(chance, "real_deal_sum"));
			}
		}
		view.put("sum_real", real.stripTrailingZeros().toPlainString());
		BigDecimal goal = number(target, "sum_target");
		view.put("percent", goal.signum() == 0 ? "0"
				: String.valueOf(real.multiply(BigDecimal.valueOf(100)).divide(goal, 0, java.math.RoundingMode.DOWN)));
		return view;
	}

	/** A won opportunity of one of the target's owners (or of anyone when it names none), dealt within its dates. */
	static boolean countsFor(JSONObject target, JSONObject chance) {
		if (!"已完成".equals(statusOf(chance))) {
			return false;
		}
		JSONArray owners = target.getJSONArray("owner_uids");
		if (owners != null && !owners.isEmpty() && !owners.contains(chance.getString("creator_uid"))) {
			return false;
		}
		return inDates(str(chance, "real_deal_date"), str(target, "date_start"), str(target, "date_end"));
	}

	static JSONObject target(GroupsServer server, JSONObject user, String id) throws GroupsServer.ServerError {
		JSONObject target = server.table("crm_targets").get(id);
		if (target == null || !companyOf(user).equals(target.getString("company_id"))) {
			throw new GroupsServer.ServerError(NOT_FOUND, "目标不存在");
		}
		return target;
	}

	// ---- work records ----

	static void registerRecords(GroupsServer server) {
		server.route("crm/record/create", call -> {
			JSONObject user = signedIn(server, call);
			if (call.get("content").trim().isEmpty() && parseArray(call.get("file_ids")).isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "内容不能为空");
			}
			String customerId = call.get("customer_id");
			JSONObject customer = customerId.isEmpty() ? null : customer(server, user, customerId);
			JSONObject record = newRecord(server, user, customer == null ? "1" : "2");
			record.put("group_id", call.get("groups"));
			record.put("customer_id", customerId);
			record.put("content", call.get("content"));
			record.put("file_ids", parseArray(call.get("file_ids")));
			record.put("loc_name", call.get("loc_name"));
			JSONArray location = new JSONArray();
			if (!call.get("lng").isEmpty() && !call.get("lat").isEmpty()) {
				location.add(call.get("lng"));
				location.add(call.get("lat"));
			}
			record.put("location", location);
			if (customer != null) {
				record.put("customer_name", str(customer, "name"));
				customer.put("latest_wr_time", record.getString("created"));
			}
			return GroupsServer.ok("data", recordView(server, record));
		});

		server.route("crm/record/detail", call -> {
			JSONObject user = signedIn(server, call);
			JSONObject record = record(server, user, call.require("record_id"));
			JSONObject view = recordView(server, record);
			view.put("comments", comments(server, "workrecord_" + record.getString("id")));
			return GroupsServer.ok("data", view);
		});

		server.route("crm/record/like", call -> {
			JSONObject user = signedIn(server, call);
			JSONObject record = record(server, user, call.require("record_id"));
			JSONArray likes = array(record, "evaluations");
			likes.remove(user.getString("id"));
			if (call.getInt("flag", 0) == 1) {
				likes.add(user.getString("id"));
			}
			return GroupsServer.ok();
		});

		server.route("crm/record/delete", call -> {
			JSONObject user = signedIn(server, call);
			JSONObject record = record(server, user, call.require("record_id"));
			if (!user.getString("id").equals(record.getString("user_id"))) {
				throw new GroupsServer.ServerError(NO_RIGHT, "只能删除自己的工作记录");
			}
			server.table("crm_records").remove(record.getString("id"));
			return GroupsServer.ok();
		});

		// type customer / user / group (id) or all; newest first, after last_id ("" the first page).
		server.route("crm/record/list", call -> {
			JSONObject user = signedIn(server, call);
			String type = call.require("type");
			String id = call.get("id");
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject record : server.rows("crm_records")) {
				if (!companyOf(user).equals(record.getString("company_id"))
						|| (type.equals("customer") && !id.equals(record.getString("customer_id")))
						|| (type.equals("user") && !id.equals(record.getString("user_id")))
						|| (type.equals("group") && !id.equals(record.getString("group_id")))) {
					continue;
				}
				found.add(record);
			}
			found.sort(Comparator.<JSONObject, Long>comparing(r -> Long.parseLong(r.getString("id"))).reversed());
			String lastId = call.get("last_id");
			JSONArray out = new JSONArray();
			for (JSONObject record : found) {
				if (!lastId.isEmpty() && Long.parseLong(record.getString("id")) >= Long.parseLong(lastId)) {
					continue;
				}
				if (out.size() == PAGE_SIZE) {
					break;
				}
				out.add(recordView(server, record));
			}
			return GroupsServer.ok("data", out);
		});
	}

	static JSONObject newRecord(GroupsServer server, JSONObject user, String type) {
		JSONObject record = new JSONObject();
		record.put("id", server.newId());
		record.put("company_id", companyOf(user));
		record.put("type", type);
		record.put("user_id", user.getString("id"));
		record.put("nickname", str(user, "nickname"));
		record.put("created", now());
		record.put("content", "");
		record.put("group_id", "");
		record.put("customer_id", "");
		record.put("location", new JSONArray());
		record.put("evaluations", new JSONArray());
		record.put("file_ids", new JSONArray());
		server.table("crm_records").put(record.getString("id"), record);
		return record;
	}

	static JSONObject recordView(GroupsServer server, JSONObject record) {
		JSONObject view = copy(record);
		view.put("files", files(server, record.getJSONArray("file_ids")));
		return view;
	}

	static JSONObject record(GroupsServer server, JSONObject user, String id) throws GroupsServer.ServerError {
		JSONObject record = server.table("crm_records").get(id);
		if (record == null || !companyOf(user).equals(record.getString("company_id"))) {
			throw new GroupsServer.ServerError(NOT_FOUND, "工作记录不存在");
		}
		return record;
	}

	// ---- shared ----

	static JSONObject signedIn(GroupsServer server, GroupsServer.Call call) throws GroupsServer.ServerError {
		return AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
	}

	/** The company the user works in now. */
	static String companyOf(JSONObject user) {
		return str(user, "com_id");
	}

	/** The comments about identifyId, oldest first. */
	static JSONArray comments(GroupsServer server, String identifyId) {
		JSONArray out = new JSONArray();
		for (JSONObject comment : server.rows("comments")) {
			if (identifyId.equals(comment.getString("identify_id"))) {
				out.add(comment);
			}
		}
		return out;
	}

	/** The files that ids name (rows of "files", see FileHandlers), as FileItemContent, in that order. */
	static JSONArray files(GroupsServer server, JSONArray ids) {
		JSONArray out = new JSONArray();
		if (ids != null) {
			for (Object id : ids) {
				JSONObject file = server.table("files").get(String.valueOf(id));
				if (file != null) {
					JSONObject item = new JSONObject();
					item.put("file_id", file.getString("id"));
					item.put("file_url", str(file, "file_url"));
					item.put("file_name", str(file, "file_name"));
					String type = str(file, "type");
					item.put("type", type.equals("pic") ? "1" : type.equals("voice") ? "2" : "0");
					for (String field : new String[] {"width", "height", "size", "length", "created"}) {
						item.put(field, str(file, field));
					}
					out.add(item);
				}
			}
		}
		return out;
	}

	static String fileUrl(GroupsServer server, String fileId) {
		JSONObject file = server.table("files").get(fileId);
		return file == null ? "" : str(file, "file_url");
	}

	static int count(GroupsServer server, String table, String field, String value) {
		int n = 0;
		for (JSONObject row : server.rows(table)) {
			if (value.equals(row.getString(field))) {
				n++;
			}
		}
		return n;
	}

	static JSONArray array(JSONObject row, String field) {
		JSONArray list = row.getJSONArray(field);
		if (list == null) {
			list = new JSONArray();
			row.put(field, list);
		}
		return list;
	}

	static String str(JSONObject row, String field) {
		String value = row.getString(field);
		return value == null ? "" : value;
	}

	static BigDecimal number(JSONObject row, String field) {
		try {
			return str(row, field).isEmpty() ? BigDecimal.ZERO : new BigDecimal(str(row, field).trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	static JSONObject copy(JSONObject row) {
		return new JSONObject(new LinkedHashMap<>(row));
	}

	static JSONArray parseArray(String json) throws GroupsServer.ServerError {
		if (json == null || json.isEmpty() || json.equals("null")) {
			return new JSONArray();
		}
		try {
			return JSON.parseArray(json);
		} catch (JSONException | ClassCastException e) {
			throw new GroupsServer.ServerError("ERROR_PARAM", "not a JSON array: " + json);
		}
	}

	static JSONObject parseObject(String json) throws GroupsServer.ServerError {
		try {
			JSONObject object = JSON.parseObject(json);
			if (object == null) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "no object");
			}
			return object;
		} catch (JSONException | ClassCastException e) {
			throw new GroupsServer.ServerError("ERROR_PARAM", "not a JSON object: " + json);
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
