/*
 * Holds one add-columns step: the column names to add, where they go and a fill value; each setter
 * returns this so calls chain.
 */
package com.raldefen.renrotix.internal.editor.csveditor2.model;

import java.util.ArrayList;
import java.util.List;

public class AddFields extends CsvAction {

	public static final String position_start = "$start";
	public static final String position_end = "$end";

	/**
	 * Defaults to position_end until setPosition is called.
	 */
	private String position = position_end;
	private String defaultValue;
	private List<String> columns = new ArrayList<>();

	public String getPosition() {
		return position;
	}

	public AddFields setPosition(String position) {
		this.position = position;
		return this;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public AddFields setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}

	public List<String> getColumns() {
		return columns;
	}

	/**
	 * Stores the caller's list itself, so later changes to it show here.
	 */
	public AddFields setColumns(List<String> fields) {
		this.columns = fields;
		return this;
	}
}
