/*
 * Supplies the single, fixed-width, left-aligned label column of the field comparison grid, taking
 * its row count and labels from the model's filtered field list so rows follow filterFields.
 */
package com.raldefen.renrotix.internal.compareprosets.fields;

import com.raldefen.renrotix.internal.common.datagrid.DatagridRowProvider;
import com.raldefen.renrotix.internal.compareprosets.fields.model.SecurityField;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class FieldSecurityRowProvider implements DatagridRowProvider {

	private FieldSecurityModel model;

	public FieldSecurityRowProvider(FieldSecurityModel model) {
		this.model = model;
	}

	@Override
	public int getRowCount() {
		return model.getFields().size();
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
		// rowIndex points into the filtered list; the column index is ignored because there is
		// only one column.
		SecurityField field = model.getField(rowIndex);
		return field.getUILabel();
	}

	@Override
	public HorizontalAlignmentEnum getHorizontalAlign() {
		return HorizontalAlignmentEnum.LEFT;
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		// Every cell gets the same alignment label, whatever its position.
		configLabels.addLabel("RENROTIX_HALIGN_LEFT");
	}
}
