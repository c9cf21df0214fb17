/*
 * NatTable editable rule for a datatable grid: a cell is editable only when the table and the
 * cell's column both allow editing; the row plays no part.
 */
package com.raldefen.renrotix.internal.common.datatablegrid;

import com.raldefen.renrotix.internal.common.datatable.DatatableModel;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;

import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.config.IEditableRule;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;

public class DataTableGridEditableRule<T> implements IEditableRule {

    private DatatableModel<T> model;
    private DatatableOptions<T> options;

    public DataTableGridEditableRule(DatatableModel<T> model, DatatableOptions<T> options) {
        this.model = model;
        this.options = options;
    }

    @Override
    public boolean isEditable(ILayerCell cell, IConfigRegistry configRegistry) {
        // Delegates with the cell's column and row index, so this check and direct callers of the
        // int overload always agree.
        return isEditable(cell.getColumnIndex(), cell.getRowIndex());
    }

    /**
     * The column index is looked up in the options' column list, so it must be a valid column
     * index there.
     */
    public boolean isEditable(int columnIndex, int rowIndex) {

        if (!options.isEditable() || !options.getColumn(columnIndex).isEditable()) {
            return false;
        }

        return true;
    }

}
