/*
 * Part of the server stand-in (see GroupsServer): the home calls.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

class HomeHandlers {
	static void register(GroupsServer server) {
		registerFeedsAndAds(server);
		registerFilterSearch(server);
		registerHome(server);
		registerSearch(server);
	}

	/** Search (SearchActivity): the tasks the user may see whose text holds the keyword, newest first, 20 a page. */
	static void registerSearch(GroupsServer server) {
		// The chat messages for the user (to the user, or in a group the user is in) newer than mid "since".
		server.route("notify/global", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String uid = user.getString("id");
			long since = call.get("since").isEmpty() ? 0 : Long.parseLong(call.get("since"));
			JSONArray data = new JSONArray();
			for (JSONObject message : server.rows("chat_messages")) {
				if (message.getLongValue("mid") <= since || uid.equals(message.getString("from"))) {
					continue;
				}
				String rid = message.getString("rid");
				boolean forUser = (rid == null || rid.isEmpty()) ? uid.equals(message.getString("target"))
						: ChatHandlers.members(server, rid).contains(uid);
				if (forUser) {
					data.add(message);
				}
			}
			data.sort(java.util.Comparator.comparingLong(m -> ((JSONObject) m).getLongValue("mid")));
			return GroupsServer.ok("data", data);
		});

		// An invitation to the user's company: a phone number or a mail address, once per company.
		server.route("company/invite", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String invitee = call.require("invitee").trim();
			if (!invitee.matches("\\+?[0-9]{5,15}") && !invitee.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "手机号或邮箱格式不正确");
			}
			String companyId = currentCompany(user);
			String key = companyId + ":" + invitee.toLowerCase();
			if (server.table("invitations").containsKey(key)) {
				throw new GroupsServer.ServerError("INVITED", "已邀请");
			}
			JSONObject invitation = new JSONObject();
			invitation.put("company_id", companyId);
			invitation.put("invitee", invitee);
			invitation.put("name", call.get("name"));
			invitation.put("message", call.get("message"));
			invitation.put("user_id", user.getString("id"));
			invitation.put("created", now());
			server.table("invitations").put(key, invitation);
			return GroupsServer.ok();
		});

		// The work plans the user made or takes part in (owner, member, follower), top ones only,
		// newest first; each carries its sub-plans (the older app grid's "工作计划").
		server.route("plan/list", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String uid = user.getString("id");
			JSONArray data = new JSONArray();
			for (JSONObject plan : server.rows("plans")) {
				boolean involved = uid.equals(plan.getString("user_id")) || ProjectHandlers.has(plan, "owner_uids", uid)
						|| ProjectHandlers.has(plan, "member_uids", uid) || ProjectHandlers.has(plan, "follower_uids", uid);
				if (involved && "".equals(plan.getString("parent_id"))) {
					data.add(0, ProjectHandlers.planView(server, plan));
				}
			}
			return GroupsServer.ok("data", data);
		});

		server.route("job/search", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String keyword = call.require("keyword").trim().toLowerCase();
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject job : server.rows("jobs")) {
				String text = (job.getString("content") + " " + job.getString("title")).toLowerCase();
				if (text.contains(keyword) && TaskHandlers.canSee(job, user.getString("id"), "")) {
					found.add(job);
				}
			}
			java.util.Collections.reverse(found);
			int page = Math.max(1, call.getInt("page", 1));
			JSONArray data = new JSONArray();
			for (int i = (page - 1) * FEED_PAGE; i < found.size() && i < page * FEED_PAGE; i++) {
				data.add(found.get(i));
			}
			return GroupsServer.ok("data", data);
		});
	}

	/*
	 * Feeds and advertisements (ConditionalFetchTask, AdvertisementTask).
	 * "feeds", by feed id: feed_id, user_id, module, is_read ("0"/"1"), name, app_id,
	 *   params {identify_id}: one notice for one user.
	 * "advertisements", by id: id, title, content, link, received_by (user ids it was shown to).
	 */
	static void registerFeedsAndAds(GroupsServer server) {
		// Marks read: feed_id "all" every feed of the module ("" = every module), another feed_id that
		// feed, an empty feed_id the feeds about identify_id.
		server.route("feed/read", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String feedId = call.get("feed_id");
			String identifyId = call.get("identify_id");
			for (JSONObject feed : userFeeds(server, user, call.get("module"))) {
				JSONObject params = feed.getJSONObject("params");
				if (feedId.equals("all") || feedId.equals(feed.getString("feed_id"))
						|| (feedId.isEmpty() && !identifyId.isEmpty() && params != null
								&& identifyId.equals(params.getString("identify_id")))) {
					feed.put("is_read", "1");
				}
			}
			return GroupsServer.ok();
		});

		// Clears the module's feeds ("" = every module).
		server.route("feed/clear", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			for (JSONObject feed : userFeeds(server, user, call.get("module"))) {
				server.table("feeds").remove(feed.getString("feed_id"));
			}
			return GroupsServer.ok();
		});

		// The newest advertisement this user has not seen yet, marked as seen.
		server.route("home/advertisement", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONObject data = new JSONObject();
			data.put("is_received", "true");
			List<JSONObject> ads = server.rows("advertisements");
			for (int i = ads.size() - 1; i >= 0; i--) {
				JSONArray receivedBy = ads.get(i).getJSONArray("received_by");
				if (receivedBy == null) {
					receivedBy = new JSONArray();
					ads.get(i).put("received_by", receivedBy);
				}
				if (!receivedBy.contains(user.getString("id"))) {
					receivedBy.add(user.getString("id"));
					JSONObject ad = new JSONObject(new java.util.LinkedHashMap<>(ads.get(i)));
					ad.remove("received_by");
					data.put("is_received", "false");
					data.put("ad_info", ad);
					break;
				}
			}
			return GroupsServer.ok("data", data);
		});
	}

	/*
	 * Task search with filters (FilterSearchTask, JoinListsRequestTask): tasks ("jobs") whose content
	 * holds keyword, of status type ("" = any), created by, owned or followed by one of user_ids and
	 * from one of group_ids ("|"-separated; "" = no filter), in project_id / customer_id when given.
	 */
	static void registerFilterSearch(GroupsServer server) {
		server.route("job/filterSearch", call -> {
			String keyword = call.get("keyword").toLowerCase();
			List<String> userIds = split(call.get("user_ids"));
			List<String> groupIds = split(call.get("group_ids"));
			JSONArray found = new JSONArray();
			int complete = 0;
			for (JSONObject job : server.rows("jobs")) {
				if (!String.valueOf(job.getString("content")).toLowerCase().contains(keyword)
						|| !matches(call.get("type"), job.getString("statu"))
						|| !matches(call.get("project_id"), job.getString("project_id"))
						|| !matches(call.get("customer_id"), job.getString("customer_id"))
						|| (!groupIds.isEmpty() && !groupIds.contains(job.getString("from_group_id")))
						|| (!userIds.isEmpty() && !involves(job, userIds))) {
					continue;
				}
				found.add(job);
				if (TaskHandlers.COMPLETE.equals(job.getString("statu"))) {
					complete++;
				}
			}
			JSONObject reply = GroupsServer.ok("data", found);
			reply.put("total_count", String.valueOf(found.size()));
			reply.put("complete_count", String.valueOf(complete));
			return reply;
		});
	}

	static boolean matches(String wanted, String value) {
		return wanted.isEmpty() || wanted.equals(value);
	}

	static List<String> split(String joined) {
		List<String> list = new ArrayList<>();
		for (String item : joined.split("\\|")) {
			if (!item.isEmpty()) {
				list.add(item);
			}
		}
		return list;
	}

	/** Whether one of userIds created, owns or follows job. */
	static boolean involves(JSONObject job, List<String> userIds) {
		if (userIds.contains(job.getString("user_id"))) {
			return true;
		}
		JSONArray owners = job.getJSONArray("owners");
		for (int i = 0; owners != null && i < owners.size(); i++) {
			if (userIds.contains(owners.getJSONObject(i).getString("user_id"))) {
				return true;
			}
		}
		JSONArray followers = job.getJSONArray("followers");
		for (int i = 0; followers != null && i < followers.size(); i++) {
			if (userIds.contains(followers.getString(i))) {
				return true;
			}
		}
		return false;
	}

	static List<JSONObject> userFeeds(GroupsServer server, JSONObject user, String module) {
		List<JSONObject> feeds = new ArrayList<>();
		for (JSONObject feed : server.rows("feeds")) {
			if (user.getString("id").equals(feed.getString("user_id"))
					&& (module.isEmpty() || module.equals(feed.getString("module")))) {
				feeds.add(feed);
			}
		}
		return feeds;
	}

	/*
	 * Today, apps, feeds, announcements, referral and settings.
	 * "user_configs", by user id + ":" + key: user_id, key, value (JSON text saved by saveAppConfig).
	 * "apps", by app id: app_id, company_id, name, type, group_name, icon_url, module... (a company's own apps).
	 * "announcements", by id: id, company_id, user_id, title, content, files (JSON text), target_ids, created.
	 * "tuiguang_trans", by id: id, user_id, trans_type, alipay_passport, pay_fee, is_done, created.
	 * "works", by id: user_id, start, end (ms): the user's work periods (current work).
	 * "recommend_pics", by date: date, android (picture address).
	 * Companies that came through a user's link carry referrer_id (that user's id), is_paid ("1"
	 * once paying) and referral_fee (the fee returned to the referrer).
	 */
	/**
	 * Built-in modules every company has: name and group (the app's catalogue of modules), each
	 * under the name that SmartCoverFragment.openByName opens it by.
	 */
	static final String[][] MODULES = {
			{"任务", "工作"}, {"项目", "工作"}, {"工作计划", "工作"}, {"工作板", "工作"}, {"日报", "工作"},
			{"日历", "工作"}, {"文件", "工作"}, {"公告", "工作"}, {"邮箱", "工作"}, {"历史记录", "工作"},
			{"考勤", "行政"}, {"申请", "行政"}, {"执行力", "行政"},
			{"客户", "销售"}, {"销售机会", "销售"}, {"工作记录", "销售"}, {"销售目标", "销售"}};
	/** Built-in quick actions under "+" (those SmartCoverActivity.handleQuickAction handles), in their first order. */
	static final String[] SHORTCUTS = {"签到", "新任务", "发消息", "新工作记录", "新客户", "新销售机会", "新公告", "新申请", "打考勤",
			"新邮件", "更多应用"};
	static final int FEED_PAGE = 20;

	static void registerHome(GroupsServer server) {
		server.route("app/config", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONArray apps = new JSONArray();
			for (String[] module : MODULES) {
				JSONObject app = new JSONObject();
				app.put("name", module[0]);
				app.put("type", "0");
				app.put("group_name", module[1]);
				apps.add(app);
			}
			String company = currentCompany(user);
			for (JSONObject app : server.rows("apps")) {
				if (company.equals(app.getString("company_id"))) {
					apps.add(app);
				}
			}
			JSONArray shortcuts = new JSONArray();
			for (String name : SHORTCUTS) {
				JSONObject item = new JSONObject();
				item.put("name", name);
				item.put("type", "0");
				shortcuts.add(item);
			}
			JSONObject data = new JSONObject();
			data.put("app_list", apps);
			data.put("shortcut_list", shortcuts);
			data.put("flow_templates", ApprovalHandlers.templateItems(server, currentCompany(user)));
			JSONObject common = server.table("user_configs").get(user.getString("id") + ":commonApp_config");
			if (common != null) {
				data.put("common_app_list", com.alibaba.fastjson.JSON.parseObject(common.getString("value")).getJSONArray("data"));
			}
			return GroupsServer.ok("data", data);
		});

		server.route("app/config/save", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String key = call.require("key");
			String value = call.require("value");
			try {
				com.alibaba.fastjson.JSON.parse(value);
			} catch (RuntimeException e) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "value is not JSON");
			}
			JSONObject row = new JSONObject();
			row.put("user_id", user.getString("id"));
			row.put("key", key);
			row.put("value", value);
			server.table("user_configs").put(user.getString("id") + ":" + key, row);
			return GroupsServer.ok();
		});

		// Newest first, 20 a page.
		server.route("feed/list", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			List<JSONObject> feeds = userFeeds(server, user, call.get("module"));
			java.util.Collections.reverse(feeds);
			int page = Math.max(1, call.getInt("page", 1));
			JSONArray data = new JSONArray();
			for (int i = (page - 1) * FEED_PAGE; i < feeds.size() && i < page * FEED_PAGE; i++) {
				data.add(feeds.get(i));
			}
			return GroupsServer.ok("data", data);
		});

		// Stores the announcement and sends a notice ("an") to each target (empty: everyone in the company).
		server.route("announcement/create", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String title = call.require("title");
			String companyId = currentCompany(user);
			JSONArray targets = parseArray(call.get("target_ids"));
			if (targets.isEmpty()) {
				for (JSONObject member : server.rows("users")) {
					if (companyIds(member).contains(companyId)) {
						targets.add(member.getString("id"));
					}
				}
			}
			JSONObject announcement = new JSONObject();
			announcement.put("id", server.newId());
			announcement.put("company_id", companyId);
			announcement.put("user_id", user.getString("id"));
			announcement.put("title", title);
			announcement.put("content", call.get("content"));
			announcement.put("files", parseArray(call.get("files")));
			announcement.put("target_ids", targets);
			announcement.put("created", now());
			server.table("announcements").put(announcement.getString("id"), announcement);
			for (Object target : targets) {
				addFeed(server, String.valueOf(target), "an", title, call.get("content"),
						announcement.getString("id"), user.getString("nickname"));
			}
			return GroupsServer.ok("data", announcement);
		});

		// The announcements of the user's company that were sent to the user or written by the user, newest first.
		server.route("announcement/list", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONArray data = new JSONArray();
			List<JSONObject> rows = server.rows("announcements");
			for (int i = rows.size() - 1; i >= 0; i--) {
				JSONObject row = rows.get(i);
				if (user.getString("id").equals(row.getString("user_id"))
						|| row.getJSONArray("target_ids").contains(user.getString("id"))) {
					data.add(row);
				}
			}
			return GroupsServer.ok("data", data);
		});

		server.route("tuiguang/link", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			return GroupsServer.ok("data", referralLink(user));
		});

		server.route("tuiguang/info", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			return GroupsServer.ok("data", referralFigures(server, user.getString("id")));
		});

		// A payout of the whole pending fee: refused when nothing is pending or the Alipay account is missing.
		server.route("tuiguang/apply", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String type = call.require("type");
			if (!type.equals("coupon") && !type.equals("alipay")) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "unknown payout type");
			}
			if (type.equals("alipay") && call.get("account").trim().isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "account is missing");
			}
			long pending = Long.parseLong(referralFigures(server, user.getString("id")).getString("pay_fee"));
			if (pending <= 0) {
				throw new GroupsServer.ServerError("NO_FEE", "没有待返还的费用");
			}
			JSONObject trans = new JSONObject();
			trans.put("id", server.newId());
			trans.put("user_id", user.getString("id"));
			trans.put("trans_type", type);
			trans.put("alipay_passport", type.equals("alipay") ? call.get("account").trim() : "");
			trans.put("pay_fee", String.valueOf(pending));
			trans.put("is_done", "0");
			trans.put("created", now());
			server.table("tuiguang_trans").put(trans.getString("id"), trans);
			return GroupsServer.ok();
		});

		// Only a manager of the company may change its message setting.
		server.route("company/disableTrans", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String value = call.require("disable_trans");
			JSONObject company = server.table("companies").get(call.require("company_id"));
			if (company == null || !companyIds(user).contains(company.getString("id"))) {
				throw new GroupsServer.ServerError("NO_COMPANY", "公司不存在");
			}
			JSONArray managers = company.getJSONArray("managers");
			if (managers != null && !managers.isEmpty() && !managers.contains(user.getString("id"))) {
				throw new GroupsServer.ServerError("NO_RIGHT", "没有权限");
			}
			JSONObject ext = company.getJSONObject("ext_config");
			if (ext == null) {
				ext = new JSONObject();
				company.put("ext_config", ext);
			}
			ext.put("disable_trans", value.equals("1") ? "1" : "0");
			return GroupsServer.ok();
		});

		// Hours worked today and this week, and the works started this month, from the user's work periods.
		server.route("home/workingCount", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			java.time.ZoneId zone = java.time.ZoneId.systemDefault();
			java.time.LocalDate today = java.time.LocalDate.now(zone);
			java.time.LocalDate weekStart = today.minusDays(today.getDayOfWeek().getValue() - 1);
			long dayMs = 0;
			long weekMs = 0;
			int monthCount = 0;
			long nowMs = System.currentTimeMillis();
			for (JSONObject work : server.rows("works")) {
				if (!user.getString("id").equals(work.getString("user_id"))) {
					continue;
				}
				long start = work.getLongValue("start");
				long end = work.getLongValue("end") > 0 ? work.getLongValue("end") : nowMs;
				java.time.LocalDate day = java.time.Instant.ofEpochMilli(start).atZone(zone).toLocalDate();
				if (day.equals(today)) {
					dayMs += end - start;
				}
				if (!day.isBefore(weekStart) && !day.isAfter(today)) {
					weekMs += end - start;
				}
				if (day.getYear() == today.getYear() && day.getMonth() == today.getMonth()) {
					monthCount++;
				}
			}
			JSONObject data = new JSONObject();
			data.put("today", hours(dayMs));
			data.put("thisWeek", hours(weekMs));
			data.put("thisMonth", String.valueOf(monthCount));
			return GroupsServer.ok("data", data);
		});

		// The newest recommended picture, if any was put in.
		server.route("home/recommendPics", call -> {
			AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			List<JSONObject> pics = server.rows("recommend_pics");
			JSONObject data = new JSONObject();
			if (!pics.isEmpty()) {
				data.put("android", pics.get(pics.size() - 1).getString("android"));
			}
			return GroupsServer.ok("data", data);
		});
	}

	/** Adds one unread notice for userId (used by the calls that make news, here and in other areas). */
	static JSONObject addFeed(GroupsServer server, String userId, String module, String title, String content,
			String identifyId, String userName) {
		JSONObject feed = new JSONObject();
		feed.put("feed_id", server.newId());
		feed.put("user_id", userId);
		feed.put("module", module);
		feed.put("title", title);
		feed.put("content", content);
		feed.put("user_name", userName);
		feed.put("created", now());
		feed.put("is_read", "0");
		JSONObject params = new JSONObject();
		params.put("identify_id", identifyId);
		feed.put("params", params);
		server.table("feeds").put(feed.getString("feed_id"), feed);
		return feed;
	}

	/** The referral figures of userId, from the companies that came through the link and the payouts asked. */
	static JSONObject referralFigures(GroupsServer server, String userId) {
		int total = 0;
		int paid = 0;
		long earned = 0;
		for (JSONObject company : server.rows("companies")) {
			if (userId.equals(company.getString("referrer_id"))) {
				total++;
				if ("1".equals(company.getString("is_paid"))) {
					paid++;
					earned += company.getLongValue("referral_fee");
				}
			}
		}
		JSONArray trans = new JSONArray();
		for (JSONObject row : server.rows("tuiguang_trans")) {
			if (userId.equals(row.getString("user_id"))) {
				earned -= row.getLongValue("pay_fee");
				trans.add(row);
			}
		}
		JSONObject data = new JSONObject();
		data.put("total_count", String.valueOf(total));
		data.put("pay_count", String.valueOf(paid));
		data.put("notpay_count", String.valueOf(total - paid));
		data.put("pay_fee", String.valueOf(Math.max(0, earned)));
		data.put("trans", trans);
		return data;
	}

	static String referralLink(JSONObject user) {
		return "http://127.0.0.1/invite/" + user.getString("id");
	}

	/** The company the user works in now (company/enter), else the first one. */
	static String currentCompany(JSONObject user) {
		String current = user.getString("com_id");
		List<String> companies = companyIds(user);
		if (current != null && companies.contains(current)) {
			return current;
		}
		return companies.isEmpty() ? "" : companies.get(0);
	}

	static List<String> companyIds(JSONObject user) {
		List<String> ids = new ArrayList<>();
		JSONArray companies = user.getJSONArray("companies");
		if (companies != null) {
			for (Object id : companies) {
				ids.add(String.valueOf(id));
			}
		}
		return ids;
	}

	static JSONArray parseArray(String text) throws GroupsServer.ServerError {
		if (text.trim().isEmpty()) {
			return new JSONArray();
		}
		try {
			return com.alibaba.fastjson.JSON.parseArray(text);
		} catch (RuntimeException e) {
			throw new GroupsServer.ServerError("ERROR_PARAM", "not a JSON list");
		}
	}

	static String hours(long ms) {
		return String.valueOf(Math.round(ms / 360000.0) / 10.0);
	}

	static String now() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date());
	}
}
