/*
 * Stand-in for the app's server (the real one can't be had): a small in-memory HTTP server on the
 * JDK's com.sun.net.httpserver. Each call that the app makes (com.jalvenix.net.ApiClient) has one
 * handler that does the real work on the in-memory tables. Replies are JSON envelopes:
 * {"status":"1", ...} on success, {"status":"0","errorcode":...,"message":...} otherwise.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class GroupsServer {

	/** One call's work: reads the call's parameters, changes the tables, answers a reply. */
	public interface Handler {
		JSONObject handle(Call call) throws ServerError;
	}

	/** A refused call: its error code and message go back in the envelope. */
	public static class ServerError extends Exception {
		final String errorcode;

		public ServerError(String errorcode, String message) {
			super(message);
			this.errorcode = errorcode;
		}
	}

	/** One request: form fields, and the uploaded file's bytes when there is one. */
	public static class Call {
		public final Map<String, String> params;
		public final byte[] file;
		public final String fileName;

		Call(Map<String, String> params, byte[] file, String fileName) {
			this.params = params;
			this.file = file;
			this.fileName = fileName;
		}

		public String get(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}

		public String require(String name) throws ServerError {
			String value = get(name);
			if (value.isEmpty()) {
				throw new ServerError("ERROR_PARAM", name + " is missing");
			}
			return value;
		}

		public int getInt(String name, int fallback) {
			try {
				return Integer.parseInt(get(name));
			} catch (NumberFormatException e) {
				return fallback;
			}
		}
	}

	private final Map<String, Handler> handlers = new HashMap<>();
	private final Map<String, Map<String, JSONObject>> tables = new HashMap<>();
	private final Map<String, byte[]> blobs = new HashMap<>();
	private final AtomicLong ids = new AtomicLong(1000);
	private HttpServer http;

	public GroupsServer() {
		AccountHandlers.register(this);
		HomeHandlers.register(this);
		TaskHandlers.register(this);
		ProjectHandlers.register(this);
		CrmHandlers.register(this);
		ApprovalHandlers.register(this);
		TableAppHandlers.register(this);
		ChatHandlers.register(this);
		FileHandlers.register(this);
		ColleagueHandlers.register(this);
		CheckinHandlers.register(this);
		LogHandlers.register(this);
	}

	public void route(String path, Handler handler) {
		handlers.put(path, handler);
	}

	// ---- tables ----

	public synchronized Map<String, JSONObject> table(String name) {
		return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
	}

	public String newId() {
		return String.valueOf(ids.incrementAndGet());
	}

	public synchronized List<JSONObject> rows(String table) {
		return new ArrayList<>(table(table).values());
	}

	public synchronized void putBlob(String key, byte[] data) {
		blobs.put(key, data);
	}

	public synchronized byte[] getBlob(String key) {
		return blobs.get(key);
	}

	// ---- replies ----

	public static JSONObject ok() {
		JSONObject reply = new JSONObject();
		reply.put("status", "1");
		reply.put("errorcode", "");
		reply.put("message", "");
		return reply;
	}

	public static JSONObject ok(String key, Object value) {
		JSONObject reply = ok();
		reply.put(key, value);
		return reply;
	}

	public static JSONArray list(List<?> items) {
		return new JSONArray(new ArrayList<Object>(items));
	}

	// ---- life ----

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.start();
		ChatHandlers.startLive(this);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		ChatHandlers.stopLive(this);
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
		byte[] out;
		int code = 200;
		String type = "application/json; charset=UTF-8";
		try {
			byte[] body = readAll(exchange.getRequestBody());
			if (path.startsWith("blob/")) {
				out = getBlob(path.substring(5));
				if (out == null) {
					code = 404;
					out = new byte[0];
				}
				type = "application/octet-stream";
			} else {
				Handler handler = handlers.get(path);
				if (handler == null) {
					code = 404;
					out = ("no call " + path).getBytes(StandardCharsets.UTF_8);
				} else {
					Call call = parse(exchange, body);
					JSONObject reply;
					try {
						synchronized (this) {
							reply = handler.handle(call);
						}
					} catch (ServerError e) {
						reply = new JSONObject();
						reply.put("status", "0");
						reply.put("errorcode", e.errorcode);
						reply.put("message", e.getMessage());
					}
					out = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (RuntimeException e) {
			code = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private static Call parse(HttpExchange exchange, byte[] body) {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			parseForm(query, params);
		}
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] file = null;
		String fileName = null;
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
				int split = part.indexOf("\r\n\r\n");
				if (split < 0) {
					continue;
				}
				String head = part.substring(0, split);
				String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
				java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
				if (!name.find()) {
					continue;
				}
				java.util.regex.Matcher filename = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
				if (filename.find()) {
					fileName = new String(filename.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
					file = value.getBytes(StandardCharsets.ISO_8859_1);
				} else {
					params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), params);
		}
		return new Call(params, file, fileName);
	}

	private static void parseForm(String form, Map<String, String> params) {
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Starts the stand-in on the port of ApiClient's base URL (or the first argument). */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		GroupsServer server = new GroupsServer();
		server.start(port);
		System.out.println("server stand-in on 127.0.0.1:" + server.getPort());
	}
}
