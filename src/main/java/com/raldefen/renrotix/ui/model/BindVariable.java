package com.raldefen.renrotix.ui.model;

import java.util.Objects;

/**
 * A named value for a bind variable of a query. Equal name and value mean equal variables.
 */
public class BindVariable {

	private final String name;
	private final String value;

	public BindVariable(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, value);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BindVariable)) {
			return false;
		}
		BindVariable other = (BindVariable) obj;
		return Objects.equals(name, other.name) && Objects.equals(value, other.value);
	}
}
