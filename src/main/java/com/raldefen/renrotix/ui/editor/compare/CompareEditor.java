/*
 * Builds a side-by-side view of two tree panes split by a draggable sash, each headed by a
 * connection label. Only the widget layout is set up here: the trees get no content or label
 * providers. The save, focus and init hooks have empty bodies, and the part never reports unsaved
 * changes.
 */
package com.raldefen.renrotix.ui.editor.compare;

import com.raldefen.renrotix.internal.common.widgets.RfeComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.ui.RfeEditorPart;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

public class CompareEditor extends RfeEditorPart {

    public static final String ID = "com.raldefen.ui.editor.compare.CompareEditor";
    /**
     * Both labels show fixed text, and nothing in this class updates them.
     */
    private Label leftConnection;
    private Label lblRightConnection;
    private TreeViewer leftViewer;
    private TreeViewer rightViewer;

    /**
     * Create contents of the editor part.
     */
    @Override
    public void createPartControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        // A horizontal FillLayout with a 5-pixel side margin lets the sash take up the whole
        // container.
        FillLayout fl_container = new FillLayout(SWT.HORIZONTAL);
        fl_container.marginWidth = 5;
        container.setLayout(fl_container);

        SashForm sashForm = new RfeSash(container, SWT.SMOOTH);

        Composite compLeft = new RfeComposite(sashForm, SWT.NONE);
        // One column with zero margin and spacing, so the label sits directly above the tree and
        // the tree spans the pane's full width.
        GridLayout gl_compLeft = new GridLayout(1, false);
        gl_compLeft.horizontalSpacing = 0;
        gl_compLeft.marginWidth = 0;
        compLeft.setLayout(gl_compLeft);

        leftConnection = new Label(compLeft, SWT.NONE);
        // The label is left-aligned and grabs no extra space, so the tree below it gets all the
        // extra height.
        leftConnection.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1));
        leftConnection.setText("Left Connection");

        leftViewer = new TreeViewer(compLeft, SWT.BORDER);
        Tree leftTree = leftViewer.getTree();
        leftTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Composite compRight = new RfeComposite(sashForm, SWT.NONE);
        GridLayout gl_compRight = new GridLayout(1, false);
        gl_compRight.marginWidth = 0;
        gl_compRight.horizontalSpacing = 0;
        compRight.setLayout(gl_compRight);

        lblRightConnection = new Label(compRight, SWT.NONE);
        // This label gets no layout data, so it uses GridLayout defaults rather than the bottom
        // alignment set on the left label.
        lblRightConnection.setText("Right Connection");

        rightViewer = new TreeViewer(compRight, SWT.BORDER);
        Tree rightTree = rightViewer.getTree();
        rightTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        // Weights are relative: 295 to 293 gives the left pane about 50.2% of the width, an almost
        // even split.
        sashForm.setWeights(new int[]{295, 293});
    }

    @Override
    public void setFocus() {
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
    }

    /**
     * This always returns false, so the editor never shows as having unsaved changes.
     */
    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }
}
