/*
 * Handles both ends of drag and drop within the datatable's viewer, deferring each decision to the
 * DndProvider held by options. The dragged rows are always the grid's current selection, read
 * again at each step, and the drop target is the row under the pointer as tracked by
 * ViewerDropAdapter.
 */
package com.raldefen.renrotix.internal.common.datatable;

import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TransferData;

public class DatatableDndListener<T> extends ViewerDropAdapter implements DragSourceListener {
	
	private DatatableOptions<T> options;
	private Datatable<T> grid;

	public DatatableDndListener(DatatableOptions<T> options, Datatable<T> grid) {
		super(grid.getViewer());
		this.options = options;
		this.grid = grid;
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		if (!options.getDndProvider().isDragAllowed(grid.getSelections())) {
			// Setting doit to false cancels the drag before any data is set.
			event.doit = false;
		}
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		event.data = grid.getSelections();
	}

	@Override
	public void dragFinished(DragSourceEvent event) {
	}

	@Override
	public boolean performDrop(Object data) {
		return options.getDndProvider().performDrop(grid.getSelections(), (T)getCurrentTarget());
	}

	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		return options.getDndProvider().isDropAllowed(grid.getSelections(), getCurrentLocation(), (T)getCurrentTarget());
	}

}
