/*
 * Opens the formula playground widget with a fresh FormulaPlaygroundWidgetInput.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.formula.FormulaPlaygroundWidgetInput;
import com.raldefen.renrotix.internal.utils.ActionsManager;

public class OpenFormulaPlaygroundHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		ActionsManager.instance.openWidget(new FormulaPlaygroundWidgetInput());
	}

}
