package com.raldefen.renrotix.ui.editor.widgeted;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;

import java.util.Objects;

/**
 * Widgeted editor input bound to one connection. The name is the title followed by the connection
 * name, and two inputs are equal when their unique ids match, so reopening the same tool for the
 * same connection activates the open editor.
 */
public abstract class WidgetedConnectionEditorInput extends WidgetedEditorInput implements ConnectionProvider {

	protected Connection conn;
	protected String title;
	private String uniqueId;

	public WidgetedConnectionEditorInput(Connection conn, String title) {
		this.conn = conn;
		this.title = title;
	}

	@Override
	public String getName() {
		return conn == null ? title : title + " - " + conn.getName();
	}

	@Override
	public Connection getConnection() {
		return conn;
	}

	/**
	 * Input class plus connection id; subclasses return a fresh value to always open a new editor.
	 * Asked once per input, so a fresh value stays this input's id.
	 */
	protected String getUniqueId() {
		return getClass().getName() + ":" + (conn == null ? "" : conn.getId());
	}

	private String uniqueId() {
		if (uniqueId == null) {
			uniqueId = getUniqueId();
		}
		return uniqueId;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(uniqueId());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		return Objects.equals(uniqueId(), ((WidgetedConnectionEditorInput) obj).uniqueId());
	}
}
