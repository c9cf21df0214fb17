/*
 * A TreeViewer whose selection preserving during updates can be switched off; it stays on by
 * default.
 */
package com.raldefen.renrotix.internal.common.widgets;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class RfeTreeViewer extends TreeViewer {
    private boolean retainSelection = true;

    public RfeTreeViewer(Composite parent, int style) {
        super(parent, style);
    }

    public RfeTreeViewer(Composite parent) {
        super(parent);
    }

    public RfeTreeViewer(Tree tree) {
        super(tree);
    }

    @Override
    protected void preservingSelection(Runnable updateCode) {
        // When switched off, the update runs directly and the selection is whatever the tree holds
        // afterwards.
        if (!retainSelection) {
            // Don't retain
            updateCode.run();
            return;
        }
        super.preservingSelection(updateCode);
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public RfeTreeViewer setRetainSelection(boolean preserveSelection) {
        this.retainSelection = preserveSelection;
        return this;
    }


}
