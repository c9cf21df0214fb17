/*
 * Supplies the grid's column headers from the shared data model: one column per group in the
 * model's current filtered list, each labelled with the group's display label, right-aligned and a
 * fixed 150 wide.
 */
package com.raldefen.renrotix.internal.bulkassigner.groups;

import com.raldefen.renrotix.internal.common.datagrid.DatagridColumnProvider;
import com.raldefen.renrotix.internal.connection.model.query.GroupRecord;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class GroupAssignerColumnProvider implements DatagridColumnProvider  {
	private GroupAssignerDataModel model;
	
	public GroupAssignerColumnProvider(GroupAssignerDataModel model) {
		this.model  = model;
	}
	
	@Override
	public int getColumnCount() {
		return model.getGroups().size();
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		return model.getGroups().get(columnIndex).getDisplayLabel();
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
