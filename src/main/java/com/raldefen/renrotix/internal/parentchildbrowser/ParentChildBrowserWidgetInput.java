package com.raldefen.renrotix.internal.parentchildbrowser;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input that browses the parents and children of records, starting from the given ids (may
 * be null). Each browse opens its own editor.
 */
public class ParentChildBrowserWidgetInput extends WidgetedConnectionEditorInput {

	private List<String> ids;

	public ParentChildBrowserWidgetInput(Connection conn, List<String> ids) {
		super(conn, "Parent/Child Browser");
		this.ids = ids;
	}

	@Override
	protected String getUniqueId() {
		return Utils.randomUuid();
	}

	@Override
	public Control createWidget(Composite parent) {
		return new ParentChildBrowserWidget(parent, conn, ids);
	}
}
