package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.UILabelProvider;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Label provider that shows a UILabelProvider's UI label, and toString for anything else. Null gives
 * empty text.
 */
public class RfeLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element == null) {
			return "";
		}
		if (element instanceof UILabelProvider) {
			return ((UILabelProvider) element).getUILabel();
		}
		return element.toString();
	}
}
