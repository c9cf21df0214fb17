/*
 * Builds the body region of a NatTable data grid. A DataLayer over the row provider is sized per
 * column from the column provider and wrapped in a DatagridBodyLayerStack, with a FreezeLayer and
 * CompositeFreezeLayer on top of that stack's selection and viewport layers. The constructor must
 * run in this order, because the freeze layers need the stack's layers to exist first. Column
 * reorder events from the stack are turned into DatagridColumnReorderEvent and passed to a
 * consumer set after construction, and getters expose the layers to the header, corner and grid
 * code.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import java.util.function.Consumer;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.freeze.CompositeFreezeLayer;
import org.eclipse.nebula.widgets.nattable.freeze.FreezeLayer;
import org.eclipse.nebula.widgets.nattable.hideshow.ColumnHideShowLayer;
import org.eclipse.nebula.widgets.nattable.hideshow.RowHideShowLayer;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.layer.event.ILayerEvent;
import org.eclipse.nebula.widgets.nattable.reorder.event.ColumnReorderEvent;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.viewport.ViewportLayer;

/**
 * All things related with data are handled by this class.
 * 
 *
 */
public class DatagridBodyLayer {
	private DatagridDataProvider rowDataProvider;
	private DatagridColumnProvider columnDataProvider;
	
	private FreezeLayer freezeLayer;
	private CompositeFreezeLayer compositeFreezeLayer;

	private DatagridOptions options;

	private DataLayer bodyDataLayer;
	private DatagridBodyLayerStack bodyDataLayerStack;

	public DatagridBodyLayer(DatagridOptions options, 
			DatagridDataProvider rowDataProvider, DatagridColumnProvider columnDataProvider) {
		this.options = options;
		this.rowDataProvider = rowDataProvider;
		this.columnDataProvider = columnDataProvider;

		bodyDataLayer = setupBodyDataLayer();
		bodyDataLayerStack = new DatagridBodyLayerStack(options, bodyDataLayer);

		freezeLayer = new FreezeLayer(bodyDataLayerStack.getSelectionLayer());
		compositeFreezeLayer = new CompositeFreezeLayer(freezeLayer, bodyDataLayerStack.getViewportLayer(),
				bodyDataLayerStack.getSelectionLayer());
		// The listener is registered here, but the consumer is normally set later through
		// setColumnReorderConsumer, so reorders that happen while it is still null are dropped by
		// the null check in fireColumnReorderEvent.
		bodyDataLayerStack.getColumnReorderLayer().addLayerListener(this::fireColumnReorderEvent);
	}

	private DataLayer setupBodyDataLayer() {
		// The 100 is the default column width, which the loop below replaces with the column
		// provider's width for each column. The row provider doubles as the label accumulator, so
		// its accumulateConfigLabels decides which config labels each body cell gets.
		DataLayer bodyDataLayer = new DataLayer(rowDataProvider, 100, options.getDefaultDataRowHeight());
		bodyDataLayer.setConfigLabelAccumulator(rowDataProvider);

		// set column width
		for (int i = 0; i < columnDataProvider.getColumnCount(); i++) {
			// Widths are set by position, which equals the column index here because no reordering
			// has happened yet. A provider that keeps the interface default gives every column a
			// width of 200.
			bodyDataLayer.setColumnWidthByPosition(i, columnDataProvider.getWidth(i));
		}

		for (int i = 0; i < columnDataProvider.getColumnCount(); i++) {
			bodyDataLayer.setColumnWidthByPosition(i, columnDataProvider.getWidth(i));
		}

		// setup command handlers
		bodyDataLayer.registerCommandHandler(new DeleteRowsCommandHandler());
		bodyDataLayer.registerCommandHandler(new AddRowsCommandHandler());

		return bodyDataLayer;
	}

	public ViewportLayer getViewportLayer() {
		return bodyDataLayerStack.getViewportLayer();
	}

	public SelectionLayer getSelectionLayer() {
		return bodyDataLayerStack.getSelectionLayer();
	}

	public DatagridDataProvider getRowDataProvider() {
		return rowDataProvider;
	}

	public DatagridColumnProvider getColumnDataProvider() {
		return columnDataProvider;
	}

	public CompositeFreezeLayer getCompositeFreezeLayer() {
		return compositeFreezeLayer;
	}

	//
	// Column Reordering
	// 

	private Consumer<DatagridColumnReorderEvent> columnReorderConsumer;

	/**
	 * Replaces any earlier consumer and returns this, so it can be chained onto the constructor
	 * call.
	 */
	public DatagridBodyLayer setColumnReorderConsumer(Consumer<DatagridColumnReorderEvent> columnReorderConsumer) {
		this.columnReorderConsumer = columnReorderConsumer;
		return this;
	}

	/**
	 * Only the start of the first moved range counts as the source, so a multi-column drag is
	 * reported as a single move. At least one range must be present, or next() throws. Positions
	 * are taken from before the move, and a move to the same position is ignored: for example,
	 * dragging column 3 onto position 3 sends nothing.
	 */
	private void fireColumnReorderEvent(ILayerEvent event) {
		if (event instanceof ColumnReorderEvent && columnReorderConsumer != null) {
			ColumnReorderEvent cevent = (ColumnReorderEvent) event;
			int fromIndex = cevent.getBeforeFromColumnPositionRanges().iterator().next().start;
			int toIndex = cevent.getBeforeToColumnPosition();
			if (fromIndex != toIndex) {
				columnReorderConsumer.accept(new DatagridColumnReorderEvent(fromIndex, toIndex));
			}
		}
	}

	public DataLayer getBodyDataLayer() {
		return bodyDataLayer;
	}

	public RowHideShowLayer getRowHideShowLayer() {
		return bodyDataLayerStack.getRowHideShowLayer();
	}

	public ColumnHideShowLayer getColumnHideShowLayer() {
		return bodyDataLayerStack.getColumnHideShowLayer();
	}

	public NatTable getViewportLayerLeft() {
		return null;
	}

}
