/*
 * Supplies the single row-header column of the user comparison grid: one row per visible entity of
 * the CompareUsersModel, showing its UI label left-aligned in a column 450 wide. Row count and
 * values read the model's filtered entity list, so they follow filterEntities.
 */
package com.raldefen.renrotix.internal.compareusers;

import com.raldefen.renrotix.internal.common.datagrid.DatagridRowProvider;
import com.raldefen.renrotix.internal.common.datatable.HAlign;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class CompareUsersRowProvider implements DatagridRowProvider {
	
	private CompareUsersModel model;

	public CompareUsersRowProvider(CompareUsersModel model) {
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
		return 450;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		return model.getEntity(rowIndex).getUILabel();
	}

	@Override
	public HorizontalAlignmentEnum getHorizontalAlign() {
		return HorizontalAlignmentEnum.LEFT;
	}

	@Override
	public void accumulateConfigLabels(LabelStack labels, int columnPosition, int rowPosition) {
		labels.addLabel(HAlign.left.getConfigLabel());
	}
}
