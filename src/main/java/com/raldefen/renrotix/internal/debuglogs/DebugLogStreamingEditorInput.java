package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.renrotix.internal.common.BaseEditorInput;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;

import java.util.Objects;

/**
 * Input of the debug log streaming editor. One streaming editor per connection: opening it again
 * for the same connection activates the running one.
 */
public class DebugLogStreamingEditorInput extends BaseEditorInput implements ConnectionProvider {

	private Connection conn;

	public DebugLogStreamingEditorInput(Connection conn) {
		this.conn = conn;
	}

	public Connection getConn() {
		return conn;
	}

	@Override
	public Connection getConnection() {
		return conn;
	}

	@Override
	public String getName() {
		return "Debug Log Streaming - " + conn.getName();
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(conn.getId());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DebugLogStreamingEditorInput
				&& Objects.equals(conn.getId(), ((DebugLogStreamingEditorInput) obj).conn.getId());
	}
}
