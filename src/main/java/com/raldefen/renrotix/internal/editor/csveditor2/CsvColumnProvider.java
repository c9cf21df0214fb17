/*
 * Adapts CsvContent2 to the datagrid column interface: the column count is the number of fields,
 * and each value comes from getFilteredField by column index.
 */
package com.raldefen.renrotix.internal.editor.csveditor2;

import com.raldefen.renrotix.internal.common.datagrid.DatagridColumnProvider;

public class CsvColumnProvider implements DatagridColumnProvider {
	private final CsvContent2 content;
	
	public CsvColumnProvider(CsvContent2 csvContent) {
		this.content = csvContent;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		return content.getFilteredField(columnIndex);
	}

	@Override
	public int getColumnCount() {
		return content.getFields().size();
	}

}
