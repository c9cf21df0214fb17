/*
 * Carries an expired-password error together with the session and the connection name, so a
 * handler can show the message and build a link to the Salesforce page where the user changes the
 * password.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;

/**
 * Use this class when client wants to pass UI action to people re change password.
 */
public class PasswordExpiredException extends BusinessException {

	private static final long serialVersionUID = 1L;
	/**
	 * Set by both constructors; getPasswordChangeUrl needs it to be non-null.
	 */
	private SfdcSession session;
	private String connName;

	public PasswordExpiredException(String connName, SfdcSession session) {
		// Builds the standard message around the connection name and then records the name; the
		// other constructor leaves connName null.
		this(session, "Password of connection [" + connName + "] has been expired.\n\n"
				+ "If you click 'Change Password', you will be taken to Salesforce page to change password. "
				+ "After changing the password, Edit the connection, set new password and try again.");
		this.connName = connName;
	}

	public PasswordExpiredException(SfdcSession session, String message) {
		super(message);
		this.session = session;
	}

	public SfdcSession getSession() {
		return session;
	}

	public String getPasswordChangeUrl() {
		// Builds the frontdoor URL from the session's instance id and session id, with retUrl=/ as
		// the landing page.
		return "https://" + session.getInstanceId() + ".salesforce.com/secur/frontdoor.jsp?sid=" + session.getSessionId() + "&retUrl=/";
	}

	public String getConnName() {
		return connName;
	}
}
