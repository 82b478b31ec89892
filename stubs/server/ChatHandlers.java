/*
 * Part of the server stand-in (see GroupsServer): the chat calls, and the live connection that
 * keeps the messages flowing.
 *
 * The live connection is a plain socket on loopback (its port: call "chat/socket"), one JSON object
 * a line, UTF-8:
 * - the app signs in: {"cmd":"auth","uid","token","since"}; the reply {"type":"auth","status",
 *   "last_mid"} is followed by every message for the user newer than mid "since" (what it missed
 *   since its last connection; on a first connection, since "", those newer than the user's read
 *   mark in their chat ("chat_reads"): what the user has not read; what was read comes as history
 *   pages);
 * - the app sends: {"cmd":"send","seq","msg"}; the reply {"type":"ack","seq","status","mid",
 *   "message"} gives the stored message's mid; the message goes to the other members' connections
 *   as {"type":"msg","msg"};
 * - a private message that its reader has seen goes away; its sender hears {"type":"ssl_read",
 *   "mids"}.
 *
 * Tables:
 * - "chat_messages", by mid: mid (the send time in milliseconds, made one more than the last
 *   mid when two messages come in the same millisecond, so mids are unique and sort by time), from, target (a user id, or "*" in a group), rid (the group id, "" between
 *   two users), type ("chat", "chat4ssl", "upload_file", "comment"...), content, nickname, avatar,
 *   ssl ("true" for a private message), params, votes (user id -> "up"/"down"/"middle"),
 *   vote_count, vote_down_count, vote_middle_count.
 * - "chat_reads", by chat key + "|" + user id: the newest mid the user has read in that chat (a
 *   group id, or "p2p:" + the two user ids in order).
 * - "files" (shared with the file calls): the files sent into chats.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

class ChatHandlers {
	static final String NOT_MEMBER = "61001";
	static final String NO_MESSAGE = "61002";
	/** Messages in one page of history. */
	static final int PAGE = 30;

	private static final AtomicLong COUNTER = new AtomicLong();
	private static final Map<GroupsServer, Live> LIVE = Collections.synchronizedMap(new HashMap<GroupsServer, Live>());

	static void register(GroupsServer server) {
		server.route("chat/socket", call -> {
			Live live = LIVE.get(server);
			if (live == null) {
				throw new GroupsServer.ServerError("ERROR_STATE", "no live connection");
			}
			return GroupsServer.ok("port", live.socket.getLocalPort());
		});

		// History: the page of a group's messages before last_mid (the newest page without it).
		server.route("chat/group_list", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String groupId = call.require("gid");
			requireMember(server, groupId, user.getString("id"));
			return GroupsServer.ok("data", GroupsServer.list(page(server, groupChat(groupId), call.get("last_mid"))));
		});

		server.route("chat/p2p_list", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String chat = p2pChat(user.getString("id"), call.require("another_uid"));
			return GroupsServer.ok("data", GroupsServer.list(page(server, chat, call.get("last_mid"))));
		});

		// The newest page's messages that the app's copy lacks (mids: the app's mids run together).
		server.route("chat/check", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String chat = call.get("type").equals("group") ? groupChat(call.require("target_id"))
					: p2pChat(user.getString("id"), call.require("target_id"));
			if (call.get("type").equals("group")) {
				requireMember(server, call.get("target_id"), user.getString("id"));
			}
			String mids = call.get("mids");
			List<JSONObject> missing = new ArrayList<>();
			for (JSONObject message : page(server, chat, "")) {
				if (!mids.contains(message.getString("mid"))) {
					missing.add(0, message);
				}
			}
			JSONObject data = new JSONObject();
			data.put("messages", GroupsServer.list(missing));
			return GroupsServer.ok("data", data);
		});

		// The user has read the chat up to its newest message.
		server.route("chat/read", call -> {
			String uid = call.require("uid");
			String chat = chatKey(call.get("is_group").equals("1"), uid, call.require("id"));
			JSONObject newest = newest(server, chat);
			if (newest != null) {
				JSONObject read = new JSONObject();
				read.put("chat", chat);
				read.put("user_id", uid);
				read.put("mid", newest.getString("mid"));
				server.table("chat_reads").put(chat + "|" + uid, read);
			}
			return GroupsServer.ok();
		});

		// Who (besides uid) has read the chat's newest message.
		server.route("chat/readers", call -> {
			String uid = call.require("uid");
			String chat = chatKey(call.get("is_group").equals("1"), uid, call.require("id"));
			JSONObject newest = newest(server, chat);
			JSONArray readers = new JSONArray();
			if (newest != null) {
				for (JSONObject read : server.rows("chat_reads")) {
					if (read.getString("chat").equals(chat) && !read.getString("user_id").equals(uid)
							&& read.getString("mid").compareTo(newest.getString("mid")) >= 0) {
						JSONObject reader = server.table("users").get(read.getString("user_id"));
						if (reader != null) {
							readers.add(userJson(reader));
						}
					}
				}
			}
			return GroupsServer.ok("data", readers);
		});

		server.route("chat/vote", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONObject message = visibleMessage(server, user, call.require("mid"));
			String vote = call.require("vote_type");
			if (!vote.equals("up") && !vote.equals("down") && !vote.equals("middle")) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "vote_type");
			}
			JSONObject votes = message.getJSONObject("votes");
			if (votes == null) {
				votes = new JSONObject();
				message.put("votes", votes);
			}
			votes.put(user.getString("id"), vote);
			countVotes(message);
			return GroupsServer.ok();
		});

		server.route("chat/operate", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONObject message = visibleMessage(server, user, call.require("mid"));
			JSONObject votes = message.getJSONObject("votes") == null ? new JSONObject() : message.getJSONObject("votes");
			JSONObject data = new JSONObject();
			data.put("mid", message.getString("mid"));
			String[][] kinds = {{"up", "voters", "voters_cnt", "voters_up_msg", "赞了"},
					{"down", "downers", "downers_cnt", "downers_msg", "踩了"},
					{"middle", "middlers", "middlers_cnt", "middlers_msg", "表示疑问"}};
			for (String[] kind : kinds) {
				JSONArray users = new JSONArray();
				StringBuilder names = new StringBuilder();
				for (Map.Entry<String, Object> entry : votes.entrySet()) {
					JSONObject voter = server.table("users").get(entry.getKey());
					if (voter != null && kind[0].equals(entry.getValue())) {
						users.add(userJson(voter));
						names.append(names.length() > 0 ? "," : "").append(voter.getString("nickname"));
					}
				}
				data.put(kind[1], users);
				data.put(kind[2], String.valueOf(users.size()));
				data.put(kind[3], users.isEmpty() ? "" : names + kind[4]);
			}
			String mine = votes.getString(user.getString("id"));
			data.put("voter", "up".equals(mine));
			data.put("voter_down", "down".equals(mine));
			data.put("voter_middle", "middle".equals(mine));
			data.put("owner", false);
			return GroupsServer.ok("data", data);
		});

		// A quick reply: a comment message that quotes the source message.
		server.route("chat/reply", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONObject source = visibleMessage(server, user, call.require("mid"));
			JSONObject message = new JSONObject();
			message.put("from", user.getString("id"));
			if (!call.get("gid").isEmpty()) {
				message.put("rid", call.get("gid"));
				message.put("target", "*");
			} else {
				message.put("rid", "");
				message.put("target", call.require("another_uid"));
			}
			message.put("type", "comment");
			message.put("content", call.require("content"));
			JSONObject params = new JSONObject();
			params.put("msg_type", "task_comment");
			JSONObject quoted = source.clone();
			quoted.remove("votes");
			params.put("source_msg", quoted);
			message.put("params", params);
			JSONObject stored = store(server, user, message, true);
			JSONObject data = new JSONObject();
			data.put("mid", stored.getString("mid"));
			return GroupsServer.ok("data", data);
		});

		// An uploaded file: kept as a blob, its address is the reply.
		server.route("file/upload", call -> {
			if (call.file == null) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "file is missing");
			}
			String key = "upload_" + server.newId() + "_" + call.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
			server.putBlob(key, call.file);
			JSONObject data = new JSONObject();
			data.put("url", "http://127.0.0.1:" + server.getPort() + "/blob/" + key);
			int[] size = imageSize(call.file);
			data.put("width", size[0]);
			data.put("height", size[1]);
			data.put("size", String.valueOf(call.file.length));
			JSONObject reply = GroupsServer.ok("data", data);
			reply.put("result", "TRUE");
			return reply;
		});

		// An uploaded file sent into a group or to a user: a file record and a file message.
		server.route("chat/file", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			boolean group = call.get("is_group").equals("1");
			String target = call.require("target_id");
			JSONObject file = new JSONObject();
			file.put("id", server.newId());
			file.put("title", call.get("title"));
			file.put("file_name", call.get("title"));
			file.put("file_url", call.require("url"));
			file.put("type", call.get("type"));
			file.put("user_id", user.getString("id"));
			file.put("from_group_id", group ? target : "");
			JSONObject groupRow = group ? server.table("groups").get(target) : null;
			file.put("from_group_name", groupRow == null ? "" : groupRow.getString("group_name"));
			file.put("p2p_another_uid", group ? "" : target);
			file.put("created", HomeHandlers.now());
			file.put("download_id", server.newId());
			file.put("width", call.get("width"));
			file.put("height", call.get("height"));
			file.put("size", call.get("size"));
			server.table("files").put(file.getString("id"), file);
			JSONObject message = new JSONObject();
			message.put("from", user.getString("id"));
			message.put("rid", group ? target : "");
			message.put("target", group ? "*" : target);
			message.put("type", "upload_file");
			message.put("content", call.get("title"));
			JSONObject params = new JSONObject();
			params.put("msg_type", call.get("type").equals("pic") ? "pic" : "file");
			params.put("file_url", file.getString("file_url"));
			params.put("file_id", file.getString("id"));
			params.put("title", file.getString("title"));
			params.put("width", call.get("width"));
			params.put("height", call.get("height"));
			params.put("size", call.get("size"));
			message.put("params", params);
			store(server, user, message, true);
			return GroupsServer.ok("data", file);
		});

		// Private chat: the private messages between the user and key that are still there.
		server.route("chat/ssl_list", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String chat = p2pChat(user.getString("id"), call.require("key"));
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject message : messages(server, chat)) {
				if ("true".equals(message.getString("ssl"))) {
					list.add(message);
				}
			}
			return GroupsServer.ok("data", GroupsServer.list(list));
		});

		// Private chat: the reader has seen these messages ("mid|mid"): they go, and their senders hear it.
		server.route("chat/ssl_read", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			Map<String, JSONArray> bySender = new HashMap<>();
			for (String mid : call.require("mids").split("\\|")) {
				JSONObject message = server.table("chat_messages").get(mid);
				if (message != null && "true".equals(message.getString("ssl"))
						&& message.getString("target").equals(user.getString("id"))) {
					server.table("chat_messages").remove(mid);
					bySender.computeIfAbsent(message.getString("from"), k -> new JSONArray()).add(mid);
				}
			}
			Live live = LIVE.get(server);
			for (Map.Entry<String, JSONArray> entry : bySender.entrySet()) {
				JSONObject event = new JSONObject();
				event.put("type", "ssl_read");
				event.put("chat", "ssl_" + user.getString("id"));
				event.put("mids", entry.getValue());
				if (live != null) {
					live.push(entry.getKey(), event);
				}
			}
			return GroupsServer.ok();
		});
	}

	// ---- messages ----

	static String groupChat(String groupId) {
		return groupId;
	}

	static String p2pChat(String a, String b) {
		return a.compareTo(b) < 0 ? "p2p:" + a + ":" + b : "p2p:" + b + ":" + a;
	}

	static String chatKey(boolean group, String uid, String id) {
		return group ? groupChat(id) : p2pChat(uid, id.replaceFirst("^(p2p_|ssl_)", ""));
	}

	/** The chat a stored message belongs to. */
	static String chatOf(JSONObject message) {
		return message.getString("rid").isEmpty() ? p2pChat(message.getString("from"), message.getString("target"))
				: groupChat(message.getString("rid"));
	}

	/** The chat's messages, oldest first. */
	static List<JSONObject> messages(GroupsServer server, String chat) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject message : server.rows("chat_messages")) {
			if (chatOf(message).equals(chat)) {
				list.add(message);
			}
		}
		list.sort((a, b) -> a.getString("mid").compareTo(b.getString("mid")));
		return list;
	}

	/** The (at most) 30 messages before lastMid, oldest first; the newest 30 when lastMid is empty. */
	static List<JSONObject> page(GroupsServer server, String chat, String lastMid) {
		List<JSONObject> before = new ArrayList<>();
		for (JSONObject message : messages(server, chat)) {
			if (lastMid.isEmpty() || message.getString("mid").compareTo(lastMid) < 0) {
				before.add(message);
			}
		}
		return new ArrayList<>(before.subList(Math.max(0, before.size() - PAGE), before.size()));
	}

	static JSONObject newest(GroupsServer server, String chat) {
		List<JSONObject> list = messages(server, chat);
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/** Ids of a group's members: the company's for its root group. */
	static Set<String> members(GroupsServer server, String groupId) {
		Set<String> ids = new LinkedHashSet<>();
		JSONObject group = server.table("groups").get(groupId);
		if (group == null) {
			return ids;
		}
		if ("root".equals(group.getString("group_special"))) {
			ids.addAll(ColleagueHandlers.companyMembers(server, group.getString("company_id")));
		} else if ("no_group".equals(group.getString("group_special"))) {
			ids.addAll(ColleagueHandlers.unplaced(server, group.getString("company_id")));
		} else if (group.getJSONObject("members") != null) {
			ids.addAll(group.getJSONObject("members").keySet());
		}
		return ids;
	}

	static void requireMember(GroupsServer server, String groupId, String userId) throws GroupsServer.ServerError {
		if (!members(server, groupId).contains(userId)) {
			throw new GroupsServer.ServerError(NOT_MEMBER, "不是该群组成员");
		}
	}

	/** Who a message goes to: the group's members or the two users. */
	static Set<String> recipients(GroupsServer server, JSONObject message) {
		Set<String> ids = new LinkedHashSet<>();
		if (message.getString("rid").isEmpty()) {
			ids.add(message.getString("from"));
			ids.add(message.getString("target"));
		} else {
			ids.addAll(members(server, message.getString("rid")));
		}
		return ids;
	}

	static JSONObject visibleMessage(GroupsServer server, JSONObject user, String mid) throws GroupsServer.ServerError {
		JSONObject message = server.table("chat_messages").get(mid);
		if (message == null || !recipients(server, message).contains(user.getString("id"))) {
			throw new GroupsServer.ServerError(NO_MESSAGE, "消息不存在");
		}
		return message;
	}

	static void countVotes(JSONObject message) {
		int up = 0;
		int down = 0;
		int middle = 0;
		for (Object vote : message.getJSONObject("votes").values()) {
			up += "up".equals(vote) ? 1 : 0;
			down += "down".equals(vote) ? 1 : 0;
			middle += "middle".equals(vote) ? 1 : 0;
		}
		message.put("vote_count", String.valueOf(up));
		message.put("vote_down_count", String.valueOf(down));
		message.put("vote_middle_count", String.valueOf(middle));
	}

	static String newMid() {
		return String.valueOf(COUNTER.updateAndGet(last -> Math.max(System.currentTimeMillis(), last + 1)));
	}

	/** A message made by another call (the sender's app does not hold it yet): kept and sent to all. */
	static JSONObject store(GroupsServer server, JSONObject user, JSONObject message) throws GroupsServer.ServerError {
		return store(server, user, message, true);
	}

	/**
	 * Keeps a message from user (who must be in the group, or name another user) and sends it to
	 * the other recipients' connections; with echo (a message made by a call, which the sender's
	 * app does not hold yet) to the sender's too.
	 */
	static JSONObject store(GroupsServer server, JSONObject user, JSONObject message, boolean echo) throws GroupsServer.ServerError {
		String from = user.getString("id");
		String rid = message.getString("rid") == null ? "" : message.getString("rid");
		String target = message.getString("target") == null ? "" : message.getString("target").replaceFirst("^(p2p_|ssl_)", "");
		boolean group = !rid.isEmpty() && !rid.startsWith("p2p_") && !rid.startsWith("ssl_") && "*".equals(target);
		JSONObject stored = new JSONObject();
		stored.put("mid", newMid());
		stored.put("from", from);
		if (group) {
			requireMember(server, rid, from);
			stored.put("rid", rid);
			stored.put("target", "*");
		} else {
			if (target.isEmpty() || server.table("users").get(target) == null) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "target");
			}
			stored.put("rid", "");
			stored.put("target", target);
		}
		stored.put("type", text(message, "type", "chat"));
		stored.put("content", text(message, "content", ""));
		stored.put("nickname", text(user, "nickname", ""));
		stored.put("avatar", text(user, "avatar", ""));
		stored.put("ssl", text(message, "ssl", ""));
		stored.put("task_id", text(message, "task_id", ""));
		stored.put("time", String.valueOf(System.currentTimeMillis() / 1000));
		JSONObject params = message.getJSONObject("params") == null ? new JSONObject() : message.getJSONObject("params").clone();
		params.remove("fake_file_path");
		stored.put("params", params);
		stored.put("votes", new JSONObject());
		countVotes(stored);
		server.table("chat_messages").put(stored.getString("mid"), stored);
		Live live = LIVE.get(server);
		if (live != null) {
			JSONObject event = new JSONObject();
			event.put("type", "msg");
			event.put("msg", stored);
			for (String id : recipients(server, stored)) {
				if (echo || !id.equals(from)) {
					live.push(id, event);
				}
			}
		}
		return stored;
	}

	static String text(JSONObject row, String key, String fallback) {
		String value = row.getString(key);
		return value == null ? fallback : value;
	}

	static JSONObject userJson(JSONObject user) {
		JSONObject json = new JSONObject();
		json.put("user_id", user.getString("id"));
		json.put("nickname", text(user, "nickname", ""));
		json.put("avatar", text(user, "avatar", ""));
		return json;
	}

	/** Width and height of a PNG, GIF or JPEG picture; 0, 0 for other files. */
	static int[] imageSize(byte[] data) {
		try {
			if (data.length > 24 && (data[0] & 0xff) == 0x89 && data[1] == 'P') {
				return new int[] {readInt(data, 16), readInt(data, 20)};
			}
			if (data.length > 10 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
				return new int[] {(data[6] & 0xff) | (data[7] & 0xff) << 8, (data[8] & 0xff) | (data[9] & 0xff) << 8};
			}
			if (data.length > 4 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
				int i = 2;
				while (i + 9 < data.length) {
					int marker = data[i + 1] & 0xff;
					int length = (data[i + 2] & 0xff) << 8 | (data[i + 3] & 0xff);
					if (marker >= 0xc0 && marker <= 0xc3) {
						return new int[] {(data[i + 7] & 0xff) << 8 | (data[i + 8] & 0xff), (data[i + 5] & 0xff) << 8 | (data[i + 6] & 0xff)};
					}
					i += 2 + length;
				}
			}
		} catch (RuntimeException e) {
			// not a picture after all
		}
		return new int[] {0, 0};
	}

	private static int readInt(byte[] data, int at) {
		return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | (data[at + 3] & 0xff);
	}

	// ---- the live connection ----

	/**
	 * The user signed in again with the session token on device: the user's connections of its
	 * other sessions hear {"type":"relogin","device","time"}.
	 */
	static void signedInElsewhere(GroupsServer server, String userId, String token, String device) {
		Live live = LIVE.get(server);
		if (live == null) {
			return;
		}
		JSONObject event = new JSONObject();
		event.put("type", "relogin");
		event.put("device", device);
		event.put("time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(new java.util.Date()));
		List<Connection> list;
		synchronized (live.byUser) {
			list = live.byUser.get(userId) == null ? new ArrayList<Connection>() : new ArrayList<Connection>(live.byUser.get(userId));
		}
		for (Connection connection : list) {
			if (!token.equals(connection.token)) {
				connection.send(event);
			}
		}
	}

	/** Starts the live connection's listener beside the HTTP one (GroupsServer.start). */
	static void startLive(GroupsServer server) throws IOException {
		Live live = new Live(server);
		LIVE.put(server, live);
		live.start();
	}

	/** Closes the listener and every connection (GroupsServer.stop). */
	static void stopLive(GroupsServer server) {
		Live live = LIVE.remove(server);
		if (live != null) {
			live.close();
		}
	}

	/** The listener and the signed-in connections, by user id. */
	static class Live {
		final GroupsServer server;
		final ServerSocket socket;
		final Map<String, List<Connection>> byUser = new HashMap<>();
		final List<Connection> all = new CopyOnWriteArrayList<>();

		Live(GroupsServer server) throws IOException {
			this.server = server;
			this.socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		}

		void start() {
			Thread accept = new Thread(() -> {
				while (!socket.isClosed()) {
					try {
						Connection connection = new Connection(this, socket.accept());
						all.add(connection);
						connection.start();
					} catch (IOException e) {
						return;
					}
				}
			}, "chat-live-accept");
			accept.setDaemon(true);
			accept.start();
		}

		void push(String userId, JSONObject event) {
			List<Connection> list;
			synchronized (byUser) {
				list = byUser.get(userId) == null ? new ArrayList<Connection>() : new ArrayList<Connection>(byUser.get(userId));
			}
			for (Connection connection : list) {
				connection.send(event);
			}
		}

		void signedIn(String userId, Connection connection) {
			synchronized (byUser) {
				byUser.computeIfAbsent(userId, k -> new ArrayList<Connection>()).add(connection);
			}
		}

		void closed(Connection connection) {
			all.remove(connection);
			synchronized (byUser) {
				if (connection.userId != null && byUser.get(connection.userId) != null) {
					byUser.get(connection.userId).remove(connection);
				}
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
			for (Connection connection : all) {
				connection.close();
			}
		}
	}

	/** One app's connection: reads its commands, writes replies and pushed events. */
	static class Connection {
		final Live live;
		final Socket socket;
		String userId;
		/** The session the connection signed in with. */
		String token;
		private OutputStream out;

		Connection(Live live, Socket socket) {
			this.live = live;
			this.socket = socket;
		}

		void start() {
			Thread reader = new Thread(this::read, "chat-live-connection");
			reader.setDaemon(true);
			reader.start();
		}

		private void read() {
			try {
				out = socket.getOutputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					if (!line.trim().isEmpty()) {
						handle(JSON.parseObject(line));
					}
				}
			} catch (IOException | RuntimeException e) {
				// the app went away
			} finally {
				close();
			}
		}

		private void handle(JSONObject command) {
			String cmd = text(command, "cmd", "");
			if (cmd.equals("auth")) {
				JSONObject reply = new JSONObject();
				reply.put("type", "auth");
				List<JSONObject> missed = new ArrayList<>();
				synchronized (live.server) {
					try {
						JSONObject user = AccountHandlers.signedIn(live.server, text(command, "uid", ""), text(command, "token", ""));
						userId = user.getString("id");
						token = text(command, "token", "");
						String since = text(command, "since", "");
						String newest = "";
						for (JSONObject message : live.server.rows("chat_messages")) {
							newest = message.getString("mid").compareTo(newest) > 0 ? message.getString("mid") : newest;
							JSONObject read = since.isEmpty() ? live.server.table("chat_reads").get(chatOf(message) + "|" + userId) : null;
							String after = read == null ? since : read.getString("mid");
							if (message.getString("mid").compareTo(after) > 0 && !message.getString("from").equals(userId)
									&& recipients(live.server, message).contains(userId)) {
								missed.add(message);
							}
						}
						missed.sort((a, b) -> a.getString("mid").compareTo(b.getString("mid")));
						reply.put("status", "1");
						reply.put("last_mid", newest);
					} catch (GroupsServer.ServerError e) {
						reply.put("status", "0");
						reply.put("errorcode", e.errorcode);
						reply.put("message", e.getMessage());
					}
				}
				send(reply);
				if (userId == null) {
					close();
					return;
				}
				live.signedIn(userId, this);
				for (JSONObject message : missed) {
					JSONObject event = new JSONObject();
					event.put("type", "msg");
					event.put("msg", message);
					send(event);
				}
			} else if (cmd.equals("send") && userId != null) {
				JSONObject reply = new JSONObject();
				reply.put("type", "ack");
				reply.put("seq", text(command, "seq", ""));
				synchronized (live.server) {
					try {
						JSONObject user = live.server.table("users").get(userId);
						JSONObject stored = store(live.server, user, command.getJSONObject("msg"), false);
						reply.put("status", "1");
						reply.put("mid", stored.getString("mid"));
						reply.put("time", stored.getString("time"));
					} catch (GroupsServer.ServerError | RuntimeException e) {
						reply.put("status", "0");
						reply.put("message", e.getMessage());
					}
				}
				send(reply);
			}
		}

		synchronized void send(JSONObject event) {
			try {
				if (out == null) {
					out = socket.getOutputStream();
				}
				out.write((JSON.toJSONString(event) + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
			live.closed(this);
		}
	}
}
