/*
 * Editor input that opens a DevConsole for a connection, passing that connection and the title
 * "Dev Console" to its superclass, which supplies the conn used in createWidget.
 */
package com.raldefen.renrotix.internal.devconsole;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DevConsoleEditorInput extends WidgetedConnectionEditorInput {
	public DevConsoleEditorInput(Connection conn) {
		super(conn, "Dev Console");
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
		// Each call builds a new DevConsole, and with it a new browser.
		return new DevConsole(comp, conn);
	}

}
