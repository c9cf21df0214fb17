/*
 * Supplies the column header data as a NatTable data provider with exactly one row. Writes are
 * ignored and no labels are added. It also supplies the per-column widths that the body layer
 * copies into its DataLayer and the alignment that the header style uses.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public interface DatagridColumnProvider extends IDataProvider, IConfigLabelAccumulator {

	@Override
	default int getRowCount() {
		// The header region has a single row of column titles, so implementers only need
		// getColumnCount and getDataValue.
		return 1;
	}

	@Override
	default void setDataValue(int columnIndex, int rowIndex, Object newValue) {

	}

	default int getWidth(int columnIndex) {
		return 200;
	}

	default HorizontalAlignmentEnum getHorizontalAlign() {
		return HorizontalAlignmentEnum.CENTER;
	}

	default void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		// no default behavior
	}

}
