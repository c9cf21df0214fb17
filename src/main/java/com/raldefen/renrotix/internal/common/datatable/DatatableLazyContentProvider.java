/*
 * Supplies a virtual TreeViewer on demand: the input list is kept as the root, and the viewer asks
 * for one element at a time by parent and index. In tree mode, TreeNode children and parents come
 * from the nodes themselves; otherwise only the root level is populated. After each element is
 * placed, its child count is refreshed so the viewer knows whether to show an expander.
 */
package com.raldefen.renrotix.internal.common.datatable;

import com.raldefen.renrotix.internal.common.ListContentProvider;
import com.raldefen.renrotix.internal.common.TreeNode;

import java.util.List;

import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class DatatableLazyContentProvider<T> extends ListContentProvider implements ILazyTreeContentProvider {
	
	private TreeViewer viewer;
	private List<T> rootElements;
	private DatatableOptions<T> options;

	public DatatableLazyContentProvider(DatatableOptions<T> options, TreeViewer viewer) {
		super();
		this.options = options;
		this.viewer = viewer;
	}
	
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		rootElements = (List<T>) newInput;
	}

	public Object getParent(Object element) {
		// For a tree, find parent using node parent
		if (options.isTree() && element instanceof TreeNode && ((TreeNode)element).getParent() != null) {
			Object parent = ((TreeNode) element).getParent();
			if(parent != null && parent != element) {
				return parent;
			}
		}
					
		// Anything without a distinct TreeNode parent, including non-tree rows, is reported as a
		// child of the root list.
		return rootElements;
	}
	
	public void updateElement(Object parent, int index) {
		Object elem = null; 

		if (parent == rootElements) {
			elem = rootElements.get(index);
		} else {
			// For a tree, get the element from node's children
			if (options.isTree() && parent instanceof TreeNode) {
				List<?> children = ((TreeNode)parent).getChildren();
				// An index beyond the node's children leaves elem null, so nothing is replaced.
				if(index < children.size()) {
					elem = children.get(index);
				}
			}
		}
		
		if(elem == null)
			return;

		viewer.replace(parent, index, elem);
		// The -1 is ignored by updateChildCount, which always recounts from the data.
		updateChildCount(elem, -1);
	}

	public void updateChildCount(Object element, int currentChildCount) {
		if(element == null) return;
		
		if (element == rootElements) {
			viewer.setChildCount(element, rootElements.size());
		} else {
			// For a tree, use the number of the node's children
			if (options.isTree() && element instanceof TreeNode) {
				viewer.setChildCount(element, ((TreeNode)element).getChildren().size());
			}
		}
	}

	public DatatableLazyContentProvider<T> setRootElements(List<T> rootElements) {
		this.rootElements = rootElements;
		return this;
	}

}
