/*
 * Editor input for the "Manage Profiles/Permsets" page of a connection; createWidget builds a
 * ProsetsWidget from the inherited conn field, with a fixed icon and no tooltip.
 */
package com.raldefen.renrotix.internal.manageprosets;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ProsetsWidgetInput extends WidgetedConnectionEditorInput{

	public ProsetsWidgetInput(Connection conn) {
		super(conn, "Manage Profiles/Permsets");
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("deadlock_view.gif");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		return new ProsetsWidget(comp, conn);
	}
}
