/*
 * Part of the server stand-in (see GroupsServer): the account calls.
 *
 * Tables:
 * - "users", by user id: id, account (email, phone or account id; unique), password_hash, salt,
 *   nickname, avatar, is_verify, check_hint, is_new_user, tuishiben_id, companies (JSONArray of
 *   company ids, rows of "companies").
 * - "sessions", by session id: id, user_id, token, created. A login or a registration opens one.
 * - "password_resets", by request id: id, user_id, account, time.
 * - "reserved_ids", by account id: tuishiben_id, check_token, time (see account/reserveId).
 * Other handlers check a caller's uid and token with AccountHandlers.signedIn.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class AccountHandlers {
	static final String USER_NOT_FOUND = "60002";
	static final String WRONG_PASSWORD = "60003";
	static final String ACCOUNT_EXISTS = "60004";
	static final String TOKEN_EXPIRED = "60042";
	static final String TOO_MANY_RESETS = "300002";
	/** Reset requests one account may make in a day. */
	static final int RESETS_PER_DAY = 3;

	private static final SecureRandom RANDOM = new SecureRandom();

	static void register(GroupsServer server) {
		registerReserve(server);
		registerStart(server);

		// Creates the user and signs it in: the reply is the same as login's.
		server.route("account/register", call -> {
			String account = call.require("account").trim();
			String password = call.require("password");
			// The account of a test user (account/trial) may be registered: the test user becomes real.
			JSONObject existing = findByAccount(server, account);
			if (existing != null && !"1".equals(existing.getString("is_test_company"))) {
				throw new GroupsServer.ServerError(ACCOUNT_EXISTS, "该账号已注册");
			}
			JSONObject user = existing != null ? existing : new JSONObject();
			String id = existing != null ? existing.getString("id") : server.newId();
			user.put("is_test_company", "");
			user.put("id", id);
			user.put("account", account);
			String salt = Long.toHexString(RANDOM.nextLong());
			user.put("salt", salt);
			user.put("password_hash", hash(salt, password));
			user.put("nickname", call.get("name"));
			String avatar = call.get("avatar");
			if (call.file != null) {
				String key = "avatar_" + id;
				server.putBlob(key, call.file);
				avatar = "/blob/" + key;
			}
			user.put("avatar", avatar);
			user.put("is_verify", "1");
			user.put("check_hint", "");
			user.put("is_new_user", "0");
			user.put("tuishiben_id", "");
			user.put("companies", new JSONArray());
			server.table("users").put(id, user);
			// A mail account is verified through the link of a verification mail first.
			if (account.contains("@")) {
				user.put("is_verify", "0");
				user.put("check_hint", "验证邮件已发送到 " + account);
				JSONObject mail = new JSONObject();
				mail.put("token", UUID.randomUUID().toString().replace("-", ""));
				mail.put("user_id", id);
				mail.put("account", account);
				mail.put("time", System.currentTimeMillis());
				server.table("verify_mails").put(mail.getString("token"), mail);
			}
			return loginReply(server, user);
		});

		server.route("account/login", call -> {
			JSONObject user = findByAccount(server, call.require("account").trim());
			if (user == null) {
				throw new GroupsServer.ServerError(USER_NOT_FOUND, "用户不存在");
			}
			if (!hash(user.getString("salt"), call.get("password")).equals(user.getString("password_hash"))) {
				throw new GroupsServer.ServerError(WRONG_PASSWORD, "密码错误");
			}
			JSONObject reply = loginReply(server, user);
			ChatHandlers.signedInElsewhere(server, user.getString("id"), reply.getJSONObject("data").getString("token"), call.get("device"));
			return reply;
		});

		// Records a reset request for an existing account; the mail or text is sent from that record.
		server.route("account/findPassword", call -> {
			String account = call.require("account").trim();
			JSONObject user = findByAccount(server, account);
			if (user == null) {
				throw new GroupsServer.ServerError(USER_NOT_FOUND, "账号未注册");
			}
			long now = System.currentTimeMillis();
			int today = 0;
			for (JSONObject reset : server.rows("password_resets")) {
				if (reset.getString("user_id").equals(user.getString("id"))
						&& now - reset.getLongValue("time") < 24L * 3600 * 1000) {
					today++;
				}
			}
			if (today >= RESETS_PER_DAY) {
				throw new GroupsServer.ServerError(TOO_MANY_RESETS, "找回次数太多");
			}
			JSONObject reset = new JSONObject();
			reset.put("id", server.newId());
			reset.put("user_id", user.getString("id"));
			reset.put("account", account);
			reset.put("time", now);
			server.table("password_resets").put(reset.getString("id"), reset);
			return GroupsServer.ok();
		});
	}

	/**
	 * Reserves the account id key for a registration (FetchByNameTask, no session): the reply's
	 * check_token lets registerWithTuishibenId take it. A taken id is refused.
	 */
	static void registerReserve(GroupsServer server) {
		server.route("account/reserveId", call -> {
			String key = call.require("key").trim();
			if (findByAccount(server, key) != null) {
				throw new GroupsServer.ServerError(ACCOUNT_EXISTS, "该账号已注册");
			}
			JSONObject reserved = new JSONObject();
			reserved.put("tuishiben_id", key);
			reserved.put("check_token", UUID.randomUUID().toString().replace("-", ""));
			reserved.put("time", System.currentTimeMillis());
			server.table("reserved_ids").put(key, reserved);
			JSONObject data = new JSONObject();
			data.put("tuishiben_id", key);
			data.put("check_token", reserved.getString("check_token"));
			return GroupsServer.ok("data", data);
		});
	}

	/**
	 * Calls of the sign-in screens: mail verification, password change, logout,
	 * third-party accounts, and the company list.
	 * Tables: "verify_mails", by mail token: token, user_id, account, time (the link of a
	 * verification mail; opening account/verifyEmail with it verifies the account);
	 * "third_tokens", by access token: type, openid, token, secret, nickname (issued by the token
	 * exchange of a provider's one-time code); "third_codes", by code: the codes already exchanged.
	 */
	static void registerStart(GroupsServer server) {
		// The user's unread company notices (feeds of module "an") and the remote-wipe flag.
		server.route("company/newMsg", call -> {
			JSONObject user = signedIn(server, call.get("uid"), call.get("token"));
			int unread = 0;
			for (JSONObject feed : server.rows("feeds")) {
				if (user.getString("id").equals(feed.getString("user_id")) && "an".equals(feed.getString("module"))
						&& "0".equals(feed.getString("is_read"))) {
					unread++;
				}
			}
			JSONObject data = new JSONObject();
			data.put("new_msg_count", unread);
			data.put("clean_device", "1".equals(user.getString("clean_device")));
			return GroupsServer.ok("data", data);
		});

		// Registers an account id reserved by account/reserveId, proved by its check token.
		server.route("account/registerWithId", call -> {
			String key = call.require("tuishiben_id");
			JSONObject reserved = server.table("reserved_ids").get(key);
			if (reserved == null || !reserved.getString("check_token").equals(call.get("check_token"))) {
				throw new GroupsServer.ServerError("BAD_CHECK_TOKEN", "账号ID已失效");
			}
			if (findByAccount(server, key) != null) {
				throw new GroupsServer.ServerError(ACCOUNT_EXISTS, "该账号已注册");
			}
			String password = call.require("password");
			server.table("reserved_ids").remove(key);
			JSONObject user = new JSONObject();
			String id = server.newId();
			user.put("id", id);
			user.put("account", key);
			String salt = Long.toHexString(RANDOM.nextLong());
			user.put("salt", salt);
			user.put("password_hash", hash(salt, password));
			user.put("nickname", call.get("name"));
			String avatar = call.get("avatar");
			if (call.file != null) {
				server.putBlob("avatar_" + id, call.file);
				avatar = "/blob/avatar_" + id;
			}
			user.put("avatar", avatar);
			user.put("is_verify", "1");
			user.put("check_hint", "");
			user.put("is_new_user", "0");
			user.put("tuishiben_id", key);
			user.put("companies", new JSONArray());
			server.table("users").put(id, user);
			return loginReply(server, user);
		});

		// A test user with a demo company of its own, signed in; registering its account later
		// (account/register) makes it a real user.
		server.route("account/trial", call -> {
			JSONObject user = new JSONObject();
			String id = server.newId();
			user.put("id", id);
			user.put("account", "trial" + id);
			String salt = Long.toHexString(RANDOM.nextLong());
			user.put("salt", salt);
			user.put("password_hash", hash(salt, UUID.randomUUID().toString()));
			user.put("nickname", "体验用户");
			user.put("avatar", "");
			user.put("is_verify", "1");
			user.put("check_hint", "");
			user.put("is_new_user", "0");
			user.put("tuishiben_id", "");
			user.put("is_test_company", "1");
			JSONObject company = new JSONObject();
			String companyId = server.newId();
			company.put("id", companyId);
			company.put("show_id", companyId);
			company.put("company_name", "体验组织");
			company.put("company_logo", "");
			JSONArray managers = new JSONArray();
			managers.add(id);
			company.put("managers", managers);
			company.put("ext_config", new JSONObject());
			server.table("companies").put(companyId, company);
			JSONArray companies = new JSONArray();
			companies.add(companyId);
			user.put("companies", companies);
			server.table("users").put(id, user);
			return loginReply(server, user);
		});

		server.route("account/sendVerifyEmail", call -> {
			JSONObject user = findByAccount(server, call.require("account").trim());
			if (user == null) {
				throw new GroupsServer.ServerError(USER_NOT_FOUND, "账号未注册");
			}
			if ("1".equals(user.getString("is_verify"))) {
				throw new GroupsServer.ServerError("ALREADY_VERIFIED", "邮箱已验证");
			}
			JSONObject mail = new JSONObject();
			mail.put("token", UUID.randomUUID().toString().replace("-", ""));
			mail.put("user_id", user.getString("id"));
			mail.put("account", user.getString("account"));
			mail.put("time", System.currentTimeMillis());
			server.table("verify_mails").put(mail.getString("token"), mail);
			return GroupsServer.ok();
		});

		// The link of a verification mail.
		server.route("account/verifyEmail", call -> {
			JSONObject mail = server.table("verify_mails").remove(call.require("token"));
			JSONObject user = mail == null ? null : server.table("users").get(mail.getString("user_id"));
			if (user == null) {
				throw new GroupsServer.ServerError("BAD_LINK", "链接已失效");
			}
			user.put("is_verify", "1");
			user.put("check_hint", "");
			return GroupsServer.ok();
		});

		server.route("account/verifyEmailLogin", call -> loginReply(server, checkPassword(server, call)));

		server.route("account/changePassword", call -> {
			JSONObject user = signedIn(server, call.get("uid"), call.get("token"));
			String newPassword = call.require("new_password");
			if (!hash(user.getString("salt"), call.get("old_password")).equals(user.getString("password_hash"))) {
				throw new GroupsServer.ServerError(WRONG_PASSWORD, "密码错误");
			}
			String salt = Long.toHexString(RANDOM.nextLong());
			user.put("salt", salt);
			user.put("password_hash", hash(salt, newPassword));
			user.put("is_new_user", "0");
			// Every session of the user ends; the reply opens a new one.
			server.table("sessions").values().removeIf(s -> s.getString("user_id").equals(user.getString("id")));
			JSONObject reply = loginReply(server, user);
			reply.getJSONObject("data").put("jwt", UUID.randomUUID().toString().replace("-", ""));
			return reply;
		});

		server.route("account/logout", call -> {
			JSONObject user = signedIn(server, call.get("uid"), call.get("token"));
			server.table("sessions").values().removeIf(s -> s.getString("user_id").equals(user.getString("id"))
					&& s.getString("token").equals(call.get("token")));
			if (!call.get("client_id").isEmpty()) {
				server.table("devices").remove(call.get("client_id"));
			}
			return GroupsServer.ok();
		});

		// A provider's one-time code (as its sign-in stand-in makes it: "<provider user>.<nonce>") for
		// an access token and the user's id at the provider.
		server.route("oauth/token", call -> {
			String type = call.require("type");
			String code = call.require("code");
			int dot = code.indexOf('.');
			if (dot <= 0 || server.table("third_codes").containsKey(code)) {
				throw new GroupsServer.ServerError("BAD_CODE", "授权码无效");
			}
			server.table("third_codes").put(code, new JSONObject());
			String name = code.substring(0, dot);
			JSONObject issued = new JSONObject();
			issued.put("type", type);
			issued.put("openid", type + "_" + name);
			issued.put("token", UUID.randomUUID().toString().replace("-", ""));
			issued.put("secret", type.equals("tencent_weibo") ? UUID.randomUUID().toString().replace("-", "") : "");
			issued.put("nickname", name);
			server.table("third_tokens").put(issued.getString("token"), issued);
			JSONObject reply = GroupsServer.ok("access_token", issued.getString("token"));
			reply.put("openid", issued.getString("openid"));
			reply.put("uid", issued.getString("openid"));
			reply.put("id_token", issued.getString("openid"));
			reply.put("oauth_token", issued.getString("token"));
			reply.put("oauth_token_secret", issued.getString("secret"));
			return reply;
		});

		// The openid of an access token that QQ's sign-in gave ("<QQ user>.<nonce>").
		server.route("oauth/openid", call -> {
			String token = call.require("access_token");
			JSONObject issued = server.table("third_tokens").get(token);
			if (issued == null) {
				int dot = token.indexOf('.');
				if (dot <= 0) {
					throw new GroupsServer.ServerError("BAD_TOKEN", "授权无效");
				}
				issued = new JSONObject();
				issued.put("type", call.require("type"));
				issued.put("openid", issued.getString("type") + "_" + token.substring(0, dot));
				issued.put("token", token);
				issued.put("secret", "");
				issued.put("nickname", token.substring(0, dot));
				server.table("third_tokens").put(token, issued);
			}
			return GroupsServer.ok("openid", issued.getString("openid"));
		});

		server.route("account/thirdLogin", call -> {
			JSONObject issued = thirdAccount(server, call);
			String prefix = thirdPrefix(issued.getString("type"));
			for (JSONObject user : server.rows("users")) {
				if (issued.getString("openid").equals(user.getString(prefix + "_uid"))) {
					return loginReply(server, user);
				}
			}
			// No user has this account yet: the provider's name for it, to register with, and the
			// provider's token that binds it to the registered user (account/bindThird).
			JSONObject data = new JSONObject();
			data.put("id", "");
			data.put("token", call.get("third_token"));
			data.put(prefix + "_uid", issued.getString("openid"));
			data.put(prefix + "_nickname", issued.getString("nickname"));
			return GroupsServer.ok("data", data);
		});

		server.route("account/bindThird", call -> {
			JSONObject user = signedIn(server, call.get("uid"), call.get("token"));
			JSONObject issued = thirdAccount(server, call);
			String prefix = thirdPrefix(issued.getString("type"));
			for (JSONObject other : server.rows("users")) {
				if (issued.getString("openid").equals(other.getString(prefix + "_uid"))
						&& !other.getString("id").equals(user.getString("id"))) {
					throw new GroupsServer.ServerError("THIRD_ACCOUNT_USED", "该账号已绑定其他用户");
				}
			}
			user.put(prefix + "_uid", issued.getString("openid"));
			user.put(prefix + "_nickname", issued.getString("nickname"));
			JSONObject data = new JSONObject();
			data.put(prefix + "_uid", issued.getString("openid"));
			data.put(prefix + "_nickname", issued.getString("nickname"));
			return GroupsServer.ok("data", data);
		});

		server.route("company/list", call -> {
			JSONObject user = signedIn(server, call.get("uid"), call.get("token"));
			return GroupsServer.ok("data", GroupsServer.list(companiesOf(server, user)));
		});

		// Creates a company with the user as its manager and member.
		server.route("company/create", call -> {
			JSONObject user = signedIn(server, call.get("uid"), call.get("token"));
			String name = call.require("company_name").trim();
			if (name.isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "company_name is missing");
			}
			JSONObject company = new JSONObject();
			String id = server.newId();
			company.put("id", id);
			company.put("show_id", id);
			company.put("company_name", name);
			company.put("company_logo", "");
			JSONArray managers = new JSONArray();
			managers.add(user.getString("id"));
			company.put("managers", managers);
			company.put("ext_config", new JSONObject());
			server.table("companies").put(id, company);
			JSONArray companies = user.getJSONArray("companies");
			if (companies == null) {
				companies = new JSONArray();
				user.put("companies", companies);
			}
			companies.add(id);
			return GroupsServer.ok("data", company);
		});

		// Makes one of the user's companies the one the user works in.
		server.route("company/enter", call -> {
			JSONObject user = signedIn(server, call.get("uid"), call.get("token"));
			String companyId = call.require("company_id");
			JSONArray companies = user.getJSONArray("companies");
			if (companies == null || !companies.contains(companyId)) {
				throw new GroupsServer.ServerError("NO_COMPANY", "公司不存在");
			}
			user.put("com_id", companyId);
			return GroupsServer.ok("data", server.table("companies").get(companyId));
		});
	}

	/** The user whose account and password the call names, or the not-found / wrong-password error. */
	static JSONObject checkPassword(GroupsServer server, GroupsServer.Call call) throws GroupsServer.ServerError {
		JSONObject user = findByAccount(server, call.require("account").trim());
		if (user == null) {
			throw new GroupsServer.ServerError(USER_NOT_FOUND, "用户不存在");
		}
		if (!hash(user.getString("salt"), call.get("password")).equals(user.getString("password_hash"))) {
			throw new GroupsServer.ServerError(WRONG_PASSWORD, "密码错误");
		}
		return user;
	}

	/**
	 * The provider account that the call's third_id and third_token prove: a token that the
	 * exchange issued, of this type, for this user id at the provider (Tencent Weibo sends its token
	 * pair; Baidu no id).
	 */
	static JSONObject thirdAccount(GroupsServer server, GroupsServer.Call call) throws GroupsServer.ServerError {
		String type = call.require("type");
		String id = call.get("third_id");
		String token = call.get("third_token");
		JSONObject issued = server.table("third_tokens").get(token);
		if (type.equals("tencent_weibo")) {
			issued = server.table("third_tokens").get(id);
			if (issued != null && !issued.getString("secret").equals(token)) {
				issued = null;
			}
		} else if (issued != null && !id.isEmpty() && !id.equals(issued.getString("openid"))) {
			issued = null;
		}
		if (issued == null || !issued.getString("type").equals(type)) {
			throw new GroupsServer.ServerError("BAD_TOKEN", "授权无效");
		}
		return issued;
	}

	/** The profile's field prefix of a provider: weixin_uid, sina_uid, tencent_uid ... */
	static String thirdPrefix(String type) {
		if (type.equals("sina_weibo")) {
			return "sina";
		}
		if (type.equals("tencent_weibo")) {
			return "tencent";
		}
		return type;
	}

	/** The user with this account (or account id), or null. */
	static JSONObject findByAccount(GroupsServer server, String account) {
		for (JSONObject user : server.rows("users")) {
			if (account.equalsIgnoreCase(user.getString("account"))
					|| (!account.isEmpty() && account.equals(user.getString("tuishiben_id")))) {
				return user;
			}
		}
		return null;
	}

	/** The signed-in user that uid and token name, or the token-expired error. */
	static JSONObject signedIn(GroupsServer server, String uid, String token) throws GroupsServer.ServerError {
		JSONObject user = server.table("users").get(uid);
		if (user != null) {
			for (JSONObject session : server.rows("sessions")) {
				if (session.getString("user_id").equals(uid) && session.getString("token").equals(token)) {
					return user;
				}
			}
		}
		throw new GroupsServer.ServerError(TOKEN_EXPIRED, "登录已过期");
	}

	/** The companies the user belongs to (rows of "companies"). */
	static List<JSONObject> companiesOf(GroupsServer server, JSONObject user) {
		List<JSONObject> list = new ArrayList<>();
		JSONArray ids = user.getJSONArray("companies");
		if (ids != null) {
			for (Object companyId : ids) {
				JSONObject company = server.table("companies").get(String.valueOf(companyId));
				if (company != null) {
					list.add(company);
				}
			}
		}
		return list;
	}

	/** The user as the app sees it (UserProfile): no password, with the session's token. */
	static JSONObject profile(GroupsServer server, JSONObject user, JSONObject session) {
		JSONObject profile = new JSONObject(new java.util.LinkedHashMap<>(user));
		profile.remove("password_hash");
		profile.remove("salt");
		profile.remove("companies");
		profile.put("token", session.getString("token"));
		profile.put("session_id", session.getString("id"));
		profile.put("company", GroupsServer.list(companiesOf(server, user)));
		return profile;
	}

	/** Opens a session for user: {status, is_verify, check_hint, data: profile}. */
	static JSONObject loginReply(GroupsServer server, JSONObject user) {
		JSONObject session = new JSONObject();
		session.put("id", UUID.randomUUID().toString());
		session.put("user_id", user.getString("id"));
		session.put("token", UUID.randomUUID().toString().replace("-", ""));
		session.put("created", System.currentTimeMillis());
		server.table("sessions").put(session.getString("id"), session);
		JSONObject reply = GroupsServer.ok("data", profile(server, user, session));
		reply.put("is_verify", user.getString("is_verify"));
		reply.put("check_hint", user.getString("check_hint"));
		return reply;
	}

	static String hash(String salt, String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest((salt + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
