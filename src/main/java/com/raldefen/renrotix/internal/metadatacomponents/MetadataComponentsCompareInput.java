package com.raldefen.renrotix.internal.metadatacomponents;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.deployments.MetadataComponentsMode;
import com.raldefen.renrotix.internal.deployments.MetadataComponentsWidget;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input comparing the metadata of a source and a target connection. The connections can be
 * switched in the widget, which retitles the editor, so every compare opens its own editor.
 */
public class MetadataComponentsCompareInput extends WidgetedConnectionEditorInput {

	private Connection connTarget;

	public MetadataComponentsCompareInput(Connection connSource, Connection connTarget) {
		super(connSource, "Compare Metadata");
		this.connTarget = connTarget;
	}

	@Override
	public String getName() {
		return title + " - " + (conn == null ? "" : conn.getName()) + (connTarget == null ? "" : " / " + connTarget.getName());
	}

	@Override
	protected String getUniqueId() {
		return Utils.randomUuid();
	}

	@Override
	public Control createWidget(Composite parent) {
		return new MetadataComponentsWidget(parent, conn, connTarget, null, MetadataComponentsMode.compare, getTitleCallback());
	}
}
