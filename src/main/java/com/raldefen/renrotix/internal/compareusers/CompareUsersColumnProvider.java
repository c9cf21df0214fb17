/*
 * Supplies the column header cells of the user comparison grid, one column per user in the model.
 * Each header is right-aligned and fixed at 200 pixels wide.
 */
package com.raldefen.renrotix.internal.compareusers;

import com.raldefen.renrotix.internal.common.datagrid.DatagridColumnProvider;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class CompareUsersColumnProvider implements DatagridColumnProvider {
	private CompareUsersModel model;
	
	public CompareUsersColumnProvider(CompareUsersModel model) {
		this.model = model; 
	}
	
	@Override
	public int getColumnCount() {
		return model.getUsers().size();
	}

	@Override
	public Object getDataValue(int colIndex, int rowIndex) {
		// The row index is ignored, so every header row of a column shows the same user label.
		return model.getUserUILabel(model.getUser(colIndex));
	}
	
	@Override
	public HorizontalAlignmentEnum getHorizontalAlign() {
		return HorizontalAlignmentEnum.RIGHT;
	}
	
	@Override
	public int getWidth(int columnIndex) {
		return 200;
	}
}
