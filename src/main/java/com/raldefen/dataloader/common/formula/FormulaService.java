package com.raldefen.dataloader.common.formula;

import com.raldefen.common.core.model.Field;

import java.util.List;
import java.util.Map;

/**
 * Evaluates dataload formulas against a record, the field being processed and its current value.
 */
public interface FormulaService {

	Object evaluate(String formula, Map<String, Object> record, Field field, Object value);

	Object evaluate(String formula, FormulaContext context);

	/**
	 * Parses the formula and returns the record fields it refers to.
	 */
	List<String> validate(String formula);
}
