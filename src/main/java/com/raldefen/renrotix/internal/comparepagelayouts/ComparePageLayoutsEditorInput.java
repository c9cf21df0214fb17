/*
 * Opens a page-layout comparison editor for one connection and one sobject name. The editor builds
 * its content by creating a page-layouts widget from the connection, the sobject and the inherited
 * title callback.
 */
package com.raldefen.renrotix.internal.comparepagelayouts;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ComparePageLayoutsEditorInput extends WidgetedConnectionEditorInput {

	private String sobject;

	public ComparePageLayoutsEditorInput(Connection conn, String sobject) {
		super(conn, "Compare Page Layouts");
		this.sobject = sobject;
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
		// A new widget is created on each call, and it receives the stored sobject name.
		return new ComparePageLayoutsWidget(comp, conn, sobject, titleCallback);
	}
}
