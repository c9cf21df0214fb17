/*
 * Supplies an editor tab whose name comes from the connection's name, whose icon is loaded from
 * the UI resources and which has no tooltip; the editor calls createWidget to get the tab's
 * content.
 */
package com.raldefen.renrotix.internal.metadatadependency;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The editor input for the metadata dependency view. Holds the connection, metadata type and search text used to
 * create the dependency widget.
 */
public class MetadataDependencyInput extends WidgetedEditorInput {
	private Connection conn;
	private MetadataType type;
	private String search;

	public MetadataDependencyInput(Connection conn, MetadataType type, String search) {
		this.conn = conn;
		this.type = type;
		this.search = search;
	}

	@Override
	public String getName() {
		return "Metadata Dependency - " + conn.getName();
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("graph-node3.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		// Builds a new widget on every call, and the input keeps no reference to it.
		return new MetadataDependencyWidget(comp, conn, type, search);
	}
}
