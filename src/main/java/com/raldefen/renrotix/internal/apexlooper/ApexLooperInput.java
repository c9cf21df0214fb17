/*
 * Describes an editor input that opens an editor titled "Apex Looper": it keeps the connection and
 * script it was created with and gives them to a new ApexLooperWidget each time createWidget is
 * called.
 */
package com.raldefen.renrotix.internal.apexlooper;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ApexLooperInput extends WidgetedEditorInput {
	private String script;
	private Connection conn;
	
	public ApexLooperInput(Connection conn, String script) {
		this.conn = conn;
		this.script = script;
	}

	@Override
	public String getName() {
		return "Apex Looper";
	}

	@Override
	public String getToolTipText() {
		return getName();
	}

	@Override
	public Control createWidget(Composite comp) {
		// The widget gets the stored script and connection plus the title callback, so it can
		// change the editor's title.
		return new ApexLooperWidget(comp, conn, this.script, getTitleCallback());
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("script_scheduled.png");
	}
}
