/*
 * Editor input that opens the code coverage summary for a connection. Its name and tooltip carry
 * the connection name. The widget it creates gets the title callback so it can update the title
 * after the user picks another connection.
 */
package com.raldefen.renrotix.internal.codecoveragesummary;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CodeCoverageSummaryWidgetInput extends WidgetedEditorInput {

	private Connection conn;

	public CodeCoverageSummaryWidgetInput(Connection conn) {
		this.conn = conn;
	}

	@Override
	public String getName() {
		// A null connection gives just the base title.
		return "Code Coverage Summary " + (conn == null ? "" : " - " + conn.getName());
	}
	
	@Override
	public String getToolTipText() {
		return getName();
	}

	@Override
	public Control createWidget(Composite comp) {
		return new CodeCoverageSummaryWidget(comp, conn, getTitleCallback());
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("script_scheduled.png");
	}

}
