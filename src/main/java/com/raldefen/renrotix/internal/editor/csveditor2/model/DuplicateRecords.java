/*
 * Holds one duplicate-rows step as row indices.
 */
package com.raldefen.renrotix.internal.editor.csveditor2.model;

import java.util.List;

public class DuplicateRecords extends CsvAction {

	/**
	 * Has no initial list, so getRowIndices returns null until set.
	 */
	private List<Integer> rowIndices;

	public List<Integer> getRowIndices() {
		return rowIndices;
	}

	public DuplicateRecords setRowIndices(List<Integer> rowIndices) {
		this.rowIndices = rowIndices;
		return this;
	}

}
