/*
 * Editor input titled "Fields List" that keeps an optional object name and builds a
 * FieldsListReport for its connection. A blank name opens the report with an object picker, while
 * a given name shows only that object's fields.
 */
package com.raldefen.renrotix.internal.reports.fields;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class FieldsReportEditorInput extends WidgetedConnectionEditorInput {
	private String sobject;
	
	public FieldsReportEditorInput(Connection conn, String sobject) {
		super(conn, "Fields List");
		
		this.sobject = sobject;
	}

	@Override
	public Image getImage() {
		// Both icon paths go to UIResources.getImage as one semicolon-separated string.
		return UIResources.getImage("icons2/chartPie.png;icons2/chartPie_dark.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		// Always asks the report to wrap its content in the connection color composite.
		return new FieldsListReport(comp, conn, sobject, true);
	}
	
}
