/*
 * Gives NatTable one interface that both supplies cell data and adds config labels. Its defaults
 * can be overridden: one column, read-only cells, a 50-pixel width hint, no labels and centered
 * alignment.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public interface DatagridRowProvider extends IDataProvider, IConfigLabelAccumulator {

	/**
	 * By default every edit throws UnsupportedOperationException, so an implementation that allows
	 * editing must override this.
	 */
	default void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		throw new UnsupportedOperationException();
	}

	@Override
	default int getColumnCount() {
		return 1;
	}

	default int getWidth(int columnIndex) {
		return 50;
	}

	@Override
	default void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		
	}
	
	default HorizontalAlignmentEnum getHorizontalAlign() {
		return HorizontalAlignmentEnum.CENTER;
	}
}
