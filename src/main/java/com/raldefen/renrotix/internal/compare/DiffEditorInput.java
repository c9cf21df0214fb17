/*
 * Widgeted editor input for diffs whose name, tooltip text and created widget are all null.
 */
package com.raldefen.renrotix.internal.compare;

import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DiffEditorInput extends WidgetedEditorInput {
	@Override
	public String getName() {
		return null;
	}
	
	@Override
	public String getToolTipText() {
		return null;
	}
	
	@Override
	public Control createWidget(Composite comp) {
		return null;
	}
}
