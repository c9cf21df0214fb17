/*
 * Shows one message as a single label in a one-column grid, centered within whatever space this
 * composite is given.
 */
package com.raldefen.renrotix.internal.common.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Fills its parent with msg centered both horizontally and vertically.
 */
public class NoDataMessage extends RfeFillingComposite {

	public NoDataMessage(Composite parent, String msg) {
		super(parent);
		setLayout(new GridLayout(1, false));

		Label lblMessage = new Label(this, SWT.NONE);
		// Both grab flags let the cell take all spare width and height, so CENTER puts the label
		// in the middle of the area rather than at its top left.
		lblMessage.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		lblMessage.setText(msg);

	}

}
