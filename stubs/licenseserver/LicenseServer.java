// A stand-in for the product's licence server that always refuses. Written from the program's callers
// (internal/restclient/Urls, RestClient, HttpException); JDK only. It grants nothing: every licence
// check, trial, activation, convert-to-free, version check, support, review, referral, backup (sync),
// stats, error-upload, e-mail and OAuth call gets HTTP 403 with a JSON error body. RestClient turns any
// non-200 into an HttpException whose message is "<status line> <body>" (isForbidden() is true), so
// the body below is what the program shows. Encrypted request bodies are read and discarded, never
// decrypted. Only the reachability probe /api/connect-check answers 200, so the startup network check
// reports the server as reachable rather than "no internet".
//
// Run: java stubs/licenseserver/LicenseServer.java [port]   (default 9010, the port Urls uses for the
// "local" licence environment). Point the program at it with the dev settings' licence environment
// "local", or with -Drenrotix.licenseServerBaseUrl=http://localhost:<port> for any other port.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9010;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", LicenseServer::handle);
		server.start();
		System.out.println("Refusing licence server stand-in on http://localhost:" + port);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			in.readAllBytes();
		}
		String path = ex.getRequestURI().getPath();
		int status;
		String body;
		if (path.equals("/api/connect-check")) {
			status = 200;
			body = "{\"status\":\"up\"}";
		} else {
			status = 403;
			body = "{\"error\":\"refused\",\"status\":403,\"path\":\"" + json(path) + "\",\"message\":"
					+ "\"This is a stand-in licence server: it grants no licence, trial, activation, update or other service.\"}";
		}
		System.out.println(ex.getRequestMethod() + " " + path + " -> " + status);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (!head)
				out.write(bytes);
		}
	}

	private static String json(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
