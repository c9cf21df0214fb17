/*
 * Holds one duplicate-columns step as a list of column names, starting empty, with a chainable
 * setter.
 */
package com.raldefen.renrotix.internal.editor.csveditor2.model;

import java.util.ArrayList;
import java.util.List;

public class DuplicateFields extends CsvAction {

	private List<String> columns = new ArrayList<>();

	public List<String> getColumns() {
		return columns;
	}

	public DuplicateFields setColumns(List<String> columns) {
		this.columns = columns;
		return this;
	}

}
