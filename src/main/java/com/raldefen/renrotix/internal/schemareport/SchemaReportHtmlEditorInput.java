/*
 * Editor input that opens the objects/fields summary report for one connection: the base class
 * gets that connection and a fixed title. createWidget builds a SchemaReportHtmlWidget on the same
 * connection.
 */
package com.raldefen.renrotix.internal.schemareport;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SchemaReportHtmlEditorInput extends WidgetedConnectionEditorInput {

	public SchemaReportHtmlEditorInput(Connection conn) {
		super(conn, "Objects/Fields Summary Report");
	}
	
	@Override
	public Image getImage() {
		// The icon argument packs two image paths, separated by a semicolon, into one string for
		// UIResources.getImage.
		return UIResources.getImage("icons2/chartPie.png;icons2/chartPie_dark.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		return new SchemaReportHtmlWidget(comp, conn);
	}
}
