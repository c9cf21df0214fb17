/*
 * A plain label that shows null text as empty, centred in a grid cell that grabs spare space in
 * both directions.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.Dtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DisplayLabel extends Label {
	public DisplayLabel(Composite parent, String text) {
		super(parent, SWT.NONE);
		setText(Dtils.emptyIfNull(text));
		setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
				true, true));
	}

	/**
	 * Empty so that SWT accepts this Label subclass instead of throwing.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
