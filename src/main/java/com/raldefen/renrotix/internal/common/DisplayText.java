/*
 * Shorthand for a LongText built with one fixed set of flags and the given text.
 */
package com.raldefen.renrotix.internal.common;

import org.eclipse.swt.widgets.Composite;

public class DisplayText extends LongText {
	public DisplayText(Composite parent, String text) {
		super(parent, true, true, false, true, text);
	}

}
