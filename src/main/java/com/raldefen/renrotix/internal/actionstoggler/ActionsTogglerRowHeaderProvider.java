package com.raldefen.renrotix.internal.actionstoggler;

import com.raldefen.renrotix.internal.common.datagrid.DatagridRowProvider;

/**
 * Row header of the toggler grid: the 1-based row number of each item in the model's filtered
 * list.
 */
public class ActionsTogglerRowHeaderProvider implements DatagridRowProvider {

	private ActionsTogglerModel model;

	public ActionsTogglerRowHeaderProvider(ActionsTogglerModel model) {
		this.model = model;
	}

	@Override
	public int getRowCount() {
		return model.getItems().size();
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		return rowIndex + 1;
	}
}
