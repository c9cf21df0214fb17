/*
 * Describes the Reports Management editor tab for one connection. The title is fixed in the
 * constructor, and the icon comes from UIResources as two semicolon-separated paths. createWidget
 * builds a ReportMgmtWidget bound to the inherited connection.
 */
package com.raldefen.renrotix.internal.reportsmgmt;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ReportMgmtEditorInput extends WidgetedConnectionEditorInput {
	public ReportMgmtEditorInput(Connection conn) {
		super(conn, "Reports Management");
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("icons2/chartPie.png;icons2/chartPie_dark.png");
	}
	
	@Override
	public Control createWidget(Composite comp) {
		return new ReportMgmtWidget(comp, conn);
	}
}
