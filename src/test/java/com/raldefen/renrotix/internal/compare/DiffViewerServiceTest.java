/*
 * Starts the diff viewer's singleton server, writes a diff page for two texts and fetches it over
 * HTTP. The test checks that the page carries the MIME type and both texts, that the viewer's
 * loader script resolves relative to the page, that an unknown file gives 404 and that a path
 * above the served folder gives 403. The service is closed once after the class.
 */
package com.raldefen.renrotix.internal.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The diff viewer's local web server serves the page written for a diff and the viewer script it loads.
 */
class DiffViewerServiceTest {

	@TempDir
	static Path workspace;

	@BeforeAll
	static void useTempWorkspace() {
		System.setProperty("renrotix.workspace", workspace.toString());
	}

	@AfterAll
	static void stop() {
		// The singleton is closed here, so its server does not outlive the class.
		DiffViewerService.instance.close();
	}

	@Test
	void servesTheDiffPageOverHttp() throws Exception {
		DiffViewerService service = DiffViewerService.instance;
		service.init();
		// The left text holds a script tag and a newline, so the page must carry markup as text
		// for the viewer rather than as page content.
		String left = "<script>run()</script>\na = 1", right = "a = 2";
		String url = service.saveDiffContent(service.createNewDiffFile(), left, right, "text/html");
		// The URL must be on localhost with any port, under /files, with a dash-and-hex id in the
		// file name.
		assertTrue(url.matches("http://localhost:\\d+/files/renrotix-diff-[-0-9a-f]+\\.html"), url);

		HttpClient client = HttpClient.newHttpClient();
		HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, page.statusCode());
		// the page hands both texts, whatever markup they hold, to the viewer script
		Document doc = Jsoup.parse(page.body());
		assertEquals("text/html", doc.body().attr("data-mime"));
		// The expected text is a leading newline, the left text, a newline, the right-side marker
		// comment, a newline and the right text.
		assertEquals("\n" + left + "\n<!--renrotix-diff-right-->\n" + right, doc.getElementById("texts").wholeText());

		// Resolving "../lib/min/vs/loader.js" against /files/<name>.html gives
		// /lib/min/vs/loader.js, a sibling of /files.
		HttpResponse<String> script = client.send(HttpRequest.newBuilder(URI.create(url).resolve("../lib/min/vs/loader.js")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, script.statusCode());

		HttpResponse<String> missing = client.send(HttpRequest.newBuilder(URI.create(url).resolve("nothere.html")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(404, missing.statusCode());

		// nothing outside the diff viewer folder is served
		HttpResponse<String> outside = client.send(HttpRequest.newBuilder(URI.create(url).resolve("/../settings")).build(),
				HttpResponse.BodyHandlers.ofString());
		// A path that climbs above the server root must be refused with 403, not reported as
		// missing with 404.
		assertEquals(403, outside.statusCode());
	}
}
