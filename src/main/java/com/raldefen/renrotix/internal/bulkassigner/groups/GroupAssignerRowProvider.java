/*
 * Supplies the grid's single row-header column. It has one row per user in the model's current
 * filtered list, each showing the model's two-line user label, left-aligned with a fixed width of
 * 300. Row indexes follow the same filtered list the data cells use, which keeps headers and cells
 * aligned.
 */
package com.raldefen.renrotix.internal.bulkassigner.groups;

import com.raldefen.renrotix.internal.common.datagrid.DatagridRowProvider;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class GroupAssignerRowProvider implements DatagridRowProvider  {
	private GroupAssignerDataModel model;
	public GroupAssignerRowProvider(GroupAssignerDataModel model) {
		this.model  = model;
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
		UserRecord user = model.getUsers().get(rowIndex);
		return model.getUserDisplayLabel(user);
	}

	@Override
	public HorizontalAlignmentEnum getHorizontalAlign() {
		return HorizontalAlignmentEnum.LEFT;
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
	}

}
