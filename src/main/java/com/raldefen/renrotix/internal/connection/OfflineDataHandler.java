package com.raldefen.renrotix.internal.connection;

import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.SobjectsList;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

/**
 * Handles getting data offline. Normally it will be used by Editor to get
 * details about the SObject.
 */
public class OfflineDataHandler {
	private Connection conn;
	private SobjectsList sobjectsList;

	public OfflineDataHandler(Connection conn) {
		this.conn = conn;
	}

	/* gets the SObject summary detail from the cached sobjects list of the connection */
	public SobjectSummary getSobjectSummary(String sobject) {
		// The list is loaded once and reused until clearCache. If the workspace has none, null is
		// returned and the load is retried on the next call.
		if (sobjectsList == null) {
			sobjectsList = WorkspaceManager.INSTANCE.getSobjectsList(conn).orElse(null);
			if (sobjectsList == null) {
				return null;
			}
			// The connection is attached to the loaded list before any lookup.
			sobjectsList.setConnection(conn);
		}

		if (sobjectsList != null)
			return sobjectsList.getSobjectSummary(sobject);
		else
			return null;
	}

	/* clear cached data */
	public void clearCache() {
		// The next lookup reloads the list from the workspace.
		sobjectsList = null;
	}

	public boolean isSobjectDetailsAvailable(String sobject) {
		// Checked on every call; this result is not cached.
		return WorkspaceManager.INSTANCE.isSobjectDetailsFileExists(conn, sobject);
	}
}
