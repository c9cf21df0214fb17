/*
 * Supplies column headers for the field security grid, with one column per proset in the model's
 * order. Each header shows the model's display label for its proset, right aligned, at a fixed
 * width of 150.
 */
package com.raldefen.renrotix.internal.compareprosets.fields;

import com.raldefen.renrotix.internal.common.datagrid.DatagridColumnProvider;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class FieldSecurityColumnProvider implements DatagridColumnProvider {

	private FieldSecurityModel model;

	public FieldSecurityColumnProvider(FieldSecurityModel model) {
		this.model = model;
	}

	@Override
	public int getColumnCount() {
		return model.getProsets().size();
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		Proset proset = model.getProsets().get(columnIndex);

		return model.getProsetDisplayLabel(proset);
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
