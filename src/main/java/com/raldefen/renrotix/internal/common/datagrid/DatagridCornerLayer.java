/*
 * Builds the top-left corner cell where the row header and column header meet. A DataLayer over a
 * DatagridCornerDataProvider is fed from the body's column provider and the row header's data
 * provider. CornerLayer takes its width from the row header layer and its height from the column
 * header's top layer, sorted or not, so both header layers must already be built.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.layer.CornerLayer;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;

/**
 * Corner layer that render the corner of the row and column header region.
 * 
 *
 */
public class DatagridCornerLayer {

	private CornerLayer cornerLayer;

	public DatagridCornerLayer(DatagridRowHeaderLayer rowHeaderLayer, DatagridColumnHeaderLayer columnHeaderLayer,
			DatagridBodyLayer bodyLayer) {

		IDataProvider cornerDataProvider = new DatagridCornerDataProvider(bodyLayer.getColumnDataProvider(),
				rowHeaderLayer.getRowHeaderDataProvider());
		DataLayer cornerDataLayer = new DataLayer(cornerDataProvider);
		cornerLayer = new CornerLayer(cornerDataLayer, rowHeaderLayer.getRowHeaderLayer(),
				columnHeaderLayer.getColumnLayer());

	}

	public CornerLayer getCornerLayer() {
		return cornerLayer;
	}

}
