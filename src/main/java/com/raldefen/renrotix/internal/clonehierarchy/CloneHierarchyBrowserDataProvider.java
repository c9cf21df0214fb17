/*
 * Supplies both the tree structure and the styled labels for the clone hierarchy tree, reading
 * everything from CloneHierarchyBase nodes. A node whose details are loaded returns its children
 * directly. Otherwise a background job is started on the connection to fetch the details, and the
 * node's loader array is shown meanwhile. Text, image and style ranges all come from the node
 * itself.
 */
package com.raldefen.renrotix.internal.clonehierarchy;

import com.raldefen.renrotix.internal.clonehierarchy.model.CloneHierarchyBase;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

class CloneHierarchyBrowserDataProvider extends StyledCellLabelProvider implements ITreeContentProvider, ILabelProvider {
    private Connection conn;

    public CloneHierarchyBrowserDataProvider(Connection conn) {
        this.conn = conn;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        // Top-level elements are the input node's children, so the input node itself is never
        // shown as a row.
        return getChildren(inputElement);
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        var container = (CloneHierarchyBase) parentElement;

        // Every call made while details are still unavailable starts another loading job, and the
        // viewer gets the placeholder loader array until then.
        if (container.isDetailsAvailable()) {
            return Utils.initList(container.getChildren()).toArray();
        } else {
            // fetchDetails gets null for its first two arguments and the job's progress monitor as
            // the third.
            conn.runInJob("Loading Details", m -> container.fetchDetails(null, null, m));
            return container.getLoaderArray();
        }
    }

    @Override
    public Object getParent(Object element) {
        // Returns null for every element, so the viewer cannot walk up from a node to its parent.
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        return ((CloneHierarchyBase) element).hasChildren();
    }

    @Override
    public String getText(Object element) {
        return ((CloneHierarchyBase) element).getLabel().toString();
    }

    @Override
    public Image getImage(Object element) {
        return ((CloneHierarchyBase) element).getImage();
    }

    @Override
    public void update(ViewerCell cell) {
        var element = cell.getElement();
        // The label is styled text, so both its plain string and its style ranges are copied into
        // the cell before the superclass draws it.
        var text = ((CloneHierarchyBase) element).getLabel();
        cell.setImage(getImage(element));
        cell.setText(text.toString());
        cell.setStyleRanges(text.getStyleRanges());
        super.update(cell);
    }
}
