/*
 * Adapts the CSV content to the grid: column and row positions map to the filtered columns and
 * visible records, and cell edits go straight to the content. Null values are shown as empty
 * strings unless that is turned off. Each cell also receives at most one style label, chosen from
 * its record's state.
 */
package com.raldefen.renrotix.internal.editor.csveditor2;

import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;

public class CsvDataProvider implements DatagridDataProvider {
	private final CsvContent2 content;
	private boolean returnEmptyIfNull = true;

	public CsvDataProvider(CsvContent2 csvContent) {
		this.content = csvContent;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		Object value = content.getValue(rowIndex, columnIndex);
		if (value == null && returnEmptyIfNull) return "";
		return value;
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		content.setValue(rowIndex, columnIndex, newValue);
	}

	@Override
	public int getColumnCount() {
		return content.getFields().size();
	}

	@Override
	public int getRowCount() {
		return content.getRecords().size();
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		CsvRecord2 record = content.getRecord(rowPosition);
		if (record == null) return;
		
		String column = content.getFilteredField(columnPosition);
		
		if (record.isNew())
			configLabels.addLabel("RENROTIX_NEW");
		else if (record.isDeleted())
			configLabels.addLabel("RENROTIX_DELETED");
		else if (record.isHighlighted())
			configLabels.addLabel("RENROTIX_HIGHLIGHT");
		else if (record.isHighlighted(column))
			configLabels.addLabel("RENROTIX_HIGHLIGHT");
		else if (record.isUpdated(column))
			configLabels.addLabel("RENROTIX_UPDATED");
	}
	
	public void setReturnEmptyIfNull(boolean enabled) {
		this.returnEmptyIfNull = enabled;
	}
}
