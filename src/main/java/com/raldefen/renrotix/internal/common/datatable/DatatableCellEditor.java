/*
 * Adapts a DatatableCol to JFace EditingSupport for a TreeViewer: every element is editable, the
 * one CellEditor passed in is reused for all rows, and values are read and written through the
 * column's editor getter and setter.
 */
package com.raldefen.renrotix.internal.common.datatable;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;

public class DatatableCellEditor<T> extends EditingSupport {
	
	protected final TreeViewer viewer;
	protected final CellEditor editor;
	protected DatatableCol<T> col;

	public DatatableCellEditor(TreeViewer viewer, DatatableCol<T> col, CellEditor editor) {
		super(viewer);
		this.col = col;
		this.viewer = viewer;
		this.editor = editor;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return editor;
	};

	@Override
	protected boolean canEdit(Object element) {
		return true;
	}

	@Override
	protected Object getValue(Object element) {
		return col.getEditorValueGetter().apply((T)element);
	}

	/**
	 * After the column's setter stores the input, the whole viewer is refreshed so every row is
	 * redrawn from the updated data.
	 */
	@Override
	protected void setValue(Object element, Object userInputValue) {
		col.getEditorValueSetter().accept((T)element, userInputValue);
		this.viewer.refresh();
	}
}
