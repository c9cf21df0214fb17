/*
 * Supplies the Datagrid's column headers: one column per proset currently in the model, labelled
 * with the model's display label, right-aligned and 150 pixels wide. It asks the model on every
 * call, so after model.filterProsets and grid.refresh the column count follows the filter.
 */
package com.raldefen.renrotix.internal.compareprosets.tabs;

import com.raldefen.renrotix.internal.common.datagrid.DatagridColumnProvider;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class TabSecurityColumnProvider implements DatagridColumnProvider {

	private TabSecurityModel model;

	public TabSecurityColumnProvider(TabSecurityModel model) {
		this.model = model;
	}

	@Override
	public int getColumnCount() {
		return model.getProsets().size();
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		return model.getProsetDisplayLabel(columnIndex);
	}

	@Override
	public HorizontalAlignmentEnum getHorizontalAlign() {
		return HorizontalAlignmentEnum.RIGHT;
	}

	@Override
	public int getWidth(int columnIndex) {
		return 150;
	}
}
