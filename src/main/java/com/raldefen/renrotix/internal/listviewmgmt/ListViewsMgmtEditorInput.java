/*
 * Editor input that opens the list view management widget for one connection and an object name,
 * and forwards the editor's save to that widget.
 */
package com.raldefen.renrotix.internal.listviewmgmt;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ListViewsMgmtEditorInput extends WidgetedConnectionEditorInput {

	private String sobject;
	private ListViewsMgmtWidget widget;

	public ListViewsMgmtEditorInput(Connection conn, String sobject) {
		super(conn, "List Views Management");
		this.sobject = sobject;
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("glyph1.gif");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		// The widget is kept in a field so that save can reach it, which means createWidget must
		// run before save.
		return widget = new ListViewsMgmtWidget(comp, conn, sobject, true);
	}

	@Override
	public void save(IProgressMonitor monitor) {
		widget.save(monitor);
	}
}
