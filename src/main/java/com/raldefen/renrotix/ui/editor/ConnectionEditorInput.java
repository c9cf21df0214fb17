package com.raldefen.renrotix.ui.editor;

import com.raldefen.renrotix.internal.common.BaseEditorInput;
import com.raldefen.renrotix.internal.connection.Connection;

import java.util.Objects;

/**
 * Input of the connection editor. Equality uses the connection id only, so asking for another tab
 * of an open connection finds that editor; the tab is just where it opens.
 */
public class ConnectionEditorInput extends BaseEditorInput implements ConnectionProvider {

	private Connection connection;
	private ConnectionTab tab;

	public ConnectionEditorInput(Connection connection, ConnectionTab tab) {
		this.connection = connection;
		this.tab = tab;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	public ConnectionTab getTab() {
		return tab;
	}

	@Override
	public String getName() {
		return connection.getName();
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(connection.getId());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConnectionEditorInput
				&& Objects.equals(connection.getId(), ((ConnectionEditorInput) obj).connection.getId());
	}
}
