package com.raldefen.renrotix.internal.metadatacomponents;

import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.deployments.MetadataComponentsMode;
import com.raldefen.renrotix.internal.deployments.MetadataComponentsWidget;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import java.util.Objects;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input that browses the metadata components of an org or of a local source folder. Opening
 * the same source again activates its editor.
 */
public class MetadataComponentsInput extends WidgetedEditorInput implements ConnectionProvider {

	private SfdcConn conn;

	public MetadataComponentsInput(SfdcConn conn) {
		this.conn = conn;
	}

	@Override
	public String getName() {
		return "Metadata - " + conn.getName();
	}

	@Override
	public String getToolTipText() {
		return "Metadata - " + conn.getExtendedName();
	}

	/**
	 * Null for a source folder, which is not an org connection.
	 */
	@Override
	public Connection getConnection() {
		return conn instanceof Connection ? (Connection) conn : null;
	}

	@Override
	public Control createWidget(Composite parent) {
		return new MetadataComponentsWidget(parent, conn, null, null, MetadataComponentsMode.view, getTitleCallback());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(conn.getId());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MetadataComponentsInput && Objects.equals(conn.getId(), ((MetadataComponentsInput) obj).conn.getId());
	}
}
