/*
 * A LongText for error messages, drawn in red, with null text shown as empty; the shorter
 * constructors default to no text and a border.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.swt.widgets.Composite;

public class ErrorText extends LongText {
	public ErrorText(Composite parent) {
		this(parent, null, true);
	}

	public ErrorText(Composite parent, String text) {
		this(parent, text, true);
	}

	public ErrorText(Composite parent, String text, boolean border) {
		super(parent, true, true, false, border);
		setForeground(UIResources.getColorRed());
		setText(Dtils.emptyIfNull(text));
	}
}
