/*
 * Runs partner API describe calls on one connection, created on first use from the session
 * manager's session and the API options and kept for the life of this object. Checked connection
 * failures are turned by SysEx.handle into exceptions the callers do not have to declare.
 */
package com.raldefen.common.sfdc.internal;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.sfdc.SfdcSessionManager;
import com.raldefen.common.sfdc.model.SfdcApiOptions;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;

/**
 * Partner API calls on a connection opened lazily from the session manager's session.
 */
public class SfdcPartnerApi {
	private final SfdcSessionManager sessionManager;
	private final SfdcApiOptions options;
	private PartnerConnection conn;

	public SfdcPartnerApi(SfdcSessionManager sessionManager, SfdcApiOptions options) {
		this.sessionManager = sessionManager;
		this.options = options;
	}

	/**
	 * Synchronized so that concurrent first calls share a single connection.
	 */
	public synchronized PartnerConnection getConnection() {
		if (conn == null)
			conn = ConnectorUtils.newPartnerConnection(options, sessionManager.getSession());
		return conn;
	}

	/**
	 * A ConnectionException is rethrown as whatever SysEx.handle returns, so callers need no
	 * checked exception handling.
	 */
	public DescribeSObjectResult describeSObject(String sobject) {
		try {
			return getConnection().describeSObject(sobject);
		} catch (ConnectionException e) {
			throw SysEx.handle(e);
		}
	}

	public DescribeGlobalResult describeGlobal() {
		try {
			return getConnection().describeGlobal();
		} catch (ConnectionException e) {
			throw SysEx.handle(e);
		}
	}
}
