/*
 * Holds one add-rows step: a row index and how many rows, with chainable setters.
 */
package com.raldefen.renrotix.internal.editor.csveditor2.model;

public class AddRecords extends CsvAction {

	private int rowIndex;
	/**
	 * Defaults to one row.
	 */
	private int count = 1;

	public int getRowIndex() {
		return rowIndex;
	}

	public AddRecords setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
		return this;
	}

	public int getCount() {
		return count;
	}

	public AddRecords setCount(int count) {
		this.count = count;
		return this;
	}
}
