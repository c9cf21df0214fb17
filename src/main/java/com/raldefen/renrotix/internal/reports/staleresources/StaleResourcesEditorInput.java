/*
 * Describes the editor tab for the stale resources report on one connection. The title is fixed in
 * the constructor, and the icon comes from UIResources as two semicolon-separated paths.
 * createWidget builds a StaleResourcesReport bound to the inherited connection.
 */
package com.raldefen.renrotix.internal.reports.staleresources;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class StaleResourcesEditorInput extends WidgetedConnectionEditorInput {
	public StaleResourcesEditorInput(Connection conn) {
		super(conn, "Stale Resources Report");
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("icons2/chartPie.png;icons2/chartPie_dark.png");
	}
	
	@Override
	public Control createWidget(Composite comp) {
		return new StaleResourcesReport(comp, conn);
	}
}
