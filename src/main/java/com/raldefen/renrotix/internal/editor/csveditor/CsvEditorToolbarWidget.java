/*
 * Builds a flat toolbar of four buttons (add row, add column, delete selected rows, refresh)
 * inside a single-column composite and forwards each click to a CsvDatagridActions receiver. The
 * receiver is supplied after construction through setActionsReceiver. Every listener reads that
 * field at click time, so it must be set before the first click.
 */
package com.raldefen.renrotix.internal.editor.csveditor;

import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

public class CsvEditorToolbarWidget extends Composite {
	
	private CsvDatagridActions actionsReceiver;
	
	public CsvEditorToolbarWidget(Composite parent) {
		super(parent, SWT.NONE);
		
		// Zero margins and spacing let the toolbar sit flush against the surrounding controls.
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		setLayout(gl);
		
		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		
		ToolItem tltmNewRow = new ToolItem(toolBar, SWT.NONE);
		tltmNewRow.setToolTipText("Add new row");
		tltmNewRow.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				actionsReceiver.addRow();
			}
		});
		// All four icons are loaded from the plugin with id com.raldefen.renrotix.core through
		// ResourceManager.getPluginImage.
		tltmNewRow.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/record_created.png"));
		
		ToolItem tltmNewCol = new ToolItem(toolBar, SWT.NONE);
		tltmNewCol.setToolTipText("Add new column");
		tltmNewCol.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/new_column.png"));
		tltmNewCol.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				actionsReceiver.addColumn();
			}
		});
		
		ToolItem tltmDeleteRow = new ToolItem(toolBar, SWT.NONE);
		tltmDeleteRow.setToolTipText("Delete selected rows");
		tltmDeleteRow.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/delete.png"));
		
		// The refresh listener is attached before the delete listener further down, but the
		// buttons appear in the order the items are created, so delete still comes before refresh.
		ToolItem tltmRefresh = new ToolItem(toolBar, SWT.NONE);
		tltmRefresh.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				actionsReceiver.refresh();
			}
			
		});
		tltmRefresh.setToolTipText("Reload csv fille after confirmation to discard changes");
		tltmRefresh.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/refresh.png"));
		tltmDeleteRow.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				actionsReceiver.deleteRow();
			}
		});
		
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Returns this for chaining; replacing the receiver changes the target of all four buttons at
	 * once.
	 */
	public CsvEditorToolbarWidget setActionsReceiver(CsvDatagridActions actionsReceiver) {
		this.actionsReceiver = actionsReceiver;
		return this;
	}

}
