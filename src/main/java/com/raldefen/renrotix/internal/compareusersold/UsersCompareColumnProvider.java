/*
 * Supplies the column headers for the comparison grid: one column per proset in the model, each
 * showing the model's display label for that column, right-aligned and 150 pixels wide.
 */
package com.raldefen.renrotix.internal.compareusersold;

import com.raldefen.renrotix.internal.common.datagrid.DatagridColumnProvider;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class UsersCompareColumnProvider implements DatagridColumnProvider {
	private UsersCompareModel model;
	
	public UsersCompareColumnProvider(UsersCompareModel model) {
		this.model = model;
	}

	@Override
	public int getColumnCount() {
		return model.getProsets().size();
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// rowIndex is ignored, so every header row of a column shows the same label.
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
