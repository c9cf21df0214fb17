/*
 * Holds one remove-rows step as a list of row indices, starting empty, with a chainable setter.
 */
package com.raldefen.renrotix.internal.editor.csveditor2.model;

import java.util.ArrayList;
import java.util.List;

public class DeleteRecords extends CsvAction {

	private List<Integer> rowIndices = new ArrayList<>();

	public List<Integer> getRowIndices() {
		return rowIndices;
	}

	public DeleteRecords setRowIndices(List<Integer> rowIndices) {
		this.rowIndices = rowIndices;
		return this;
	}
}
