package com.raldefen.renrotix.internal.testdatagenerator;

/**
 * A transform formula to apply to one generated field.
 */
public class FieldFormula {
	private final String field;
	private final String formula;

	public FieldFormula(String field, String formula) {
		this.field = field;
		this.formula = formula;
	}

	public String getField() {
		return field;
	}

	public String getFormula() {
		return formula;
	}
}
