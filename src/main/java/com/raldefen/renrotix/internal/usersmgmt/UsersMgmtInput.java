/*
 * Editor input for managing the users of one connection. It passes a fixed title to the parent
 * class, supplies the users image, and builds a UsersWidget on the same connection when asked for
 * its control.
 */
package com.raldefen.renrotix.internal.usersmgmt;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class UsersMgmtInput extends WidgetedConnectionEditorInput {
	public UsersMgmtInput(Connection conn) {
		super(conn, "Manage Users");
	}
	
	@Override
	public Image getImage() {
		return UIResources.getImage("users.png");
	}
	
	@Override
	public String getToolTipText() {
		return null;
	}
	
	@Override
	public Control createWidget(Composite comp) {
		// conn is the inherited connection, so the widget works on the connection this input was
		// built with.
		return new UsersWidget(comp, conn);
	}
}
