/*
 * Operations a CSV grid offers: add a row, add a column, delete a row, and refresh.
 */
package com.raldefen.renrotix.internal.editor.csveditor;

public interface CsvDatagridActions {

	void addRow();
	void addColumn();
	void deleteRow();
	void refresh();
	
}
