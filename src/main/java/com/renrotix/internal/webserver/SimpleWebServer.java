package com.renrotix.internal.webserver;

import java.io.File;

/**
 * NanoHTTPD's file server, serving the files under one root folder.
 */
public class SimpleWebServer extends fi.iki.elonen.SimpleWebServer {

	private SimpleWebServer(String host, int port, File root, boolean quiet) {
		super(host, port, root, quiet);
	}

	/**
	 * Creates (does not start) a server bound to host:port. quiet turns off the request logging
	 * to standard out.
	 */
	public static SimpleWebServer createServer(String host, int port, File root, boolean quiet) {
		return new SimpleWebServer(host, port, root, quiet);
	}
}
