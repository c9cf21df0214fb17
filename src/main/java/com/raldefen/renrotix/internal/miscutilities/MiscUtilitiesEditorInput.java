/*
 * An editor input for the Misc Utilities editor on a connection. Its content is a
 * MiscUtilitiesWidget, which receives the connection and the input string given to the
 * constructor.
 */
package com.raldefen.renrotix.internal.miscutilities;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import java.time.ZonedDateTime;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MiscUtilitiesEditorInput extends WidgetedConnectionEditorInput {
	private String inputString;

	public MiscUtilitiesEditorInput(Connection conn, String inputString) {
		super(conn, "Misc Utilities");
		this.inputString = inputString;
	}

	@Override
	protected String getUniqueId() {
		// The id is the current zoned timestamp, so calls made at different instants return
		// different ids.
		return ZonedDateTime.now().toString();
	}

	@Override
	public Image getImage() {
		// Two icon paths are joined by ';', the same form MiscUtilitiesWidget uses for its tab
		// icon.
		return UIResources.getImage("icons2/externalTools.png;icons2/externalTools_dark.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		return new MiscUtilitiesWidget(comp, conn, inputString);
	}

}
