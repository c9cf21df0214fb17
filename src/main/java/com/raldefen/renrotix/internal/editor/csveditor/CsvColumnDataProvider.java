/*
 * Exposes a CsvContent's current field names to a data grid as the column count and the per-column
 * values.
 */
package com.raldefen.renrotix.internal.editor.csveditor;

import com.raldefen.renrotix.internal.common.datagrid.DatagridColumnProvider;

public class CsvColumnDataProvider implements DatagridColumnProvider {

    private final CsvContent csvContent;


    public CsvColumnDataProvider(CsvContent csvContent) {
        this.csvContent = csvContent;
    }

    @Override
    public Object getDataValue(int columnIndex, int rowIndex) {
        // rowIndex is ignored, so every row yields the column's name.
        return csvContent.getFields().get(columnIndex);
    }

    @Override
    public int getColumnCount() {
        return csvContent.getFields().size();
    }
}
