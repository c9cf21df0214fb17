/*
 * Feeds a JFace tree viewer both its structure and its styled labels from ParentChildBase nodes.
 * Children load lazily. Once a node's details are available, getChildren returns its children.
 * Until then it starts a connection job to fetch them and returns the node's loader placeholder.
 * Every element is cast to ParentChildBase, so the input and all nodes must be of that type.
 */
package com.raldefen.renrotix.internal.parentchildbrowser;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.parentchildbrowser.model.ParentChildBase;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

class ParentChildBrowserDataProvider extends StyledCellLabelProvider implements ITreeContentProvider, ILabelProvider {

	private Connection conn;

	public ParentChildBrowserDataProvider(Connection conn) {
		this.conn = conn;
	}

	/**
	 * The input's children are the top-level nodes, so the input itself never appears as a row.
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		var container = (ParentChildBase) parentElement;
		if (container.isDetailsAvailable()) {
			return Utils.initList(container.getChildren()).toArray();
		} else {
			// The placeholder is returned at once while the fetch runs in the background; the
			// viewer shows real children only when it asks again after the fetch.
			conn.runInJob("Loading Details", (monitor) -> container.fetchDetails(null, null, monitor));
			return container.getLoaderArray();
		}
	}

	@Override
	public Object getParent(Object element) {
		// No parent links are kept, so any viewer lookup that walks upward from a node gets
		// nothing.
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return ((ParentChildBase) element).hasChildren();
	}

	@Override
	public String getText(Object element) {
		return ((ParentChildBase) element).getLabel().toString();
	}

	@Override
	public Image getImage(Object element) {
		return ((ParentChildBase) element).getImage();
	}

	@Override
	public void update(ViewerCell cell) {
		Object element = cell.getElement();
		// The label carries style ranges, which are copied to the cell so that parts of the text
		// render in different styles.
		var text = ((ParentChildBase) element).getLabel();
		cell.setImage(getImage(element));
		cell.setText(text.toString());
		cell.setStyleRanges(text.getStyleRanges());
		super.update(cell);
	}
}
