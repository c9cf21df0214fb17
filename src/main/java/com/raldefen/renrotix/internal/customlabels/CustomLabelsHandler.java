/*
 * Only stores the Connection passed to its constructor; it exposes no members.
 */
package com.raldefen.renrotix.internal.customlabels;

import com.raldefen.renrotix.internal.connection.Connection;

public class CustomLabelsHandler {
	private Connection conn;

	public CustomLabelsHandler(Connection conn) {
		this.conn = conn;
	}
}
