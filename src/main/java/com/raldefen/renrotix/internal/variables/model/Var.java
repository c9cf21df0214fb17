/*
 * Holds one variable's definition (name, field type, quoting mode, description, default) and a
 * separate string value for each connection, with fluent setters that return this. Each value set
 * through setValue or setDefaultValue also goes into a history list kept most recent first.
 */
package com.raldefen.renrotix.internal.variables.model;

import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Var {

	private String name;
	private FieldType type = FieldType.string;
	private String description;
	private VarQuoteType quoteType = VarQuoteType.auto;
	private String defaultValue;

	// Stores connection values
	private Map<String, String> connectionValues = Dtils.newMapIgnoreCase();

	/**
	 * Values seen so far, newest at index 0, with blank values left out.
	 */
	private List<String> valuesHistory = new ArrayList<>();

	public String getName() {
		return name;
	}

	public Var setName(String name) {
		this.name = name;
		return this;
	}

	public FieldType getType() {
		return type;
	}

	public Var setType(FieldType type) {
		this.type = type;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public Var setDescription(String description) {
		this.description = description;
		return this;
	}

	public VarQuoteType getQuoteType() {
		return quoteType;
	}

	public Var setQuoteType(VarQuoteType quoteType) {
		this.quoteType = quoteType;
		return this;
	}

	/**
	 * Returns null when no value was stored for that connection.
	 */
	public String getValue(String connName) {
		return connectionValues.get(Dtils.emptyIfNull(connName));
	}

	/**
	 * Converts the value with TypeUtils.toString and records it in the history before storing it
	 * under the connection key.
	 */
	public Var setValue(String connName, Object val) {
		String strVal = TypeUtils.toString(val);

		addToHistory(strVal);

		connectionValues.put(Dtils.emptyIfNull(connName), strVal);
		return this;
	}

	/**
	 * Moves a repeated value to the front instead of adding it again, so history [a, b] plus b
	 * gives [b, a].
	 */
	private void addToHistory(String strVal) {
		if (Dtils.isBlank(strVal)) {
			return;
		}

		valuesHistory.remove(strVal);
		valuesHistory.add(0, strVal);
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * The default also feeds the history, so it is offered alongside values that were set.
	 */
	public Var setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;

		addToHistory(defaultValue);

		return this;
	}

	/**
	 * Returns the live list, so changes made by callers alter this variable's history.
	 */
	public List<String> getValuesHistory() {
		return valuesHistory;
	}

}
