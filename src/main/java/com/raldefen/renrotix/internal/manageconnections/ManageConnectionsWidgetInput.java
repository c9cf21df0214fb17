/*
 * Editor input for the connection-management view: it names the tab, returns an icon built from
 * two image paths joined by a semicolon and gives no tooltip text. Each createWidget call creates
 * a new ManageConnectionsWidget in the given composite.
 */
package com.raldefen.renrotix.internal.manageconnections;

import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ManageConnectionsWidgetInput extends WidgetedEditorInput {
	
	public ManageConnectionsWidgetInput() {}

	@Override
	public String getName() {
		return "Manage Connections";
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("icons2/manageDataSources.png;icons2/manageDataSources_dark.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		return new ManageConnectionsWidget(comp);
	}
	
}
