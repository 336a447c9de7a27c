/*
 * Stand-in for the app's API server, which can't be had here. Run it with plain java:
 *
 *     java stubs/ApiStub.java [port] [users file] [folder]
 *
 * (defaults 8080, stubs/users.txt, target/stub). The users file gives each user's password and
 * plan; every call needs that user's Basic auth, else 401. It serves
 *   GET  /api/v1/plans.json                          the user's plan
 *   GET  /api/v1/alerts?plan_id=&recipient=&message=  appended to <folder>/<user>/alerts.txt
 *   POST /api/v1/results.json                        kept as <folder>/<user>/result-<time>-<n>.json
 *   POST /api/v1/photos?name=                        kept as <folder>/<user>/<name>
 * and prints a line for each call it takes.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ApiStub {

	private static final Map<String, String> passwords = new HashMap<>();
	private static final Map<String, String> plans = new HashMap<>();
	private static final AtomicInteger results = new AtomicInteger();
	private static Path folder;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		readUsers(Paths.get(args.length > 1 ? args[1] : "stubs/users.txt"));
		folder = Paths.get(args.length > 2 ? args[2] : "target/stub");

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/v1/", ApiStub::handle);
		server.start();
		System.out.println("API stub on http://127.0.0.1:" + port + ", keeping what it is sent in " + folder);
	}

	/*
	 * "user <name> <password>" starts a user, the lines up to the next user are that user's plan
	 */
	private static void readUsers(Path file) throws IOException {
		String user = null;
		StringBuilder plan = new StringBuilder();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.startsWith("user ")) {
				String[] words = line.split(" ");
				user = words[1];
				passwords.put(user, words[2]);
				plan = new StringBuilder();
				plans.put(user, "{}");
			} else if (user != null) {
				plans.put(user, plan.append(line).append('\n').toString());
			}
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String user = user(exchange.getRequestHeaders().getFirst("Authorization"));

		int status = 200;
		String answer = "{}";
		String what;
		if (user == null) {
			status = 401;
			what = "wrong user or password";
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"tika\"");
		} else if (method.equals("GET") && path.equals("/api/v1/plans.json")) {
			answer = plans.get(user);
			what = "plan sent";
		} else if (method.equals("GET") && path.equals("/api/v1/alerts")) {
			what = "alert plan_id=" + query.get("plan_id") + " recipient=" + query.get("recipient") + " message=" + query.get("message");
			keep(user, "alerts.txt", (what + "\n").getBytes(StandardCharsets.UTF_8), true);
		} else if (method.equals("POST") && path.equals("/api/v1/results.json")) {
			what = "result " + new String(body, StandardCharsets.UTF_8) + " kept as " + keep(user, "result-" + System.currentTimeMillis() + "-" + results.incrementAndGet() + ".json", body, false);
		} else if (method.equals("POST") && path.equals("/api/v1/photos") && query.containsKey("name")) {
			what = "photo of " + body.length + " bytes kept as " + keep(user, Paths.get(query.get("name")).getFileName().toString(), body, false);
		} else {
			status = 404;
			what = "no such call";
		}
		System.out.println(method + " " + exchange.getRequestURI() + " user=" + user + ": " + status + " " + what);

		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/*
	 * The user that the Basic auth header names, when the password is right; else null
	 */
	private static String user(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String[] creds = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		return creds.length == 2 && creds[1].equals(passwords.get(creds[0])) ? creds[0] : null;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static Path keep(String user, String name, byte[] data, boolean append) throws IOException {
		Path file = folder.resolve(user).resolve(name);
		Files.createDirectories(file.getParent());
		Files.write(file, data, StandardOpenOption.CREATE, append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
		return file;
	}
}
