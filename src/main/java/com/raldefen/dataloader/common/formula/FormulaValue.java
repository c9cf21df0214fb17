package com.raldefen.dataloader.common.formula;

/**
 * Wraps a value produced during evaluation; the formula service hands out the wrapped value.
 */
public class FormulaValue {
	private final Object value;

	public FormulaValue(Object value) {
		this.value = value;
	}

	public Object get() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
