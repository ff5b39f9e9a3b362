/*
 * Stand-in for the app's HTTP server (AppConfig.CHINA_SERVER / AMERICA_SERVER), which cannot be
 * reached here. It serves the endpoints of hsl.p2pipcam.http.RequestUrl that DeviceService,
 * PhoneService and PushService call, on 127.0.0.1, and keeps phones (by uuid), device bindings
 * and push status in memory. Answers: {"resultStatus", "errorCode", "errorMessage", "resultData"};
 * 000601 when the uuid has uploaded no phone, 000701 when the device is bound to another uuid.
 * Run on its own: java stubs/servers/AppServer.java [port]  (default 20020; the app reaches it
 * through the "serverUrl" setting). Tests and the start command call start(0) in-process.
 */
package hsl.p2pipcam.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
	/** uuid -> the uploaded phone's JSON. */
	public final Map<String, String> phones = new ConcurrentHashMap<>();
	/** device id (terminalNo) -> uuid it is bound to. */
	public final Map<String, String> bindings = new ConcurrentHashMap<>();
	/** uuid -> push status, 0 on, 1 off. */
	public final Map<String, Integer> pushStatus = new ConcurrentHashMap<>();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 20020);
		System.out.println("App server stand-in at " + s.url());
	}

	/** Port 0 takes a free port. */
	public static AppServer start(int port) throws IOException {
		AppServer s = new AppServer();
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/v1/", s::handle);
		s.server.start();
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = read(ex.getRequestBody());
		String query = ex.getRequestURI().getRawQuery();
		String uuid = query != null && query.startsWith("uuid=") ? query.substring(5) : field(body, "uuid");
		String answer;
		synchronized (this) {
			answer = answer(ex.getRequestMethod() + " " + path, uuid, body);
		}
		if (answer == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private String answer(String call, String uuid, String body) {
		if ("POST /v1/phone/upload".equals(call) && uuid != null) {
			phones.put(uuid, body);
			return ok(null);
		}
		if (!call.matches("(POST|GET) /v1/(terminal/(edit|sync)|push/status)|DELETE /v1/terminal/delete")) {
			return null;
		}
		if (uuid == null || !phones.containsKey(uuid)) {
			return fail("000601", "phone info not exists");
		}
		switch (call) {
			case "POST /v1/terminal/edit":
				String newNo = field(body, "newTerminalNo");
				String owner = bindings.get(newNo);
				if (owner != null && !owner.equals(uuid)) {
					return fail("000701", "device has been bound");
				}
				String oldNo = field(body, "oldTerminalNo");
				if (oldNo != null && !oldNo.equals(newNo)) {
					bindings.remove(oldNo, uuid);
				}
				bindings.put(newNo, uuid);
				return ok(null);
			case "DELETE /v1/terminal/delete":
				for (String no : field(body, "terminalNos").split(",")) {
					bindings.remove(no, uuid);
				}
				return ok(null);
			case "POST /v1/terminal/sync":
				bindings.values().removeIf(uuid::equals);
				for (String no : field(body, "terminalNos").split(",")) {
					if (!no.isEmpty()) {
						bindings.putIfAbsent(no, uuid);
					}
				}
				return ok(null);
			case "POST /v1/push/status":
				pushStatus.put(uuid, Integer.valueOf(field(body, "pushStatus")));
				return ok(null);
			default: // GET /v1/push/status
				return ok(String.valueOf(pushStatus.getOrDefault(uuid, 0)));
		}
	}

	private static String ok(String data) {
		return "{\"resultStatus\":true,\"errorCode\":\"000000\",\"errorMessage\":\"success\",\"resultData\":" + data + "}";
	}

	private static String fail(String code, String message) {
		return "{\"resultStatus\":false,\"errorCode\":\"" + code + "\",\"errorMessage\":\"" + message + "\",\"resultData\":null}";
	}

	/** A string or number member of the flat JSON bodies the services send (no escapes in ids). */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))").matcher(json);
		return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1; ) {
			buf.write(b, 0, n);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}
}
