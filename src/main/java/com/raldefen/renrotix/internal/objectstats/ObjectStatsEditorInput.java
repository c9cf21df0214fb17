/*
 * Editor input that opens an "Object Stats" tab for a connection and an initial list of object
 * names. It supplies the tab's light and dark pie-chart icon and builds an ObjectStatsWidget as
 * the content. The widget fetches stats at once when the list is non-empty.
 */
package com.raldefen.renrotix.internal.objectstats;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ObjectStatsEditorInput extends WidgetedConnectionEditorInput {
	private List<String> sobjNames;

	public ObjectStatsEditorInput(Connection conn, List<String> sobjNames) {
		super(conn, "Object Stats");
		this.sobjNames = sobjNames;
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
		return new ObjectStatsWidget(comp, conn, sobjNames);
	}
}
