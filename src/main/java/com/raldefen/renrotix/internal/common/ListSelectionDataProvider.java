package com.raldefen.renrotix.internal.common;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Flat list content for tree viewers: the input's elements are the roots and none has children.
 */
public class ListSelectionDataProvider extends ListContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getChildren(Object parentElement) {
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return false;
	}
}
