/*
 * Editor input for the schema report: it keeps a connection and gives it to a new
 * SchemaReportWidget when the editor builds its control. The name and icon are fixed, and there is
 * no tooltip.
 */
package com.raldefen.renrotix.internal.schemareport2;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SchemaReportEditorInput extends WidgetedEditorInput {

	private Connection conn;

	public SchemaReportEditorInput(Connection conn) {
		this.conn = conn;
	}

	@Override
	public String getName() {
		return "Schema Report";
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("deadlock_view.gif");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		return new SchemaReportWidget(comp, conn);
	}
}
