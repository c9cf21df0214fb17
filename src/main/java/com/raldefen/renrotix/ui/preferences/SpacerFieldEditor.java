/*
 * A LabelFieldEditor with empty text, which pages add to separate the editors around it.
 */
package com.raldefen.renrotix.ui.preferences;

import org.eclipse.swt.widgets.Composite;

public class SpacerFieldEditor extends LabelFieldEditor {

	public SpacerFieldEditor(Composite parent) {
		super("", parent);
	}

}
