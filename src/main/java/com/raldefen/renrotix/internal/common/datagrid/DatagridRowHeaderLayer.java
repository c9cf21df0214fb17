/*
 * Builds the grid's row header stack. A data provider feeds a DataLayer, which is wrapped in a
 * HoverLayer under a RowHeaderLayer that follows the body's freeze layer and selection layer.
 * DatagridRowHeaderLayerConfiguration supplies the style and the resize bindings.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.layer.RowHeaderLayer;
import org.eclipse.nebula.widgets.nattable.hover.HoverLayer;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;

public class DatagridRowHeaderLayer {

	private IDataProvider rowHeaderDataProvider;
	private RowHeaderLayer rowHeaderLayer;

	public DatagridRowHeaderLayer(DatagridOptions options, DatagridBodyLayer bodyLayer, DatagridRowProvider rowHeaderDataProvider) {

	    // Fallback width, used only with the default provider. A supplied provider gives its own
	    // width for column 0, which becomes the default column width of the DataLayer.
	    int width = 50;
	    
		this.rowHeaderDataProvider = rowHeaderDataProvider;
		if (this.rowHeaderDataProvider == null) {
			this.rowHeaderDataProvider = new DatagridDefaultRowDataProvider(options, bodyLayer.getRowDataProvider());
		} else {
		    width = rowHeaderDataProvider.getWidth(0);
		}

		DataLayer rowHeaderDataLayer = new DataLayer(this.rowHeaderDataProvider, width, options.getDefaultDataRowHeight());

		// Set the dataLayer
		HoverLayer rowHoverLayer = new HoverLayer(rowHeaderDataLayer, true);

		// Use the next Layer in the body stack
		rowHeaderLayer = new RowHeaderLayer(rowHoverLayer, bodyLayer.getCompositeFreezeLayer(), 
				bodyLayer.getSelectionLayer(), false);

		// The RowHeaderLayer was built with its default configuration off (last argument false),
		// so this is its only style and binding set. The hover layer is passed in so the resize
		// hover bindings act on it.
		rowHeaderLayer.addConfiguration(new DatagridRowHeaderLayerConfiguration(options, rowHoverLayer));
	}

	public IDataProvider getRowHeaderDataProvider() {
		return rowHeaderDataProvider;
	}

	public RowHeaderLayer getRowHeaderLayer() {
		return rowHeaderLayer;
	}

}
