package com.raldefen.renrotix.internal.common;

import java.util.function.Supplier;

import org.eclipse.swt.widgets.Button;

/**
 * Creates a button labelled with text and wired to listener.
 */
public interface ButtonCreator {
	public Button createButton(String text, Supplier<Integer> listener);
}
