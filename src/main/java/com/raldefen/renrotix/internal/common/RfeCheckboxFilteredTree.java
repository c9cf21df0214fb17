/*
 * Filtered tree whose viewer is a CheckboxTreeViewer and whose filter box shows a caller-supplied
 * placeholder, or a default text when that placeholder is blank.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.Dtils;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.FilteredTree;

public class RfeCheckboxFilteredTree extends FilteredTree {
	private String filterPlaceholder;

	public RfeCheckboxFilteredTree(Composite parent, String filterPlaceholder) {
		super(parent, true);
		this.filterPlaceholder = filterPlaceholder;
	}

	public RfeCheckboxFilteredTree(Composite parent, String filterPlaceholder, int treeStyle, RfeFilteredTreeFilter filter, boolean useNewLook) {
		super(parent, treeStyle, filter, useNewLook);
		this.filterPlaceholder = filterPlaceholder;
		// getViewer() exists only once the super constructor has built the tree, so the filter is
		// linked afterwards; RfeFilteredTreeFilter.setPattern reads that tree.
		filter.setTree(getViewer().getTree());
	}

	@Override
	public void setInitialText(String text) {
		// The text argument is ignored; a null or blank placeholder yields the default wording.
		super.setInitialText(Dtils.firstNotBlank(filterPlaceholder, "type here to filter items"));
	}

	@Override
	protected TreeViewer doCreateTreeViewer(Composite parent, int style) {
		return new CheckboxTreeViewer(parent, style);
	}
}
