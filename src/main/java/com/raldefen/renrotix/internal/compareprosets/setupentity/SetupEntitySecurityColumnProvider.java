package com.raldefen.renrotix.internal.compareprosets.setupentity;

import com.raldefen.renrotix.internal.common.datagrid.DatagridColumnProvider;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

/**
 * Column header provider for the setup entity security grid. Each column is a profile/permset,
 * labelled with its display label.
 */
public class SetupEntitySecurityColumnProvider implements DatagridColumnProvider {
	private SetupEntitySecurityModel model;

	public SetupEntitySecurityColumnProvider(SetupEntitySecurityModel model) {
		this.model = model;
	}

	@Override
	public int getColumnCount() {
		// Follows the model's current proset list, so filtering prosets changes the column count
		// after grid.refresh().
		return model.getProsets().size();
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		return model.getProsetDisplayLabel(columnIndex);
	}

	@Override
	public HorizontalAlignmentEnum getHorizontalAlign() {
		return HorizontalAlignmentEnum.RIGHT;
	}

	@Override
	public int getWidth(int columnIndex) {
		// Every column gets the same fixed width, whatever its label length.
		return 150;
	}
}
