/*
 * Feeds a TreeViewer from a List input for the top level and asks the DatatableModel for each
 * row's children and whether it has any; parents are never reported.
 */
package com.raldefen.renrotix.internal.common.datatable;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class DatatableContentProvider<T> implements ITreeContentProvider {
	private DatatableOptions<T> options;
	private DatatableModel<T> model;

	public DatatableContentProvider(DatatableOptions<T> options, DatatableModel<T> model) {
		this.options = options;
		this.model = model;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The viewer input must be a List, or the cast throws ClassCastException.
		return ((List<?>) inputElement).toArray();
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		List<T> children = model.getChildren((T)parentElement); 
		// A null child list from the model becomes a null array, not an empty one.
		return children == null ? null : children.toArray();
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return model.hasChildren(element);
	}
	
}
