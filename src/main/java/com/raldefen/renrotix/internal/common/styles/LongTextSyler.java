/*
 * Defines a contract for computing SWT style ranges over text.
 */
package com.raldefen.renrotix.internal.common.styles;

import java.util.List;

import org.eclipse.swt.custom.StyleRange;

public interface LongTextSyler {

	List<StyleRange> getStyleRanges(String text);
}
