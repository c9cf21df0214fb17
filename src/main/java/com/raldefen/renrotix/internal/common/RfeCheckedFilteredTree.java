/*
 * Variant of RfeFilteredTree that creates a CheckboxTreeViewer and keeps a typed reference to it.
 */
package com.raldefen.renrotix.internal.common;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * Filtered tree backed by a checkbox tree viewer.
 */
public class RfeCheckedFilteredTree extends RfeFilteredTree {
	/**
	 * Assigned inside doCreateTreeViewer, which runs during the super constructor; because the
	 * field has no initializer, it keeps that value after construction.
	 */
	private CheckboxTreeViewer viewer;

	public RfeCheckedFilteredTree(Composite parent, RfeFilteredTreeOptions options, int treeStyle, RfeFilteredTreeFilter filter, boolean useNewLook) {
		super(parent, options, treeStyle, filter, useNewLook);
	}

	@Override
	protected TreeViewer doCreateTreeViewer(Composite parent, int style) {
		viewer = new CheckboxTreeViewer(parent, style);
		return viewer;

	}

	/**
	 * Returns the same object as getViewer(), already typed for checkbox calls.
	 */
	public CheckboxTreeViewer getCViewer() {
		return viewer;
	}
}
