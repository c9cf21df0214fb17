/*
 * Serves diff pages as HTML from a local web server through one shared instance. init extracts the
 * bundled diff library into the workspace cache directory if needed, then starts a WebServer
 * rooted there. saveDiffContent fills a template with the two texts and a mime type, writes it
 * under a name from createNewDiffFile and returns its localhost URL, so init must run first. close
 * stops the server and deleteDiffFile removes a page.
 */
package com.raldefen.renrotix.internal.compare;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.renrotix.internal.webserver.WebServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

public class DiffViewerService {

	private static final Logger logger = LoggerFactory.getLogger(DiffViewerService.class);

	public static DiffViewerService instance = new DiffViewerService();

	private static WorkspaceManager workspace = WorkspaceManager.INSTANCE;

	private String template;

	private WebServer server;

	private DiffViewerService() {
	}

	public void init() {
		ensureDiffLibExtracted();

		// A new server is started only when none exists or the old one has stopped, so repeated
		// init calls reuse the one that is running.
		if (server == null || !server.isRunning()) {
			server = new WebServer(new File(workspace.getDiffViewerCacheDir()));
			server.start();
		}
	}

	public String createNewDiffFile() {
		// The random UUID keeps each caller's page name distinct; the path is relative to the
		// cache directory that the server serves.
		return "files/renrotix-diff-" + Utils.randomUuid() + ".html";
	}

	private String getTemplate() {
		// The template is read once and cached for every later page.
		if (template == null) {
			template = Utils.getResourceString("diff-viewer-template.html");
		}
		return template;
	}

	public String saveDiffContent(String file, String left, String right, String type) {
		Map<String, Object> vars = Dtils.mapOf("left", left, "right", right, "mimeType", type);
		String content = Dtils.replaceVars(getTemplate(), vars);

		File fileObj = new File(workspace.getDiffViewerCacheDir(), file);
		Dtils.writeFile(fileObj, content);

		// This reads the server's port, so it throws NullPointerException if init has never been
		// called.
		return "http://localhost:" + server.getPort() + "/" + file;
	}

	private void ensureDiffLibExtracted() {
		String diffViewerCacheDir = workspace.getDiffViewerCacheDir();

		// Check if loader.js exists, otherwise extract the zip
		if (new File(diffViewerCacheDir, "lib/min/vs/loader.js").exists())
			return;
		
		// A missing loader.js is taken to mean the extraction is missing or incomplete, so the
		// whole cache directory is wiped, including any saved diff pages, before the zip is
		// written and unpacked again.
		Dtils.emptyDir(diffViewerCacheDir);

		File zipFile = new File(diffViewerCacheDir, "diff-viewer.zip");
		try (InputStream in = Utils.getResourceStream("diff-viewer.zip")) {
			Dtils.writeFile(zipFile.getAbsolutePath(), IOUtils.toByteArray(in));

			ZipUtil.unpack(zipFile, new File(diffViewerCacheDir));
		} catch (IOException e) {
			// A failure is only logged, so init goes on to start the server over whatever the
			// directory holds.
			logger.error("Could not extract the diff-viewer.zip to " + zipFile, e);
		}
	}

	public void close() {
		if (server != null) {
			// Errors during shutdown are swallowed. The field stays set, and init then relies on
			// isRunning to decide whether to start again.
			Dtils.runQuietly(() -> server.shutdown());
		}
	}

	public void deleteDiffFile(String file) {
		Dtils.deleteFileQuietly(new File(workspace.getDiffViewerCacheDir(), file));
		
	}
}
