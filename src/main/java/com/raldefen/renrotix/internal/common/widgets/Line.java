/*
 * Horizontal separator label that fills its grid row horizontally and spans a given number of
 * columns, two by default.
 */
package com.raldefen.renrotix.internal.common.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class Line extends Label {

	public Line(Composite comp) {
		this(comp, 2);
	}

	public Line(Composite comp, int hrSpan) {
		super(comp, SWT.SEPARATOR | SWT.HORIZONTAL);
		this.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, hrSpan, 1));
	}

	/**
	 * Lets this Label subclass pass SWT's subclassing check.
	 */
	@Override
	protected void checkSubclass() {
	}
}
