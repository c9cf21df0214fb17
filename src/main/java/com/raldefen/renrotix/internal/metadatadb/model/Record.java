/*
 * Holds one row of query results as field-name-to-value pairs; set returns the record so calls can
 * be chained, and getString converts a stored value through TypeUtils.
 */
package com.raldefen.renrotix.internal.metadatadb.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Record {
	private Map<String, Object> values = Dtils.newMapIgnoreCase();
	private List<String> errors = new ArrayList<String>();

	public Record set(String field, Object value) {
		values.put(field, value);
		return this;
	}

	public Object get(String field) {
		return values.get(field);
	}

	public String getString(String field) {
		return TypeUtils.toString(get(field));
	}

	public List<String> getFields() {
		return Dtils.listOf(values.keySet());
	}

	/**
	 * Returns the map itself, so edits made through it change this record.
	 */
	public Map<String, Object> getValues() {
		return values;
	}
}
