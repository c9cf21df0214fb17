/*
 * Adapts a CsvContent to the datagrid's data provider, so a NatTable grid reads and edits cells by
 * column and row index and gets a style label for each cell. Reads go to the record's getValue,
 * edits go through CsvContent.setValue, and the counts come from the content's fields and records.
 */
package com.raldefen.renrotix.internal.editor.csveditor;

import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;

public class CsvRowDataProvider implements DatagridDataProvider {

	private final CsvContent csvContent;

	/**
	 * @param csvContent
	 *            The parsed csv content.
	 *            getDataValue() will request data from this content
	 */
	public CsvRowDataProvider(CsvContent csvContent) {
		this.csvContent = csvContent;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {

		// A column past the record's width yields null, because CsvRecord.getValue checks the
		// range.
		CsvRecord rec = csvContent.getRecord(rowIndex);
		return rec.getValue(columnIndex);
	}

	@Override
	public void setDataValue (int columnIndex, int rowIndex, Object newValue) {
		// The argument order changes here: the content takes the row first. A value that is not a
		// String throws ClassCastException.
		csvContent.setValue(rowIndex, columnIndex, (String) newValue);
	}

	@Override
	public int getColumnCount() {
		return csvContent.getFields().size();
	}

	@Override
	public int getRowCount() {
		return csvContent.getRecordCount();
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {

		// At most one label is added, from the first branch that matches, so row states win over
		// cell states; a cell edited inside a new row gets RENROTIX_NEW, and RENROTIX_NULL goes
		// only to a null cell with no other state.
		CsvRecord record = csvContent.getRecord(rowPosition);

		// Start with most general exclusive cell modes
		if (record.isNew()) {
			configLabels.addLabel("RENROTIX_NEW");
		} else if (record.isDeleted()) {
			configLabels.addLabel("RENROTIX_DELETED");
		} else if (record.isHighlighted()) {
			configLabels.addLabel("RENROTIX_HIGHLIGHT");
		} else if (record.isHighlighted(columnPosition)) {
			configLabels.addLabel("RENROTIX_HIGHLIGHT");
		} else if (record.isNew(columnPosition)) {
			configLabels.addLabel("RENROTIX_NEW");
		} else if (record.isUpdated(columnPosition)) {
			configLabels.addLabel("RENROTIX_UPDATED");
		} else if (record.isDeleted(columnPosition)) {
			configLabels.addLabel("RENROTIX_DELETED");
		} else if (record.isNull(columnPosition)) {
			configLabels.addLabel("RENROTIX_NULL");
		}
	}

}
