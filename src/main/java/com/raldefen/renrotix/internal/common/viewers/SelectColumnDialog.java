/*
 * Dialog that lists the column names of a given viewer in a filterable tree so the user can pick
 * one. createDialogArea builds the tree, then initDialog fills it from Utils.getColumns. Pressing
 * OK or double-clicking a row runs okPressed, which saves the selected name and closes only if
 * something is selected. Callers read getSelectedColumn after open() returns OK.
 */
package com.raldefen.renrotix.internal.common.viewers;

import com.raldefen.renrotix.internal.common.ListSelectionDataProvider;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.wb.swt.ResourceManager;

public class SelectColumnDialog extends RfeTitleAreaDialog {

	private TreeViewer treeViewer;

	private String selectedColumn;

	/**
	 * The viewer whose columns are listed; it is only read, never changed.
	 */
	private final ColumnViewer viewer;

	public SelectColumnDialog(Shell parentShell, ColumnViewer viewer) {
		super(parentShell, "SelectColumnDialog", false);
		this.viewer = viewer;
		setHelpAvailable(false);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/select_column.png"));
		setTitle("Select Column");
		
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		PatternFilter filter = new PatternFilter();
		// A leading wildcard lets the filter text match anywhere in a name, so typing "name" also
		// finds "Column Name".
		filter.setIncludeLeadingWildcard(true);
		
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.marginWidth = 0;
		gl_container.marginHeight = 0;
		container.setLayout(gl_container);
		FilteredTree filteredTree = new FilteredTree(container, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER,
				filter, true);
		// Keeps a reference to the filter's inner viewer, because okPressed and initDialog both
		// work on it.
		treeViewer = filteredTree.getViewer();
		treeViewer.setContentProvider(new ListSelectionDataProvider());

		// A double-click goes through the same check as the OK button, so an empty selection still
		// shows the error instead of closing the dialog.
		treeViewer.getTree().addMouseListener(Utils.mouseDoubleClick(e -> okPressed()));

		Utils.createViewerColumn(treeViewer, "Column Name", 300, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Elements are the column name strings passed in as input, so toString gives the
				// name itself.
				return element.toString();
			}
			
			@Override
			public Image getImage(Object element) {
				return UIResources.getImage("TableViewerColumn.png");
			}
		});

		// Called last because it needs treeViewer, which exists only after the FilteredTree has
		// been built.
		initDialog();
		return area;
	}

	private void initDialog() {
		
		List<String> columns = Utils.getColumns(viewer);
		treeViewer.setInput(columns);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Fixed starting size in pixels, width 350 by height 500.
		return new Point(350, 500);
	}

		
	
	/**
	 * Null until an OK press succeeds.
	 */
	public String getSelectedColumn() {
		return selectedColumn;
	}

	@Override
	protected void okPressed() {
		// The selection is read at the moment OK is pressed; when nothing is selected it comes
		// back null.
		selectedColumn = (String)Utils.getSelection(treeViewer);
		
		// An empty selection keeps the dialog open, shows an error in the title area and moves
		// focus back to the tree.
		if(selectedColumn == null) {
			setErrorMessage("Please select a column.");
			treeViewer.getTree().setFocus();
			return;
		}
		
		// Only reached with a non-null column; the base class then closes the dialog with an OK
		// result.
		super.okPressed();
	}

}
