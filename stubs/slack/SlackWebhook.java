// A stand-in for a Slack incoming webhook, written from the program's callers (SlackNotificationHandler,
// SlackService: RestClient posts the message JSON and treats any answer but HTTP 200 as a failure); JDK
// only. Like Slack, it answers a POST of a JSON object with 200 "ok" and anything else with 400
// "invalid_payload" (or 405 for other methods). It sends nothing on: each accepted message is printed
// ("POST <path> <body>") and, when a folder is given, saved there as message-1.json, message-2.json, ...
//
// Run: java stubs/slack/SlackWebhook.java [port] [folder]   (port 0 or none: a free port). It prints
// "Slack webhook stand-in on http://localhost:<port>/". Point the program at it with its existing
// setting, the Slack webhook URL of a dataload's notifications (or the default in Preferences ->
// Renrotix -> Notifications), e.g. http://localhost:<port>/services/T0/B0/x.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public class SlackWebhook {
	private static final AtomicInteger count = new AtomicInteger();
	private static Path folder;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		folder = args.length > 1 ? Files.createDirectories(Path.of(args[1])) : null;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", SlackWebhook::handle);
		server.start();
		System.out.println("Slack webhook stand-in on http://localhost:" + server.getAddress().getPort() + "/");
	}

	private static synchronized void handle(HttpExchange ex) throws IOException {
		String body;
		try (InputStream in = ex.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		int status = 200;
		String answer = "ok";
		if (!"POST".equals(ex.getRequestMethod())) {
			status = 405;
			answer = "invalid_method";
		} else if (!body.trim().startsWith("{") || !body.trim().endsWith("}")) {
			status = 400;
			answer = "invalid_payload";
		} else {
			System.out.println("POST " + ex.getRequestURI().getPath() + " " + body.replace('\n', ' '));
			if (folder != null)
				Files.writeString(folder.resolve("message-" + count.incrementAndGet() + ".json"), body);
		}
		System.out.flush();
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
