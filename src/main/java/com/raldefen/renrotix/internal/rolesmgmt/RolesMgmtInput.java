/*
 * Editor input that opens a "Roles Management" page for one connection, shown with the
 * userrole.png image and no tooltip. createWidget builds a RolesMgmtWidget on the given composite,
 * passing the connection held by the base input.
 */
package com.raldefen.renrotix.internal.rolesmgmt;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class RolesMgmtInput extends WidgetedConnectionEditorInput {

	public RolesMgmtInput(Connection conn) {
		super(conn, "Roles Management");
	}
	@Override
	public Image getImage() {
		return UIResources.getImage("userrole.png");
	}
	@Override
	public String getToolTipText() {
		return null;
	}
	@Override
	public Control createWidget(Composite comp) {
		return new RolesMgmtWidget(comp, conn);
	}
}
