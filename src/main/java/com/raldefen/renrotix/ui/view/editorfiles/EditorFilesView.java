package com.raldefen.renrotix.ui.view.editorfiles;

import com.raldefen.renrotix.internal.editorfiles.EditorFilesWidget;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

/**
 * Lists the editor files kept in the workspace.
 */
public class EditorFilesView extends RfeViewPart {

	/** The ID of the view as specified by the extension. */
	public static final String ID = "com.raldefen.renrotix.ui.view.editorfiles.EditorFilesView";

	private EditorFilesWidget widget;

	@Override
	public void createPartControl(Composite parent) {
		widget = new EditorFilesWidget(parent);
		parent.layout();
	}

	@Override
	public void setFocus() {
		// Records the page view, then passes keyboard focus to the widget.
		LoggerService.INSTANCE.trackPage(getClass());
		Utils.setFocus(widget);
	}

	@Override
	public void dispose() {
		Utils.dispose(widget);
		super.dispose();
	}
}
