/*
 * Singleton front for FormulaServiceImpl that evaluates a formula against a record map, a field
 * and its current value, and unwraps FormulaValue results into their plain value.
 */
package com.raldefen.renrotix.internal.formula;

import com.raldefen.common.core.model.Field;
import com.raldefen.dataloader.common.formula.FormulaValue;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;

import java.util.Map;

public class FormulaService {
	public static FormulaService instance = new FormulaService();

	private FormulaServiceImpl impl;

	private FormulaService() {
		impl = new FormulaServiceImpl();
	}

	public Object evaluate(String formula, Map<String, Object> record, Field field, Object currentValue) {
		Object resp = impl.evaluate(formula, record, field, currentValue);
		// Other result types, including null, pass through unchanged.
		if (resp instanceof FormulaValue) {
			return ((FormulaValue) resp).get();
		}

		return resp;
	}
}
