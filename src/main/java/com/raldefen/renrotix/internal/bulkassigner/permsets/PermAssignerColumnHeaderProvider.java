/*
 * Supplies the column headers of the permission-set grid, one per perm set in the model's filtered
 * list, each labelled by its UI label, right aligned and 150 wide.
 */
package com.raldefen.renrotix.internal.bulkassigner.permsets;

import com.raldefen.renrotix.internal.common.datagrid.DatagridColumnProvider;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class PermAssignerColumnHeaderProvider implements DatagridColumnProvider {

	private PermAssignerDataModel model;

	public PermAssignerColumnHeaderProvider(PermAssignerDataModel model) {
		this.model = model;
	}

	@Override
	public int getColumnCount() {
		return model.getPermSets().size();
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// Indexes the filtered list, so header positions follow the last filterProsets call;
		// rowIndex is ignored.
		return model.getPermSets().get(columnIndex).getUILabel();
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
