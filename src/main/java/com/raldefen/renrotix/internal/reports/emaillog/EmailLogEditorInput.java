/*
 * Editor input titled "Email Logs" for one connection. It supplies an icon given as two image
 * paths joined by a semicolon, and it builds the widget that lists the connection's email log
 * files.
 */
package com.raldefen.renrotix.internal.reports.emaillog;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class EmailLogEditorInput extends WidgetedConnectionEditorInput {

	public EmailLogEditorInput(Connection conn) {
		super(conn, "Email Logs");
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("icons2/chartPie.png;icons2/chartPie_dark.png");
	}

	@Override
	public Control createWidget(Composite comp) {
		return new EmailLogsWidget(comp, conn);
	}

}
