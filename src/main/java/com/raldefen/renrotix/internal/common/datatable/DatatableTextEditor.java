/*
 * Text cell editor for a datatable column in a TreeViewer's tree. When editing starts it loads
 * that row's column value, putting an empty string in place of null.
 */
package com.raldefen.renrotix.internal.common.datatable;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerCell;

public class DatatableTextEditor<T> extends DatatableCellEditor<T> {
		
	public DatatableTextEditor(TreeViewer viewer, DatatableCol<T> col) {
		super(viewer, col, new TextCellEditor(viewer.getTree()));
	}

	@Override
	protected void initializeCellEditorValue(CellEditor cellEditor, ViewerCell cell) {
		Object value = getValue(cell.getElement());
		
		// TextCellEditor does not accept a null value, so an absent value opens the editor blank.
		// Non-null values are passed through unchanged.
		if (value == null) {
			cellEditor.setValue("");
		} else {
			cellEditor.setValue(value);
		}
	}
	
}
