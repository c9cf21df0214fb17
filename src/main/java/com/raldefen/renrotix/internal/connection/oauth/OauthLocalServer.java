/*
 * Runs a NanoHTTPD server on localhost that answers only the OAuth redirect path and records what
 * that redirect carries. Creating the object starts listening at once. A caller passes
 * getRedirectUri into the authorization request, polls isCallbackReceived, reads code, error and
 * state, then calls stop. The request thread writes code, error and state before it sets the
 * volatile callbackReceived flag, so a poller that sees true also sees those values.
 */
package com.raldefen.renrotix.internal.connection.oauth;

import com.raldefen.common.core.exception.BusinessException;

import java.io.IOException;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Loopback HTTP server that receives the browser redirect of the Salesforce OAuth authorization
 * (authorization code flow). It starts listening when created; after the callback, code or error
 * and the state hold what Salesforce sent.
 */
public class OauthLocalServer {

	/** Must match the callback url registered for the OAuth client. */
	private static final int PORT = 1717;
	private static final String CALLBACK_PATH = "/OauthRedirect";

	public volatile String code;
	public volatile String error;
	public volatile String state;

	private volatile boolean callbackReceived;
	private final NanoHTTPD server;

	public OauthLocalServer() {
		server = new NanoHTTPD("localhost", PORT) {
			@Override
			public Response serve(IHTTPSession session) {
				// Any other path, such as a browser's favicon request, gets a 404 and leaves every
				// field untouched.
				if (!CALLBACK_PATH.equals(session.getUri())) {
					return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
				}
				return handleCallback(session.getParms());
			}
		};
		try {
			// The second argument makes the listener a daemon thread, so it does not keep the JVM
			// alive. A port already in use shows up here as an IOException.
			server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		} catch (IOException e) {
			throw new BusinessException("Could not start the local OAuth callback server on port " + PORT
					+ ". Please make sure no other application uses this port and try again. [" + e.getMessage() + "]", e);
		}
	}

	private NanoHTTPD.Response handleCallback(Map<String, String> params) {
		state = params.get("state");
		// An error takes precedence over a code. For example, error=access_denied with
		// error_description=denied gives "access_denied - denied".
		if (params.get("error") != null) {
			error = params.get("error") + (params.get("error_description") == null ? "" : " - " + params.get("error_description"));
		} else if (params.get("code") != null) {
			code = params.get("code");
		} else {
			error = "No authorization code in the OAuth response";
		}
		callbackReceived = true;
		// The text is placed in HTML, so "<" is escaped before it is inserted.
		String msg = error == null ? "Login successful. Please close this tab and return to Renrotix."
				: "Login failed [" + error + "]. Please close this tab and return to Renrotix.";
		return NanoHTTPD.newFixedLengthResponse("<html><head><title>Renrotix OAuth</title></head><body>"
				+ "<h3 style='font-family: Arial; color: #444'>" + msg.replace("<", "&lt;") + "</h3></body></html>");
	}

	public String getRedirectUri() {
		return "http://localhost:" + PORT + CALLBACK_PATH;
	}

	public boolean isCallbackReceived() {
		return callbackReceived;
	}

	public void stop() throws IOException {
		server.stop();
	}
}
