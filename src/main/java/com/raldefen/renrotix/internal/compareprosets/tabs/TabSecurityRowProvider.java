/*
 * Supplies the single-column row header of the tab grid, reading tab labels from the model's
 * filtered entity list so that row indices line up with the model's cells.
 */
package com.raldefen.renrotix.internal.compareprosets.tabs;

import com.raldefen.renrotix.internal.common.datagrid.DatagridRowProvider;
import com.raldefen.renrotix.internal.connection.model.query.TabRecord;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class TabSecurityRowProvider implements DatagridRowProvider {
	private TabSecurityModel model;

	public TabSecurityRowProvider(TabSecurityModel model) {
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
		// rowIndex indexes the filtered list, and the column index is ignored because there is
		// only one column.
		TabRecord entity = (model.getEntities().get(rowIndex));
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
