/*
 * Supplies the single row-header column of the permission-set grid: one row per user in the
 * model's filtered list, showing the two-line display label left aligned at width 300.
 */
package com.raldefen.renrotix.internal.bulkassigner.permsets;

import com.raldefen.renrotix.internal.common.datagrid.DatagridRowProvider;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class PermAssignerRowHeaderProvider implements DatagridRowProvider {


	private PermAssignerDataModel model;

	public PermAssignerRowHeaderProvider(PermAssignerDataModel model) {
		this.model = model;
	}
	

	@Override
	public int getRowCount() {
		return model.getUsers().size();
	}
	
	@Override
	public int getColumnCount() {
		return 1;
	}
	
	@Override
	public int getWidth(int columnIndex) {
		return 300;
	}
	
	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// The row index refers to the filtered users, matching the body rows from the data
		// provider.
		UserRecord user =  model.getUsers().get(rowIndex);

		return model.getUserDisplayLabel(user);
	}
	
	@Override
	public HorizontalAlignmentEnum getHorizontalAlign() {
		return HorizontalAlignmentEnum.LEFT;
	}


	/**
	 * Adds no labels, so row headers get no extra styling.
	 */
	@Override
	public void accumulateConfigLabels(LabelStack configLabels,
			int columnPosition, int rowPosition) {
		
	}

}
