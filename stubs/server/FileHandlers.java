/*
 * Part of the server stand-in (see GroupsServer): the file calls.
 *
 * Tables:
 * - "files" (shared with the chat calls, which add the files sent into chats), by id: id, title,
 *   file_name, file_url (a blob of "file/upload"), type ("pic", "files", "voice"), user_id (the
 *   uploader), nickname, from_group_id, from_group_name, p2p_another_uid, created (the upload
 *   time as the file screens show it, "yyyy-MM-dd HH:mm"), download_id (the share link's key: a
 *   reset gives a new one), width, height, size, and where the file is
 *   kept: folder_special ("folder", "group", "project", "private"; empty for a file sent into a
 *   chat, which is kept with its group or its two users) and folder_id.
 * - "folders", by id: id, folder_name, folder_special "folder", creator_id, companies (the
 *   creator's: the colleagues of these companies see the folder), created.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class FileHandlers {
	/** The folder still holds files; the user may not change the folder or the file. */
	static final String FOLDER_NOT_EMPTY = "71001";
	static final String NO_AUTH = "71002";
	static final String NOT_FOUND = "71003";
	/** Files in one page of a list. */
	static final int PAGE = 20;

	static void register(GroupsServer server) {
		// The user's own uploads: pictures (pic "1") or the other files.
		server.route("file/mine", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject file : server.rows("files")) {
				if (file.getString("user_id").equals(user.getString("id"))) {
					list.add(file);
				}
			}
			return page(server, list, call);
		});

		// The files of a group, or of the chat between the user and another ("p2p_" + id).
		server.route("file/group", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String id = call.require("id");
			List<JSONObject> list = new ArrayList<>();
			if (call.get("is_group").equals("1") || server.table("groups").containsKey(id)) {
				ChatHandlers.requireMember(server, id, user.getString("id"));
				for (JSONObject file : server.rows("files")) {
					if (place(file).equals("group:" + id)) {
						list.add(file);
					}
				}
			} else {
				String pair = pair(user.getString("id"), id.replaceFirst("^p2p_", ""));
				for (JSONObject file : server.rows("files")) {
					if (place(file).equals(pair)) {
						list.add(file);
					}
				}
			}
			return page(server, list, call);
		});

		// The files of a folder of any kind.
		server.route("file/folder", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String special = call.require("folder_special");
			String folderId = call.get("folder_id");
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject file : server.rows("files")) {
				if (inFolder(server, file, user, special, folderId)) {
					list.add(file);
				}
			}
			return page(server, list, call);
		});

		// An uploaded file (file/upload) kept among the files: in a folder, a group, a chat with a
		// user, or "only me".
		server.route("file/add", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONObject file = newFile(server, user, call.require("url"), call.get("type"), call.get("title"));
			file.put("width", call.get("width"));
			file.put("height", call.get("height"));
			file.put("size", call.get("size"));
			String special = call.get("folder_special");
			if (!special.isEmpty()) {
				place(server, user, file, special, call.get("folder_id"));
			} else if (!call.get("target_id").isEmpty()) {
				if (call.get("is_group").equals("1")) {
					place(server, user, file, "group", call.get("target_id"));
				} else {
					file.put("p2p_another_uid", call.get("target_id").replaceFirst("^p2p_", ""));
				}
			} else {
				file.put("folder_special", "private");
			}
			server.table("files").put(file.getString("id"), file);
			return GroupsServer.ok("data", file);
		});

		// Attachments of a form, uploaded already: each gets a file id.
		server.route("file/register", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONArray items = JSON.parseArray(call.require("files"));
			JSONArray data = new JSONArray();
			for (int i = 0; i < items.size(); i++) {
				JSONObject item = items.getJSONObject(i);
				String url = item.getString("file_url");
				if (url == null || url.isEmpty()) {
					throw new GroupsServer.ServerError("ERROR_PARAM", "file_url is missing");
				}
				String type = "1".equals(item.getString("type")) ? "pic" : "2".equals(item.getString("type")) ? "voice" : "files";
				String name = item.getString("file_name");
				JSONObject file = newFile(server, user, url, type, name == null || name.isEmpty() ? url.replaceFirst(".*/", "") : name);
				file.put("width", text(item, "width"));
				file.put("height", text(item, "height"));
				file.put("size", text(item, "size"));
				file.put("length", text(item, "length"));
				file.put("folder_special", "attachment");
				server.table("files").put(file.getString("id"), file);
				JSONObject registered = new JSONObject();
				registered.put("file_url", url);
				registered.put("file_id", file.getString("id"));
				data.add(registered);
			}
			JSONObject reply = GroupsServer.ok("data", data);
			reply.put("result", "TRUE");
			return reply;
		});

		// Deletes a file: its uploader, a manager of its group or the creator of its folder may.
		server.route("file/delete", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONObject file = file(server, call.require("file_id"));
			requireManager(server, user, file);
			server.table("files").remove(file.getString("id"));
			return GroupsServer.ok();
		});

		// Moves a file into another folder: who may delete it may move it.
		server.route("file/move", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONObject file = file(server, call.require("file_id"));
			requireManager(server, user, file);
			place(server, user, file, call.require("folder_special"), call.get("folder_id"));
			return GroupsServer.ok("data", file);
		});

		// A new download id: the old share link stops working.
		server.route("file/refresh_id", call -> {
			AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			JSONObject file = file(server, call.require("file_id"));
			file.put("download_id", server.newId() + Long.toHexString(System.nanoTime()));
			return GroupsServer.ok("data", file.getString("download_id"));
		});

		// A share link (GroupFileContent.getFileWebAddress): the file whose download id it names.
		server.route("file/web", call -> {
			String downloadId = call.require("download_id");
			for (JSONObject file : server.rows("files")) {
				if (downloadId.equals(file.getString("download_id"))) {
					return GroupsServer.ok("data", file);
				}
			}
			throw new GroupsServer.ServerError(NOT_FOUND, "链接已失效");
		});

		// The user's files whose title holds the keyword.
		server.route("file/search", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String keyword = call.get("keyword").toLowerCase();
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject file : server.rows("files")) {
				if (visible(server, file, user) && text(file, "title").toLowerCase().contains(keyword)) {
					list.add(file);
				}
			}
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject file : pageOf(list, call.getInt("page", 1))) {
				rows.add(named(server, file));
			}
			JSONObject data = new JSONObject();
			data.put("items", GroupsServer.list(rows));
			return GroupsServer.ok("data", data);
		});

		// The company's folders.
		server.route("folder/list", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject folder : server.rows("folders")) {
				if (sameCompany(server, user, folder)) {
					JSONObject row = folder.clone();
					row.put("can_view", "1");
					list.add(row);
				}
			}
			return GroupsServer.ok("data", GroupsServer.list(list));
		});

		// Makes a folder, or renames one (its creator only).
		server.route("folder/save", call -> {
			JSONObject user = AccountHandlers.signedIn(server, call.get("uid"), call.get("token"));
			String name = call.require("folder_name").trim();
			if (name.isEmpty()) {
				throw new GroupsServer.ServerError("ERROR_PARAM", "folder_name is missing");
			}
			String id = call.get("folder_id");
			JSONObject folder;
			if (id.isEmpty()) {
				folder = new JSONObject();
				folder.put("id", server.newId());
				folder.put("folder_special", "folder");
				folder.put("creator_id", user.getString("id"));
				folder.put("companies", user.getJSONArray("companies") == null ? new JSONArray() : user.getJSONArray("companies"));
				folder.put("created", String.valueOf(System.currentTimeMillis() / 1000));
				server.table("folders").put(folder.getString("id"), folder);
			} else {
				folder = server.table("folders").get(id);
				if (folder == null) {
					throw new GroupsServer.ServerError(NOT_FOUND, "文件夹不存在");
				}
				if (!folder.getString("creator_id").equals(user.getString("id"))) {
					throw new GroupsServer.ServerError(NO_AUTH, "只能由创建者修改");
				}
			}
			folder.put("folder_name", name);
			return GroupsServer.ok("data", folder);
		});

		// Deletes a folder; one that still holds files is refused. The app sends only its id.
		server.route("folder/delete", call -> {
			String id = call.require("folder_id");
			if (server.table("folders").get(id) == null) {
				throw new GroupsServer.ServerError(NOT_FOUND, "文件夹不存在");
			}
			for (JSONObject file : server.rows("files")) {
				if (place(file).equals("folder:" + id)) {
					throw new GroupsServer.ServerError(FOLDER_NOT_EMPTY, "只能删除空文件夹");
				}
			}
			server.table("folders").remove(id);
			return GroupsServer.ok();
		});
	}

	static JSONObject newFile(GroupsServer server, JSONObject user, String url, String type, String title) {
		JSONObject file = new JSONObject();
		file.put("id", server.newId());
		file.put("title", title);
		file.put("file_name", title);
		file.put("file_url", url);
		file.put("type", type);
		file.put("user_id", user.getString("id"));
		file.put("nickname", text(user, "nickname"));
		file.put("from_group_id", "");
		file.put("from_group_name", "");
		file.put("p2p_another_uid", "");
		file.put("created", HomeHandlers.now());
		file.put("download_id", server.newId() + Long.toHexString(System.nanoTime()));
		file.put("folder_special", "");
		file.put("folder_id", "");
		return file;
	}

	/** Keeps file in the folder folderId of kind special. */
	static void place(GroupsServer server, JSONObject user, JSONObject file, String special, String folderId)
			throws GroupsServer.ServerError {
		if (special.equals("folder")) {
			if (server.table("folders").get(folderId) == null) {
				throw new GroupsServer.ServerError(NOT_FOUND, "文件夹不存在");
			}
		} else if (special.equals("group")) {
			ChatHandlers.requireMember(server, folderId, user.getString("id"));
			file.put("from_group_id", folderId);
			file.put("from_group_name", server.table("groups").get(folderId).getString("group_name"));
			file.put("p2p_another_uid", "");
		} else if (special.equals("private")) {
			folderId = "";
		} else if (!special.equals("project")) {
			throw new GroupsServer.ServerError("ERROR_PARAM", "folder_special " + special);
		}
		file.put("folder_special", special);
		file.put("folder_id", folderId);
	}

	/** Where a file is kept: "folder:<id>", "group:<id>", "project:<id>", "private:<uid>" or the chat of two users. */
	static String place(JSONObject file) {
		String special = text(file, "folder_special");
		if (special.equals("private")) {
			return "private:" + file.getString("user_id");
		} else if (!special.isEmpty() && !special.equals("group")) {
			return special + ":" + text(file, "folder_id");
		} else if (!text(file, "from_group_id").isEmpty()) {
			return "group:" + file.getString("from_group_id");
		} else if (!text(file, "p2p_another_uid").isEmpty()) {
			return pair(file.getString("user_id"), file.getString("p2p_another_uid"));
		}
		return "private:" + file.getString("user_id");
	}

	/** Whether user belongs to one of the companies of folder's creator. */
	static boolean sameCompany(GroupsServer server, JSONObject user, JSONObject folder) {
		JSONArray mine = user.getJSONArray("companies");
		JSONArray theirs = folder.getJSONArray("companies");
		if (folder.getString("creator_id").equals(user.getString("id"))) {
			return true;
		}
		if (mine != null && theirs != null) {
			for (Object company : mine) {
				if (theirs.contains(company)) {
					return true;
				}
			}
		}
		return false;
	}

	static String pair(String a, String b) {
		return a.compareTo(b) < 0 ? "p2p:" + a + ":" + b : "p2p:" + b + ":" + a;
	}

	static boolean inFolder(GroupsServer server, JSONObject file, JSONObject user, String special, String folderId) {
		String place = place(file);
		if (special.equals("private")) {
			return place.equals("private:" + user.getString("id"));
		} else if (special.equals("temp")) {
			// The temporary discussion groups the user is in.
			if (!place.startsWith("group:")) {
				return false;
			}
			String groupId = place.substring(6);
			JSONObject group = server.table("groups").get(groupId);
			return group != null && "1".equals(group.getString("is_temp"))
					&& ChatHandlers.members(server, groupId).contains(user.getString("id"));
		}
		return place.equals(special + ":" + folderId);
	}

	/** Whether user may see file: his own, his groups', his chats', the company's folders. */
	static boolean visible(GroupsServer server, JSONObject file, JSONObject user) {
		String place = place(file);
		String uid = user.getString("id");
		if (file.getString("user_id").equals(uid)) {
			return true;
		} else if (place.startsWith("group:")) {
			return ChatHandlers.members(server, place.substring(6)).contains(uid);
		} else if (place.startsWith("p2p:")) {
			return place.contains(":" + uid);
		} else if (place.startsWith("folder:")) {
			JSONObject folder = server.table("folders").get(place.substring(7));
			return folder != null && sameCompany(server, user, folder);
		}
		return place.startsWith("project:");
	}

	/** The uploader, a manager of the file's group, or the creator of its folder; else NO_AUTH. */
	static void requireManager(GroupsServer server, JSONObject user, JSONObject file) throws GroupsServer.ServerError {
		String uid = user.getString("id");
		if (file.getString("user_id").equals(uid)) {
			return;
		}
		String place = place(file);
		if (place.startsWith("group:")) {
			JSONObject group = server.table("groups").get(place.substring(6));
			JSONObject members = group == null ? null : group.getJSONObject("members");
			if (members != null && members.getIntValue(uid) != 0) {
				return;
			}
		} else if (place.startsWith("folder:")) {
			JSONObject folder = server.table("folders").get(place.substring(7));
			if (folder != null && folder.getString("creator_id").equals(uid)) {
				return;
			}
		} else if (place.startsWith("project:")) {
			JSONObject project = server.table("projects").get(place.substring(8));
			JSONArray owners = project == null ? null : project.getJSONArray("owner_uids");
			if (project != null && (uid.equals(project.getString("user_id")) || (owners != null && owners.contains(uid)))) {
				return;
			}
		}
		throw new GroupsServer.ServerError(NO_AUTH, "没有权限");
	}

	static JSONObject file(GroupsServer server, String id) throws GroupsServer.ServerError {
		JSONObject file = server.table("files").get(id);
		if (file == null) {
			throw new GroupsServer.ServerError(NOT_FOUND, "文件不存在");
		}
		return file;
	}

	/** One page (call's "page", 20 a page, newest first) of list: pictures when "pic" is "1", else the others. */
	static JSONObject page(GroupsServer server, List<JSONObject> list, GroupsServer.Call call) {
		boolean pic = call.get("pic").equals("1");
		List<JSONObject> kept = new ArrayList<>();
		for (JSONObject file : list) {
			if ("pic".equals(file.getString("type")) == pic) {
				kept.add(file);
			}
		}
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject file : pageOf(kept, call.getInt("page", 1))) {
			rows.add(named(server, file));
		}
		return GroupsServer.ok("data", GroupsServer.list(rows));
	}

	/** file with its uploader's name (files sent into chats are stored without it). */
	static JSONObject named(GroupsServer server, JSONObject file) {
		JSONObject row = file.clone();
		JSONObject user = server.table("users").get(file.getString("user_id"));
		if (text(row, "nickname").isEmpty() && user != null) {
			row.put("nickname", text(user, "nickname"));
		}
		return row;
	}

	static List<JSONObject> pageOf(List<JSONObject> list, int page) {
		List<JSONObject> newest = new ArrayList<>(list);
		Collections.reverse(newest);
		int from = Math.max(0, (page - 1) * PAGE);
		return from >= newest.size() ? new ArrayList<JSONObject>() : newest.subList(from, Math.min(newest.size(), from + PAGE));
	}

	static String text(JSONObject row, String key) {
		Object value = row.get(key);
		return value == null ? "" : String.valueOf(value);
	}
}
