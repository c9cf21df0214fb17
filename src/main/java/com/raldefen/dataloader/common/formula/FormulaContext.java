package com.raldefen.dataloader.common.formula;

import com.raldefen.common.core.model.Field;
import com.raldefen.dataloader.common.internal.FormulaFunctionsImpl;

import java.util.Map;

/**
 * Root object of a formula evaluation. Function calls resolve to the inherited formula functions;
 * $record, $field, $value and bare field names are read through the dataloader PropertyAccessor.
 */
public class FormulaContext extends FormulaFunctionsImpl implements FormulaGlobalFunctions {
	private Map<String, Object> record;
	private Field field;
	private Object value;

	public FormulaContext(Map<String, Object> record, Field field, Object value) {
		this.record = record;
		this.field = field;
		this.value = value;
	}

	public Map<String, Object> getRecord() {
		return record;
	}

	public Field getField() {
		return field;
	}

	public Object getValue() {
		return value;
	}
}
