/*
 * Supplies the grid's single left-aligned label column, one row per entity in the model's current
 * filtered list, so row count and indices follow the latest entity filter.
 */
package com.raldefen.renrotix.internal.compareprosets.setupentity;

import com.raldefen.renrotix.internal.common.datagrid.DatagridRowProvider;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntity;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class SetupEntitySecurityRowProvider implements DatagridRowProvider {

	private SetupEntitySecurityModel model;

	public SetupEntitySecurityRowProvider(SetupEntitySecurityModel model) {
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
		// columnIndex is ignored because there is only one column.
		SetupEntity entity = model.getEntities().get(rowIndex);
		return entity.getUILabel();
	}

	@Override
	public HorizontalAlignmentEnum getHorizontalAlign() {
		return HorizontalAlignmentEnum.LEFT;
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
	}
}
