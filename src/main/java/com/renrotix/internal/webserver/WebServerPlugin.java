package com.renrotix.internal.webserver;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.Map;

/**
 * Callers check canServeUri before serveFile. The session passed to serveFile carries the full
 * request beyond the headers.
 */
public interface WebServerPlugin {

	/**
	 * Returns whether the plugin can serve the given uri. The result of this can
	 * then used in conditional check before calling {@link #serveFile(String, Map,
	 * NanoHTTPD.IHTTPSession, File, String)}
	 */
	boolean canServeUri(String uri, File rootDir);

	/**
	 * Initializes the WebServerPlugin with a set of configuration parameters.
	 */
	void initialize(Map<String, String> parms);

	/**
	 * Serves the content of the specified uri from the provided rootDir.
	 *
	 * @param uri    A path relative to the rootDir of the webserver
	 * @param header All the HTTP headers for the request
	 * @param session An instance of IHTTPSession.
	 * @param rootDir The web server root directory.
	 * @return The content or an error report.
	 */
	NanoHTTPD.Response serveFile(String uri, Map<String, String> header, NanoHTTPD.IHTTPSession session, File rootDir,
			String relativeFilePath);
}
