package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;

/**
 * A named value shown as one row of a properties grid. The label falls back to the name, and
 * properties sort by name, ignoring case.
 */
public class Property implements Comparable<Property> {

	private String name;
	private String label;
	private Object value;

	public String getName() {
		return name;
	}

	public Property setName(String name) {
		this.name = name;
		return this;
	}

	public String getLabel() {
		return Dtils.firstNotBlank(label, name);
	}

	public Property setLabel(String label) {
		this.label = label;
		return this;
	}

	public Object getValue() {
		return value;
	}

	public Property setValue(Object value) {
		this.value = value;
		return this;
	}

	@Override
	public int compareTo(Property other) {
		return Dtils.compareStringsIgnoreCase(name, other.name);
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
