/*
 * Supplies the grid's row header: row values come from DefaultRowHeaderDataProvider over the body
 * provider, while the column count follows the row-header option.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.data.DefaultRowHeaderDataProvider;

public class DatagridDefaultRowDataProvider extends DefaultRowHeaderDataProvider {
	private DatagridOptions options;

	public DatagridDefaultRowDataProvider(DatagridOptions options, IDataProvider bodyDataProvider) {
		super(bodyDataProvider);
		this.options = options;
	}

	@Override
	public int getColumnCount() {
		// Returning zero columns removes the header column.
		if (!options.isEnableRowHeader()) {
			return 0;
		}
		return 1;
	}

}
