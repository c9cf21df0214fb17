/*
 * Editor part that lays out a setup screen: a tree on one side of a sash and a tab folder on the
 * other. init takes no action on the site or input, and there is nothing to save.
 */
package com.raldefen.renrotix.ui.editor.setup;

import com.raldefen.renrotix.internal.common.widgets.RfeSash;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class SetupEditor extends EditorPart {
	public static final String ID = "com.raldefen.renrotix.ui.editor.setup.SetupEditor";

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {

	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));

		// The tree and the tab folder become the sash's two panes in creation order, and the
		// weights below follow that order.
		SashForm sashForm = new RfeSash(container, SWT.NONE);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		TreeViewer treeViewer = new TreeViewer(sashForm, SWT.BORDER);
		treeViewer.getTree();

		CTabFolder tabFolder = new CTabFolder(sashForm, SWT.BORDER);
		tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Close buttons appear on unselected tabs too, not only on the selected one.
		tabFolder.setUnselectedCloseVisible(true);

		// Weights are relative: 20 and 80 give the tree one fifth of the space and the tab folder
		// four fifths.
		sashForm.setWeights(20, 80);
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
}
