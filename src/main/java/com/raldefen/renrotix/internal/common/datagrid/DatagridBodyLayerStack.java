/*
 * Stacks the body layers over a given DataLayer in this order: column reorder, column hide/show,
 * row hide/show, selection, viewport. Each layer wraps the one before it, and this transform
 * exposes the viewport as its underlying layer. A copy command handler works on the selection
 * layer. When the options carry a selection listener, every selection layer event feeds a 500 ms
 * debounced task. That task reads the current selection, stores it and passes it to the listener.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import com.raldefen.renrotix.internal.utils.Utils;
import com.github.underscore.$;
import com.github.underscore.Function;

import org.eclipse.nebula.widgets.nattable.copy.command.CopyDataCommandHandler;
import org.eclipse.nebula.widgets.nattable.hideshow.ColumnHideShowLayer;
import org.eclipse.nebula.widgets.nattable.hideshow.RowHideShowLayer;
import org.eclipse.nebula.widgets.nattable.layer.AbstractIndexLayerTransform;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.reorder.ColumnReorderLayer;
import org.eclipse.nebula.widgets.nattable.reorder.RowReorderLayer;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.util.IClientAreaProvider;
import org.eclipse.nebula.widgets.nattable.viewport.ViewportLayer;

/**
 * The NatTable layer stack for the body region.
 * 
 *
 */
public class DatagridBodyLayerStack extends AbstractIndexLayerTransform {

	private ColumnReorderLayer columnReorderLayer;
	private ColumnHideShowLayer columnHideShowLayer;
	private SelectionLayer selectionLayer;
	private ViewportLayer viewportLayer;

	private RowReorderLayer rowReorderLayer;
	private RowHideShowLayer rowHideShowLayer;
	private DatagridOptions options;
	private Function<Void> debouncedFun;
	private DatagridSelection selection;

	public DatagridBodyLayerStack(DatagridOptions options, DataLayer dataLayer) {
		this.options = options;

		columnReorderLayer = new ColumnReorderLayer(dataLayer);
		columnHideShowLayer = new ColumnHideShowLayer(columnReorderLayer);
		rowHideShowLayer = new RowHideShowLayer(columnHideShowLayer);
		selectionLayer = new SelectionLayer(rowHideShowLayer);
		viewportLayer = new ViewportLayer(selectionLayer);
		// Commands and cell lookups on this stack pass through the viewport first, so scrolling,
		// selection, hiding and reordering all apply before they reach the DataLayer.
		setUnderlyingLayer(viewportLayer);

		registerCommandHandler(new CopyDataCommandHandler(selectionLayer));
		addSelectionListener();
		// debouncedFun exists only when a listener is present at construction, and
		// addSelectionListener tests the same condition before calling it.
		if (options.getSelectionListener() != null) {
			// notify the listener once selection changes settle
			debouncedFun = $.debounce(() -> {
				// The selection layer is read and the listener is called through Utils.syncExec,
				// not directly on the thread that runs the debounced function.
				Utils.syncExec(() -> {
					selection = DatagridUtils.getSelection(selectionLayer);
					options.getSelectionListener().accept(selection);
				});
				return null;
			}, 500);
		}
	}

	@Override
	public void setClientAreaProvider(IClientAreaProvider clientAreaProvider) {
		super.setClientAreaProvider(clientAreaProvider);
	}

	public ColumnReorderLayer getColumnReorderLayer() {
		return columnReorderLayer;
	}

	public ColumnHideShowLayer getColumnHideShowLayer() {
		return columnHideShowLayer;
	}

	public SelectionLayer getSelectionLayer() {
		return selectionLayer;
	}

	public ViewportLayer getViewportLayer() {
		return viewportLayer;
	}

	private void addSelectionListener() {
		selectionLayer.addLayerListener(event -> {
			if (options.getSelectionListener() != null) {
				debouncedFun.apply();
			}
		});
	}

	public RowHideShowLayer getRowHideShowLayer() {
		return rowHideShowLayer;
	}

}
