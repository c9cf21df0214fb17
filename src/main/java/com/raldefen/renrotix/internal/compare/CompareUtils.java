/*
 * Builds an Eclipse compare viewer inside the given parent, but only when the compare plugin
 * reports the input's result as usable; otherwise it throws a BusinessException.
 */
package com.raldefen.renrotix.internal.compare;

import com.raldefen.common.core.exception.BusinessException;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.internal.CompareUIPlugin;
import org.eclipse.swt.widgets.Composite;

public class CompareUtils {
	public static void createCompareWidget(Composite parent, CompareEditorInput input) {
		if(CompareUIPlugin.getDefault().compareResultOK(input, null)) {
			input.createContents(parent);
			return;
		}
		
		throw new BusinessException("Couldn't open compare widget");
	}
}
