/*
 * Editor input that opens a "Schema Describe" editor for one connection. The editor's content is a
 * SchemaDescribeWidget built on that connection.
 */
package com.raldefen.renrotix.internal.schemadescribe;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SchemaDescribeEditorInput extends WidgetedConnectionEditorInput {

	public SchemaDescribeEditorInput(Connection conn) {
		super(conn, "Schema Describe");
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("icons2/chartPie.png;icons2/chartPie_dark.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	} 

	@Override
	public Control createWidget(Composite comp) {
		// Each call builds a new widget under the given parent, bound to the connection held by
		// the superclass.
		return new SchemaDescribeWidget(comp, conn);
	}

}
