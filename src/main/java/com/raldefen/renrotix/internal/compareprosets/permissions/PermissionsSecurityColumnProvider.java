/*
 * Supplies the grid's column headers from the shared PermissionsSecurityModel. There is one column
 * per entry of model.getProsets(), each titled with the model's display label.
 */
package com.raldefen.renrotix.internal.compareprosets.permissions;

import com.raldefen.renrotix.internal.common.datagrid.DatagridColumnProvider;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class PermissionsSecurityColumnProvider implements DatagridColumnProvider {
	private PermissionsSecurityModel model;
	
	public PermissionsSecurityColumnProvider(PermissionsSecurityModel model) {
		this.model = model;
	}

	@Override
	public int getColumnCount() {
		return model.getProsets().size();
	}

	@Override
	public Object getDataValue(int colIndex, int rowIndex) {
		return model.getProsetDisplayLabel(model.getProset(colIndex));
	}

	@Override
	public HorizontalAlignmentEnum getHorizontalAlign() {
		return HorizontalAlignmentEnum.RIGHT;
	}

	@Override
	public int getWidth(int columnIndex) {
		// Every column has the same fixed width, whatever its label.
		return 150;
	}
	

}
