/*
 * Builds the column header region. A header DataLayer over the body's column provider is wrapped
 * in a HoverLayer and then a ColumnHeaderLayer, which follows the body's composite freeze layer
 * for column positions and its selection layer for highlighting. If a sort model is given, the
 * result is wrapped again in a SortHeaderLayer with single-click sorting. The grid's own
 * configuration goes on whichever layer ends up on top.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.grid.layer.ColumnHeaderLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.DefaultColumnHeaderDataLayer;
import org.eclipse.nebula.widgets.nattable.hover.HoverLayer;
import org.eclipse.nebula.widgets.nattable.layer.AbstractLayer;
import org.eclipse.nebula.widgets.nattable.sort.ISortModel;
import org.eclipse.nebula.widgets.nattable.sort.SortHeaderLayer;
import org.eclipse.nebula.widgets.nattable.sort.config.SingleClickSortConfiguration;

/**
 * Renders the column headers
 * 
 *
 */
 
public class DatagridColumnHeaderLayer {

	private AbstractLayer columnLayer;

	public DatagridColumnHeaderLayer(DatagridOptions options, DatagridBodyLayer bodyLayer, ISortModel sortModel) {
		DefaultColumnHeaderDataLayer layer = new DefaultColumnHeaderDataLayer(bodyLayer.getColumnDataProvider());

		HoverLayer columnHoverLayer = new HoverLayer(layer, false);
		// Passing false skips NatTable's default header configuration, and the same is done for
		// the hover and sort layers. The configuration added at the end takes its place.
		ColumnHeaderLayer columnHeaderLayer = new ColumnHeaderLayer(columnHoverLayer, bodyLayer.getCompositeFreezeLayer(),
				bodyLayer.getSelectionLayer(), false);
		columnLayer = columnHeaderLayer;

		if (sortModel != null) {
			SortHeaderLayer<?> sortHeaderLayer = new SortHeaderLayer<Object>(columnHeaderLayer, sortModel, false);
			sortHeaderLayer.addConfiguration(new SingleClickSortConfiguration());
			columnLayer = sortHeaderLayer;
		}

		// The hover layer is passed separately because the resize hover bindings must act on it,
		// not on the top layer.
		columnLayer.addConfiguration(new DatagridColumnHeaderLayerConfiguration(options, columnHoverLayer));

	}

	public AbstractLayer getColumnLayer() {
		return columnLayer;
	}

}
