/*
 * Editor input that opens a deployments grid for one connection: it builds an
 * SfdcDeploymentsWidget on that connection and titles the tab with the connection's name.
 */
package com.raldefen.renrotix.internal.deployments.viewdeployments;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SfdcDeploymentsViewerInput extends WidgetedEditorInput {

	private Connection conn;

	public SfdcDeploymentsViewerInput(Connection conn) {
		this.conn = conn;
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("icons2/GroupByModuleGroup.png;icons2/GroupByModuleGroup_dark.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		return new SfdcDeploymentsWidget(comp, conn);
	}

	@Override
	public String getName() {
		// The title reads the connection name on each call rather than storing it, so conn must be
		// non-null by then.
		return "Sfdc Deployments - " + conn.getName();
	}

}
