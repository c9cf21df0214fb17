/*
 * Supplies the single fixed-width, left-aligned row-header column of the comparison grid. Row
 * count and labels are read from the model's filtered entity list on every call, so the header
 * follows filterEntities without being rebuilt and its row indices match the model's cell methods.
 */
package com.raldefen.renrotix.internal.compareusersold;

import com.raldefen.renrotix.internal.common.datagrid.DatagridRowProvider;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntity;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class UsersCompareRowProvider implements DatagridRowProvider {

	private UsersCompareModel model;

	public UsersCompareRowProvider(UsersCompareModel model) {
		this.model = model;
	}
	
	@Override
	public int getRowCount() {
		return model.getEntities().size();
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
		SetupEntity entity = model.getEntities().get(rowIndex);
		return entity.getUILabel();
	}

	@Override
	public HorizontalAlignmentEnum getHorizontalAlign() {
		return HorizontalAlignmentEnum.LEFT;
	}

	/**
	 * No extra labels are added, so header cells take the default styling.
	 */
	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
 	}

}
