/*
 * Holds one Metadata API connection, built on first use from the session manager's session and the
 * API options, then returned to every later caller.
 */
package com.raldefen.common.sfdc.internal;

import com.raldefen.common.sfdc.SfdcSessionManager;
import com.raldefen.common.sfdc.model.SfdcApiOptions;
import com.sforce.soap.metadata.MetadataConnection;

/**
 * Metadata API connection opened lazily from the session manager's session.
 */
public class SfdcMetadataApi {
	private final SfdcSessionManager sessionManager;
	private final SfdcApiOptions options;
	private MetadataConnection conn;

	public SfdcMetadataApi(SfdcSessionManager sessionManager, SfdcApiOptions options) {
		this.sessionManager = sessionManager;
		this.options = options;
	}

	/**
	 * Synchronized so that concurrent first callers create only one connection.
	 */
	public synchronized MetadataConnection getConnection() {
		if (conn == null)
			conn = ConnectorUtils.newMetadataConnection(options, sessionManager.getSession());
		return conn;
	}
}
