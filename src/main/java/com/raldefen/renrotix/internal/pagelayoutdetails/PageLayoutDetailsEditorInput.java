/*
 * Editor input titled "Page Layout Details" that carries a connection and a list of object names.
 * When the editor builds its content, it creates a PageLayoutDetailsWidget from them along with
 * the inherited title callback.
 */
package com.raldefen.renrotix.internal.pagelayoutdetails;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PageLayoutDetailsEditorInput extends WidgetedConnectionEditorInput {

	private List<String> sobjNames;
	
	public PageLayoutDetailsEditorInput(Connection conn, List<String> sobjNames) {
		super(conn, "Page Layout Details");
		this.sobjNames = sobjNames;
	}

	@Override
	public Image getImage() {
		// The path string joins two icon paths with a semicolon.
		return UIResources.getImage("icons2/chartPie.png;icons2/chartPie_dark.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		return new PageLayoutDetailsWidget(comp, conn, sobjNames, titleCallback);
	}

}
