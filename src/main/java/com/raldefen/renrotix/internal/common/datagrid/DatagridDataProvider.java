package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.data.IRowDataProvider;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

/**
 * The same provider also labels body cells for configuration and supplies row objects.
 */
public interface DatagridDataProvider extends IDataProvider, IConfigLabelAccumulator, IRowDataProvider {
	default String getTooltip(int colIndex, int rowIndex) {
		return null;
	}

	@Override
	default void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		// No default behavior
	}

	/**
	 * By default there are no row objects. Every lookup gives null, and every object maps to row
	 * 0.
	 */
	@Override
	default Object getRowObject(int rowIndex) {
		return null;
	}
	
	@Override
	default int indexOfRowObject(Object rowObject) {	
		return 0;
	}

	/**
	 * UI will call this method to update the value.
	 * 
	 * @param columnIndex
	 * @param rowIndex
	 * @param newValue
	 */
	default void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		// By default, datagrid doesn't support modification
	}
	
	/**
	 * Export uses the displayed data value unless this is overridden to export a different form.
	 */
	default Object getExportValue(int colIndex, int rowIndex) {
		return getDataValue(colIndex, rowIndex);
	}

}
