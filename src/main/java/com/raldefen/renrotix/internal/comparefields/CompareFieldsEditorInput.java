/*
 * Provides the editor tab for comparing fields: a fixed name and icon, and a CompareFieldsWidget
 * built on request as the tab's content.
 */
package com.raldefen.renrotix.internal.comparefields;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CompareFieldsEditorInput extends WidgetedEditorInput{
	public CompareFieldsEditorInput(Connection conn) {

	}

	@Override
	public Image getImage() {
		return UIResources.getImage("icons2/syncPanels.png;icons2/syncPanels_dark.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		// No connection is passed; each comparison looks up its source and target connections by
		// name from the selected profile.
		return new CompareFieldsWidget(comp, null);

	}

	@Override
	public String getName() {
		return "Compare Fields";
	}

	
}
