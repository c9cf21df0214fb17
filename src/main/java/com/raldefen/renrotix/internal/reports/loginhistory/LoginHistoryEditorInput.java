/*
 * Editor input for the Login History report on one connection; it supplies the pie-chart icon and
 * builds a LoginHistoryWidget with the connection color frame turned on.
 */
package com.raldefen.renrotix.internal.reports.loginhistory;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class LoginHistoryEditorInput extends WidgetedConnectionEditorInput {

	public LoginHistoryEditorInput(Connection conn) {
		super(conn, "Login History");
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("icons2/chartPie.png;icons2/chartPie_dark.png");
	}

	@Override
	public Control createWidget(Composite comp) {
		// Passing true makes the widget wrap its content in a ConnectionColorComposite.
		return new LoginHistoryWidget(comp, conn, true);
	}
	
}
