/*
 * Runs a small NanoHTTPD server on a free local port, started in the constructor. Each request is
 * recorded as the last session and answered with an HTML page that names the OAuth source. getUrl
 * builds the localhost address for that port.
 */
package com.raldefen.renrotix.internal.dataaccounts;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;

import me.alexpanov.net.FreePortFinder;

public class OauthLocalWebServer extends NanoHTTPD {

	private IHTTPSession lastRequest;
	private String oauthSource;

	public OauthLocalWebServer(String oauthSource) throws IOException {
		super(FreePortFinder.findFreeLocalPort());
		this.oauthSource = oauthSource;
		// Starts serving at once with a 5000 ms socket read timeout on non-daemon threads.
		start(5000, false);
	}

	@Override
	public Response serve(IHTTPSession session) {
		// Only the most recent session is kept, and each request replaces the previous one.
		lastRequest = session;

		String msg = "<html><head><title>Renrotix OAuth</title></head>" + "<body>"
				+ "<h2 style='font-family: Arial; color: #444'>Renrotix OAuth Setup</h2>"
				+ "<h3 style='font-family: Arial; color: #444'>OAuth response received from " + oauthSource
				+ ". Please close the tab and return to Renrotix App to continue with Setup</h3>\n";
		return newFixedLengthResponse(msg + "</body></html>\n");
	}

	public IHTTPSession getLastRequest() {
		return lastRequest;
	}

	public String getUrl() {
		return "http://localhost:" + getListeningPort() + "/";
	}

	public void close() {
		closeAllConnections();
	}

	/**
	 * Starts a server on its own and prints its port; the non-daemon server thread keeps the JVM
	 * running.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		OauthLocalWebServer server = new OauthLocalWebServer("Google");
		System.out.println("Listening on " + server.getListeningPort());
	}
}
