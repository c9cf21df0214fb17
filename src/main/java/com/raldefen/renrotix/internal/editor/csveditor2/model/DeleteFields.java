/*
 * Holds one remove-columns step as a list of column names, with a chainable setter.
 */
package com.raldefen.renrotix.internal.editor.csveditor2.model;

import java.util.ArrayList;
import java.util.List;

public class DeleteFields extends CsvAction {
	private List<String> columns = new ArrayList<>();

	public List<String> getColumns() {
		return columns;
	}

	public DeleteFields setColumns(List<String> fields) {
		this.columns = fields;
		return this;
	}
}
