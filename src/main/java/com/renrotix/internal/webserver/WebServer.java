package com.renrotix.internal.webserver;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServer {

	private static final Logger logger = LoggerFactory.getLogger(WebServer.class.getName());
	private SimpleWebServer server;
	private int port = -1;

	/**
	 * Create server for given document root
	 *
	 * @param root
	 */
	public WebServer(File root) {
		port = getFreePort();
		logger.info("Initializing the server at port " + port);
		server = SimpleWebServer.createServer("127.0.0.1", port, root, true);
	}

	public boolean isRunning() {
		return server.isAlive();
	}

	/**
	 * Starts the server and returns its port.
	 */
	public int start() {

		try {
			logger.info("Starting the server at port " + port);
			server.start();
			return port;

		} catch (IOException e) {
			// Wraps the checked exception so that callers of start need no throws clause.
			throw new RuntimeException("Exception starting the WebServer at port " + port, e);
		}
	}

	public int getPort() {
		return port;
	}

	public void shutdown() {
		server.stop();
	}

	private int getFreePort() {
		// Binding to port 0 lets the operating system pick a free port. That socket is closed
		// again before the real server binds the returned port.
		try (ServerSocket socket = new ServerSocket(0)) {
			socket.setReuseAddress(true);

			return socket.getLocalPort();

		} catch (Exception ex) {
			throw new RuntimeException("Exception while getting server port", ex);
		}
	}

}
