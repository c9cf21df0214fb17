package com.raldefen.renrotix.internal.globalsearch;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input for searching data across all objects of a connection (SOSL).
 */
public class GlobalSearchInput extends WidgetedConnectionEditorInput {

	public GlobalSearchInput(Connection conn) {
		super(conn, "Search Data");
	}

	@Override
	public Control createWidget(Composite parent) {
		// Connection colour, object scope picker and result tabs are all shown; empty scope = all objects.
		return new GlobalSearchWidget(parent, conn, true, true, null, true);
	}
}
